// A stand-in for the CSS rule parser (not served): one selector.
package css;

public class CssSelector {
	private final String text;

	CssSelector(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
