// A stand-in for the EPUB library's media type service (not served): the types the reader tells apart.
package mediatype;

public class MimeTypes {
	public static final String XHTML = "application/xhtml+xml";

	/** A bitmap image type (SVG is not one). */
	public static boolean isImage(String mediaType) {
		return mediaType != null && mediaType.startsWith("image/") && !mediaType.startsWith("image/svg");
	}
}
