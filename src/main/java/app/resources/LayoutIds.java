/*
 * Holds a table of static int values that other code reads by field name. The fields are declared
 * without values and filled in by one static initializer. The JVM runs that initializer once,
 * before the first read of any field completes, so readers see the assigned numbers unless some
 * code overwrites them. Declaration order follows the names alphabetically, while the assignment
 * order is scattered. Nothing depends on that order, because no assignment reads another field.
 */
package app.resources;

public abstract class LayoutIds {
	/**
	 * These fields are static but not final, so they are not compile-time constants. They cannot
	 * serve as case labels in a switch, they are read at run time rather than inlined into
	 * callers, and any class can reassign one, which changes the value for every later reader.
	 */
	public static int addbookactivity;
	public static int brightness;
	public static int brightness_daynight;
	public static int brightness_w;
	public static int colorsheme;
	public static int colorsheme2;
	public static int colorsheme_sw600dp;
	public static int colorsheme_sw720dp;
	public static int cropviewactivity;
	public static int dav_settings;
	public static int deleting;
	public static int deleting2;
	public static int dirlayout;
	public static int downlayout;
	public static int downloading;
	public static int drive_row;
	public static int drive_row2;
	public static int drives;
	public static int edittext;
	public static int fastseekactivity;
	public static int fastseekactivity2;
	public static int fastseekactivity2_no;
	public static int fastseekactivity_no;
	public static int file_row2;
	public static int file_row3;
	public static int file_row4;
	public static int file_row5;
	public static int file_row6;
	public static int file_row_fs;
	public static int file_row_fs2;
	public static int file_row_ro;
	public static int file_row_se;
	public static int file_row_se2;
	public static int file_row_tile;
	public static int filesystem_fragment;
	public static int fontactivity;
	public static int ftp_settings;
	public static int grey_background;
	public static int helpview;
	public static int imageactivity;
	public static int imagemenu;
	public static int imagemenu_bottom;
	public static int imagemenu_min;
	public static int imagemenu_min_port;
	public static int imagerecycle;
	public static int imagerecycleview;
	public static int imagerecycleview2;
	public static int imagerecycleview3;
	public static int imageview_title;
	public static int initsettings;
	public static int initsettings_mini;
	public static int inline720;

	public static int launcher;
	public static int lockscreen_land;
	public static int lockscreen_min;
	public static int lockscreen_port;

	public static int mainlayout;
	public static int mainmenu;
	public static int mainmenu_bottom;
	public static int mainmenu_min;
	public static int mainmenu_min_port;
	public static int mydialog_layout;
	public static int myprogressdialog;
	public static int myrow;
	public static int myrow2;
	public static int myrow2_min;
	public static int myrow3;
	public static int myrow3_min;
	public static int myrow4;
	public static int myrow5;
	public static int myrow_min;
	public static int mytrimsentence;
	public static int nativead;
	public static int newnamedialog;
	public static int notitlelist;
	public static int questionactivity;
	public static int questionactivity10;
	public static int questionactivity10_w;
	public static int questionactivity3;
	public static int questionactivity4;
	public static int questionactivity4_w;
	public static int questionactivity5;
	public static int questionactivity6;
	public static int questionactivity7;
	public static int questionactivity8;
	public static int questionactivity9;
	public static int recentopen_fragment;
	public static int remote_settings2;
	public static int remote_settings_ms;
	public static int renamedialog;
	public static int search_fragment;
	public static int search_row;
	public static int search_row2;
	public static int searchactivity;
	public static int searchactivity2;
	public static int setuplayout;
	public static int sftp_settings;
	public static int simple_spinner;
	public static int simple_spinner2;
	public static int simple_spinner3;
	public static int simple_spinner_dropdown;
	public static int simple_spinner_dropdown2;
	public static int simple_spinner_dropdown2_w;
	public static int simple_spinner_dropdown3;
	public static int simple_spinner_dropdown_w;
	public static int slideshow_dialog;
	public static int smb_settings;
	public static int structure;
	public static int structure_row;
	public static int tab_indicator;
	public static int textactivity;
	public static int textmenu;
	public static int textmenu_bottom;
	public static int textmenu_min;
	public static int textmenu_min_port;
	public static int textrecycle;
	public static int textrecycleview;
	public static int textrecycleview2;
	public static int tts_dialog;
	public static int tts_dialog_min;
	public static int waiting;
	public static int wheel_text;

	static {
		// The qualified name here and the bare names below assign the same static fields. Each
		// value is a plain literal, so these lines can be reordered freely. Code that reads a
		// field from another class's static initializer during circular initialization could still
		// see 0.
		LayoutIds.sftp_settings = 2131427478;
		smb_settings = 2131427488;
		drive_row = 2131427376;
		drive_row2 = 2131427377;

		dirlayout = 2131427373;
		// The file_row family runs without gaps from 2131427384 for file_row2 to 2131427394 for
		// file_row_tile, in the same order as the names sort. There is no plain file_row field.
		file_row2 = 2131427384;
		file_row3 = 2131427385;
		file_row4 = 2131427386;
		file_row5 = 2131427387;
		file_row6 = 2131427388;
		file_row_fs = 2131427389;
		file_row_fs2 = 2131427390;
		file_row_ro = 2131427391;
		file_row_se = 2131427392;
		file_row_se2 = 2131427393;
		file_row_tile = 2131427394;
		dav_settings = 2131427370;
		edittext = 2131427379;
		imageview_title = 2131427410;
		tab_indicator = 2131427492;
		filesystem_fragment = 2131427395;
		renamedialog = 2131427468;
		mainmenu = 2131427421;
		mainmenu_bottom = 2131427422;
		mainmenu_min = 2131427423;
		mainmenu_min_port = 2131427424;
		// The values are not dense: addbookactivity is 2131427356 and brightness is 2131427358,
		// and no field here holds 2131427357. Subtracting a base from these values therefore does
		// not give a gap-free index.
		brightness = 2131427358;
		slideshow_dialog = 2131427487;
		colorsheme = 2131427363;
		tts_dialog_min = 2131427502;
		search_fragment = 2131427469;
		search_row = 2131427470;
		search_row2 = 2131427471;
		searchactivity = 2131427472;
		grey_background = 2131427398;
		deleting = 2131427371;
		simple_spinner = 2131427479;
		simple_spinner_dropdown = 2131427482;

		imagerecycle = 2131427406;
		imagerecycleview = 2131427407;
		downlayout = 2131427374;
		tts_dialog = 2131427501;
		recentopen_fragment = 2131427465;
		myprogressdialog = 2131427426;
		waiting = 2131427503;
		fastseekactivity = 2131427380;
		wheel_text = 2131427504;
		notitlelist = 2131427453;
		cropviewactivity = 2131427368;
		newnamedialog = 2131427437;
		setuplayout = 2131427477;
		// Values follow the string order of the names, not their numeric suffixes:
		// questionactivity is 2131427454, questionactivity10 is 2131427455 and
		// questionactivity10_w is 2131427456. Only then comes questionactivity3 at 2131427457, and
		// the run ends with questionactivity9 at 2131427464.
		questionactivity = 2131427454;
		simple_spinner_dropdown2 = 2131427483;
		deleting2 = 2131427372;
		searchactivity2 = 2131427473;
		questionactivity3 = 2131427457;
		mainlayout = 2131427420;
		questionactivity4 = 2131427458;
		questionactivity5 = 2131427460;
		questionactivity6 = 2131427461;
		questionactivity7 = 2131427462;
		questionactivity8 = 2131427463;
		questionactivity9 = 2131427464;
		questionactivity10 = 2131427455;

		imagemenu = 2131427402;
		imagemenu_bottom = 2131427403;
		remote_settings2 = 2131427466;
		colorsheme2 = 2131427364;
		textrecycle = 2131427498;
		textmenu = 2131427494;
		imagemenu_min = 2131427404;
		imagemenu_min_port = 2131427405;
		textmenu_min = 2131427496;
		textmenu_min_port = 2131427497;
		inline720 = 2131427415;
		textmenu_bottom = 2131427495;

		downloading = 2131427375;
		initsettings = 2131427413;
		initsettings_mini = 2131427414;
		imagerecycleview2 = 2131427408;
		imageactivity = 2131427401;

		remote_settings_ms = 2131427467;
		myrow2 = 2131427428;
		myrow2_min = 2131427429;
		launcher = 2131427416;

		questionactivity10_w = 2131427456;
		nativead = 2131427436;
		myrow_min = 2131427434;
		helpview = 2131427399;

		fastseekactivity_no = 2131427383;
		colorsheme_sw600dp = 2131427365;

		fastseekactivity2 = 2131427381;
		myrow3 = 2131427430;
		fastseekactivity2_no = 2131427382;
		questionactivity4_w = 2131427459;
		brightness_w = 2131427360;
		fontactivity = 2131427396;

		// The spinner run shows the same string ordering: simple_spinner_dropdown3 is 2131427485
		// and simple_spinner_dropdown_w is 2131427486, because the underscore sorts after the
		// digit. A suffix therefore does not predict a value from its neighbour's.
		simple_spinner2 = 2131427480;
		simple_spinner_dropdown2_w = 2131427484;
		simple_spinner_dropdown_w = 2131427486;
		simple_spinner3 = 2131427481;
		textrecycleview2 = 2131427500;
		simple_spinner_dropdown3 = 2131427485;

		imagerecycleview3 = 2131427409;
		drives = 2131427378;
		ftp_settings = 2131427397;
		myrow3_min = 2131427431;
		mydialog_layout = 2131427425;
		mytrimsentence = 2131427435;
		structure = 2131427489;
		structure_row = 2131427490;
		// The assignment order here is land, port, min, yet the values run land 2131427417, min
		// 2131427418, port 2131427419, so the lines in this block are not sorted by value.
		lockscreen_land = 2131427417;
		lockscreen_port = 2131427419;
		lockscreen_min = 2131427418;
		myrow5 = 2131427433;
		myrow4 = 2131427432;
		brightness_daynight = 2131427359;
		addbookactivity = 2131427356;
		colorsheme_sw720dp = 2131427366;
		myrow = 2131427427;
		textactivity = 2131427493;
		textrecycleview = 2131427499;
	}
}
