/*
 * Holds named int constants, one per view entry, laid out in the same way as StringIds. As
 * compile-time constants they are inlined into callers, so users must be recompiled after any
 * change.
 */
package resources;

/**
 * All values are positive, distinct and below Integer.MAX_VALUE, so any two of them can be case
 * labels in the same switch without clashing.
 */
public final class ViewIds
{
    /**
     * action_bar through add form a run of 20 consecutive values, 2131296316 through 2131296335.
     */
    public static final int action_bar = 2131296316;
    public static final int action_bar_activity_content = 2131296317;
    public static final int action_bar_container = 2131296318;
    public static final int action_bar_root = 2131296319;
    public static final int action_bar_spinner = 2131296320;
    public static final int action_bar_subtitle = 2131296321;
    public static final int action_bar_title = 2131296322;
    public static final int action_container = 2131296323;
    public static final int action_context_bar = 2131296324;
    public static final int action_divider = 2131296325;
    public static final int action_image = 2131296326;
    public static final int action_menu_divider = 2131296327;
    public static final int action_menu_presenter = 2131296328;
    public static final int action_mode_bar = 2131296329;
    public static final int action_mode_bar_stub = 2131296330;
    public static final int action_mode_close_button = 2131296331;
    public static final int action_text = 2131296332;
    public static final int actions = 2131296333;
    public static final int activity_chooser_view_content = 2131296334;
    public static final int add = 2131296335;
    /**
     * From here the values have gaps between neighbours, apart from the short consecutive runs
     * noted below.
     */
    public static final int alertTitle = 2131296360;
    public static final int area = 2131296423;
    public static final int article = 2131296444;
    public static final int async = 2131296447;
    public static final int blocking = 2131296463;
    public static final int bottom = 2131296554;
    public static final int buttonPanel = 2131296594;
    public static final int checkbox = 2131296708;
    public static final int chronometer = 2131296720;
    public static final int closeButton = 2131296731;
    public static final int content = 2131296805;
    public static final int contentPanel = 2131296806;
    public static final int custom = 2131296852;
    public static final int customPanel = 2131296853;    
    public static final int decor_content_parent = 2131296929;
    public static final int default_activity_button = 2131296931;    
    /**
     * emg1, emg2, emg2subTitleBackground, emg3 and emgLayout are consecutive, 2131297670 through
     * 2131297674.
     */
    public static final int earthquakeLabel = 2131297656;
    public static final int edit_query = 2131297663;
    public static final int emg1 = 2131297670;
    public static final int emg2 = 2131297671;
    public static final int emg2subTitleBackground = 2131297672;
    public static final int emg3 = 2131297673;
    public static final int emgLayout = 2131297674;
    public static final int end = 2131297678;
    public static final int expand_activities_button = 2131297874;
    public static final int expanded_menu = 2131297877;
    public static final int forever = 2131297938;
    public static final int gone = 2131297948;
    public static final int group_divider = 2131297962;
    public static final int heading = 2131298002;
    public static final int home = 2131298011;
    public static final int icon = 2131298018;
    public static final int icon_group = 2131298030;
    public static final int image = 2131298046;
    public static final int imageView = 2131298051;
    public static final int img3_root = 2131298061;
    public static final int info = 2131298065;
    public static final int invisible = 2131298084;
    public static final int italic = 2131298087;
    public static final int left = 2131298267;
    public static final int line1 = 2131298272;
    public static final int line3 = 2131298273;
    public static final int link = 2131298291;
    public static final int listMode = 2131298296;
    public static final int list_item = 2131298299;
    public static final int message = 2131298465;
    public static final int multiply = 2131298505;
    public static final int none = 2131298555;
    public static final int normal = 2131298557;
    /**
     * The three notification_ values are consecutive, 2131298569 through 2131298571.
     */
    public static final int notification_background = 2131298569;
    public static final int notification_main_column = 2131298570;
    public static final int notification_main_column_container = 2131298571;
    public static final int packed = 2131298615;
    public static final int parent = 2131298618;
    public static final int parentPanel = 2131298619;
    public static final int percent = 2131298628;
    public static final int progress_circular = 2131298713;
    public static final int progress_horizontal = 2131298714;
    public static final int radio = 2131298737;
    public static final int right = 2131298881;
    public static final int right_icon = 2131298884;
    public static final int right_side = 2131298885;
    public static final int screen = 2131298994;
    /**
     * The three scroll values are consecutive, 2131298996 through 2131298998.
     */
    public static final int scrollIndicatorDown = 2131298996;
    public static final int scrollIndicatorUp = 2131298997;
    public static final int scrollView = 2131298998;
    /**
     * The search_ values rise with gaps between them, from 2131299012 to 2131299060.
     */
    public static final int search_badge = 2131299012;
    public static final int search_bar = 2131299013;
    public static final int search_button = 2131299014;
    public static final int search_close_btn = 2131299018;
    public static final int search_edit_frame = 2131299024;
    public static final int search_go_btn = 2131299026;
    public static final int search_mag_icon = 2131299030;
    public static final int search_plate = 2131299042;
    public static final int search_src_text = 2131299046;
    public static final int search_voice_btn = 2131299060;
    /**
     * Declaration order does not follow value at every step: select_dialog_listview is larger than
     * seismicIntensity, which comes after it. Code should look entries up by name, not by
     * position.
     */
    public static final int select_dialog_listview = 2131299079;
    public static final int seismicIntensity = 2131299071;
    public static final int shortcut = 2131299108;
    public static final int spacer = 2131299150;
    public static final int split_action_bar = 2131299157;
    public static final int spread = 2131299158;
    public static final int spread_inside = 2131299159;
    /**
     * src_atop, src_in and src_over are consecutive, 2131299162 through 2131299164.
     */
    public static final int src_atop = 2131299162;
    public static final int src_in = 2131299163;
    public static final int src_over = 2131299164;
    public static final int start = 2131299166;
    public static final int subTitle = 2131299188;
    public static final int subTitleBackground = 2131299189;
    public static final int submenuarrow = 2131299192;
    public static final int submit_area = 2131299193;
    public static final int tabMode = 2131299224;
    /**
     * The three tag_ values are consecutive, 2131299245 through 2131299247.
     */
    public static final int tag_transition_group = 2131299245;
    public static final int tag_unhandled_key_event_manager = 2131299246;
    public static final int tag_unhandled_key_listeners = 2131299247;
    public static final int text = 2131299257;
    public static final int text2 = 2131299259;
    /**
     * textSpacerNoButtons and textSpacerNoTitle are a consecutive pair, as are textView and
     * textView6.
     */
    public static final int textSpacerNoButtons = 2131299264;
    public static final int textSpacerNoTitle = 2131299265;
    public static final int textView = 2131299268;
    public static final int textView6 = 2131299269;
    public static final int time = 2131299311;
    public static final int title = 2131299315;
    public static final int titleDividerNoCustom = 2131299316;
    public static final int title_template = 2131299323;
    public static final int top = 2131299359;
    public static final int topPanel = 2131299363;
    public static final int uniform = 2131299422;
    public static final int up = 2131299426;
    public static final int webView = 2131299515;
    /**
     * wrap and wrap_content are a consecutive pair, 2131299529 and 2131299530.
     */
    public static final int wrap = 2131299529;
    public static final int wrap_content = 2131299530;
}
