/*
 * Adapts a junrar FileHeader to the Commons Compress ArchiveEntry interface; every getter reads
 * the header afresh, storing nothing else.
 */
package my.dorvitra.rar;

import com.github.junrar.rarfile.FileHeader;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * One entry of a RAR archive. Names use '/' between folders.
 */
public class RarEntry implements ArchiveEntry {
	final FileHeader header;

	RarEntry(FileHeader header) {
		this.header = header;
	}

	public String getName() {
		// A stored name "a\b.txt" comes back as "a/b.txt".
		return header.getFileName().replace('\\', '/');
	}

	public long getSize() {
		return header.getFullUnpackSize();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	public java.util.Date getLastModifiedDate() {
		return header.getMTime();
	}

	public boolean isEncrypted() {
		return header.isEncrypted();
	}
}
