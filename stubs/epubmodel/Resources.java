// A stand-in for the EPUB library's resource set (not served): the manifest entries by href.
package epubmodel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Resources {
	final Map<String, BookEntry> byHref = new LinkedHashMap<String, BookEntry>();
	final Map<String, BookEntry> byId = new LinkedHashMap<String, BookEntry>();

	public void add(BookEntry entry) {
		byHref.put(entry.href, entry);
		if (entry.id != null) byId.put(entry.id, entry);
	}

	/**
	 * Finds an entry by its href. A fragment is ignored; a path that leaves the package
	 * directory ("../Images/a.png" from a chapter in Text/) is matched by its remaining end.
	 */
	public BookEntry getByHref(String href) {
		if (href == null) return null;
		int hash = href.indexOf('#');
		if (hash >= 0) href = href.substring(0, hash);
		BookEntry entry = byHref.get(href);
		if (entry != null) return entry;
		while (href.startsWith("../") || href.startsWith("./") || href.startsWith("/")) {
			href = href.substring(href.indexOf('/') + 1);
		}
		entry = byHref.get(href);
		if (entry != null || href.length() == 0) return entry;
		Iterator<BookEntry> it = byHref.values().iterator();
		while (it.hasNext()) {
			BookEntry next = it.next();
			if (next.href.endsWith("/" + href)) return next;
		}
		return null;
	}
}
