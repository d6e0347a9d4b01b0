package text;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * Turns the body of a chapter into plain text for the reader: each block element starts a new
 * line, white space outside pre is collapsed as a browser does, and each image becomes a line of
 * its own holding the marker '\ufffc' and a number N, with imageRefs mapping N to the image's src.
 */
public class TextExtractor {
	static final Set<String> BLOCKS = new HashSet<String>(Arrays.asList("address", "article", "aside", "blockquote",
			"body", "caption", "center", "dd", "div", "dl", "dt", "figcaption", "figure", "footer", "h1", "h2", "h3",
			"h4", "h5", "h6", "header", "hr", "li", "main", "nav", "ol", "p", "pre", "section", "table", "tr", "ul"));

	public Spanned extract(Element root, HashMap imageRefs) {
		SpannableStringBuilder out = new SpannableStringBuilder();
		append(root, out, imageRefs, false);
		return out;
	}

	private void append(Node node, SpannableStringBuilder out, HashMap imageRefs, boolean pre) {
		for (Node child : node.childNodes()) {
			if (child instanceof TextNode) {
				String text = ((TextNode) child).getWholeText();
				if (!pre) {
					text = text.replaceAll("[ \t\n\r\f]+", " ");
					int length = out.length();
					if (text.startsWith(" ") && (length == 0 || out.charAt(length - 1) == ' ' || out.charAt(length - 1) == '\n')) {
						text = text.substring(1);
					}
				}
				out.append(text);
			} else if (child instanceof Element) {
				Element element = (Element) child;
				String name = element.normalName();
				if (name.equals("br")) {
					endLine(out);
					out.append('\n');
				} else if (name.equals("img") || name.equals("image")) {
					String src = element.hasAttr("src") ? element.attr("src")
							: element.hasAttr("xlink:href") ? element.attr("xlink:href") : element.attr("href");
					if (src.length() == 0) continue;
					int number = imageRefs.size();
					imageRefs.put(Integer.valueOf(number), src);
					newLine(out);
					out.append('\ufffc').append(String.valueOf(number)).append('\n');
				} else {
					boolean block = BLOCKS.contains(name);
					if (block) newLine(out);
					else if ((name.equals("td") || name.equals("th")) && out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append(' ');
					append(element, out, imageRefs, pre || name.equals("pre"));
					if (block) newLine(out);
				}
			}
		}
	}

	/** Drops the spaces that end the current line. */
	private static void endLine(SpannableStringBuilder out) {
		while (out.length() > 0 && out.charAt(out.length() - 1) == ' ') out.delete(out.length() - 1, out.length());
	}

	/** Ends the current line unless nothing has been written on it. */
	private static void newLine(SpannableStringBuilder out) {
		endLine(out);
		if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
	}
}
