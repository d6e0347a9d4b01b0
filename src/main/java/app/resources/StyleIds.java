/*
 * Holds twenty-five mutable static int values, each assigned exactly once in the static
 * initializer when the class first initializes. Ten Theme variants and eight Transparent variants
 * share suffix names, but the Transparent set has no Dark or Light entry. As with any non-final
 * static, these values are not constant expressions, and other code can reassign them.
 */
package app.resources;

public abstract class StyleIds {
	public static int DialogNoTitle;
	public static int NumberProgressBar_Default;
	public static int NumberProgressBar_White;
	public static int menu_labels_style1;
	public static int menu_labels_style2;
	public static int myProgressBar_Default;
	public static int myProgressBar_White;
	public static int mygeulga_Theme_NoTitleBar;
	public static int mygeulga_Theme_NoTitleBar_Candy;
	public static int mygeulga_Theme_NoTitleBar_Dark;
	public static int mygeulga_Theme_NoTitleBar_Espr;
	public static int mygeulga_Theme_NoTitleBar_Grey;
	public static int mygeulga_Theme_NoTitleBar_Karki;
	public static int mygeulga_Theme_NoTitleBar_Light;
	public static int mygeulga_Theme_NoTitleBar_Mint;
	public static int mygeulga_Theme_NoTitleBar_Red;
	public static int mygeulga_Theme_NoTitleBar_White;
	public static int mygeulga_Transparent_NoTitleBar;
	public static int mygeulga_Transparent_NoTitleBar_Candy;
	public static int mygeulga_Transparent_NoTitleBar_Espr;
	public static int mygeulga_Transparent_NoTitleBar_Grey;
	public static int mygeulga_Transparent_NoTitleBar_Karki;
	public static int mygeulga_Transparent_NoTitleBar_Mint;
	public static int mygeulga_Transparent_NoTitleBar_Red;
	public static int mygeulga_Transparent_NoTitleBar_White;

	static {
		StyleIds.mygeulga_Theme_NoTitleBar_Espr = 2131689834;
		mygeulga_Theme_NoTitleBar_Red = 2131689839;
		mygeulga_Theme_NoTitleBar = 2131689831;
		mygeulga_Theme_NoTitleBar_Grey = 2131689835;
		mygeulga_Theme_NoTitleBar_Light = 2131689837;
		mygeulga_Theme_NoTitleBar_Karki = 2131689836;
		mygeulga_Theme_NoTitleBar_Mint = 2131689838;
		mygeulga_Theme_NoTitleBar_Candy = 2131689832;
		mygeulga_Theme_NoTitleBar_Dark = 2131689833;
		mygeulga_Theme_NoTitleBar_White = 2131689840;
		// Within each set the values rise with the sorted suffix, so a Transparent counterpart
		// sits at no fixed offset from its Theme entry. Candy goes from 2131689832 to 2131689842,
		// ten apart, while Red goes from 2131689839 to 2131689847, eight apart, because the Dark
		// and Light slots are absent.
		mygeulga_Transparent_NoTitleBar_Candy = 2131689842;
		mygeulga_Transparent_NoTitleBar = 2131689841;
		mygeulga_Transparent_NoTitleBar_Espr = 2131689843;
		mygeulga_Transparent_NoTitleBar_Red = 2131689847;
		mygeulga_Transparent_NoTitleBar_Grey = 2131689844;
		mygeulga_Transparent_NoTitleBar_Mint = 2131689846;
		mygeulga_Transparent_NoTitleBar_Karki = 2131689845;
		mygeulga_Transparent_NoTitleBar_White = 2131689848;
		// These values lie well below the theme runs: DialogNoTitle is 2131689632 and the
		// NumberProgressBar pair follows at 2131689633 and 2131689634. The myProgressBar pair sits
		// at 2131689829 and 2131689830.
		DialogNoTitle = 2131689632;
		menu_labels_style1 = 2131689827;
		menu_labels_style2 = 2131689828;
		NumberProgressBar_Default = 2131689633;
		NumberProgressBar_White = 2131689634;
		myProgressBar_Default = 2131689829;
		myProgressBar_White = 2131689830;
	}
}
