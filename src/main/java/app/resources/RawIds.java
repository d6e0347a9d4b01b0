/*
 * Holds five mutable static int values, each assigned once by the static initializer when the
 * class initializes.
 */
package app.resources;

public abstract class RawIds {
	public static int dat1;
	public static int door;
	public static int flip;
	public static int ms_auth_config;
	public static int slide;

	static {
		RawIds.dat1 = 2131558400;
		slide = 2131558407;
		door = 2131558401;
		flip = 2131558402;
		ms_auth_config = 2131558404;
	}
}
