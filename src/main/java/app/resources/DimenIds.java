/*
 * Maps dimension names to int identifiers as public static fields of an abstract class, so callers
 * read DimenIds.name directly. Nothing here converts or checks the numbers. Declaration order is
 * ASCII order of name, and each value is above the one before it, so no two names share a value.
 */
package app.resources;

/**
 * Abstract with no abstract members, so the class cannot be instantiated with new, while its
 * static fields are read through the class name.
 */
public abstract class DimenIds {
    /**
     * The fields are public and non-final, so any code can reassign them and all readers see the
     * change. They are also not constant expressions, so they cannot serve as switch case labels.
     */
    public static int bottom_ellipsis_height = 2131165259;
    public static int bottom_text_size = 2131165260;
    public static int default_padding_bottom = 2131165270;
    public static int default_padding_top = 2131165271;
    /**
     * The fab_ values run from 2131165274 to 2131165285 without gaps. fab_size, fab_size_mini and
     * fab_size_normal follow one another because a name that is a prefix of another sorts first.
     */
    public static int fab_actions_spacing = 2131165274;
    public static int fab_icon_size = 2131165275;
    public static int fab_labels_margin = 2131165276;
    public static int fab_margin = 2131165277;
    public static int fab_plus_icon_size = 2131165278;
    public static int fab_plus_icon_stroke = 2131165279;
    public static int fab_shadow_offset = 2131165280;
    public static int fab_shadow_radius = 2131165281;
    public static int fab_size = 2131165282;
    public static int fab_size_mini = 2131165283;
    public static int fab_size_normal = 2131165284;
    public static int fab_stroke_width = 2131165285;
    /**
     * fastskip_height follows fab_stroke_width because 'b' sorts before 's' at the third
     * character, while its value jumps from 2131165285 to 2131165289.
     */
    public static int fastskip_height = 2131165289;
    public static int fastskip_width = 2131165290;
    public static int floating_label_text_size = 2131165291;
    public static int inner_components_spacing = 2131165303;
    public static int inner_padding_left = 2131165304;
    public static int inner_padding_right = 2131165305;
    /**
     * The maru_ group is one unbroken run of 55 names from 2131165309 to 2131165363, each value
     * one above the last.
     */
    public static int maru_adbox_height = 2131165309;
    public static int maru_adbox_height_dialog = 2131165310;
    public static int maru_adbox_minwidth = 2131165311;
    public static int maru_adbox_minwidth_dialog = 2131165312;
    /**
     * maru_big2_text_size and maru_big3_text_size come before maru_big_text_size because digits
     * sort below the underscore.
     */
    public static int maru_big2_text_size = 2131165313;
    public static int maru_big3_text_size = 2131165314;
    public static int maru_big_text_size = 2131165315;
    public static int maru_button_radius = 2131165316;
    public static int maru_icon_height = 2131165317;
    public static int maru_icon_size = 2131165318;
    public static int maru_icon_text_size = 2131165319;
    public static int maru_icon_width = 2131165320;
    public static int maru_medium_text_size = 2131165321;
    public static int maru_orient_width = 2131165322;
    public static int maru_path_height = 2131165323;
    public static int maru_popup_text = 2131165324;
    public static int maru_popup_text2 = 2131165325;
    public static int maru_popup_text3 = 2131165326;
    public static int maru_prefix_width = 2131165327;
    public static int maru_row_height = 2131165328;
    public static int maru_row_height2 = 2131165329;
    public static int maru_row_icon_height = 2131165330;
    public static int maru_row_icon_narrow = 2131165331;
    public static int maru_row_icon_width = 2131165332;
    public static int maru_row_text_size = 2131165333;
    public static int maru_row_text_size2 = 2131165334;
    public static int maru_scrollbar_size = 2131165335;
    public static int maru_search_condition_height = 2131165336;
    public static int maru_search_condition_width = 2131165337;
    public static int maru_search_height = 2131165338;
    public static int maru_settings_lwidth = 2131165339;
    public static int maru_settings_pwidth = 2131165340;
    public static int maru_shorcut_margin = 2131165341;
    /**
     * maru_size_width follows maru_shorcut_margin because 'h' sorts before 'i' at the second
     * letter after the prefix.
     */
    public static int maru_size_width = 2131165342;
    public static int maru_small_text = 2131165343;
    public static int maru_small_text_size = 2131165344;
    public static int maru_space1 = 2131165345;
    public static int maru_space2 = 2131165346;
    public static int maru_spinner_width = 2131165347;
    public static int maru_status_height = 2131165348;
    public static int maru_storage_h = 2131165349;
    public static int maru_storage_height = 2131165350;
    public static int maru_storage_height_2 = 2131165351;
    public static int maru_storage_icon_h = 2131165352;
    public static int maru_storage_icon_space = 2131165353;
    public static int maru_storage_icon_w = 2131165354;
    public static int maru_tab_indicator_height = 2131165355;
    public static int maru_tab_indicator_pad = 2131165356;
    public static int maru_textview_fontsize = 2131165357;
    public static int maru_tiny_text_size = 2131165358;
    public static int maru_tiny_text_sp = 2131165359;
    public static int maru_title_height = 2131165360;
    public static int maru_tops_height = 2131165361;
    public static int maru_tops_icon = 2131165362;
    public static int maru_tts_button = 2131165363;
    public static int mypadding = 2131165364;
    /**
     * padding_max and padding_unit take 2131165380 and 2131165381, 16 above mypadding =
     * 2131165364, so neighbouring names need not have neighbouring values.
     */
    public static int padding_max = 2131165380;
    public static int padding_unit = 2131165381;

}
