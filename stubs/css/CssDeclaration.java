// A stand-in for the CSS rule parser (not served): one declaration.
package css;

public class CssDeclaration {
	private final String property;
	private final String value;

	CssDeclaration(String property, String value) {
		this.property = property;
		this.value = value;
	}

	/** The property name. */
	public String getProperty() {
		return property;
	}

	/** The value, as written. */
	public String getValue() {
		return value;
	}
}
