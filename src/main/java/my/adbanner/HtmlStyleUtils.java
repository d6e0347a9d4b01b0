/*
 * Finds CSS that hides content and records the fonts it declares. collectStyles parses each linked
 * text/css stylesheet, looked up through Resources, and the first style element. Rules with a zero
 * font-size have their selectors split into caller-supplied sets of class selectors, ids and tag
 * names, and @font-face rules fill a family-to-file map. ElementFilter then tests elements against
 * those sets, falling back to the element's inline style, so the sets must be filled before
 * matches is relied on.
 */
package my.adbanner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import css.CssDeclaration;
import css.CssLength;
import css.CssParser;
import css.CssRule;
import css.CssSelector;

import org.jsoup.nodes.Element;

import epubmodel.BookEntry;
import epubmodel.Resources;

/**
 * Abstract with only static members, so it cannot be instantiated directly and serves as a holder
 * of helpers.
 */
public abstract class HtmlStyleUtils {

	/**
	 * Splits the selector text on whitespace and sorts each part: a part with a dot goes whole
	 * into cssSelectors, a part starting with '#' goes into ids without the '#', and any other
	 * part goes lowercased into tags. "div p.ad #top" gives {p.ad}, {top} and {div}.
	 */
	public static void collectSelectors(CssSelector selector, Set cssSelectors, Set ids, Set tags) {
		String[] unitSelectors = selector.toString().split("\\s");

		for(int i = unitSelectors.length - 1; i >= 0; i--) {
			if(unitSelectors[i].indexOf('.') != -1) {
				cssSelectors.add(unitSelectors[i]);
			} else if(unitSelectors[i].startsWith("#")) {
				ids.add(unitSelectors[i].substring(1));
			} else {
				tags.add(unitSelectors[i].trim().toLowerCase());
			}
		}
	}

	/**
	 * Visits node, its descendants and each of its following siblings, testing children before the
	 * node itself, so matches are listed in post-order. attrValue must not be null, since equals
	 * is called on it.
	 */
	static void collectMatching(Element node, String tagName, String attr, String attrValue, ArrayList list) {
		while(node != null) {
			collectMatching(node.children().first(), tagName, attr, attrValue, list);
			if(node.tagName().equals(tagName) && attrValue.equals(node.attr(attr))) {
				list.add(node);
			}

			node = node.nextElementSibling();
		}
	}

	public static String getClassSelector(Element e) {
		if(e != null) {
			String klass = e.attr("class");
			if(klass != null) {
				return e.normalName() + "." + klass;
			}
		}
		return null;
	}

	public static String getIdAttribute(Element e) {
		return e != null ? e.attr("id") : null;
	}

	public static String getTagName(Element e) {
		return e != null ? e.tagName().toLowerCase() : null;
	}

	// a rule with a zero font size hides what it matches
	static boolean hasZeroFontSize(List declarations) {
		Iterator i = declarations.iterator();
		while ( i.hasNext() ) {
			CssDeclaration declaration = (CssDeclaration)i.next();
			if ( "font-size".equals( declaration.getProperty() ) ) {
				// Only the first whitespace-separated token of the value is parsed, so "0px
				// !important" is read as "0px"; a parsed value of exactly zero marks the rule as
				// hiding.
				CssLength size = CssLength.parse( declaration.getValue().split("\\s")[0].trim() );
				if ( size != null && size.getValue() == 0.0f ) {
					return true;
				}
			}
		}
		return false;
	}

	static boolean isHiddenByStyle(Element e) {
		boolean hidden = false;
		String s = e.attr("style");
		if(s != null) {
			// Only the first declaration counts: "display: none; color: red" is cut to "display:
			// none" and is hidden, while a value that itself holds a ':' splits into more than two
			// parts and returns false.
			int cp = s.indexOf(';');
			if(cp > 0) s = s.substring(0, cp);
			String[] style = s.split(":");
			if(style.length != 2) return false;
			style[0] = style[0].trim();
			style[1] = style[1].trim();
			hidden = ((style[0].equalsIgnoreCase("visibility") &&
					   style[1].equalsIgnoreCase("hidden")) ||
				      (style[0].equalsIgnoreCase("display") &&
					   style[1].equalsIgnoreCase("none")));
		}
		return hidden;
	}

	static void collectStyles(final Element root,
								Resources entries, 
								Set cssSelectors,
								Set ids,
								Set tags,
								final Map fonts) {

		ArrayList list = new ArrayList();
		collectMatching(root, "link", "type", "text/css", list);

		if(list.size() > 0) {    
			Iterator linkIter = list.iterator();
			while(linkIter.hasNext()) {
				String href = ((Element)linkIter.next()).attr("href");
				if(href != null) {
					BookEntry entry = entries.getByHref(href);
					if(entry != null) {
						// A read or parse failure skips only this stylesheet; the remaining links
						// are still processed.
						try {
							InputStream is = entry.getInputStream();
							byte[] buf;
							try {
								buf = new byte[is.available()];
								AppUtils.readFully(is, buf, 0, buf.length);
							} finally {
								is.close();
							}

							String content = new String(buf, entry.getEncoding());
							List rules = CssParser.parse(content);
							collectHiddenRules(rules, cssSelectors, ids, tags);
							collectFontFaces(rules, fonts);
						} catch(Exception e) {}
					}
				}
			}
		}

		Element styleElement = root.getElementsByTag("style").first();
		if(styleElement != null) {
			try {
				List rules = CssParser.parse( styleElement.data() );
				collectHiddenRules(rules,cssSelectors,ids,tags);
				collectFontFaces( rules, fonts );
			} catch(Exception e) {}
		}
	}

	private static void collectFontFaces(List rules,
										 Map fonts) {
		Iterator ruleIter = rules.iterator();
		while(ruleIter.hasNext()) {
			CssRule rule = (CssRule)ruleIter.next();
			Iterator selectors = rule.getSelectors().iterator();
			while(selectors.hasNext()) {
				String selectorStr = ((CssSelector)selectors.next()).toString().toLowerCase();
				if("@font-face".equals(selectorStr)) {
					Iterator decls = rule.getDeclarations().iterator();
					String fontFamily = null;
					String fontFile = null;
					while(decls.hasNext()) {
						CssDeclaration decl = (CssDeclaration)decls.next();
						if ("font-family".equalsIgnoreCase(decl.getProperty()))
							fontFamily = stripQuotes(decl.getValue());
						else if ("src".equals(decl.getProperty())) {
							String src = decl.getValue().trim();
							// "url(a.ttf)" gives "a.ttf". The name ends at the first ')', or before
							// the last character if there is none, and quotes inside are kept.
							if (src.toLowerCase().startsWith("url(")) {
								int close = src.indexOf(')', 4);
								fontFile = src.substring(4, close >= 0 ? close : src.length() - 1).trim();
							}
						}
						
						if (fontFamily != null && fontFile != null) {
							fonts.put(fontFamily, fontFile);
							break;
						}
					}
				}
			}
		}
	}

	private static void collectHiddenRules(List rules,
										   Set cssSelectors,
										   Set ids,
										   Set tags) {
		Iterator ruleIter = rules.iterator();
		while(ruleIter.hasNext()) {
			CssRule rule = (CssRule)ruleIter.next();
			if(hasZeroFontSize(rule.getDeclarations())) {
				Iterator selectors = rule.getSelectors().iterator();
				while(selectors.hasNext()) {
					CssSelector selector = (CssSelector)selectors.next();
					collectSelectors(selector, cssSelectors, ids, tags);
				}
			}
		}
	}

	/**
	 * Drops at most one quote from each end, independently: "'Serif'" gives "Serif", a mismatched
	 * 'Serif" is stripped too, and a lone quote gives an empty string.
	 */
	private static String stripQuotes(String str) {
		if (str.length() > 0) {
			int start = 0;
			int end = str.length();

			char ch = str.charAt(0);
			if (ch == '\'' || ch == '"')
				start = 1;
			
			if (end > 1) {
				ch = str.charAt(end - 1);
				if (ch == '\'' || ch == '"')
					end--;
			}
			return str.substring(start, end);
		}
		return str;
	}

	// matches elements hidden by the collected rules or by an inline style
	static class ElementFilter {

		public ElementFilter(Set cssSelectors,
							 Set ids,
							 Set tags) {
			this.cssSelectors = cssSelectors;
			this.ids = ids;
			this.tags = tags;
		}

		/**
		 * Tries the tag.class form, the id and the lowercased tag against the sets in that order,
		 * then falls back to the inline style test.
		 */
		public boolean matches(Element e) {
			String s = HtmlStyleUtils.getClassSelector(e);
			if(s != null && cssSelectors.contains(s)) return true;
			s = HtmlStyleUtils.getIdAttribute(e);
			if(s != null && ids.contains(s)) return true;
			s = HtmlStyleUtils.getTagName(e);
			if(tags.contains(s)) return true;
			return HtmlStyleUtils.isHiddenByStyle(e);
		}  

		Set cssSelectors;
		Set ids;
		Set tags;
	}

}
