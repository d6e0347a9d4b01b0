// A stand-in for the CSS rule parser (not served) that the code calls under the obfuscated names l6.*: one rule.
package l6;

import java.util.ArrayList;
import java.util.List;

public class e_2 {
	private final List<f_2> selectors = new ArrayList<f_2>();
	private final List<d_2> declarations = new ArrayList<d_2>();

	e_2(String selectorText, String body) {
		for (String selector : selectorText.split(",")) {
			if (selector.trim().length() > 0) selectors.add(new f_2(selector.trim()));
		}
		for (String declaration : body.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon > 0) declarations.add(new d_2(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim()));
		}
	}

	/** The declarations, in order. */
	public List<d_2> c() {
		return declarations;
	}

	/** The comma-separated selectors, in order. */
	public List<f_2> d() {
		return selectors;
	}
}
