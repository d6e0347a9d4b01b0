/*
 * Maps color names to int identifiers as public static fields of an abstract class, read by name
 * with no instance needed. Fields are declared in ASCII order of name, and each value exceeds the
 * one before it, so every name has its own value. The code only stores these numbers and never
 * turns them into colors.
 */
package app.resources;

/**
 * Because the class is abstract, new ColorIds() does not compile, while every field stays
 * reachable as ColorIds.name.
 */
public abstract class ColorIds {
    /**
     * color_black_trans through color_white_trans5 take the consecutive values 2131099694 to
     * 2131099724, one per line.
     */
    public static int color_black_trans = 2131099694;
    public static int color_black_trans2 = 2131099695;
    public static int color_black_trans3 = 2131099696;
    public static int color_black_trans4 = 2131099697;
    public static int color_black_trans5 = 2131099698;
    public static int color_black_trans6 = 2131099699;
    public static int color_blue_trans2 = 2131099700;
    public static int color_blue_trans6 = 2131099701;
    public static int color_dark_grey2 = 2131099702;
    public static int color_dark_trans = 2131099703;
    public static int color_green_trans2 = 2131099704;
    public static int color_green_trans6 = 2131099705;
    public static int color_list_press = 2131099706;
    public static int color_myad = 2131099707;
    public static int color_myad_press = 2131099708;
    /**
     * color_readall, color_readall80, color_readall90 and color_readall_trans sort in that order
     * because the digits 8 and 9 come before the underscore (95) in character codes; readpart and
     * readrecent follow the same pattern.
     */
    public static int color_readall = 2131099709;
    public static int color_readall80 = 2131099710;
    public static int color_readall90 = 2131099711;
    public static int color_readall_trans = 2131099712;
    public static int color_readpart = 2131099713;
    public static int color_readpart80 = 2131099714;
    public static int color_readpart90 = 2131099715;
    public static int color_readpart_trans = 2131099716;
    public static int color_readrecent = 2131099717;
    public static int color_readrecent80 = 2131099718;
    public static int color_readrecent90 = 2131099719;
    public static int color_readrecent_trans = 2131099720;
    public static int color_red_trans2 = 2131099721;
    public static int color_red_trans6 = 2131099722;
    public static int color_white_trans2 = 2131099723;
    public static int color_white_trans5 = 2131099724;
    /**
     * Values jump here from 2131099724 to 2131099736, a gap of 12, so the spacing between
     * neighbouring fields is not fixed and no value can be derived from its position.
     */
    public static int darkyellow = 2131099736;
    public static int ic_background = 2131099747;
    public static int mycharcol = 2131099760;
    public static int myclickcolor = 2131099761;
    public static int mydarkblue = 2131099762;
    public static int mydarkblue2 = 2131099763;
    public static int mydarkblue3 = 2131099764;
    public static int mydarkcandy = 2131099765;
    public static int mydarkcandy2 = 2131099766;
    public static int mydarkcandy3 = 2131099767;
    public static int mydarkespr = 2131099768;
    public static int mydarkespr2 = 2131099769;
    public static int mydarkespr3 = 2131099770;
    public static int mydarkgrey = 2131099771;
    public static int mydarkgrey2 = 2131099772;
    public static int mydarkgrey3 = 2131099773;
    public static int mydarkgrey4 = 2131099774;
    public static int mydarkgrey5 = 2131099775;
    public static int mydarkkarki = 2131099776;
    public static int mydarkkarki2 = 2131099777;
    public static int mydarkkarki3 = 2131099778;
    public static int mydarkmint = 2131099779;
    public static int mydarkmint2 = 2131099780;
    public static int mydarkmint3 = 2131099781;
    public static int mydarkpink = 2131099782;
    public static int mydarkpink2 = 2131099783;
    public static int mydarkpink3 = 2131099784;
    /**
     * These fields are non-final, so they are read at run time rather than inlined as constants.
     * An assignment such as ColorIds.mygreen = x anywhere changes what every later read returns,
     * and none can be a switch case label.
     */
    public static int mygreen = 2131099785;
    public static int mygreen2 = 2131099786;
    public static int mygreytrans = 2131099787;
    public static int mylightblue = 2131099788;
    public static int mylightblue2 = 2131099789;
    public static int mylightborder = 2131099790;
    public static int mylightcandy = 2131099791;
    public static int mylightcandy2 = 2131099792;
    public static int mylightespr = 2131099793;
    public static int mylightespr2 = 2131099794;
    public static int mylightgrey = 2131099795;
    public static int mylightgrey2 = 2131099796;
    public static int mylightgrey3 = 2131099797;
    public static int mylightgrey4 = 2131099798;
    /**
     * mylightgrey6 directly follows mylightgrey4, with 2131099799 against 2131099798; the digit in
     * a name has no arithmetic link to its value.
     */
    public static int mylightgrey6 = 2131099799;
    public static int mylightkarki = 2131099800;
    public static int mylightkarki2 = 2131099801;
    public static int mylightmint = 2131099802;
    public static int mylightmint2 = 2131099803;
    public static int mylightpink = 2131099804;
    public static int mylightpink2 = 2131099805;
    /**
     * mynewyellow follows mylightpink2 because 'n' sorts after 'l'. The run from mycharcol =
     * 2131099760 to myyellow = 2131099823 has no gaps.
     */
    public static int mynewyellow = 2131099806;
    public static int myreadall = 2131099807;
    public static int myreadpart = 2131099808;
    public static int myreadrecent = 2131099809;
    public static int mytextgrey = 2131099810;
    public static int mytransblue = 2131099811;
    public static int mytranscandy = 2131099812;
    public static int mytransespr = 2131099813;
    public static int mytransgrey = 2131099814;
    public static int mytranskarki = 2131099815;
    public static int mytransmint = 2131099816;
    public static int mytranspink = 2131099817;
    public static int mywheelcolor = 2131099818;
    public static int mywhite = 2131099819;
    public static int mywhite2 = 2131099820;
    public static int mywhitegrey = 2131099821;
    public static int mywhitegrey2 = 2131099822;
    public static int myyellow = 2131099823;
    /**
     * textcolor_maincolor and textcolor_maincolor_r hold the adjacent values 2131099847 and
     * 2131099848; the longer name sorts after its prefix.
     */
    public static int textcolor_maincolor = 2131099847;
    public static int textcolor_maincolor_r = 2131099848;
    public static int transyellow = 2131099851;
    /**
     * warn_text = 2131099852 is the highest value in this class and comes last, consistent with
     * name order and value order agreeing.
     */
    public static int warn_text = 2131099852;

}
