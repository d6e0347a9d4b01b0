package util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {
	// Splits at each sep; with max pieces the last one keeps the rest, like String.split(regex, max).
	public static List<String> split(String str, char sep, int max) {
		List<String> list = new ArrayList<String>();
		int start = 0;
		int index;
		while (list.size() < max - 1 && (index = str.indexOf(sep, start)) >= 0) {
			list.add(str.substring(start, index));
			start = index + 1;
		}
		list.add(str.substring(start));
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
