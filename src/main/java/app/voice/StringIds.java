/*
 * Lists string resource identifiers as int constants grouped by name prefix; the class holds no
 * logic and nothing in it reads these values.
 */
package app.voice;

/**
 * 文字列リソース
 */
@SuppressWarnings("unused")
public final class StringIds {
    /**
     * Each field is static final with a constant initializer, so Java copies the number into every
     * class that uses it at compile time; a changed value reaches those classes only after they
     * are rebuilt.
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
     * The values are plain ints, not text; turning one into a string needs a resource lookup such
     * as Context.getString.
     */
    public static final int app_name = 2131820614;
    public static final int search_menu_title = 2131822024;
    public static final int status_bar_notification_info_overflow = 2131822040;
    /**
     * Each voice_ui_ name is unique, since two constants with one name would not compile, but
     * nothing here stops two names from sharing a value.
     */
    public static final int voice_ui_message_retry = 2131822106;
    public static final int voice_ui_title_hint_default = 2131822107;
    public static final int voice_ui_title_hint_error = 2131822108;
    public static final int voice_ui_title_hint_listening = 2131822109;
    public static final int voice_ui_title_hint_not_recognized = 2131822110;
    public static final int voice_ui_title_hint_suggestion = 2131822111;
}
