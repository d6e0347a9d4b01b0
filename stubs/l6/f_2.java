// A stand-in for the CSS rule parser (not served) that the code calls under the obfuscated names l6.*: one selector.
package l6;

public class f_2 {
	private final String text;

	f_2(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
