// A stand-in for the EPUB library's resource (not served): one file of the book's zip, read on demand.
package epubmodel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

import mediatype.MimeTypes;

public class BookEntry {
	final ZipFile zip;
	final ZipArchiveEntry zipEntry;
	final String id;
	final String href;
	final String mediaType;
	public String title;

	public BookEntry(ZipFile zip, ZipArchiveEntry zipEntry, String id, String href, String mediaType) {
		this.zip = zip;
		this.zipEntry = zipEntry;
		this.id = id;
		this.href = href;
		this.mediaType = mediaType;
	}

	/** The path relative to the package document, without a fragment. */
	public String getHref() {
		return href;
	}

	public String getId() {
		return id;
	}

	public String getMediaType() {
		return mediaType;
	}

	/** The title the table of contents gives this entry, or null. */
	public String getTitle() {
		return title;
	}

	public long getSize() {
		return zipEntry.getSize();
	}

	/** The whole entry in memory, so available() gives its full length. */
	public InputStream getInputStream() throws IOException {
		InputStream in = zip.getInputStream(zipEntry);
		try {
			return new ByteArrayInputStream(IOUtils.toByteArray(in));
		} finally {
			in.close();
		}
	}

	/** The encoding named by an XML declaration at the start of an XHTML entry, else UTF-8. */
	public String getEncoding() {
		if (MimeTypes.XHTML.equals(mediaType)) {
			try {
				InputStream in = zip.getInputStream(zipEntry);
				byte[] head = new byte[200];
				int n = IOUtils.readFully(in, head);
				in.close();
				String decl = new String(head, 0, n, "ISO-8859-1");
				int end = decl.indexOf("?>");
				int at = decl.indexOf("encoding=");
				if (decl.startsWith("<?xml") && at > 0 && at < end) {
					char quote = decl.charAt(at + 9);
					int close = decl.indexOf(quote, at + 10);
					if (close > 0) return decl.substring(at + 10, close);
				}
			} catch (Exception e) {
			}
		}
		return "UTF-8";
	}
}
