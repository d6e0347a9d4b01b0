package util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the recent-file list (MainActivity.lastFiles, one entry a line).
 */
public class StringUtils {
	// The parts of str between separators, at most max of them; the text after the last kept
	// separator is dropped. An empty str gives one empty part.
	public static List<String> split(String str, char sep, int max) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		while (list.size() < max) {
			int index = str.indexOf(sep, start);
			if (index < 0) {
				list.add(str.substring(start));
				break;
			}
			list.add(str.substring(start, index));
			start = index + 1;
		}
		return list;
	}
	public static int countChar(String str, char c) {
		int count = 0;
		for (int i = 0; i < str.length(); ++i)
			if (str.charAt(i) == c) ++count;
		return count;
	}
	public static String firstLine(String str, char sep) {
		int index = str.indexOf(sep);
		return index < 0 ? str : str.substring(0, index);
	}
}
