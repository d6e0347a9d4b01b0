package encoding;

import org.mozilla.universalchardet.Constants;

/**
 * Charset names used when nothing was detected, by the names juniversalchardet reports.
 * DEFAULT is the Korean legacy charset; DEFAULT_CHARSET is what new text files are written in.
 */
public final class CharsetNames {
	public static final String JAPANESE = Constants.CHARSET_SHIFT_JIS;
	public static final String CHINESE_SIMPLIFIED = Constants.CHARSET_GB18030;
	public static final String CHINESE_TRADITIONAL = Constants.CHARSET_BIG5;
	public static final String WESTERN = Constants.CHARSET_WINDOWS_1252;
	public static final String RUSSIAN = Constants.CHARSET_WINDOWS_1251;
	public static final String DEFAULT = Constants.CHARSET_EUC_KR;
	public static final String DEFAULT_CHARSET = Constants.CHARSET_UTF_8;
}
