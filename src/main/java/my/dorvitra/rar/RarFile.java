package my.dorvitra.rar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import app.jaltetia.DocumentEntry;
import my.adbanner.FileSource;
import my.dorvitra.z7.Zip7Callback;

/**
 * A RAR archive read with junrar, from its path or, for a USB document, from the document's
 * stream.
 */
public class RarFile implements FileSource {
	private final String path;
	private final Archive archive;

	public RarFile(String path, DocumentEntry document) throws IOException {
		this.path = path;
		try {
			archive = document != null ? new Archive(document.openInputStream2(0L, 0L)) : new Archive(new File(path));
		} catch (RarException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The entries in archive order; with a filter, only those whose name it accepts.
	 */
	public List<RarEntry> getEntries(FilenameFilter filter) {
		List<RarEntry> entries = new ArrayList<RarEntry>();
		for (FileHeader header : archive.getFileHeaders()) {
			RarEntry entry = new RarEntry(header);
			if (filter == null || filter.accept(null, entry.getName())) entries.add(entry);
		}
		return entries;
	}

	/**
	 * Writes the entry called name to dest. A partly written file is deleted on failure.
	 */
	public void extract(String name, File dest, Zip7Callback cb) throws IOException {
		for (RarEntry entry : getEntries(null)) {
			if (!entry.getName().equals(name)) continue;
			if (cb != null) cb.onStart();
			OutputStream out = new FileOutputStream(dest);
			try {
				archive.extractFile(entry.header, out);
			} catch (RarException e) {
				out.close();
				dest.delete();
				if (cb != null) cb.onError(0, name);
				throw new IOException(e);
			}
			out.close();
			if (cb != null) cb.onSucceed();
			return;
		}
		throw new IOException("no entry " + name);
	}

	/**
	 * The data of entry, read on junrar's own thread.
	 */
	public java.io.InputStream getInputStream(RarEntry entry) throws IOException {
		return archive.getInputStream(entry.header);
	}

	@Override
	public String getFile() {
		return path;
	}

	@Override
	public void close() {
		try {
			archive.close();
		} catch (IOException e) {
		}
	}
}
