// A stand-in for the EPUB library's table of contents (not served): the top-level references.
package epubmodel;

import java.util.ArrayList;
import java.util.List;

public class TableOfContents {
	final List<TocNode> references = new ArrayList<TocNode>();

	public List<TocNode> getReferences() {
		return references;
	}
}
