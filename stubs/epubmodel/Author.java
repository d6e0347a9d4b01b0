// A stand-in for the EPUB library's author (not served): a creator named in the package metadata.
package epubmodel;

public class Author {
	final String name;

	public Author(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
