package my.adbanner;

import java.util.HashSet;
import java.util.Set;

/** Characters after which a spoken chunk of text may end (sentence ends and closing quotes). */
class Delimiters {
	static final Set<Character> quoteChars = new HashSet<>();

	static {
		for (char c : ".!?\u3002\uff01\uff1f\u2026\"'\u201d\u2019\u300d\u300f".toCharArray()) quoteChars.add(c);
	}
}
