// A stand-in for the CSS rule parser (not served) that the code calls under the obfuscated names l6.*: splits a style sheet into rules.
package l6;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

	/** The rules of a style sheet in order, comments dropped; the rules inside an @media block are included. */
	public static List<e_2> b(String css) {
		List<e_2> rules = new ArrayList<e_2>();
		parse(css.replaceAll("(?s)/\\*.*?\\*/", ""), rules);
		return rules;
	}

	private static void parse(String css, List<e_2> rules) {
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
			else rules.add(new e_2(selectors, body));
			pos = close;
		}
	}
}
