package my.adbanner;

import java.util.HashSet;
import java.util.Set;

class FileActions {
	/** White space that separates words. */
	static final Set<Character> emptySet = new HashSet<>();
	/** Punctuation that ends a word or a sentence. */
	static final Set<Character> sentenceEnders = new HashSet<>();

	static {
		for (char c : " \t\r\n\u00a0\u3000".toCharArray()) emptySet.add(c);
		for (char c : ".,!?;:()[]{}<>\"'\u2026\u3001\u3002\uff0c\uff01\uff1f\uff1b\uff1a\u201c\u201d\u2018\u2019\u300c\u300d\u300e\u300f".toCharArray()) sentenceEnders.add(c);
	}
}
