package crypto;

/**
 * Gives the bytes of a key of 32-bit words one after another, high byte first, starting over
 * after the last one.
 */
public class XorKeyReader {
	private final int[] key;
	private int pos;

	public XorKeyReader(int[] key) {
		this.key = key;
	}

	public int next() {
		int word = key[(pos >> 2) % key.length];
		int b = (word >>> (24 - 8 * (pos & 3))) & 0xff;
		pos = (pos + 1) % (key.length * 4);
		return b;
	}
}
