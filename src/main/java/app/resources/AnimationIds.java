package app.resources;

/**
 * Static but not final, so these ints cannot serve as switch case labels.
 */
public abstract class AnimationIds {
	public static int flipin = 2130771980;
	public static int flipin_reverse = 2130771981;
	public static int flipin_reverse_y = 2130771982;
	public static int flipin_y = 2130771983;
	public static int flipout = 2130771984;
	public static int flipout_reverse = 2130771985;
	public static int flipout_reverse_y = 2130771986;
	public static int flipout_y = 2130771987;
	public static int shake = 2130771989;

}
