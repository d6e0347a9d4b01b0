// A stand-in for the EPUB library's spine (not served): the entries in reading order.
package epubmodel;

import java.util.ArrayList;
import java.util.List;

public class ChapterList {
	public final List<BookEntry> entries = new ArrayList<BookEntry>();

	public int size() {
		return entries.size();
	}

	public BookEntry getEntry(int index) {
		return entries.get(index);
	}
}
