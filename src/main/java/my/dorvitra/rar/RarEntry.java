package my.dorvitra.rar;

import com.github.junrar.rarfile.FileHeader;

/**
 * One entry of a RAR archive. Names use '/' between folders.
 */
public class RarEntry {
	final FileHeader header;

	RarEntry(FileHeader header) {
		this.header = header;
	}

	public String getName() {
		return header.getFileName().replace('\\', '/');
	}

	public long getSize() {
		return header.getFullUnpackSize();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	public boolean isEncrypted() {
		return header.isEncrypted();
	}
}
