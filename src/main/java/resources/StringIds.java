/*
 * Holds named int constants, one per string entry. As static final primitives they are
 * compile-time constants, so they are inlined into every class that uses them, and a changed value
 * only takes effect there after recompiling.
 */
package resources;

/**
 * Final with only static members, so it is never subclassed and is read through its constants.
 * Every value here is distinct, so the constants can serve together as case labels in one switch.
 */
public final class StringIds
{
    /**
     * The abc_ group holds 27 consecutive values, 2131820544 through 2131820570, one per name in
     * declaration order.
     */
    public static final int abc_action_bar_home_description = 2131820544;
    public static final int abc_action_bar_up_description = 2131820545;
    public static final int abc_action_menu_overflow_description = 2131820546;
    public static final int abc_action_mode_done = 2131820547;
    public static final int abc_activity_chooser_view_see_all = 2131820548;
    public static final int abc_activitychooserview_choose_application = 2131820549;
    public static final int abc_capital_off = 2131820550;
    public static final int abc_capital_on = 2131820551;
    public static final int abc_menu_alt_shortcut_label = 2131820552;
    public static final int abc_menu_ctrl_shortcut_label = 2131820553;
    public static final int abc_menu_delete_shortcut_label = 2131820554;
    public static final int abc_menu_enter_shortcut_label = 2131820555;
    public static final int abc_menu_function_shortcut_label = 2131820556;
    public static final int abc_menu_meta_shortcut_label = 2131820557;
    public static final int abc_menu_shift_shortcut_label = 2131820558;
    public static final int abc_menu_space_shortcut_label = 2131820559;
    public static final int abc_menu_sym_shortcut_label = 2131820560;
    public static final int abc_prepend_shortcut_label = 2131820561;
    public static final int abc_search_hint = 2131820562;
    public static final int abc_searchview_description_clear = 2131820563;
    public static final int abc_searchview_description_query = 2131820564;
    public static final int abc_searchview_description_search = 2131820565;
    public static final int abc_searchview_description_submit = 2131820566;
    public static final int abc_searchview_description_voice = 2131820567;
    public static final int abc_shareactionprovider_share_with = 2131820568;
    public static final int abc_shareactionprovider_share_with_application = 2131820569;
    public static final int abc_toolbar_collapse_description = 2131820570;
    /**
     * From here on, neighbouring values have gaps between them, except in the emg group below.
     */
    public static final int app_name = 2131820614;
    public static final int close_button = 2131820672;
    /**
     * emg1_area through emg3_link are eight consecutive values, 2131821042 through 2131821049.
     */
    public static final int emg1_area = 2131821042;
    public static final int emg1_area_etc = 2131821043;
    public static final int emg1_description = 2131821044;
    public static final int emg1_subtitle = 2131821045;
    public static final int emg1_text = 2131821046;
    public static final int emg2_description = 2131821047;
    public static final int emg2_link = 2131821048;
    public static final int emg3_link = 2131821049;
    public static final int maxSeismicIntensity = 2131821518;
    public static final int search_menu_title = 2131822024;
    public static final int status_bar_notification_info_overflow = 2131822040;
}
