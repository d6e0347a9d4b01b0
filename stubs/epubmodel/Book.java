// A stand-in for the EPUB library's book (not served): what BookParser reads from the package document.
package epubmodel;

public class Book {
	final Metadata metadata = new Metadata();
	final Resources resources = new Resources();
	final ChapterList spine = new ChapterList();
	final TableOfContents tableOfContents = new TableOfContents();
	public BookEntry coverImage;

	/** The first title of the metadata, or null. */
	public String getTitle() {
		return metadata.title;
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public Resources getResources() {
		return resources;
	}

	public ChapterList getSpine() {
		return spine;
	}

	public TableOfContents getTableOfContents() {
		return tableOfContents;
	}

	/** The image the package names as its cover, or null. */
	public BookEntry getCoverImage() {
		return coverImage;
	}
}
