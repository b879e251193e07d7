/*
 * Holds two tables of named int constants in the nested classes a_3 and b_2, with no methods and
 * nothing that changes after start-up. Other code reads a value by its qualified name, such as
 * a_2.a_3.abc_vector_test, and gets a fixed number back. Most fields carry their value in the
 * declaration and so are constant expressions; four are blank finals set in the static initializer
 * of their nested class, which runs once, when that class is first initialized. Within each nested
 * class the values rise strictly in declaration order, so no two fields of one class are equal,
 * and the two classes use ranges that do not overlap.
 */
package android.support.v7.e;

/**
 * Outer holder with no fields or methods of its own; it only groups the two nested constant
 * tables, and being final it cannot be subclassed.
 */
public final class a_2 {

    /**
     * First table, running from 2131230726 to 2131231142; every value is larger than the one
     * declared before it, including the two set in the static block below, so a new entry keeps
     * the order only if its number falls between its neighbours. Gaps in the run are numbers that
     * no field here uses.
     */
    public static final class a_3 {
        /**
         * Because this field is static, final and initialized with a literal, Java copies the
         * number into each class that reads it when that class is compiled, so changing the
         * literal reaches callers only after they are recompiled.
         */
        public static final int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public static final int abc_action_bar_item_background_material = 2131230727;
        public static final int abc_btn_borderless_material = 2131230728;
        public static final int abc_btn_check_material = 2131230729;
        /**
         * The _000 and _015 variants sit on consecutive values, 2131230730 and 2131230731, just
         * after the plain check entry.
         */
        public static final int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public static final int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public static final int abc_btn_colored_material = 2131230732;
        public static final int abc_btn_default_mtrl_shape = 2131230733;
        public static final int abc_btn_radio_material = 2131230734;
        public static final int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public static final int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        /**
         * Same pairing as the check and radio entries above: two suffixed variants on consecutive
         * values, here 2131230737 and 2131230738.
         */
        public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public static final int abc_cab_background_internal_bg = 2131230739;
        public static final int abc_cab_background_top_material = 2131230740;
        public static final int abc_cab_background_top_mtrl_alpha = 2131230741;
        public static final int abc_control_background_material = 2131230742;
        public static final int abc_dialog_material_background = 2131230743;
        public static final int abc_edit_text_material = 2131230744;
        /**
         * Start of the abc_ic run, which runs without gaps from 2131230745 up to
         * abc_ic_voice_search_api_material at 2131230763.
         */
        public static final int abc_ic_ab_back_material = 2131230745;
        public static final int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public static final int abc_ic_clear_material = 2131230747;
        public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public static final int abc_ic_go_search_api_material = 2131230749;
        public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public static final int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public static final int abc_ic_menu_overflow_material = 2131230752;
        public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public static final int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public static final int abc_ic_search_api_material = 2131230756;
        /**
         * Six star entries on consecutive values 2131230757 to 2131230762: the three full sizes
         * 16, 36 and 48 first, then the three half variants in the same size order.
         */
        public static final int abc_ic_star_black_16dp = 2131230757;
        public static final int abc_ic_star_black_36dp = 2131230758;
        public static final int abc_ic_star_black_48dp = 2131230759;
        public static final int abc_ic_star_half_black_16dp = 2131230760;
        public static final int abc_ic_star_half_black_36dp = 2131230761;
        public static final int abc_ic_star_half_black_48dp = 2131230762;
        public static final int abc_ic_voice_search_api_material = 2131230763;
        /**
         * From here the holo entries mostly come in dark and light pairs with the dark name one
         * lower, for example 2131230764 and 2131230765; the order follows the names, so focused
         * and longpressed have no pair.
         */
        public static final int abc_item_background_holo_dark = 2131230764;
        public static final int abc_item_background_holo_light = 2131230765;
        public static final int abc_list_divider_mtrl_alpha = 2131230766;
        public static final int abc_list_focused_holo = 2131230767;
        public static final int abc_list_longpressed_holo = 2131230768;
        public static final int abc_list_pressed_holo_dark = 2131230769;
        public static final int abc_list_pressed_holo_light = 2131230770;
        public static final int abc_list_selector_background_transition_holo_dark = 2131230771;
        public static final int abc_list_selector_background_transition_holo_light = 2131230772;
        public static final int abc_list_selector_disabled_holo_dark = 2131230773;
        public static final int abc_list_selector_disabled_holo_light = 2131230774;
        public static final int abc_list_selector_holo_dark = 2131230775;
        public static final int abc_list_selector_holo_light = 2131230776;
        public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public static final int abc_popup_background_mtrl_mult = 2131230778;
        public static final int abc_ratingbar_indicator_material = 2131230779;
        public static final int abc_ratingbar_material = 2131230780;
        public static final int abc_ratingbar_small_material = 2131230781;
        /**
         * Scrubber and seekbar entries continue the same unbroken run, 2131230782 through
         * 2131230789.
         */
        public static final int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public static final int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public static final int abc_scrubber_track_mtrl_alpha = 2131230786;
        public static final int abc_seekbar_thumb_material = 2131230787;
        public static final int abc_seekbar_tick_mark_material = 2131230788;
        public static final int abc_seekbar_track_material = 2131230789;
        public static final int abc_spinner_mtrl_am_alpha = 2131230790;
        public static final int abc_spinner_textfield_background_material = 2131230791;
        public static final int abc_switch_thumb_material = 2131230792;
        public static final int abc_switch_track_mtrl_alpha = 2131230793;
        public static final int abc_tab_indicator_material = 2131230794;
        public static final int abc_tab_indicator_mtrl_alpha = 2131230795;
        public static final int abc_text_cursor_material = 2131230796;
        /**
         * Left, middle and right handles each take a dark then a light value, giving six
         * consecutive numbers 2131230797 to 2131230802.
         */
        public static final int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public static final int abc_text_select_handle_left_mtrl_light = 2131230798;
        public static final int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public static final int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public static final int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public static final int abc_text_select_handle_right_mtrl_light = 2131230802;
        public static final int abc_textfield_activated_mtrl_alpha = 2131230803;
        public static final int abc_textfield_default_mtrl_alpha = 2131230804;
        public static final int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public static final int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public static final int abc_textfield_search_material = 2131230807;
        /**
         * Last of the unbroken abc_ run; the next field jumps from 2131230808 to 2131230856, so
         * the 47 numbers between them belong to no field of this class.
         */
        public static final int abc_vector_test = 2131230808;
        public static final int ic_audiotrack_dark = 2131230856;
        public static final int ic_audiotrack_light = 2131230857;
        /**
         * Skips 2131230858 and 2131230859, which no field here uses.
         */
        public static final int ic_dialog_close_dark = 2131230860;
        public static final int ic_dialog_close_light = 2131230861;
        /**
         * Sixteen collapse frames, _00 to _15, on 2131230870 to 2131230885, so the value of frame
         * NN is 2131230870 plus NN; for example _07 is 2131230877. Renumbering one frame breaks
         * that arithmetic for any code that relies on it.
         */
        public static final int ic_group_collapse_00 = 2131230870;
        public static final int ic_group_collapse_01 = 2131230871;
        public static final int ic_group_collapse_02 = 2131230872;
        public static final int ic_group_collapse_03 = 2131230873;
        public static final int ic_group_collapse_04 = 2131230874;
        public static final int ic_group_collapse_05 = 2131230875;
        public static final int ic_group_collapse_06 = 2131230876;
        public static final int ic_group_collapse_07 = 2131230877;
        public static final int ic_group_collapse_08 = 2131230878;
        public static final int ic_group_collapse_09 = 2131230879;
        public static final int ic_group_collapse_10 = 2131230880;
        public static final int ic_group_collapse_11 = 2131230881;
        public static final int ic_group_collapse_12 = 2131230882;
        public static final int ic_group_collapse_13 = 2131230883;
        public static final int ic_group_collapse_14 = 2131230884;
        public static final int ic_group_collapse_15 = 2131230885;
        /**
         * Sixteen expand frames follow straight on from the collapse frames: _NN is 2131230886
         * plus NN, so _00 is 2131230886 and _15 is 2131230901.
         */
        public static final int ic_group_expand_00 = 2131230886;
        public static final int ic_group_expand_01 = 2131230887;
        public static final int ic_group_expand_02 = 2131230888;
        public static final int ic_group_expand_03 = 2131230889;
        public static final int ic_group_expand_04 = 2131230890;
        public static final int ic_group_expand_05 = 2131230891;
        public static final int ic_group_expand_06 = 2131230892;
        public static final int ic_group_expand_07 = 2131230893;
        public static final int ic_group_expand_08 = 2131230894;
        public static final int ic_group_expand_09 = 2131230895;
        public static final int ic_group_expand_10 = 2131230896;
        public static final int ic_group_expand_11 = 2131230897;
        public static final int ic_group_expand_12 = 2131230898;
        public static final int ic_group_expand_13 = 2131230899;
        public static final int ic_group_expand_14 = 2131230900;
        public static final int ic_group_expand_15 = 2131230901;
        /**
         * Pause, play and stop each take a dark then a light value, 2131230905 to 2131230910,
         * after three unused numbers.
         */
        public static final int ic_media_pause_dark = 2131230905;
        public static final int ic_media_pause_light = 2131230906;
        public static final int ic_media_play_dark = 2131230907;
        public static final int ic_media_play_light = 2131230908;
        public static final int ic_media_stop_dark = 2131230909;
        public static final int ic_media_stop_light = 2131230910;
        /**
         * Connected frames _00 to _30 give 31 frames, each with a dark and a light entry, so 62
         * values from 2131230914 to 2131230975. Frame n dark is 2131230914 plus 2n and light is
         * one more; for frame 10 that gives 2131230934 and 2131230935, matching the fields below.
         */
        public static final int ic_mr_button_connected_00_dark = 2131230914;
        public static final int ic_mr_button_connected_00_light = 2131230915;
        public static final int ic_mr_button_connected_01_dark = 2131230916;
        public static final int ic_mr_button_connected_01_light = 2131230917;
        public static final int ic_mr_button_connected_02_dark = 2131230918;
        public static final int ic_mr_button_connected_02_light = 2131230919;
        public static final int ic_mr_button_connected_03_dark = 2131230920;
        public static final int ic_mr_button_connected_03_light = 2131230921;
        public static final int ic_mr_button_connected_04_dark = 2131230922;
        public static final int ic_mr_button_connected_04_light = 2131230923;
        public static final int ic_mr_button_connected_05_dark = 2131230924;
        public static final int ic_mr_button_connected_05_light = 2131230925;
        public static final int ic_mr_button_connected_06_dark = 2131230926;
        public static final int ic_mr_button_connected_06_light = 2131230927;
        public static final int ic_mr_button_connected_07_dark = 2131230928;
        public static final int ic_mr_button_connected_07_light = 2131230929;
        public static final int ic_mr_button_connected_08_dark = 2131230930;
        public static final int ic_mr_button_connected_08_light = 2131230931;
        public static final int ic_mr_button_connected_09_dark = 2131230932;
        public static final int ic_mr_button_connected_09_light = 2131230933;
        public static final int ic_mr_button_connected_10_dark = 2131230934;
        public static final int ic_mr_button_connected_10_light = 2131230935;
        public static final int ic_mr_button_connected_11_dark = 2131230936;
        public static final int ic_mr_button_connected_11_light = 2131230937;
        public static final int ic_mr_button_connected_12_dark = 2131230938;
        public static final int ic_mr_button_connected_12_light = 2131230939;
        public static final int ic_mr_button_connected_13_dark = 2131230940;
        public static final int ic_mr_button_connected_13_light = 2131230941;
        public static final int ic_mr_button_connected_14_dark = 2131230942;
        public static final int ic_mr_button_connected_14_light = 2131230943;
        public static final int ic_mr_button_connected_15_dark = 2131230944;
        public static final int ic_mr_button_connected_15_light = 2131230945;
        public static final int ic_mr_button_connected_16_dark = 2131230946;
        public static final int ic_mr_button_connected_16_light = 2131230947;
        public static final int ic_mr_button_connected_17_dark = 2131230948;
        public static final int ic_mr_button_connected_17_light = 2131230949;
        public static final int ic_mr_button_connected_18_dark = 2131230950;
        public static final int ic_mr_button_connected_18_light = 2131230951;
        public static final int ic_mr_button_connected_19_dark = 2131230952;
        public static final int ic_mr_button_connected_19_light = 2131230953;
        public static final int ic_mr_button_connected_20_dark = 2131230954;
        public static final int ic_mr_button_connected_20_light = 2131230955;
        public static final int ic_mr_button_connected_21_dark = 2131230956;
        public static final int ic_mr_button_connected_21_light = 2131230957;
        public static final int ic_mr_button_connected_22_dark = 2131230958;
        public static final int ic_mr_button_connected_22_light = 2131230959;
        public static final int ic_mr_button_connected_23_dark = 2131230960;
        public static final int ic_mr_button_connected_23_light = 2131230961;
        public static final int ic_mr_button_connected_24_dark = 2131230962;
        public static final int ic_mr_button_connected_24_light = 2131230963;
        public static final int ic_mr_button_connected_25_dark = 2131230964;
        public static final int ic_mr_button_connected_25_light = 2131230965;
        public static final int ic_mr_button_connected_26_dark = 2131230966;
        public static final int ic_mr_button_connected_26_light = 2131230967;
        public static final int ic_mr_button_connected_27_dark = 2131230968;
        public static final int ic_mr_button_connected_27_light = 2131230969;
        public static final int ic_mr_button_connected_28_dark = 2131230970;
        public static final int ic_mr_button_connected_28_light = 2131230971;
        public static final int ic_mr_button_connected_29_dark = 2131230972;
        public static final int ic_mr_button_connected_29_light = 2131230973;
        public static final int ic_mr_button_connected_30_dark = 2131230974;
        public static final int ic_mr_button_connected_30_light = 2131230975;
        /**
         * Connecting frames use the same layout straight after the connected ones: frame n dark is
         * 2131230976 plus 2n, light one more, so frame 30 gives 2131231036 and 2131231037, the end
         * of the 62-value block.
         */
        public static final int ic_mr_button_connecting_00_dark = 2131230976;
        public static final int ic_mr_button_connecting_00_light = 2131230977;
        public static final int ic_mr_button_connecting_01_dark = 2131230978;
        public static final int ic_mr_button_connecting_01_light = 2131230979;
        public static final int ic_mr_button_connecting_02_dark = 2131230980;
        public static final int ic_mr_button_connecting_02_light = 2131230981;
        public static final int ic_mr_button_connecting_03_dark = 2131230982;
        public static final int ic_mr_button_connecting_03_light = 2131230983;
        public static final int ic_mr_button_connecting_04_dark = 2131230984;
        public static final int ic_mr_button_connecting_04_light = 2131230985;
        public static final int ic_mr_button_connecting_05_dark = 2131230986;
        public static final int ic_mr_button_connecting_05_light = 2131230987;
        public static final int ic_mr_button_connecting_06_dark = 2131230988;
        public static final int ic_mr_button_connecting_06_light = 2131230989;
        public static final int ic_mr_button_connecting_07_dark = 2131230990;
        public static final int ic_mr_button_connecting_07_light = 2131230991;
        public static final int ic_mr_button_connecting_08_dark = 2131230992;
        public static final int ic_mr_button_connecting_08_light = 2131230993;
        public static final int ic_mr_button_connecting_09_dark = 2131230994;
        public static final int ic_mr_button_connecting_09_light = 2131230995;
        public static final int ic_mr_button_connecting_10_dark = 2131230996;
        public static final int ic_mr_button_connecting_10_light = 2131230997;
        public static final int ic_mr_button_connecting_11_dark = 2131230998;
        public static final int ic_mr_button_connecting_11_light = 2131230999;
        public static final int ic_mr_button_connecting_12_dark = 2131231000;
        public static final int ic_mr_button_connecting_12_light = 2131231001;
        public static final int ic_mr_button_connecting_13_dark = 2131231002;
        public static final int ic_mr_button_connecting_13_light = 2131231003;
        public static final int ic_mr_button_connecting_14_dark = 2131231004;
        public static final int ic_mr_button_connecting_14_light = 2131231005;
        public static final int ic_mr_button_connecting_15_dark = 2131231006;
        public static final int ic_mr_button_connecting_15_light = 2131231007;
        public static final int ic_mr_button_connecting_16_dark = 2131231008;
        public static final int ic_mr_button_connecting_16_light = 2131231009;
        public static final int ic_mr_button_connecting_17_dark = 2131231010;
        public static final int ic_mr_button_connecting_17_light = 2131231011;
        public static final int ic_mr_button_connecting_18_dark = 2131231012;
        public static final int ic_mr_button_connecting_18_light = 2131231013;
        public static final int ic_mr_button_connecting_19_dark = 2131231014;
        public static final int ic_mr_button_connecting_19_light = 2131231015;
        public static final int ic_mr_button_connecting_20_dark = 2131231016;
        public static final int ic_mr_button_connecting_20_light = 2131231017;
        public static final int ic_mr_button_connecting_21_dark = 2131231018;
        public static final int ic_mr_button_connecting_21_light = 2131231019;
        public static final int ic_mr_button_connecting_22_dark = 2131231020;
        public static final int ic_mr_button_connecting_22_light = 2131231021;
        public static final int ic_mr_button_connecting_23_dark = 2131231022;
        public static final int ic_mr_button_connecting_23_light = 2131231023;
        public static final int ic_mr_button_connecting_24_dark = 2131231024;
        public static final int ic_mr_button_connecting_24_light = 2131231025;
        public static final int ic_mr_button_connecting_25_dark = 2131231026;
        public static final int ic_mr_button_connecting_25_light = 2131231027;
        public static final int ic_mr_button_connecting_26_dark = 2131231028;
        public static final int ic_mr_button_connecting_26_light = 2131231029;
        public static final int ic_mr_button_connecting_27_dark = 2131231030;
        public static final int ic_mr_button_connecting_27_light = 2131231031;
        public static final int ic_mr_button_connecting_28_dark = 2131231032;
        public static final int ic_mr_button_connecting_28_light = 2131231033;
        public static final int ic_mr_button_connecting_29_dark = 2131231034;
        public static final int ic_mr_button_connecting_29_light = 2131231035;
        public static final int ic_mr_button_connecting_30_dark = 2131231036;
        public static final int ic_mr_button_connecting_30_light = 2131231037;
        /**
         * Five single entries close the ic_mr_button run, ending at 2131231042; the next field
         * jumps to 2131231064.
         */
        public static final int ic_mr_button_disabled_dark = 2131231038;
        public static final int ic_mr_button_disabled_light = 2131231039;
        public static final int ic_mr_button_disconnected_dark = 2131231040;
        public static final int ic_mr_button_disconnected_light = 2131231041;
        public static final int ic_mr_button_grey = 2131231042;
        /**
         * Values follow the listed name order rather than dark and light pairs, so speaker_dark
         * (2131231064) and speaker_light (2131231067) are three apart, with the two speaker_group
         * entries between them.
         */
        public static final int ic_vol_type_speaker_dark = 2131231064;
        public static final int ic_vol_type_speaker_group_dark = 2131231065;
        public static final int ic_vol_type_speaker_group_light = 2131231066;
        public static final int ic_vol_type_speaker_light = 2131231067;
        public static final int ic_vol_type_tv_dark = 2131231068;
        public static final int ic_vol_type_tv_light = 2131231069;
        /**
         * Six mr_button entries in dark and light pairs, consecutive from 2131231080.
         */
        public static final int mr_button_connected_dark = 2131231080;
        public static final int mr_button_connected_light = 2131231081;
        public static final int mr_button_connecting_dark = 2131231082;
        public static final int mr_button_connecting_light = 2131231083;
        public static final int mr_button_dark = 2131231084;
        public static final int mr_button_light = 2131231085;
        public static final int mr_dialog_close_dark = 2131231086;
        public static final int mr_dialog_close_light = 2131231087;
        public static final int mr_dialog_material_background_dark = 2131231088;
        public static final int mr_dialog_material_background_light = 2131231089;
        /**
         * Declared without a value, so it is a blank final set in the static block below; not
         * being a constant expression, it is read at run time instead of being copied into
         * callers, reading it first initializes a_3, and it cannot serve as a switch case label.
         * Its value 2131231090 fills the slot between 2131231089 above and 2131231092 further
         * down.
         */
        public static final int mr_group_collapse;
        /**
         * Same blank-final pattern as the line above; the static block gives it 2131231091, the
         * next number after mr_group_collapse.
         */
        public static final int mr_group_expand;
        public static final int mr_media_pause_dark = 2131231092;
        public static final int mr_media_pause_light = 2131231093;
        public static final int mr_media_play_dark = 2131231094;
        public static final int mr_media_play_light = 2131231095;
        public static final int mr_media_stop_dark = 2131231096;
        public static final int mr_media_stop_light = 2131231097;
        public static final int mr_vol_type_audiotrack_dark = 2131231098;
        public static final int mr_vol_type_audiotrack_light = 2131231099;
        /**
         * Twelve notification entries on consecutive values 2131231105 to 2131231116, with no dark
         * or light pairing.
         */
        public static final int notification_action_background = 2131231105;
        public static final int notification_bg = 2131231106;
        public static final int notification_bg_low = 2131231107;
        public static final int notification_bg_low_normal = 2131231108;
        public static final int notification_bg_low_pressed = 2131231109;
        public static final int notification_bg_normal = 2131231110;
        public static final int notification_bg_normal_pressed = 2131231111;
        public static final int notification_icon_background = 2131231112;
        public static final int notification_template_icon_bg = 2131231113;
        public static final int notification_template_icon_low_bg = 2131231114;
        public static final int notification_tile_bg = 2131231115;
        public static final int notify_panel_notification_icon_bg = 2131231116;
        /**
         * After 24 unused numbers, the two tooltip entries end the table at 2131231141 and
         * 2131231142.
         */
        public static final int tooltip_frame_dark = 2131231141;
        public static final int tooltip_frame_light = 2131231142;

        static {
            // Java requires each static blank final to be assigned exactly once before this
            // initializer finishes, so removing either assignment, or adding a second one, stops
            // the class from compiling; the block runs once, when a_3 is initialized.
            mr_group_collapse = 2131231090;
            // Given the value right after the one assigned above, which keeps the ascending order
            // of the table intact.
            mr_group_expand = 2131231091;
        }
    }

    /**
     * Second table, running from 2131755008 to 2131755107; every value is above the highest in
     * a_3, so no number appears in both nested classes, and inside this class the values again
     * rise strictly in declaration order.
     */
    public static final class b_2 {
        /**
         * First run of 29 consecutive values, 2131755008 to 2131755036, ending at
         * abc_toolbar_collapse_description.
         */
        public static final int abc_action_bar_home_description = 2131755008;
        public static final int abc_action_bar_up_description = 2131755009;
        public static final int abc_action_menu_overflow_description = 2131755010;
        public static final int abc_action_mode_done = 2131755011;
        public static final int abc_activity_chooser_view_see_all = 2131755012;
        public static final int abc_activitychooserview_choose_application = 2131755013;
        public static final int abc_capital_off = 2131755014;
        public static final int abc_capital_on = 2131755015;
        /**
         * The twelve font_family entries take 2131755016 to 2131755027 in the listed order, from
         * body_1 through title.
         */
        public static final int abc_font_family_body_1_material = 2131755016;
        public static final int abc_font_family_body_2_material = 2131755017;
        public static final int abc_font_family_button_material = 2131755018;
        public static final int abc_font_family_caption_material = 2131755019;
        public static final int abc_font_family_display_1_material = 2131755020;
        public static final int abc_font_family_display_2_material = 2131755021;
        public static final int abc_font_family_display_3_material = 2131755022;
        public static final int abc_font_family_display_4_material = 2131755023;
        public static final int abc_font_family_headline_material = 2131755024;
        public static final int abc_font_family_menu_material = 2131755025;
        public static final int abc_font_family_subhead_material = 2131755026;
        public static final int abc_font_family_title_material = 2131755027;
        public static final int abc_search_hint = 2131755028;
        public static final int abc_searchview_description_clear = 2131755029;
        public static final int abc_searchview_description_query = 2131755030;
        public static final int abc_searchview_description_search = 2131755031;
        public static final int abc_searchview_description_submit = 2131755032;
        public static final int abc_searchview_description_voice = 2131755033;
        public static final int abc_shareactionprovider_share_with = 2131755034;
        public static final int abc_shareactionprovider_share_with_application = 2131755035;
        public static final int abc_toolbar_collapse_description = 2131755036;
        /**
         * The mr_ run starts at 2131755077, so the 40 numbers from 2131755037 to 2131755076 belong
         * to no field here.
         */
        public static final int mr_button_content_description = 2131755077;
        public static final int mr_cast_button_connected = 2131755078;
        public static final int mr_cast_button_connecting = 2131755079;
        public static final int mr_cast_button_disconnected = 2131755080;
        public static final int mr_chooser_searching = 2131755081;
        public static final int mr_chooser_title = 2131755082;
        public static final int mr_controller_album_art = 2131755083;
        public static final int mr_controller_casting_screen = 2131755084;
        public static final int mr_controller_close_description = 2131755085;
        /**
         * Blank final set in the static block to 2131755086, the slot between close_description
         * and disconnect; as in a_3, it is read at run time rather than copied into callers, and
         * reading it first initializes b_2.
         */
        public static final int mr_controller_collapse_group;
        public static final int mr_controller_disconnect = 2131755087;
        /**
         * Also a blank final, given 2131755088 in the static block, between disconnect and
         * no_info_available.
         */
        public static final int mr_controller_expand_group;
        public static final int mr_controller_no_info_available = 2131755089;
        public static final int mr_controller_no_media_selected = 2131755090;
        public static final int mr_controller_pause = 2131755091;
        public static final int mr_controller_play = 2131755092;
        public static final int mr_controller_stop = 2131755093;
        public static final int mr_controller_stop_casting = 2131755094;
        public static final int mr_controller_volume_slider = 2131755095;
        public static final int mr_system_route_name = 2131755096;
        public static final int mr_user_route_category_name = 2131755097;
        /**
         * Jumps past 2131755098 to 2131755105, leaving two last entries on 2131755106 and
         * 2131755107.
         */
        public static final int search_menu_title = 2131755106;
        public static final int status_bar_notification_info_overflow = 2131755107;

        static {
            // Runs once, when b_2 is initialized; each of the two blank finals must be assigned
            // exactly once here, or the class does not compile.
            mr_controller_collapse_group = 2131755086;
            // Gets the number two above mr_controller_collapse_group, since
            // mr_controller_disconnect holds the value between them.
            mr_controller_expand_group = 2131755088;
        }
    }
}
