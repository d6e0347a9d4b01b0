/*
 * Holds a page position as major, minor and index numbers, parses and formats it as
 * colon-separated text, and compares by those three numbers while ignoring tag.
 */
package my.adbanner;

public class PageIndex {
	public int major;
	public int minor;
	public Integer tag;
	public int index;

	/**
	 * Parses "major[:minor]"; "3:2" gives major 3 and minor 2, "3" leaves minor 0, and tag is
	 * never set.
	 */
	public static PageIndex parse(String a, int index) {
		PageIndex p = new PageIndex();
		String[] d = a.split(":");
		p.major = Integer.parseInt(d[0]);
		if (d.length > 1)
			p.minor = Integer.parseInt(d[1]);
		p.index = index;
		return p;
	}

	/**
	 * Needs at least three parts: "4:1:7" gives "0:0:7".
	 */
	public static String toTag(String num) {
		String[] d = num.split(":");
		return "0:0:" + d[2];
	}

	@Override
	public PageIndex clone() {
		PageIndex p = new PageIndex();
		p.major = major;
		p.minor = minor;
		p.tag = tag;
		p.index = index;
		return p;
	}

	public String format(boolean sorting) {
		return (sorting ? "-1:0:": major + ":" + minor + ":") + index;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		PageIndex p = (PageIndex) o;
		return major == p.major && minor == p.minor && index == p.index;
	}

	@Override
	public int hashCode() {
		int result = 31 + major;
		result = result * 31 + minor;
		return result * 31 + index;
	}

	@Override
	public String toString() {
		return format(false);
	}
}
