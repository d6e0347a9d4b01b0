// A stand-in for the CSS rule parser (not served): splits a style sheet into rules.
package css;

import java.util.ArrayList;
import java.util.List;

public class CssParser {

	/** The rules of a style sheet in order, comments dropped; the rules inside an @media block are included. */
	public static List<CssRule> parse(String css) {
		List<CssRule> rules = new ArrayList<CssRule>();
		parse(css.replaceAll("(?s)/\\*.*?\\*/", ""), rules);
		return rules;
	}

	private static void parse(String css, List<CssRule> rules) {
		int pos = 0;
		while (true) {
			int open = css.indexOf('{', pos);
			if (open < 0) return;
			int depth = 1;
			int close = open + 1;
			while (close < css.length() && depth > 0) {
				char c = css.charAt(close++);
				if (c == '{') depth++;
				else if (c == '}') depth--;
			}
			// A statement such as @charset or @import before the rule ends at its ';'.
			String selectors = css.substring(pos, open);
			selectors = selectors.substring(selectors.lastIndexOf(';') + 1).trim();
			String body = css.substring(open + 1, depth == 0 ? close - 1 : close);
			if (body.indexOf('{') >= 0) parse(body, rules);
			else rules.add(new CssRule(selectors, body));
			pos = close;
		}
	}
}
