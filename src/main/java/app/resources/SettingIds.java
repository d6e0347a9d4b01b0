/*
 * Maps setting names to int identifiers as public static fields of an abstract class, read by name
 * without an instance. The 78 fields form one gapless run from 2130903040 through 2130903117 in
 * declaration order, each one above the previous, with names in ASCII order.
 */
package app.resources;

public abstract class SettingIds {
	/**
	 * Since each line adds one, a field's value equals 2130903040 plus its position counted from
	 * zero: ad is 2130903040, and ani, at position two, is 2130903042.
	 */
	public static int ad = 2130903040;
	public static int adValues = 2130903041;
	public static int ani = 2130903042;
	/**
	 * ani2 and ani2Values sort before aniValues because the digit 2 (50) is below 'V' (86), which
	 * is why aniValues = 2130903045 is not next to ani = 2130903042.
	 */
	public static int ani2 = 2130903043;
	public static int ani2Values = 2130903044;
	public static int aniValues = 2130903045;
	public static int anispeed = 2130903046;
	public static int backspace = 2130903047;
	public static int backspaceValues = 2130903048;
	/**
	 * The fields are public and non-final, so any code can reassign them and all readers see the
	 * change. They are not constant expressions, so a switch cannot use them as case labels.
	 */
	public static int bordercolor = 2130903049;
	public static int cache = 2130903050;
	public static int cacheValues = 2130903051;
	public static int closebutton = 2130903052;
	public static int closebuttonValues = 2130903053;
	public static int file_ext = 2130903054;
	public static int filecache = 2130903055;
	public static int filecacheValues = 2130903056;
	public static int fileopt = 2130903057;
	public static int fileopt2 = 2130903058;
	public static int fileopt2Values = 2130903059;
	/**
	 * fileopt2, fileopt2Values, fileopt2image and fileopt2image_values all come before
	 * fileoptValues = 2130903062 because '2' sorts below 'V'.
	 */
	public static int fileopt2image = 2130903060;
	public static int fileopt2image_values = 2130903061;
	public static int fileoptValues = 2130903062;
	public static int fstype = 2130903063;
	public static int fstype2 = 2130903064;
	public static int fstypeValues = 2130903065;
	/**
	 * fstypeValues2 follows fstypeValues as a longer name with the same prefix, giving 2130903066
	 * against 2130903065.
	 */
	public static int fstypeValues2 = 2130903066;
	public static int fullscreen2 = 2130903067;
	public static int fullscreen2Values = 2130903068;
	public static int historycnt = 2130903069;
	public static int historycntValues = 2130903070;
	public static int keeptts = 2130903071;
	public static int lang = 2130903072;
	public static int langValues = 2130903073;
	public static int lastfile2 = 2130903074;
	public static int lastfile2Values = 2130903075;
	public static int lastopen2 = 2130903076;
	public static int lockbright = 2130903077;
	public static int lockbrightValues = 2130903078;
	public static int longclickM = 2130903079;
	public static int longclickMValues = 2130903080;
	public static int longclickT = 2130903081;
	public static int longclickTValues = 2130903082;
	public static int menubutton = 2130903083;
	public static int menubuttonValues = 2130903084;
	public static int menupos = 2130903085;
	public static int menutype = 2130903086;
	public static int nextalg = 2130903087;
	public static int nextalgValues = 2130903088;
	public static int openpopup = 2130903089;
	public static int openpopupValues = 2130903090;
	public static int orient = 2130903091;
	public static int orientValues = 2130903092;
	public static int paging2 = 2130903093;
	public static int paging2Values = 2130903094;
	public static int paging3 = 2130903095;
	public static int paging3Values = 2130903096;
	public static int reslvl = 2130903097;
	public static int reslvlValues = 2130903098;
	public static int searchopt = 2130903099;
	public static int setminsize = 2130903100;
	public static int setminsizeValues = 2130903101;
	public static int softacc = 2130903102;
	public static int softaccValues = 2130903103;
	public static int startpos = 2130903104;
	public static int statusbar = 2130903105;
	public static int statusbarValues = 2130903106;
	public static int textalign = 2130903107;
	public static int textalignValues = 2130903108;
	public static int textscroll = 2130903109;
	public static int textscrollValues = 2130903110;
	public static int textsearch = 2130903111;
	public static int textsearchValues = 2130903112;
	public static int theme = 2130903113;
	public static int trimpart = 2130903114;
	public static int trimpartValues = 2130903115;
	public static int viewer = 2130903116;
	/**
	 * viewerValues ends the run at 2130903117, which is 77 above ad, matching the 78 declared
	 * fields.
	 */
	public static int viewerValues = 2130903117;

}
