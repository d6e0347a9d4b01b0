package my.adbanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.jaltetia.DocumentEntry;
import app.jaltetia.DocumentStream;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;

import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * The entries of a zip, rar or 7z archive (ZipArchiveEntry, RarEntry or Zip7Entry), listed by the
 * readers the structure screen opens, in the same choice by extension. A USB archive is read
 * through its document.
 */
class ArchiveEntries {
	private final List entries = new ArrayList();

	ArchiveEntries(File file, DocumentEntry document) throws IOException {
		String s = file.getName().toLowerCase();
		if (s.endsWith(".rar") || s.endsWith(".cbr")) {
			RarFile handle = new RarFile(file.getAbsolutePath(), document);
			try {
				entries.addAll(handle.getEntries(null));
			}
			finally {
				handle.close();
			}
		}
		else if (s.endsWith(".7z") || s.endsWith(".cb7") || s.endsWith(".cbz")
				&& BackupUtils.is7zStream(document != null ? document.openInputStream2(-1, 0) : new FileInputStream(file))) {
			Zip7Archive handle = new Zip7Archive(file, document);
			entries.addAll(handle.getList());
			handle.close();
		}
		else {
			String encoding = AppUtils.getDefaultCharset();
			ZipFile handle = document != null
					? new ZipFile(new ByteSourceChannel(new DocumentStream(document)), file.getAbsolutePath(), encoding, true)
					: new ZipFile(file, encoding);
			entries.addAll(Collections.list(handle.getEntries()));
			handle.close();
		}
	}

	List getEntries() {
		return entries;
	}
}
