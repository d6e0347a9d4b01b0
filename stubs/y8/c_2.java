// A stand-in for the CSS length parser (not served) that the code calls under the obfuscated name y8.c_2: a number with an optional unit.
package y8;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c_2 {
	private static final Pattern LENGTH = Pattern.compile("([+-]?(?:\\d+\\.?\\d*|\\.\\d+))([a-zA-Z]*|%)");
	private final float value;

	private c_2(float value) {
		this.value = value;
	}

	/** The length written in text, such as "0", "1.5em" or "12px", or null when it is not one. */
	public static c_2 d(String text) {
		Matcher m = LENGTH.matcher(text);
		return m.matches() ? new c_2(Float.parseFloat(m.group(1))) : null;
	}

	/** The number, without its unit. */
	public float a() {
		return value;
	}
}
