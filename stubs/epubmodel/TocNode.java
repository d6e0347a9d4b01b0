// A stand-in for the EPUB library's table of contents reference (not served): a titled link to an entry, with sub-entries.
package epubmodel;

import java.util.ArrayList;
import java.util.List;

public class TocNode {
	final String title;
	final BookEntry entry;
	final List<TocNode> children = new ArrayList<TocNode>();

	public TocNode(String title, BookEntry entry) {
		this.title = title;
		this.entry = entry;
	}

	public String getTitle() {
		return title;
	}

	/** The entry the link points at, or null when it names no file of the book. */
	public BookEntry getEntry() {
		return entry;
	}

	public List<TocNode> getChildren() {
		return children;
	}
}
