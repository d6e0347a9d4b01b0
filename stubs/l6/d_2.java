// A stand-in for the CSS rule parser (not served) that the code calls under the obfuscated names l6.*: one declaration.
package l6;

public class d_2 {
	private final String property;
	private final String value;

	d_2(String property, String value) {
		this.property = property;
		this.value = value;
	}

	/** The property name. */
	public String a() {
		return property;
	}

	/** The value, as written. */
	public String b() {
		return value;
	}
}
