package v5;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the history code.
 */
public class StringUtils {
	/**
	 * The parts of text between separators, at most max of them; the rest of the text after the
	 * last kept separator is dropped. An empty text gives one empty part.
	 */
	public static List<String> split(String text, char separator, int max) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		while (parts.size() < max) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				parts.add(text.substring(start));
				break;
			}
			parts.add(text.substring(start, end));
			start = end + 1;
		}
		return parts;
	}
}
