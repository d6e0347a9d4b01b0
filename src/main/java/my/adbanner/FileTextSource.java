/*
 * Reads a File as text, line by line, in a charset that the caller sets or that is sniffed from
 * its leading bytes. openStream picks the source: a storage-layer document for paths under the USB
 * root, a decrypting stream for ".met" files, or a plain file stream. Both sniffing and init go
 * through openStream, and init reopens the file and skips the sniffed leading bytes. The static
 * sniffHeader is shared with BufferedTextSource.
 */
package my.adbanner;

import android.net.Uri;

import app.jaltetia.DocumentEntry;
import app.jaltetia.BookContent;
import my.adbanner.ContentSource.ImageItem;

import crypto.DecryptingStream;
import crypto.XorKeyReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.List;

import encoding.HeaderSniffer;

public class FileTextSource implements ReadableSource {
	private File file;
	InputStream stream;
	
	private int skipOffset = 0;
	int lineIndex;
	/**
	 * Set by openStream for USB documents and kept open until close, even after sniffHeader closes
	 * the stream it returned.
	 */
	DocumentEntry cachedStream;
	private String charset;
	private int status;
	private int length;
	byte[] data;
	
	private BufferedReader reader;
	
	private void detectCharset() {
    	try {
    		HeaderSniffer sniffer = sniffHeader(openStream(file));
			charset = sniffer.getCharset();
			if (charset == null || !TextViewView.fontCharsets.contains(charset)) {
				// A charset outside the font-supported set is treated like an undetected one.
				status = -1;
				charset = AppUtils.getDefaultCharset();
			} else {
				status = 0;
				skipOffset = sniffer.getSkipOffset();
			}
			data = sniffer.getData();
		} catch (IOException e0) {
			status = -1;
			charset = AppUtils.getDefaultCharset();
		}
	}
	
	// feeds up to 4 + 10 * 128 leading bytes to the sniffer, always closing the stream
	public static HeaderSniffer sniffHeader(InputStream raf) throws IOException {
	try {
		byte[] header = new byte[4];
		// The first 4 bytes are fed alone; if the sniffer decides from these, it returns without
		// finish being called.
		int len = raf.read(header);
		HeaderSniffer sniffer =new HeaderSniffer(null);
		sniffer.feed(header, 0, len);
		if (sniffer.isDone()) {
			return sniffer;
		}
		byte[] buf = new byte[128];
		int i = 0;
		// A read may return fewer than 128 bytes, so the loop counts reads, not bytes, and stops
		// early at end of stream.
		while (!sniffer.isDone() && i < 10) {
			int b = raf.read(buf);
			if (b <= 0) break;
			sniffer.feed(buf, 0 , b);
			i++;
		}
		sniffer.finish();
		return sniffer;
	} finally {
		// The stream is closed even on failure, so callers cannot reuse it for reading.
		raf.close();
	}
	}
	
	public List getContents() {
		return null;
	}
	
	public List getChapterIndices() {
		return Collections.singletonList(getName());
	}

	public String getCurrentChapter() {
		return null;
	}

	public String getCharset() {
		return charset;
	}

	public boolean gotoChapterByTitle(String title) {
		return false;
	}

	public boolean gotoChapterIndex(String absolutePath) {
		return true;
	}

	public void setLinkTarget(String target) {
		if (target != null) {
			charset = target;
			status = 1;
		} else {
			detectCharset();
		}
	}
	
	// USB documents are opened through the storage layer, ".met" files are decrypted
	InputStream openStream(File f) throws IOException { 
		if (BookContent.isInUsbRoot(f.getAbsolutePath())) {
			cachedStream = BookContent.findDocument(f, true);
			if (cachedStream == null) throw new IOException("Document not found: " + f.getAbsolutePath());
			return cachedStream.openInputStream2(0L, -1L);
		}
		String fileName = f.getName();
		String ext;
		// Takes the text after the last dot, lowercased: "NOTES.MET" gives "met"; with no dot,
		// lastIndexOf is -1 and the whole name is used.
		ext = fileName.substring(fileName.lastIndexOf('.')+1).toLowerCase();
		if (ext.equals("met")) {
			return new DecryptingStream(new FileInputStream(f), new XorKeyReader(decryptKey));
		} else {
			return new FileInputStream(f);
		}
	}
	
	static final int[] decryptKey = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
	public FileTextSource(File file) {
		this.file = file;
		// Clamped so files over 2 GB fit in an int.
		this.length = (int)Math.min(Integer.MAX_VALUE, file.length());
	}

	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
			stream = null;
		}
		
		// Checked separately from reader because detectCharset can leave a document open without a
		// reader ever being created.
		if (cachedStream!=null) {
			cachedStream.close();
			cachedStream = null;
		}		
	}
	
	public String getName() {
		return file.getName();
	}

	public void init() throws IOException {
		close();
		lineIndex = 0;		
		stream = openStream(file);
		if (skipOffset > 0) stream.skip(skipOffset);
		reader = new BufferedReader(new InputStreamReader(stream, charset));
	}

	public boolean next() {
		return false;
	}
	
	public boolean previous() {
		return false;
	}

	public String readLine() throws IOException {
		// Relies on init having created reader.
		String line = reader.readLine();
		if (line == null)
			close();
		else 
			++lineIndex;
		return line;
	}

	public float getProgress(float charsProcessed) {
		return charsProcessed;
	}

	public ImageItem render() {
		return null;
	}

	public int getLineNumber() {
		// Zero-based index of the last line returned, or -1 before any read.
		return lineIndex - 1;
	}

	public byte[] getRawData() {
		return data;
	}
	
	public Uri getUri() {
		return Uri.fromFile(file);
	}
	
	public int getMode() {
		return 2;
	}

	public int getProgressTotal() {
		// Returns the charset status (1, 0 or -1), not a total.
		return status;
	}

}
