/*
 * Holds named int identifiers for animations as public, non-final static fields of an abstract
 * class; nothing here computes, checks or reads them.
 */
package app.resources;

public abstract class AnimationIds {
	public static int flipin = 2130837516;
	public static int flipin_reverse = 2130837517;
	public static int flipin_reverse_y = 2130837518;
	public static int flipin_y = 2130837519;
	public static int flipout = 2130837520;
	public static int flipout_reverse = 2130837521;
	public static int flipout_reverse_y = 2130837522;
	public static int flipout_y = 2130837523;
	public static int shake = 2130837525;

}
