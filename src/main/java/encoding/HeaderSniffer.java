package encoding;

import java.util.Arrays;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Detects the charset of text from its leading bytes with juniversalchardet, and keeps the
 * byte order mark the text starts with. The first feed must hold at least 4 bytes for the mark
 * to be seen.
 */
public class HeaderSniffer extends UniversalDetector {
	private byte[] head;

	public HeaderSniffer(CharsetListener listener) {
		super(listener);
	}

	public void feed(byte[] buf, int offset, int length) {
		if (head == null && length > 0) head = Arrays.copyOfRange(buf, offset, offset + Math.min(length, 4));
		handleData(buf, offset, length);
	}

	public void finish() {
		dataEnd();
	}

	public String getCharset() {
		return getDetectedCharset();
	}

	/**
	 * The byte order mark at the start, or null when there is none.
	 */
	public byte[] getData() {
		String bomCharset = head == null || head.length < 4 ? null : detectCharsetFromBOM(head);
		if (bomCharset == null) return null;
		int length = bomCharset.startsWith("UTF-32") ? 4 : Constants.CHARSET_UTF_8.equals(bomCharset) ? 3 : 2;
		return Arrays.copyOf(head, length);
	}

	/**
	 * The number of bytes to skip before the text: the length of the byte order mark.
	 */
	public int getSkipOffset() {
		byte[] bom = getData();
		return bom == null ? 0 : bom.length;
	}

	/**
	 * The byte order mark written before text in CharsetNames.DEFAULT_CHARSET.
	 */
	public static byte[] defaultBom() {
		return new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
	}
}
