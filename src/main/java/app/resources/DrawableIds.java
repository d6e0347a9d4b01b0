/*
 * Holds a flat table of named integer identifiers, one public static int field per name, read by
 * other code as DrawableIds.name with no method calls and no setup order. The values follow the
 * byte order of the field names: where one name sorts before another, its value is lower, and
 * names next to each other in that order usually differ by exactly one. No two fields share a
 * value. The lowest is ad_bg at 2131230804 and the highest is yellowb_w at 2131231257. Several
 * stretches of numbers inside that range belong to no field here.
 */
package app.resources;

/**
 * Being abstract with only static members, the class is never instantiated with new; it only
 * serves as a namespace for the fields. The fields are static but not final, so none is a constant
 * expression. A switch statement cannot use them as case labels, the compiler does not inline them
 * into callers, and any code may assign a new value that every later reader of the field then
 * sees.
 */
public abstract class DrawableIds {

    /**
     * The first field declared, but not the lowest value: ad_bg, declared near the bottom, sits
     * one below this at 2131230804, because "ad_bg" sorts before "addbook".
     */
    public static int addbook = 2131230805;
    public static int addbook_black = 2131230806;
    /**
     * The numbers jump here. Nothing in this class holds 2131230807 through 2131230809, so a
     * lookup by value for those returns no name.
     */
    public static int advanced = 2131230810;
    public static int apps = 2131230811;
    public static int arrows = 2131230812;
    public static int arrows_press = 2131230813;
    public static int backup = 2131230814;
    public static int backup_black = 2131230815;
    public static int basebutton = 2131230816;
    public static int basebutton_normal = 2131230817;
    public static int basebutton_press = 2131230818;
    public static int basicb2 = 2131230819;
    /**
     * The battery names are ordered as text, not as numbers, so their values interleave. For
     * example, battery_n10 (2131230830) falls between battery_n1 (2131230829) and battery_n2
     * (2131230832). Adding a digit to battery_n0 therefore gives the wrong field: battery_n0 + 2
     * is 2131230829, which is battery_n1, not battery_n2.
     */
    public static int battery_bad = 2131230820;
    public static int battery_base = 2131230821;
    public static int battery_bg = 2131230822;
    public static int battery_border = 2131230823;
    public static int battery_charge = 2131230824;
    public static int battery_full = 2131230825;
    public static int battery_good = 2131230826;
    /**
     * The series holds the ten single digits n0 to n9, plus n00 and the tens n10 to n100, so 21
     * fields in all. Because of the text ordering, n00 (2131230828) comes between n0 and n1.
     */
    public static int battery_n0 = 2131230827;
    public static int battery_n00 = 2131230828;
    public static int battery_n1 = 2131230829;
    public static int battery_n10 = 2131230830;
    public static int battery_n100 = 2131230831;
    public static int battery_n2 = 2131230832;
    public static int battery_n20 = 2131230833;
    public static int battery_n3 = 2131230834;
    public static int battery_n30 = 2131230835;
    public static int battery_n4 = 2131230836;
    public static int battery_n40 = 2131230837;
    public static int battery_n5 = 2131230838;
    public static int battery_n50 = 2131230839;
    public static int battery_n6 = 2131230840;
    public static int battery_n60 = 2131230841;
    public static int battery_n7 = 2131230842;
    public static int battery_n70 = 2131230843;
    public static int battery_n8 = 2131230844;
    public static int battery_n80 = 2131230845;
    public static int battery_n9 = 2131230846;
    public static int battery_n90 = 2131230847;
    public static int battery_warn = 2131230848;
    /**
     * The bigtrans family has eight members, each one above the last, running from bigtrans_comp
     * at 2131230849 to bigtrans_ukn at 2131230856.
     */
    public static int bigtrans_comp = 2131230849;
    public static int bigtrans_epub = 2131230850;
    public static int bigtrans_folder = 2131230851;
    public static int bigtrans_img = 2131230852;
    public static int bigtrans_new = 2131230853;
    public static int bigtrans_pdf = 2131230854;
    public static int bigtrans_txt = 2131230855;
    public static int bigtrans_ukn = 2131230856;
    public static int black_withborder = 2131230857;
    /**
     * In the blackiconfolder names the underscore sorts before a letter. That is why
     * black_withborder (2131230857) comes just before this group, and why the unsuffixed
     * blackiconfolders (2131230863) comes after all the suffixed forms.
     */
    public static int blackiconfolder_epub = 2131230858;
    public static int blackiconfolder_image = 2131230859;
    public static int blackiconfolder_pdf = 2131230860;
    public static int blackiconfolder_txt = 2131230861;
    public static int blackiconfolder_zip = 2131230862;
    public static int blackiconfolders = 2131230863;
    public static int blue_withborder = 2131230864;
    public static int blue_withborder_white = 2131230865;
    /**
     * A digit sorts before the underscore, which sorts before a lowercase letter. So bookmark2 and
     * bookmark2white take the first values of this group, the bookmark_ forms follow, and the
     * bookmarkwhite_ forms come last at 2131230875 to 2131230877.
     */
    public static int bookmark2 = 2131230866;
    public static int bookmark2white = 2131230867;
    public static int bookmark_act = 2131230868;
    public static int bookmark_act_black = 2131230869;
    public static int bookmark_b = 2131230870;
    public static int bookmark_g = 2131230871;
    public static int bookmark_menu = 2131230872;
    public static int bookmark_menu_black = 2131230873;
    public static int bookmark_r = 2131230874;
    public static int bookmarkwhite_b = 2131230875;
    public static int bookmarkwhite_g = 2131230876;
    public static int bookmarkwhite_r = 2131230877;
    public static int border = 2131230878;
    public static int border_black = 2131230879;
    public static int border_dark_grey = 2131230880;
    public static int border_dark_grey2 = 2131230881;
    public static int chapter = 2131230882;
    public static int chapter2 = 2131230883;
    public static int checkmark_40 = 2131230884;
    public static int checkmark_40_black = 2131230885;
    public static int circle = 2131230886;
    public static int circle2_m = 2131230887;
    public static int circle2_press = 2131230888;
    public static int circle_empty = 2131230889;
    public static int circle_r = 2131230890;
    public static int circle_r_empty = 2131230891;
    public static int circlex = 2131230892;
    public static int clover = 2131230893;
    public static int clover_m = 2131230894;
    public static int clover_press = 2131230895;
    public static int clover_r = 2131230896;
    public static int cloverx = 2131230897;
    public static int collaps2 = 2131230898;
    public static int collaps2_blue = 2131230899;
    public static int collaps2_green = 2131230900;
    public static int collaps2_red = 2131230901;
    public static int collaps2_wh = 2131230902;
    public static int color = 2131230903;
    public static int color_black = 2131230904;
    /**
     * A second gap: after color_black at 2131230904, no field holds a value until this one at
     * 2131230924, so nineteen numbers go unused here.
     */
    public static int dav = 2131230924;
    /**
     * Nine dialog_list_selector variants run in one unbroken series, 2131230925 to 2131230933. The
     * plain name comes first and the _w form comes last, as the name order requires.
     */
    public static int dialog_list_selector = 2131230925;
    public static int dialog_list_selector_blue = 2131230926;
    public static int dialog_list_selector_candy = 2131230927;
    public static int dialog_list_selector_espr = 2131230928;
    public static int dialog_list_selector_grey = 2131230929;
    public static int dialog_list_selector_karki = 2131230930;
    public static int dialog_list_selector_mint = 2131230931;
    public static int dialog_list_selector_pink = 2131230932;
    public static int dialog_list_selector_w = 2131230933;
    public static int download = 2131230934;
    public static int download_black = 2131230935;
    public static int drive = 2131230936;
    public static int drive_black = 2131230937;
    public static int dropbox = 2131230938;
    public static int dropbox3 = 2131230939;
    public static int edit = 2131230940;
    public static int edit_press = 2131230941;
    public static int encoding = 2131230942;
    public static int encoding_black = 2131230943;
    public static int expand2 = 2131230944;
    public static int expand2_blue = 2131230945;
    public static int expand2_green = 2131230946;
    public static int expand2_red = 2131230947;
    public static int expand2_wh = 2131230948;
    public static int fab_bg_mini = 2131230949;
    public static int fab_bg_normal = 2131230950;
    public static int fab_label_background = 2131230951;
    public static int fab_label_background2 = 2131230952;
    public static int faqx = 2131230953;
    public static int faqx_r = 2131230954;
    public static int fastskip = 2131230955;
    public static int foldersmall = 2131230956;
    public static int foldertiny = 2131230957;
    public static int fontsetup = 2131230958;
    public static int ftp3 = 2131230959;
    public static int gdrive = 2131230960;
    public static int gdrive3 = 2131230961;
    /**
     * Two values, 2131230962 and 2131230963, are unused between gdrive3 and this field.
     */
    public static int gpu = 2131230964;
    public static int gpu_bg_sel = 2131230965;
    public static int gpu_bg_sel_black = 2131230966;
    public static int gpu_contrast = 2131230967;
    public static int gpu_darken = 2131230968;
    public static int gpu_gama = 2131230969;
    public static int gpu_grey = 2131230970;
    public static int gpu_invalid = 2131230971;
    public static int gpu_invert = 2131230972;
    public static int gpu_sepia = 2131230973;
    public static int gpu_sharpen = 2131230974;
    public static int green_withborder = 2131230975;
    public static int green_withborder_white = 2131230976;
    /**
     * Here too the ordering is textual: greyb10 (2131230977) precedes greyb2 (2131230978), and
     * greybtn (2131230991) follows greyb9 because the letter t sorts after any digit.
     */
    public static int greyb10 = 2131230977;
    public static int greyb2 = 2131230978;
    public static int greyb2_trans = 2131230979;
    public static int greyb2_w = 2131230980;
    public static int greyb3 = 2131230981;
    public static int greyb3_w = 2131230982;
    public static int greyb5 = 2131230983;
    public static int greyb5_w = 2131230984;
    public static int greyb6 = 2131230985;
    public static int greyb6_w = 2131230986;
    public static int greyb7 = 2131230987;
    public static int greyb7_w = 2131230988;
    public static int greyb8 = 2131230989;
    public static int greyb9 = 2131230990;
    public static int greybtn = 2131230991;
    public static int help = 2131230992;
    public static int help_black = 2131230993;
    public static int help_image = 2131230994;
    public static int help_imagescroll = 2131230995;
    public static int help_imagescroll_horizontal = 2131230996;
    public static int help_main = 2131230997;
    public static int help_press = 2131230998;
    public static int help_text = 2131230999;
    public static int help_textscroll = 2131231000;
    public static int help_white = 2131231001;
    /**
     * The helpko names come after every help_ name because the underscore sorts before the letter
     * k. That puts helpko_press at 2131231002, one above help_white.
     */
    public static int helpko_press = 2131231002;
    public static int helpko_white = 2131231003;
    /**
     * Another gap ends here. Nothing holds 2131231004 through 2131231009. From this field the icon
     * families begin: epub, folder, image, pdf, text, ukn and zip, each with plain and _black
     * forms and single-letter suffix variants.
     */
    public static int iconepub = 2131231010;
    public static int iconepub_black = 2131231011;
    public static int iconepub_black_c = 2131231012;
    public static int iconepub_black_d = 2131231013;
    public static int iconepub_black_r = 2131231014;
    public static int iconepub_c = 2131231015;
    public static int iconepub_d = 2131231016;
    public static int iconepub_r = 2131231017;
    public static int iconfolder = 2131231018;
    public static int iconfolder_black = 2131231019;
    public static int iconfolder_black_c = 2131231020;
    public static int iconfolder_black_d = 2131231021;
    public static int iconfolder_black_r = 2131231022;
    public static int iconfolder_c = 2131231023;
    public static int iconfolder_d = 2131231024;
    /**
     * The iconfolder forms with type words slot in among the single-letter suffixes by spelling.
     * iconfolder_d (2131231024) precedes iconfolder_epub (2131231025), and iconfolder_r
     * (2131231028) falls between iconfolder_pdf and iconfolder_txt.
     */
    public static int iconfolder_epub = 2131231025;
    public static int iconfolder_image = 2131231026;
    public static int iconfolder_pdf = 2131231027;
    public static int iconfolder_r = 2131231028;
    public static int iconfolder_txt = 2131231029;
    public static int iconfolder_zip = 2131231030;
    public static int iconfolders = 2131231031;
    /**
     * The iconimage family has no _d members, unlike the other six icon families, so it spans six
     * values (2131231032 to 2131231037) instead of eight.
     */
    public static int iconimage = 2131231032;
    public static int iconimage_black = 2131231033;
    public static int iconimage_black_c = 2131231034;
    public static int iconimage_black_r = 2131231035;
    public static int iconimage_c = 2131231036;
    public static int iconimage_r = 2131231037;
    public static int iconpdf = 2131231038;
    public static int iconpdf_black = 2131231039;
    public static int iconpdf_black_c = 2131231040;
    public static int iconpdf_black_d = 2131231041;
    public static int iconpdf_black_r = 2131231042;
    public static int iconpdf_c = 2131231043;
    public static int iconpdf_d = 2131231044;
    public static int iconpdf_r = 2131231045;
    public static int icontext = 2131231046;
    public static int icontext_black = 2131231047;
    public static int icontext_black_c = 2131231048;
    public static int icontext_black_d = 2131231049;
    public static int icontext_black_r = 2131231050;
    public static int icontext_c = 2131231051;
    public static int icontext_d = 2131231052;
    public static int icontext_r = 2131231053;
    public static int iconukn = 2131231054;
    public static int iconukn_black = 2131231055;
    public static int iconukn_black_c = 2131231056;
    public static int iconukn_black_d = 2131231057;
    public static int iconukn_black_r = 2131231058;
    public static int iconukn_c = 2131231059;
    public static int iconukn_d = 2131231060;
    public static int iconukn_r = 2131231061;
    public static int iconzip = 2131231062;
    public static int iconzip_black = 2131231063;
    public static int iconzip_black_c = 2131231064;
    public static int iconzip_black_d = 2131231065;
    public static int iconzip_black_r = 2131231066;
    public static int iconzip_c = 2131231067;
    public static int iconzip_d = 2131231068;
    public static int iconzip_r = 2131231069;
    public static int install_mviewer = 2131231070;
    public static int leaf = 2131231071;
    public static int leaf_m = 2131231072;
    public static int leaf_press = 2131231073;
    public static int leafx = 2131231074;
    public static int linesetup = 2131231075;
    /**
     * The list_selector series is the longest unbroken run, 30 consecutive values from 2131231076
     * to 2131231105. Code that walks a range of these values can rely on every number in that span
     * belonging to one of these fields.
     */
    public static int list_selector = 2131231076;
    public static int list_selector2 = 2131231077;
    public static int list_selector3 = 2131231078;
    public static int list_selector_black = 2131231079;
    public static int list_selector_blue = 2131231080;
    public static int list_selector_candy = 2131231081;
    public static int list_selector_espr = 2131231082;
    public static int list_selector_grey = 2131231083;
    /**
     * This name is spelled karky, while the matching dialog_list_selector and trianglebg names use
     * karki. A lookup that builds the name by joining a prefix and a colour word must use each
     * spelling as it stands.
     */
    public static int list_selector_karky = 2131231084;
    public static int list_selector_mint = 2131231085;
    public static int list_selector_pink = 2131231086;
    public static int list_selector_readall = 2131231087;
    public static int list_selector_readall_w = 2131231088;
    public static int list_selector_readall_withborder = 2131231089;
    public static int list_selector_readall_withborder_white = 2131231090;
    public static int list_selector_readpart = 2131231091;
    public static int list_selector_readpart_w = 2131231092;
    public static int list_selector_readpart_withborder = 2131231093;
    public static int list_selector_readpart_withborder_white = 2131231094;
    public static int list_selector_readrecent = 2131231095;
    public static int list_selector_readrecent_w = 2131231096;
    public static int list_selector_readrecent_withborder = 2131231097;
    public static int list_selector_readrecent_withborder_white = 2131231098;
    public static int list_selector_trans = 2131231099;
    public static int list_selector_trans2 = 2131231100;
    public static int list_selector_w = 2131231101;
    public static int list_selector_white = 2131231102;
    public static int list_selector_white2 = 2131231103;
    public static int list_selector_withborder = 2131231104;
    public static int list_selector_withborder_white = 2131231105;
    public static int mainbutton = 2131231106;
    public static int mainbutton_normal = 2131231107;
    public static int mainbutton_press = 2131231108;
    public static int mainstorage = 2131231109;
    public static int mainstorage_r = 2131231110;
    public static int maru = 2131231111;
    public static int maru_r = 2131231112;
    public static int menu = 2131231113;
    public static int menu2 = 2131231114;
    public static int menu2_press = 2131231115;
    public static int menu_press = 2131231116;
    public static int menub = 2131231117;
    public static int menubutton = 2131231118;

    /**
     * Declared out of position: its value, 2131231123, lies between minusb (2131231122) and
     * more_black (2131231124), the fields declared four lines below. Declaration order in this
     * class is not value order, so a search by value has to check every field.
     */
    public static int more = 2131231123;

    /**
     * The numbering resumes at 2131231119, one above menubutton. Together with more above, the
     * values 2131231118 to 2131231124 form one run with no gaps.
     */
    public static int menubutton_w = 2131231119;
    public static int minus = 2131231120;
    public static int minus_press = 2131231121;
    public static int minusb = 2131231122;
    public static int more_black = 2131231124;
    public static int myad5 = 2131231125;
    public static int ndrive = 2131231126;
    public static int newfile = 2131231127;
    public static int newfile_black = 2131231128;
    public static int noborder = 2131231129;
    public static int noti = 2131231130;
    /**
     * Thirteen values, 2131231131 through 2131231143, are held by no field between noti and this
     * one.
     */
    public static int onedrive = 2131231144;
    public static int onedrive3 = 2131231145;
    public static int orient_menu = 2131231146;
    public static int orient_menu_black = 2131231147;
    public static int pattern = 2131231148;
    public static int pattern_r = 2131231149;
    public static int pause = 2131231150;
    public static int pause_black = 2131231151;

    public static int perm_guide2 = 2131231152;
    public static int plus = 2131231153;
    public static int plus_press = 2131231154;
    public static int plusb = 2131231155;
    public static int prev2 = 2131231156;
    public static int prev2_m = 2131231157;
    public static int prev2_press = 2131231158;
    public static int prevx = 2131231159;
    /**
     * Eighteen q_ names form one run from 2131231160 to 2131231177. As in other groups, a
     * digit-suffixed name such as q_dark2 sorts before the underscore form q_dark_w.
     */
    public static int q_blue = 2131231160;
    public static int q_candy = 2131231161;
    public static int q_dark = 2131231162;
    public static int q_dark2 = 2131231163;
    public static int q_dark2_w = 2131231164;
    public static int q_dark_w = 2131231165;
    public static int q_espr = 2131231166;
    public static int q_go = 2131231167;
    public static int q_go_w = 2131231168;
    public static int q_grey = 2131231169;
    public static int q_grey2 = 2131231170;
    public static int q_grey2_w = 2131231171;
    public static int q_grey3 = 2131231172;
    public static int q_light = 2131231173;
    public static int q_mint = 2131231174;
    public static int q_orange = 2131231175;
    public static int q_pink = 2131231176;
    public static int q_white3 = 2131231177;
    public static int red_withborder = 2131231178;
    public static int red_withborder_white = 2131231179;
    public static int rotate_l = 2131231180;
    public static int rotate_l_press = 2131231181;
    public static int rotate_left = 2131231182;
    public static int rotate_r = 2131231183;
    public static int rotate_r_press = 2131231184;
    public static int rotate_right = 2131231185;
    public static int scrollbar_black = 2131231186;

    public static int scrollbar_white = 2131231187;
    public static int sdcard = 2131231188;
    public static int sdcard3 = 2131231189;
    /**
     * This value skips 2131231190. That number belongs to search, declared a few lines below,
     * because "search" sorts before "search_black".
     */
    public static int search_black = 2131231191;
    public static int selector_myad = 2131231192;
    public static int selector_myad2 = 2131231193;
    public static int selector_myad5 = 2131231194;

    /**
     * This is the other field declared out of value order. Its value, 2131231190, comes between
     * sdcard3 (2131231189) and search_black (2131231191).
     */
    public static int search = 2131231190;
    public static int setting = 2131231195;
    public static int setting_black = 2131231196;
    public static int setup = 2131231197;
    public static int setup_black = 2131231198;
    public static int sftp3 = 2131231199;
    public static int slideshow = 2131231200;
    public static int slideshow_press = 2131231201;
    public static int smb3 = 2131231202;
    public static int sort = 2131231203;
    public static int sort_black = 2131231204;
    public static int square_m = 2131231205;
    public static int square_press = 2131231206;
    public static int squarex = 2131231207;

    public static int stoptts = 2131231208;
    public static int textsearch = 2131231209;
    public static int textsearch_press = 2131231210;
    public static int theme = 2131231211;
    public static int theme2 = 2131231212;
    /**
     * Two values, 2131231213 and 2131231214, go unused between theme2 and this field.
     */
    public static int trans_selector = 2131231215;
    public static int trans_selector2 = 2131231216;
    public static int trans_selector2_w = 2131231217;
    /**
     * The trianglebg names come in pairs, each plain colour followed by its 2 form one value
     * higher. For example, trianglebg_mint is 2131231228 and trianglebg_mint2 is 2131231229.
     */
    public static int trianglebg_blue = 2131231218;
    public static int trianglebg_blue2 = 2131231219;
    public static int trianglebg_candy = 2131231220;
    public static int trianglebg_candy2 = 2131231221;
    public static int trianglebg_espr = 2131231222;
    public static int trianglebg_espr2 = 2131231223;
    public static int trianglebg_grey = 2131231224;
    public static int trianglebg_grey2 = 2131231225;
    public static int trianglebg_karki = 2131231226;
    public static int trianglebg_karki2 = 2131231227;
    public static int trianglebg_mint = 2131231228;
    public static int trianglebg_mint2 = 2131231229;
    public static int trianglebg_pink = 2131231230;
    public static int trianglebg_pink2 = 2131231231;
    public static int trianglebg_white = 2131231232;
    public static int trianglebg_white2 = 2131231233;
    /**
     * The tts group runs through 2131231249 without a break. Within it, a digit-suffixed name
     * again precedes the underscore form: tts_play2_r (2131231239) comes before tts_play_r
     * (2131231240).
     */
    public static int tts = 2131231234;
    public static int tts_pause = 2131231235;
    public static int tts_pause_r = 2131231236;
    public static int tts_pausex = 2131231237;
    public static int tts_play2_m = 2131231238;
    public static int tts_play2_r = 2131231239;
    public static int tts_play_r = 2131231240;
    public static int tts_playx = 2131231241;
    public static int tts_press = 2131231242;
    public static int tts_setup2_m = 2131231243;
    public static int tts_setup2_r = 2131231244;
    public static int tts_setup_r = 2131231245;
    public static int tts_setupx = 2131231246;
    public static int tts_stop = 2131231247;
    public static int tts_stop_r = 2131231248;
    public static int tts_stopx = 2131231249;
    public static int underlinebox = 2131231250;
    public static int underlinebox2 = 2131231251;
    public static int underlinebox3 = 2131231252;
    public static int underlinebox4 = 2131231253;
    public static int unknownapp = 2131231254;

    /**
     * The lowest value in the class, declared out of place near the end. Any code that takes the
     * first declared field as the minimum would get addbook (2131230805) instead of this one.
     */
    public static int ad_bg = 2131230804;

    /**
     * The numbering picks up directly after unknownapp (2131231254), so the last three fields
     * continue the run to the class maximum of 2131231257 at yellowb_w.
     */
    public static int white_withborder = 2131231255;
    public static int yellowb = 2131231256;
    public static int yellowb_w = 2131231257;

}
