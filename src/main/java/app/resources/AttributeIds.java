/*
 * Maps attribute names to int identifiers through public static fields on an abstract class, so
 * callers read AttributeIds.name without creating an instance. No method here reads or writes
 * these fields. Each value is set by its initializer when the class loads and stays until other
 * code assigns a new one. Names are declared in ASCII order and each value is larger than the one
 * above it, so no two names in this class share a value.
 */
package app.resources;

/**
 * Being abstract with no abstract members, new AttributeIds() does not compile, while static
 * access such as AttributeIds.age works; a subclass could still be declared and instantiated.
 */
public abstract class AttributeIds {
	/**
	 * The fields are not final, so they are not constant expressions: a reader gets the value
	 * current at run time, and none of them can be a case label in a switch, where Java requires
	 * constants. abstractWheelViewStyle = 2130968576 is the lowest value here.
	 */
	public static int abstractWheelViewStyle = 2130968576;
	public static int age = 2130968611;
	public static int appcode = 2130968619;
	public static int bannerHeight = 2130968633;
	public static int dynamicReloadInterval = 2130968692;
	public static int effect = 2130968696;
	public static int enableDefaultBannerAd = 2130968698;
	/**
	 * The fab_ group runs without gaps from 2130968700 to 2130968715, one per line, because
	 * declaration order and ascending values move together throughout this class.
	 */
	public static int fab_addButtonColorNormal = 2130968700;
	public static int fab_addButtonColorPressed = 2130968701;
	public static int fab_addButtonPlusIconColor = 2130968702;
	public static int fab_addButtonSize = 2130968703;
	public static int fab_addButtonStrokeVisible = 2130968704;
	public static int fab_colorDisabled = 2130968705;
	public static int fab_colorNormal = 2130968706;
	public static int fab_colorPressed = 2130968707;
	public static int fab_expandDirection = 2130968708;
	public static int fab_icon = 2130968709;
	public static int fab_labelStyle = 2130968710;
	public static int fab_labelsPosition = 2130968711;
	public static int fab_plusIconColor = 2130968712;
	public static int fab_size = 2130968713;
	public static int fab_stroke_visible = 2130968714;
	public static int fab_title = 2130968715;
	/**
	 * Values are not evenly spaced: fab_title is 2130968715 and gender is 2130968735, a difference
	 * of 20, so no field's value can be worked out from its position or from a neighbour.
	 */
	public static int gender = 2130968735;
	public static int helpurl = 2130968738;
	public static int helpurl2 = 2130968739;
	/**
	 * Ordering is by character code, so uppercase sorts before lowercase: isAllVisible precedes
	 * isCyclic since 'A' is below 'C', and further down myBGColor precedes myBackground since 'G'
	 * (71) is below 'a' (97).
	 */
	public static int isAllVisible = 2130968752;
	public static int isCyclic = 2130968753;
	/**
	 * itemOffsetPercent (2130968755) comes before itemsDimmedAlpha (2130968757) because 'O' sorts
	 * before 's'.
	 */
	public static int itemOffsetPercent = 2130968755;
	public static int itemsDimmedAlpha = 2130968757;
	public static int itemsPadding = 2130968758;
	public static int leftright = 2130968770;
	/**
	 * The met_ fields span 2130968787 to 2130968815, each one above the last; where one name is a
	 * prefix of another, as with met_textColor and met_textColorHint, the shorter name comes
	 * first.
	 */
	public static int met_accentTypeface = 2130968787;
	public static int met_autoValidate = 2130968788;
	public static int met_baseColor = 2130968789;
	public static int met_bottomTextSize = 2130968790;
	public static int met_clearButton = 2130968791;
	public static int met_errorColor = 2130968792;
	public static int met_floatingLabel = 2130968793;
	public static int met_floatingLabelAlwaysShown = 2130968794;
	public static int met_floatingLabelAnimating = 2130968795;
	public static int met_floatingLabelPadding = 2130968796;
	public static int met_floatingLabelText = 2130968797;
	public static int met_floatingLabelTextColor = 2130968798;
	public static int met_floatingLabelTextSize = 2130968799;
	public static int met_helperText = 2130968800;
	public static int met_helperTextAlwaysShown = 2130968801;
	public static int met_helperTextColor = 2130968802;
	public static int met_hideUnderline = 2130968803;
	public static int met_iconLeft = 2130968804;
	public static int met_iconPadding = 2130968805;
	public static int met_iconRight = 2130968806;
	public static int met_maxCharacters = 2130968807;
	public static int met_minBottomTextLines = 2130968808;
	public static int met_minCharacters = 2130968809;
	public static int met_primaryColor = 2130968810;
	public static int met_singleLineEllipsis = 2130968811;
	public static int met_textColor = 2130968812;
	public static int met_textColorHint = 2130968813;
	public static int met_typeface = 2130968814;
	public static int met_underlineColor = 2130968815;
	/**
	 * The my group is the longest unbroken run here: 62 names from myAddIcon = 2130968817 to
	 * myTtsIcon = 2130968878, each value one above the previous.
	 */
	public static int myAddIcon = 2130968817;
	public static int myBGColor = 2130968818;
	public static int myBackground = 2130968819;
	public static int myBackupIcon = 2130968820;
	public static int myBaseBorder = 2130968821;
	public static int myBaseBorder2 = 2130968822;
	public static int myBaseColor = 2130968823;
	public static int myBaseColor2 = 2130968824;
	public static int myBaseColor3 = 2130968825;
	public static int myBaseColor4 = 2130968826;
	public static int myBaseText = 2130968827;
	public static int myBaseText2 = 2130968828;
	public static int myBaseText3 = 2130968829;
	public static int myBaseText4 = 2130968830;
	public static int myBookmarkIcon = 2130968831;
	public static int myBorderIcon = 2130968832;
	public static int myButtonBase = 2130968833;
	public static int myButtonBase2 = 2130968834;
	public static int myColorIcon = 2130968835;
	public static int myCursor = 2130968836;
	public static int myEditText = 2130968837;
	public static int myEncodingIcon = 2130968838;
	public static int myFaqIcon = 2130968839;
	public static int myFontIcon = 2130968840;
	public static int myHelpIcon = 2130968841;
	public static int myImageButton = 2130968842;
	public static int myImageButton2 = 2130968843;
	public static int myLightBorder = 2130968844;
	public static int myLightBorder2 = 2130968845;
	/**
	 * myListSelector sits before myMainColor because 'L' sorts before 'M', which keeps the rising
	 * values in step with name order.
	 */
	public static int myListSelector = 2130968846;
	public static int myMainColor = 2130968847;
	public static int myMenu = 2130968848;
	public static int myMenuButton = 2130968849;
	public static int myMenuLabelsStyle = 2130968850;
	public static int myMoreIcon = 2130968851;
	public static int myNovelIcon = 2130968852;
	public static int myNumberProgressBar = 2130968853;
	public static int myOrientIcon = 2130968854;
	public static int myPauseIcon = 2130968855;
	public static int myProgressBar = 2130968856;
	public static int myReadAll = 2130968857;
	public static int myReadAllPress = 2130968858;
	public static int myReadPart = 2130968859;
	public static int myReadPartPress = 2130968860;
	public static int myReadRecent = 2130968861;
	public static int myReadRecentPress = 2130968862;
	public static int myScrollThumb = 2130968863;
	public static int mySearchIcon = 2130968864;
	public static int mySelection = 2130968865;
	public static int mySelectionTrans = 2130968866;
	public static int mySettingsIcon = 2130968867;
	public static int myShadow = 2130968868;
	public static int myShortcutIcon = 2130968869;
	public static int mySlideIcon = 2130968870;
	public static int mySortIcon = 2130968871;
	public static int myStorage = 2130968872;
	public static int myTextSearchIcon = 2130968873;
	public static int myThemeIcon = 2130968874;
	public static int myTransBase = 2130968875;
	public static int myTransBase2 = 2130968876;
	public static int myTransBase3 = 2130968877;
	public static int myTtsIcon = 2130968878;
	public static int numberProgressBarStyle = 2130968883;
	/**
	 * The progress_ fields run from 2130968899 to 2130968908. progress_current and progress_max
	 * are only names bound to numbers here; this class holds no range or limit for them.
	 */
	public static int progress_current = 2130968899;
	public static int progress_max = 2130968900;
	public static int progress_reached_bar_height = 2130968901;
	public static int progress_reached_color = 2130968902;
	public static int progress_text_color = 2130968903;
	public static int progress_text_offset = 2130968904;
	public static int progress_text_size = 2130968905;
	public static int progress_text_visibility = 2130968906;
	public static int progress_unreached_bar_height = 2130968907;
	public static int progress_unreached_color = 2130968908;
	public static int reloadInterval = 2130968917;
	/**
	 * Any code may overwrite a field such as selectionDividerHeight, since it is public and
	 * non-final. Every later reader in the program then sees the new number, because a static
	 * field has one copy for the class, not one per instance.
	 */
	public static int selectionDivider = 2130968926;
	public static int selectionDividerActiveAlpha = 2130968927;
	public static int selectionDividerDimmedAlpha = 2130968928;
	public static int selectionDividerHeight = 2130968929;
	public static int selectionDividerWidth = 2130968930;
	public static int support3d = 2130968953;
	public static int threadPriority = 2130968971;
	/**
	 * visibleItems = 2130969000 is the highest value in this class, 424 above
	 * abstractWheelViewStyle.
	 */
	public static int visibleItems = 2130969000;

}
