// A stand-in for the CSS length parser (not served): a number with an optional unit.
package css;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CssLength {
	private static final Pattern LENGTH = Pattern.compile("([+-]?(?:\\d+\\.?\\d*|\\.\\d+))([a-zA-Z]*|%)");
	private final float value;

	private CssLength(float value) {
		this.value = value;
	}

	/** The length written in text, such as "0", "1.5em" or "12px", or null when it is not one. */
	public static CssLength parse(String text) {
		Matcher m = LENGTH.matcher(text);
		return m.matches() ? new CssLength(Float.parseFloat(m.group(1))) : null;
	}

	/** The number, without its unit. */
	public float getValue() {
		return value;
	}
}
