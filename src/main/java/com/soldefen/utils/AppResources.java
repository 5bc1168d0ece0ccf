/*
 * Groups int resource ids by kind: layouts, drawables and view ids. AppRater reads layout_rate and
 * four view ids from here at runtime. The values only work if they equal the ids in the app's
 * packaged resources. Because the fields are static final int constants, Java copies their values
 * into any class that reads them at compile time, so changing a value means recompiling those
 * readers.
 */
package com.soldefen.utils;

/**
 * Silences unused-member warnings for the many constants that no shown code reads.
 */
@SuppressWarnings("unused")
public final class AppResources {
    /**
     * Passed as layout resource ids to LayoutInflater.inflate. A value that matches no layout
     * makes inflate throw Resources.NotFoundException.
     */
    public static final class LayoutIds {
        /**
         * Inflated by showRateDialog; the layout it names must hold views with the four ids at the
         * end of ViewIds.
         */
        public final static int layout_rate = 2131427373;
        public final static int abc_action_bar_title_item = 2131427328;
        public final static int abc_action_bar_up_container = 2131427329;
        public final static int abc_action_menu_item_layout = 2131427330;
        public final static int abc_action_menu_layout = 2131427331;
        public final static int abc_action_mode_bar = 2131427332;
        public final static int abc_action_mode_close_item_material = 2131427333;
        public final static int abc_activity_chooser_view = 2131427334;
        public final static int abc_activity_chooser_view_list_item = 2131427335;
        public final static int abc_alert_dialog_button_bar_material = 2131427336;
        public final static int abc_alert_dialog_material = 2131427337;
        public final static int abc_alert_dialog_title_material = 2131427338;
        public final static int abc_dialog_title_material = 2131427339;
        public final static int abc_expanded_menu_layout = 2131427340;
        public final static int abc_list_menu_item_checkbox = 2131427341;
        public final static int abc_list_menu_item_icon = 2131427342;
        public final static int abc_list_menu_item_layout = 2131427343;
        public final static int abc_list_menu_item_radio = 2131427344;
        public final static int abc_popup_menu_header_item_layout = 2131427345;
        public final static int abc_popup_menu_item_layout = 2131427346;
        public final static int abc_screen_content_include = 2131427347;
        public final static int abc_screen_simple = 2131427348;
        public final static int abc_screen_simple_overlay_action_mode = 2131427349;
        public final static int abc_screen_toolbar = 2131427350;
        public final static int abc_search_dropdown_item_icons_2line = 2131427351;
        public final static int abc_search_view = 2131427352;
        public final static int abc_select_dialog_material = 2131427353;
        public final static int notification_action = 2131427374;
        public final static int notification_action_tombstone = 2131427375;
        public final static int notification_template_custom_big = 2131427382;
        public final static int notification_template_icon_group = 2131427383;
        public final static int notification_template_part_chronometer = 2131427387;
        public final static int notification_template_part_time = 2131427388;
        public final static int select_dialog_item_material = 2131427389;
        public final static int select_dialog_multichoice_material = 2131427390;
        public final static int select_dialog_singlechoice_material = 2131427391;
        public final static int support_simple_spinner_dropdown_item = 2131427392;
        public final static int tooltip = 2131427393;
    }

    /**
     * No shown code reads these drawable ids.
     */
    public static final class DrawableIds {
        public final static int abc_ab_share_pack_mtrl_alpha = 2131230726;
        public final static int abc_action_bar_item_background_material = 2131230727;
        public final static int abc_btn_borderless_material = 2131230728;
        public final static int abc_btn_check_material = 2131230729;
        public final static int abc_btn_check_to_on_mtrl_000 = 2131230730;
        public final static int abc_btn_check_to_on_mtrl_015 = 2131230731;
        public final static int abc_btn_colored_material = 2131230732;
        public final static int abc_btn_default_mtrl_shape = 2131230733;
        public final static int abc_btn_radio_material = 2131230734;
        public final static int abc_btn_radio_to_on_mtrl_000 = 2131230735;
        public final static int abc_btn_radio_to_on_mtrl_015 = 2131230736;
        public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230737;
        public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230738;
        public final static int abc_cab_background_internal_bg = 2131230739;
        public final static int abc_cab_background_top_material = 2131230740;
        public final static int abc_cab_background_top_mtrl_alpha = 2131230741;
        public final static int abc_control_background_material = 2131230742;
        public final static int abc_dialog_material_background = 2131230743;
        public final static int abc_edit_text_material = 2131230744;
        public final static int abc_ic_ab_back_material = 2131230745;
        public final static int abc_ic_arrow_drop_right_black_24dp = 2131230746;
        public final static int abc_ic_clear_material = 2131230747;
        public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230748;
        public final static int abc_ic_go_search_api_material = 2131230749;
        public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230750;
        public final static int abc_ic_menu_cut_mtrl_alpha = 2131230751;
        public final static int abc_ic_menu_overflow_material = 2131230752;
        public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230753;
        public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230754;
        public final static int abc_ic_menu_share_mtrl_alpha = 2131230755;
        public final static int abc_ic_search_api_material = 2131230756;
        public final static int abc_ic_star_black_16dp = 2131230757;
        public final static int abc_ic_star_black_36dp = 2131230758;
        public final static int abc_ic_star_black_48dp = 2131230759;
        public final static int abc_ic_star_half_black_16dp = 2131230760;
        public final static int abc_ic_star_half_black_36dp = 2131230761;
        public final static int abc_ic_star_half_black_48dp = 2131230762;
        public final static int abc_ic_voice_search_api_material = 2131230763;
        public final static int abc_item_background_holo_dark = 2131230764;
        public final static int abc_item_background_holo_light = 2131230765;
        public final static int abc_list_divider_mtrl_alpha = 2131230766;
        public final static int abc_list_focused_holo = 2131230767;
        public final static int abc_list_longpressed_holo = 2131230768;
        public final static int abc_list_pressed_holo_dark = 2131230769;
        public final static int abc_list_pressed_holo_light = 2131230770;
        public final static int abc_list_selector_background_transition_holo_dark = 2131230771;
        public final static int abc_list_selector_background_transition_holo_light = 2131230772;
        public final static int abc_list_selector_disabled_holo_dark = 2131230773;
        public final static int abc_list_selector_disabled_holo_light = 2131230774;
        public final static int abc_list_selector_holo_dark = 2131230775;
        public final static int abc_list_selector_holo_light = 2131230776;
        public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230777;
        public final static int abc_popup_background_mtrl_mult = 2131230778;
        public final static int abc_ratingbar_indicator_material = 2131230779;
        public final static int abc_ratingbar_material = 2131230780;
        public final static int abc_ratingbar_small_material = 2131230781;
        public final static int abc_scrubber_control_off_mtrl_alpha = 2131230782;
        public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230783;
        public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230784;
        public final static int abc_scrubber_primary_mtrl_alpha = 2131230785;
        public final static int abc_scrubber_track_mtrl_alpha = 2131230786;
        public final static int abc_seekbar_thumb_material = 2131230787;
        public final static int abc_seekbar_tick_mark_material = 2131230788;
        public final static int abc_seekbar_track_material = 2131230789;
        public final static int abc_spinner_mtrl_am_alpha = 2131230790;
        public final static int abc_spinner_textfield_background_material = 2131230791;
        public final static int abc_switch_thumb_material = 2131230792;
        public final static int abc_switch_track_mtrl_alpha = 2131230793;
        public final static int abc_tab_indicator_material = 2131230794;
        public final static int abc_tab_indicator_mtrl_alpha = 2131230795;
        public final static int abc_text_cursor_material = 2131230796;
        public final static int abc_text_select_handle_left_mtrl_dark = 2131230797;
        public final static int abc_text_select_handle_left_mtrl_light = 2131230798;
        public final static int abc_text_select_handle_middle_mtrl_dark = 2131230799;
        public final static int abc_text_select_handle_middle_mtrl_light = 2131230800;
        public final static int abc_text_select_handle_right_mtrl_dark = 2131230801;
        public final static int abc_text_select_handle_right_mtrl_light = 2131230802;
        public final static int abc_textfield_activated_mtrl_alpha = 2131230803;
        public final static int abc_textfield_default_mtrl_alpha = 2131230804;
        public final static int abc_textfield_search_activated_mtrl_alpha = 2131230805;
        public final static int abc_textfield_search_default_mtrl_alpha = 2131230806;
        public final static int abc_textfield_search_material = 2131230807;
        public final static int abc_vector_test = 2131230808;
        public final static int close = 2131230811;
        public final static int notification_action_background = 2131230854;
        public final static int notification_bg = 2131230855;
        public final static int notification_bg_low = 2131230856;
        public final static int notification_bg_low_normal = 2131230857;
        public final static int notification_bg_low_pressed = 2131230858;
        public final static int notification_bg_normal = 2131230859;
        public final static int notification_bg_normal_pressed = 2131230860;
        public final static int notification_icon_background = 2131230861;
        public final static int notification_template_icon_bg = 2131230862;
        public final static int notification_template_icon_low_bg = 2131230863;
        public final static int notification_tile_bg = 2131230864;
        public final static int notify_panel_notification_icon_bg = 2131230865;
        public final static int tooltip_frame_dark = 2131230880;
        public final static int tooltip_frame_light = 2131230881;
        public final static int star_1 = 2131230873;
        public final static int star_2 = 2131230874;
        public final static int star_3 = 2131230875;
        public final static int star_4 = 2131230876;
        public final static int star_5 = 2131230877;
        public final static int star_6 = 2131230878;
        public final static int star_7 = 2131230879;
    }

    /**
     * Looked up with findViewById on the inflated view, which returns null when the id is not in
     * that layout.
     */
    public static final class ViewIds {
        public final static int action_bar = 2131296263;
        public final static int action_bar_activity_content = 2131296264;
        public final static int action_bar_container = 2131296265;
        public final static int action_bar_root = 2131296266;
        public final static int action_bar_spinner = 2131296267;
        public final static int action_bar_subtitle = 2131296268;
        public final static int action_bar_title = 2131296269;
        public final static int action_container = 2131296270;
        public final static int action_context_bar = 2131296271;
        public final static int action_divider = 2131296272;
        public final static int action_image = 2131296273;
        public final static int action_menu_divider = 2131296274;
        public final static int action_menu_presenter = 2131296275;
        public final static int action_mode_bar = 2131296276;
        public final static int action_mode_bar_stub = 2131296277;
        public final static int action_mode_close_button = 2131296278;
        public final static int action_text = 2131296279;
        public final static int actions = 2131296280;
        public final static int activity_chooser_view_content = 2131296281;
        public final static int add = 2131296282;
        public final static int alertTitle = 2131296285;
        public final static int async = 2131296288;
        public final static int blocking = 2131296291;
        public final static int buttonPanel = 2131296295;
        public final static int checkbox = 2131296300;
        public final static int chronometer = 2131296301;
        public final static int contentPanel = 2131296307;
        public final static int custom = 2131296310;
        public final static int customPanel = 2131296311;
        public final static int decor_content_parent = 2131296313;
        public final static int default_activity_button = 2131296314;
        public final static int edit_query = 2131296321;
        public final static int expand_activities_button = 2131296327;
        public final static int expanded_menu = 2131296328;
        public final static int forever = 2131296334;
        public final static int home = 2131296336;
        public final static int icon = 2131296338;
        public final static int icon_group = 2131296339;
        public final static int image = 2131296342;
        public final static int info = 2131296343;
        public final static int italic = 2131296344;
        public final static int line1 = 2131296352;
        public final static int line3 = 2131296353;
        public final static int listMode = 2131296354;
        public final static int list_item = 2131296355;
        public final static int message = 2131296360;
        public final static int multiply = 2131296363;
        public final static int none = 2131296366;
        public final static int normal = 2131296367;
        public final static int notification_background = 2131296368;
        public final static int notification_main_column = 2131296369;
        public final static int notification_main_column_container = 2131296370;
        public final static int parentPanel = 2131296372;
        public final static int progress_circular = 2131296375;
        public final static int progress_horizontal = 2131296376;
        public final static int radio = 2131296377;
        public final static int right_icon = 2131296382;
        public final static int right_side = 2131296383;
        public final static int screen = 2131296387;
        public final static int scrollIndicatorDown = 2131296389;
        public final static int scrollIndicatorUp = 2131296390;
        public final static int scrollView = 2131296391;
        public final static int search_badge = 2131296393;
        public final static int search_bar = 2131296394;
        public final static int search_button = 2131296395;
        public final static int search_close_btn = 2131296396;
        public final static int search_edit_frame = 2131296397;
        public final static int search_go_btn = 2131296398;
        public final static int search_mag_icon = 2131296399;
        public final static int search_plate = 2131296400;
        public final static int search_src_text = 2131296401;
        public final static int search_voice_btn = 2131296402;
        public final static int select_dialog_listview = 2131296403;
        public final static int shortcut = 2131296404;
        public final static int spacer = 2131296412;
        public final static int split_action_bar = 2131296413;
        public final static int src_atop = 2131296414;
        public final static int src_in = 2131296415;
        public final static int src_over = 2131296416;
        public final static int start_1 = 2131296419;
        public final static int start_2 = 2131296420;
        public final static int start_3 = 2131296421;
        public final static int start_4 = 2131296422;
        public final static int start_5 = 2131296423;
        public final static int submenuarrow = 2131296425;
        public final static int submit_area = 2131296426;
        public final static int tabMode = 2131296427;
        public final static int tag_transition_group = 2131296428;
        public final static int text = 2131296429;
        public final static int text2 = 2131296430;
        public final static int textSpacerNoButtons = 2131296431;
        public final static int textSpacerNoTitle = 2131296432;
        public final static int time = 2131296436;
        public final static int title = 2131296437;
        public final static int titleDividerNoCustom = 2131296438;
        public final static int title_template = 2131296439;
        public final static int topPanel = 2131296441;
        public final static int uniform = 2131296453;
        public final static int up = 2131296454;
        public final static int wrap_content = 2131296460;
        /**
         * Gets the close listener that counts presses, sends the event and dismisses the dialog.
         */
        public final static int btn_evaluate_close = 2131296293;
        /**
         * Starts hidden and is revealed by a rating of 3 or lower; its click opens the feedback
         * email.
         */
        public final static int btn_help_to_improve = 2131296294;
        /**
         * The view with this id is cast to CustomRatingBar, so any other view class here throws
         * ClassCastException.
         */
        public final static int rating = 2131296378;
        /**
         * Receives the message with the coloured random percentage.
         */
        public final static int tv_evaluate_txt = 2131296452;
    }

}
