/*
 * Presents the text entries of a zip or rar archive as the chapters of one book. openArchive opens
 * the archive once, picking the reader by extension, then keeps the non-directory text entries
 * sorted by name and counts the images. Each chapter is read through a BufferedTextSource that
 * openPart builds over the entry at index. Moving to another chapter only closes and drops the
 * current part, and the next init opens it, so callers move, then init, then readLine.
 */
package my.adbanner;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;

/**
 * The text of an archive (zip, cbz, rar...) read as a book: each text entry is one chapter, read
 * through a BufferedTextSource. state is 0 before opening, 1 when open and 2 when the archive
 * could not be read.
 */
public class EpubSource implements ReadableSource {
	final File file;
	final Context context;
	ZipFile zipFile;
	RarFile rarFile;
	final ArrayList<ArchiveEntry> entries = new ArrayList<>();
	int imageCount;
	int index;
	int state;
	String charset;
	BufferedTextSource part;

	EpubSource(File file, Context context) {
		this.file = file;
		this.context = context;
	}

	private void openArchive() throws IOException {
		// A second call returns at once while either archive is open, so entries are never added
		// twice.
		if (zipFile != null || rarFile != null) return;
		String type = AppUtils.getFileExtension(file.getName());
		try {
			// Only rar and cbr go to RarFile; every other extension, zip and cbz included, is read
			// as a zip.
			if ("rar".equals(type) || "cbr".equals(type)) rarFile = new RarFile(file.getAbsolutePath(), null);
			else zipFile = new ZipFile(file);
		} catch (IOException e) {
			// State 2 marks an archive that could not be opened; the exception still reaches the
			// caller.
			state = 2;
			throw e;
		}
		List<? extends ArchiveEntry> all = rarFile != null ? rarFile.getEntries(null) : Collections.list(zipFile.getEntries());
		for (ArchiveEntry entry : all) {
			if (entry.isDirectory()) continue;
			String ext = AppUtils.getFileExtension(entry.getName()).toLowerCase();
			if (AppUtils.isImageExtension(ext)) imageCount++;
			else if (AppUtils.isTextExtension(ext)) entries.add(entry);
		}
		// Chapter order is this name order, not the order inside the archive, and index counts in
		// it.
		Collections.sort(entries, (a, b) -> AppUtils.compareNames(a.getName(), b.getName()));
		state = 1;
	}

	/** An archive of images without any text entry. */
	boolean isImageArchive() {
		return entries.isEmpty() && imageCount > 0;
	}

	void closeArchive() {
		// Nulling both readers and clearing entries lets a later openArchive read the archive
		// afresh.
		close();
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException ignored) { }
			zipFile = null;
		}
		if (rarFile != null) {
			rarFile.close();
			rarFile = null;
		}
		entries.clear();
		imageCount = 0;
		state = 0;
	}

	private BufferedTextSource openPart() {
		// get throws IndexOutOfBoundsException for an index out of range; init calls here only
		// when entries is non-empty.
		final ArchiveEntry entry = entries.get(index);
		BufferedTextSource source = new BufferedTextSource(new EntrySource() {
			public int length() { return (int) entry.getSize(); }
			public InputStream get() {
				try {
					return rarFile != null ? rarFile.getInputStream((RarEntry) entry) : zipFile.getInputStream((ZipArchiveEntry) entry);
				} catch (IOException e) {
					// get declares no IOException here, so a failed open comes back as null.
					return null;
				}
			}
			public File getFile() { return file; }
			public String getPath() { return entry.getName(); }
		});
		// The remembered charset is applied to every new part.
		source.setLinkTarget(charset);
		return source;
	}

	public String getName() {
		return file.getName();
	}

	public void init() throws IOException {
		openArchive();
		// The current part is closed before part.init reads it again from its start.
		close();
		if (entries.isEmpty()) return;
		if (part == null) part = openPart();
		part.init();
	}

	private boolean moveTo(int i) {
		// Out of range, or the chapter already open, returns without change. For example, with 3
		// entries and index 2, next asks for 3 and gets false.
		if (i < 0 || i >= entries.size() || i == index && part != null) return i == index && part != null;
		close();
		index = i;
		// With part null, the next init opens the new entry.
		part = null;
		return true;
	}

	public boolean next() {
		return moveTo(index + 1);
	}

	public boolean previous() {
		return moveTo(index - 1);
	}

	private int indexOf(String name) {
		// The archive is opened here too, so a name can be looked up before init; a failure counts
		// as not found.
		try {
			openArchive();
		} catch (IOException e) {
			return -1;
		}
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i).getName().equals(name)) return i;
		return -1;
	}

	public boolean gotoChapterIndex(String name) {
		int i = indexOf(name);
		if (i < 0) return false;
		// The same chapter keeps its open part and read position.
		if (i != index) {
			close();
			index = i;
			part = null;
		}
		return true;
	}

	public boolean gotoChapterByTitle(String title) {
		// Titles are entry names here, the same as the targets getContents lists.
		return gotoChapterIndex(title);
	}

	public void setLinkTarget(String linkTarget) {
		charset = linkTarget;
		if (part != null) part.setLinkTarget(linkTarget);
	}

	public String readLine() throws IOException {
		return part == null ? null : part.readLine();
	}

	public void close() {
		if (part != null) part.close();
	}

	public String getCurrentChapter() {
		return entries.isEmpty() ? null : entries.get(index).getName();
	}

	public List getChapterIndices() {
		ArrayList<String> names = new ArrayList<>();
		for (ArchiveEntry entry : entries) names.add(entry.getName());
		return names;
	}

	/** One "depth\tname\ttarget" row a chapter, the form the contents list reads. */
	public List getContents() {
		ArrayList<String> rows = new ArrayList<>();
		// Every row has depth 0, with the entry name as both title and target.
		for (ArchiveEntry entry : entries) rows.add("0\t" + entry.getName() + "\t" + entry.getName());
		return rows;
	}

	public String getCharset() {
		// The open part's charset wins, else the one remembered from setLinkTarget.
		return part != null ? part.getCharset() : charset;
	}

	public ContentSource.ImageItem render() {
		return null;
	}

	public int getLineNumber() {
		return part == null ? 0 : part.getLineNumber();
	}

	public int getMode() {
		return 2;
	}

	public int getProgressTotal() {
		// No part and no charset gives 0; a charset but no part gives 1.
		return part == null ? (charset == null ? 0 : 1) : part.getProgressTotal();
	}

	public float getProgress(float pos) {
		return pos;
	}

	public byte[] getRawData() {
		return part == null ? null : part.getRawData();
	}

	public Uri getUri() {
		return Uri.fromFile(file);
	}
}
