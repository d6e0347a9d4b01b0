// A stand-in for the CSS rule parser (not served): one rule.
package css;

import java.util.ArrayList;
import java.util.List;

public class CssRule {
	private final List<CssSelector> selectors = new ArrayList<CssSelector>();
	private final List<CssDeclaration> declarations = new ArrayList<CssDeclaration>();

	CssRule(String selectorText, String body) {
		for (String selector : selectorText.split(",")) {
			if (selector.trim().length() > 0) selectors.add(new CssSelector(selector.trim()));
		}
		for (String declaration : body.split(";")) {
			int colon = declaration.indexOf(':');
			if (colon > 0) declarations.add(new CssDeclaration(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim()));
		}
	}

	/** The declarations, in order. */
	public List<CssDeclaration> getDeclarations() {
		return declarations;
	}

	/** The comma-separated selectors, in order. */
	public List<CssSelector> getSelectors() {
		return selectors;
	}
}
