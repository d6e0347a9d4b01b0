/*
 * Constants and prefix checks shared by the remote storage code: two control-character separators
 * that split stored path strings into fields, integer bit masks combined into status and flag
 * words, timeouts, and storage type codes. Several masks share a value with another one, for
 * example STATUS_METHOD_DENIED and FLAG_BIT1024_B are both 0x400, and FLAG_INITIAL equals
 * FLAG_BIT1073M. The URL checks look only at fixed character positions.
 */
package app.jaltetia;

public abstract class DavConstants {
	
	/**
	 * Record separator (char 30). DavFile and DavUtil split path strings on it into fields: field
	 * 0 the server URL, 1 and 2 the values passed to applyAuth, 3 a flags number, 4 and 5
	 * certificate host and key, 6 the remote path.
	 */
	public static final String SEPARATOR_RS = String.valueOf((char)30);
	public static final String SEPARATOR_US = String.valueOf((char)31);
	/**
	 * Bits read from field 3: FLAG_SSL makes buildRequest use https, and FLAG_ENCODE turns on
	 * percent-encoding of request paths and '+' protection when hrefs are decoded.
	 */
	public static int FLAG_SSL = 1;
	public static int FLAG_ENCODE = 2;
	public static int FLAG_BIT4 = 4;
	public static int FLAG_BIT8 = 8;
	public static int STATUS_UNAUTHORIZED = 16;
	public static int STATUS_ERROR = 32;
	public static int FLAG_BIT64 = 64;
	public static int FLAG_BIT128 = 128;
	public static int FLAG_BIT256 = 256;
	public static int STATUS_CERT_ERROR = 512;
	public static int STATUS_METHOD_DENIED = 0x00000400;
	public static int FLAG_IIS_NOT_FOUND = 0x00000800;
	public static int FLAG_INITIAL = 0x40000000;
	/**
	 * Sign bit, so OR-ing other bits into it keeps the status negative, e.g. STATUS_OK |
	 * FLAG_IIS_NOT_FOUND is 0x80000800.
	 */
	public static int STATUS_OK = Integer.MIN_VALUE;
	public static int NO_VALUE = -1;
	public static int ZERO = 0;
	public static int ONE = 1;
	public static int FLAG_BIT16_B = 0x00000010;
	
	public static int FLAG_BIT32_B = 0X00000020;
	public static int FLAG_BIT256_B = 0x00000100;
	public static int FLAG_BIT512_B = 0x00000200;
	public static int FLAG_BIT1024_B = 0x00000400;
	public static int FLAG_BIT2048_B = 0x00000800;
	public static int TYPE_FILE = 0x00001000;
	public static int FLAG_BIT8192 = 0x00002000;
	public static int FLAG_BIT16384 = 0x00004000;
	public static int FLAG_FOLDER = 0x00008000;
	public static int FLAG_BIT134M = 0x08000000;
	public static int FLAG_BIT268M = 0x10000000;
	public static int FLAG_BIT536M = 0x20000000;
	public static int FLAG_BIT1073M = 0x40000000;
	public static int TIMEOUT_MS_3000 = 3000;
	public static int TIMEOUT_MS_5000 = 5000;
	public static int TIMEOUT_MS_300 = 300;
	/**
	 * Upper bound for how long a main-thread caller in DavFile waits on its worker thread.
	 */
	public static int THREAD_JOIN_MS = TIMEOUT_MS_5000;
	/**
	 * type() values of the storages as MainActivity tells them apart; types above TYPE_LAST_LOCAL
	 * are remote, and TYPE_UNAVAILABLE is the old odrv:// storage that no longer opens.
	 */
	public static final int TYPE_LAST_LOCAL = 0x10;
	public static final int TYPE_UNAVAILABLE = 0x4000;
	public static final int TYPE_SMB = 0x100;
	public static final int TYPE_FTP = 0x200;
	public static final int TYPE_SFTP = 0x2000;
	public static final int FLAG_DOCUMENT = 0x20;
	public static final int FLAG_DROPBOX = 0x400;
	public static final int FLAG_GDRIVE = 0x800;
	public static final int FLAG_DAV = 0x1000;
	public static final int FLAG_NDRIVE = 0x8000;
	
	/**
	 * Accepts "db", any third character, then "://"; the length check guards the fixed indexes, so
	 * shorter arrays return false.
	 */
	public static boolean isDavUrl(char[] url) {
		if (url.length < 6) return false;
		return url[0] == 'd' && url[1] == 'b' 
			&& url[3] == ':' && url[4] == '/' && url[5] == '/';
	}
	
	/**
	 * Same pattern with a three-letter prefix: "gdr", any fourth character, then "://" at indexes
	 * 4 to 6.
	 */
	public static boolean isGdrUrl(char[] url) {
		if (url.length < 7) return false;
		return url[0] == 'g' && url[1] == 'd' && url[2] == 'r' 
			&& url[4] == ':' && url[5] == '/' && url[6] == '/';
	}
	public static boolean isMsUrl(char[] url) {
		if (url.length < 6) return false;
		return url[0] == 'm' && url[1] == 's' 
			&& url[3] == ':' && url[4] == '/' && url[5] == '/';
	}
	
	public static boolean isOdrUrl(char[] url) {
		if (url.length < 7) return false;
		return url[0] == 'o' && url[1] == 'd' && url[2] == 'r' 
			&& url[4] == ':' && url[5] == '/' && url[6] == '/';
	}
	
	public static boolean isRemoteUrl(char[] url) {
		return isGdrUrl(url) || isMsUrl(url) || isDavUrl(url) || isOdrUrl(url);
	}

	/**
	 * True if any of bits 0x8000, 0x400 or 0x800 is set, e.g. 0x8001 gives true while 0x1000 gives
	 * false.
	 */
	public static boolean isFolderFlags(int flags) {
		return (FLAG_FOLDER & flags) != 0 || (FLAG_BIT1024_B & flags) != 0 || (FLAG_BIT2048_B & flags) != 0;
	}
}
