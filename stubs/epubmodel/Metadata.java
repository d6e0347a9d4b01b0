// A stand-in for the EPUB library's metadata (not served): the title and the creators of the package document.
package epubmodel;

import java.util.ArrayList;
import java.util.List;

public class Metadata {
	public String title;
	final List<Author> authors = new ArrayList<Author>();

	public List<Author> getAuthors() {
		return authors;
	}
}
