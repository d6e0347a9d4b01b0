package app.resources;

/**
 * One int per preference screen XML, static and non-final like the other id holders.
 */
public abstract class XmlIds {
	public static int pref = 2131755008;
	public static int pref_openpop = 2131755009;
	public static int pref_imageopt = 2131755010;
	public static int pref_textopt = 2131755011;
	public static int pref_fileopt = 2131755012;
	public static int pref_fileopt2 = 2131755013;
}
