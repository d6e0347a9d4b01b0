/*
 * Reads an EntrySource entry as text, line by line, in a charset that the caller sets through
 * setLinkTarget or that is sniffed from the entry's leading bytes. setLinkTarget runs before init,
 * because init decodes with the stored charset and skips the leading bytes recorded during
 * sniffing. readLine then returns lines until the end, where the source closes itself. The chapter
 * and navigation methods expose one chapter named after the entry path, and getProgressTotal
 * reports how the charset was chosen.
 */
package my.adbanner;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.List;

import encoding.HeaderSniffer;
import my.adbanner.ContentSource.ImageItem;

public class BufferedTextSource implements ReadableSource {
	private BufferedReader reader;
	
	
	private int skipOffset = 0;
	int lineIndex;
	InputStream stream;	
	private String bookmarks;
	EntrySource source;
	/**
	 * 1 when the caller set the charset, 0 when a supported charset was detected, -1 when the
	 * default charset was used as a fallback.
	 */
	private int status;
	private int length;
	/**
	 * Raw header bytes the sniffer consumed, returned by getRawData.
	 */
	byte[] data;

	public void close() {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
			}
			reader = null;
			
			// hand the backing buffer back to the shared cache for reuse
			if (this.stream instanceof CachedByteStream) {
				// Wrapped in a SoftReference so the garbage collector can still reclaim the buffer
				// under memory pressure.
				BitmapDocument.streamCache.add(new SoftReference<byte[]>(((CachedByteStream)this.stream).getBuffer()));
			}
			stream = null;
		}		
	}
	
	private void detectCharset() {
		InputStream stream;
		try {
			// Opens a stream used only for sniffing; sniffHeader closes it, so init later opens
			// another.
			stream = source.get();
			if (stream == null) {
				status = -1;
				bookmarks = AppUtils.getDefaultCharset();
				return;
			}

			HeaderSniffer sniffer = FileTextSource.sniffHeader(stream);
			bookmarks = sniffer.getCharset();
			// On a missing or unsupported charset, skipOffset keeps its earlier value.
			if (bookmarks == null || !TextViewView.fontCharsets.contains(bookmarks)) {
				status = -1;
				bookmarks = AppUtils.getDefaultCharset();
			} else {
				status = 0;
				skipOffset = sniffer.getSkipOffset();
			}			
			data = sniffer.getData();
		} catch (IOException e) {
			status = -1;
			bookmarks = AppUtils.getDefaultCharset();
		}
	}

	public String getCurrentChapter() {
		return null;
	}

	public List getChapterIndices() {
		return Collections.singletonList(getName());
	}

	public ImageItem render() {
		return null;
	}

	public List getContents() {
		return null;
	}

	public String getCharset() {
		return bookmarks;
	}

	public boolean gotoChapterByTitle(String title) {
		return false;
	}

	public boolean gotoChapterIndex(String absolutePath) {
		return true;
	}

	public void setLinkTarget(String target) {
		if (target != null) {
			bookmarks = target;
			status = 1;
		} else {
			detectCharset();
		}
	}
	
	public boolean next() {
		return false;
	}

	public boolean previous() {
		return false;
	}
	public String getName() {
		return source.getPath();
	}

	public void init() throws IOException {
		close();
		lineIndex = 0;
		stream = source.get();
		// With no stream, reader stays null and readLine returns null.
		if (stream == null) return;
		// Skips the leading bytes the sniffer reported so they are not decoded as text.
		if (skipOffset > 0) stream.skip(skipOffset);
		reader = new BufferedReader(new InputStreamReader(stream, bookmarks));	
	}

	public float getProgress(float charsProcessed) {
		return charsProcessed;
	}
	
	public BufferedTextSource(EntrySource file) {
		source = file;
		length = source.length();
	}
	
	/**
	 * Exposes the protected buffer so close can return it to the shared cache.
	 */
	public static class CachedByteStream extends ByteArrayInputStream {
		public byte[] getBuffer() {
			return this.buf;
		}
		
		public CachedByteStream(byte[] buffer, int count) {
			super(buffer, 0, count);
		}
	}

	public String readLine() throws IOException {
		if (reader == null) return null;
		String line = reader.readLine();
		// Closing at end of input makes every later call return null.
		if (line == null)
			close();
		else 
			++lineIndex;
		return line;
	}

	public int getLineNumber() {
		// lineIndex counts the lines returned, so after the first read this gives 0; before any
		// read it gives -1.
		return lineIndex - 1;
	}

	public byte[] getRawData() {
		return data;
	}
	
	public Uri getUri() {
		return Uri.fromFile(source.getFile());
	}
	
	public int getMode() {
		return 2;
	}

	public int getProgressTotal() {
		return status;
	}
}
