/*
 * Holds named int constants in a single final class with no methods. Every field is public, static
 * and final, and other code reads them by name, as in ViewIds.voice_ui_root. Most fields get their
 * value inline. The voice_ui fields declared without an initializer get theirs in the static block
 * at the end, which changes how Java treats them, as the comments there explain.
 */
package app.voice;

/**
 * Declared final, so it cannot be subclassed, and it holds no instance state, so members are read
 * through the class name. The fields with an inline initializer are constant variables under Java
 * rules. javac therefore copies their values into every class that reads them, and a changed value
 * here only reaches a caller once that caller is recompiled.
 */
public final class ViewIds {
    /**
     * Names are listed in string order, where uppercase letters sort before lowercase, which is
     * why the four capitalised names come first. Their values rise along with that order, with
     * gaps: 2131296268 here, then 2131296270, 2131296271 and 2131296272 for SHOW_PROGRESS.
     */
    public static final int NO_DEBUG = 2131296268;
    public static final int SHOW_ALL = 2131296270;
    public static final int SHOW_PATH = 2131296271;
    public static final int SHOW_PROGRESS = 2131296272;
    public static final int accelerate = 2131296277;
    public static final int accessibility_action_clickable_span = 2131296279;
    /**
     * The numeric suffixes sort as text, so _10 through _19 fall between _1 and _2. The values
     * follow the text order, not the suffix: _1 is 2131296281 while _2 is 2131296292, eleven
     * higher. Code that needs the field for a given index cannot compute it from _0 plus the index
     * and has to map each index to its field by name.
     */
    public static final int accessibility_custom_action_0 = 2131296280;
    public static final int accessibility_custom_action_1 = 2131296281;
    public static final int accessibility_custom_action_10 = 2131296282;
    public static final int accessibility_custom_action_11 = 2131296283;
    public static final int accessibility_custom_action_12 = 2131296284;
    public static final int accessibility_custom_action_13 = 2131296285;
    public static final int accessibility_custom_action_14 = 2131296286;
    public static final int accessibility_custom_action_15 = 2131296287;
    public static final int accessibility_custom_action_16 = 2131296288;
    public static final int accessibility_custom_action_17 = 2131296289;
    public static final int accessibility_custom_action_18 = 2131296290;
    public static final int accessibility_custom_action_19 = 2131296291;
    public static final int accessibility_custom_action_2 = 2131296292;
    public static final int accessibility_custom_action_20 = 2131296293;
    public static final int accessibility_custom_action_21 = 2131296294;
    public static final int accessibility_custom_action_22 = 2131296295;
    public static final int accessibility_custom_action_23 = 2131296296;
    public static final int accessibility_custom_action_24 = 2131296297;
    public static final int accessibility_custom_action_25 = 2131296298;
    public static final int accessibility_custom_action_26 = 2131296299;
    public static final int accessibility_custom_action_27 = 2131296300;
    public static final int accessibility_custom_action_28 = 2131296301;
    public static final int accessibility_custom_action_29 = 2131296302;
    public static final int accessibility_custom_action_3 = 2131296303;
    public static final int accessibility_custom_action_30 = 2131296304;
    public static final int accessibility_custom_action_31 = 2131296305;
    public static final int accessibility_custom_action_4 = 2131296306;
    public static final int accessibility_custom_action_5 = 2131296307;
    public static final int accessibility_custom_action_6 = 2131296308;
    public static final int accessibility_custom_action_7 = 2131296309;
    public static final int accessibility_custom_action_8 = 2131296310;
    public static final int accessibility_custom_action_9 = 2131296311;
    public static final int action0 = 2131296312;
    public static final int actionDown = 2131296313;
    public static final int actionDownUp = 2131296314;
    public static final int actionUp = 2131296315;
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
     * Values are not contiguous across the list: add is 2131296335 and the next field, alertTitle,
     * is 2131296360. No value can be derived by counting from a neighbouring field.
     */
    public static final int alertTitle = 2131296360;
    public static final int aligned = 2131296361;
    public static final int allStates = 2131296365;
    public static final int animateToEnd = 2131296379;
    public static final int animateToStart = 2131296380;
    public static final int antiClockwise = 2131296382;
    public static final int anticipate = 2131296383;
    public static final int asConfigured = 2131296446;
    public static final int async = 2131296447;
    public static final int auto = 2131296449;
    public static final int autoComplete = 2131296450;
    public static final int autoCompleteToEnd = 2131296451;
    public static final int autoCompleteToStart = 2131296452;
    public static final int baseline = 2131296457;
    public static final int bestChoice = 2131296461;
    public static final int blocking = 2131296463;
    public static final int bottom = 2131296554;
    public static final int bounce = 2131296575;
    public static final int buttonPanel = 2131296594;
    public static final int callMeasure = 2131296627;
    public static final int cancel_action = 2131296634;
    public static final int carryVelocity = 2131296638;
    public static final int center = 2131296646;
    public static final int chain = 2131296655;
    public static final int chain2 = 2131296656;
    public static final int checkbox = 2131296708;
    public static final int checked = 2131296710;
    public static final int chronometer = 2131296720;
    public static final int clockwise = 2131296729;
    public static final int closest = 2131296735;
    public static final int constraint = 2131296800;
    public static final int content = 2131296805;
    public static final int contentPanel = 2131296806;
    public static final int continuousVelocity = 2131296810;
    public static final int cos = 2131296832;
    public static final int currentState = 2131296851;
    public static final int custom = 2131296852;
    public static final int customPanel = 2131296853;
    public static final int decelerate = 2131296927;
    public static final int decelerateAndComplete = 2131296928;
    public static final int decor_content_parent = 2131296929;
    public static final int default_activity_button = 2131296931;
    public static final int deltaRelative = 2131296945;
    /**
     * Another jump in the sequence: deltaRelative is 2131296945 and dialog_button is 2131297582, a
     * difference of 637.
     */
    public static final int dialog_button = 2131297582;
    public static final int dragAnticlockwise = 2131297605;
    public static final int dragClockwise = 2131297606;
    public static final int dragDown = 2131297607;
    public static final int dragEnd = 2131297608;
    public static final int dragLeft = 2131297609;
    public static final int dragRight = 2131297610;
    public static final int dragStart = 2131297611;
    public static final int dragUp = 2131297612;
    public static final int easeIn = 2131297657;
    public static final int easeInOut = 2131297658;
    public static final int easeOut = 2131297659;
    public static final int east = 2131297660;
    public static final int edit_query = 2131297663;
    public static final int end = 2131297678;
    public static final int end_padder = 2131297680;
    public static final int expand_activities_button = 2131297874;
    public static final int expanded_menu = 2131297877;
    public static final int flip = 2131297927;
    public static final int forever = 2131297938;
    public static final int frost = 2131297942;
    public static final int gone = 2131297948;
    public static final int group_divider = 2131297962;
    public static final int home = 2131298011;
    public static final int honorRequest = 2131298013;
    public static final int horizontal_only = 2131298017;
    public static final int icon = 2131298018;
    public static final int icon_group = 2131298030;
    public static final int ignore = 2131298044;
    public static final int ignoreRequest = 2131298045;
    public static final int image = 2131298046;
    public static final int immediateStop = 2131298063;
    public static final int included = 2131298064;
    public static final int info = 2131298065;
    public static final int invisible = 2131298084;
    public static final int italic = 2131298087;
    public static final int jumpToEnd = 2131298134;
    public static final int jumpToStart = 2131298135;
    public static final int layout = 2131298250;
    public static final int left = 2131298267;
    public static final int line1 = 2131298272;
    public static final int line3 = 2131298273;
    public static final int linear = 2131298288;
    public static final int listMode = 2131298296;
    public static final int list_item = 2131298299;
    public static final int match_constraint = 2131298430;
    public static final int match_parent = 2131298431;
    public static final int media_actions = 2131298454;
    public static final int media_controller_compat_view_tag = 2131298455;
    public static final int message = 2131298465;
    public static final int middle = 2131298466;
    public static final int motion_base = 2131298478;
    public static final int multiply = 2131298505;
    public static final int neverCompleteToEnd = 2131298532;
    public static final int neverCompleteToStart = 2131298533;
    public static final int noState = 2131298552;
    public static final int none = 2131298555;
    public static final int normal = 2131298557;
    public static final int north = 2131298559;
    public static final int notification_background = 2131298569;
    public static final int notification_main_column = 2131298570;
    public static final int notification_main_column_container = 2131298571;
    public static final int off = 2131298583;
    public static final int on = 2131298584;
    public static final int overshoot = 2131298614;
    public static final int packed = 2131298615;
    public static final int parent = 2131298618;
    public static final int parentPanel = 2131298619;
    public static final int parentRelative = 2131298620;
    public static final int path = 2131298625;
    public static final int pathRelative = 2131298626;
    public static final int percent = 2131298628;
    public static final int position = 2131298652;
    public static final int postLayout = 2131298653;
    public static final int progress_circular = 2131298713;
    public static final int progress_horizontal = 2131298714;
    public static final int radio = 2131298737;
    public static final int rectangles = 2131298780;
    public static final int reverseSawtooth = 2131298845;
    public static final int right = 2131298881;
    public static final int right_icon = 2131298884;
    public static final int right_side = 2131298885;
    public static final int sawtooth = 2131298986;
    public static final int screen = 2131298994;
    public static final int scrollIndicatorDown = 2131298996;
    public static final int scrollIndicatorUp = 2131298997;
    public static final int scrollView = 2131298998;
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
    public static final int select_dialog_listview = 2131299079;
    public static final int sharedValueSet = 2131299104;
    public static final int sharedValueUnset = 2131299105;
    public static final int shortcut = 2131299108;
    public static final int sin = 2131299127;
    public static final int skipped = 2131299132;
    public static final int south = 2131299145;
    public static final int spacer = 2131299150;
    public static final int spline = 2131299156;
    public static final int split_action_bar = 2131299157;
    public static final int spread = 2131299158;
    public static final int spread_inside = 2131299159;
    public static final int spring = 2131299160;
    public static final int square = 2131299161;
    public static final int src_atop = 2131299162;
    public static final int src_in = 2131299163;
    public static final int src_over = 2131299164;
    public static final int standard = 2131299165;
    public static final int start = 2131299166;
    public static final int startHorizontal = 2131299167;
    public static final int startVertical = 2131299169;
    public static final int staticLayout = 2131299170;
    public static final int staticPostLayout = 2131299171;
    public static final int status_bar_latest_event_content = 2131299179;
    public static final int stop = 2131299185;
    public static final int submenuarrow = 2131299192;
    public static final int submit_area = 2131299193;
    public static final int tabMode = 2131299224;
    public static final int tag_accessibility_actions = 2131299236;
    public static final int tag_accessibility_clickable_spans = 2131299237;
    public static final int tag_accessibility_heading = 2131299238;
    public static final int tag_accessibility_pane_title = 2131299239;
    public static final int tag_screen_reader_focusable = 2131299243;
    public static final int tag_transition_group = 2131299245;
    public static final int tag_unhandled_key_event_manager = 2131299246;
    public static final int tag_unhandled_key_listeners = 2131299247;
    public static final int text = 2131299257;
    public static final int text2 = 2131299259;
    public static final int textSpacerNoButtons = 2131299264;
    public static final int textSpacerNoTitle = 2131299265;
    public static final int time = 2131299311;
    public static final int title = 2131299315;
    public static final int titleDividerNoCustom = 2131299316;
    public static final int title_template = 2131299323;
    public static final int top = 2131299359;
    public static final int topPanel = 2131299363;
    public static final int triangle = 2131299418;
    public static final int unchecked = 2131299421;
    public static final int uniform = 2131299422;
    public static final int up = 2131299426;
    public static final int vertical_only = 2131299456;
    public static final int view_transition = 2131299473;
    public static final int visible = 2131299478;
    /**
     * The voice_ui fields without an initializer are blank finals, and Java requires each to be
     * assigned exactly once, which the static block below does. They are not constant variables,
     * so callers read them at run time instead of having the value copied in. They also cannot be
     * used as case labels in a switch.
     */
    public static final int voice_ui_beating_view;
    public static final int voice_ui_close_button;
    public static final int voice_ui_help_button;
    public static final int voice_ui_ic_check;
    public static final int voice_ui_ic_mic;
    public static final int voice_ui_icon;
    public static final int voice_ui_karaoke_checkmark;
    public static final int voice_ui_karaoke_container;
    /**
     * This field and five other voice_ui fields keep inline initializers, so they stay
     * compile-time constants, unlike their neighbours. Its value, 2131299488, sits between
     * karaoke_container (2131299487) and karaoke_hintline_linearlayout (2131299489), both of which
     * the static block assigns.
     */
    public static final int voice_ui_karaoke_divider = 2131299488;
    public static final int voice_ui_karaoke_hintline_linearlayout;
    public static final int voice_ui_karaoke_keywordset_linearlayout = 2131299490;
    public static final int voice_ui_karaoke_no_scroll = 2131299491;
    public static final int voice_ui_karaoke_scroll;
    public static final int voice_ui_karaoke_text_normal = 2131299493;
    public static final int voice_ui_keyboard_button;
    public static final int voice_ui_log_store_switch;
    public static final int voice_ui_message;
    public static final int voice_ui_result_text;
    public static final int voice_ui_root;
    public static final int voice_ui_settings_back_button;
    public static final int voice_ui_settings_button;
    public static final int voice_ui_settings_view_root = 2131299501;
    public static final int voice_ui_start_button;
    public static final int voice_ui_start_button_icon;
    public static final int voice_ui_suggestion_container;
    /**
     * Counting the static block, the voice_ui fields form one unbroken run from 2131299480 for
     * voice_ui_beating_view to 2131299507 for voice_ui_text. That is one value per field in name
     * order, with inline and block-assigned fields interleaved in the same sequence.
     */
    public static final int voice_ui_suggestion_no_scroll = 2131299505;
    public static final int voice_ui_suggestion_scroll;
    public static final int voice_ui_text;
    /**
     * The remaining fields go back to inline initializers, and their values resume above the
     * voice_ui run, starting at 2131299520.
     */
    public static final int west = 2131299520;
    public static final int wrap = 2131299529;
    public static final int wrap_content = 2131299530;
    public static final int wrap_content_constrained = 2131299531;
    /**
     * x_left and x_right are the last names in string order and close the list with the
     * consecutive values 2131299534 and 2131299535.
     */
    public static final int x_left = 2131299534;
    public static final int x_right = 2131299535;

    static {
        // The static initializer runs once, when the class is first initialized, for example when
        // code first reads one of these block-assigned fields. Reading an inline constant does not
        // trigger it, because that value was already copied into the caller. The assignments run
        // top to bottom, and each blank final gets its single assignment here.
        voice_ui_beating_view = 2131299480;
        voice_ui_close_button = 2131299481;
        voice_ui_help_button = 2131299482;
        voice_ui_ic_check = 2131299483;
        voice_ui_ic_mic = 2131299484;
        voice_ui_icon = 2131299485;
        voice_ui_karaoke_checkmark = 2131299486;
        voice_ui_karaoke_container = 2131299487;
        voice_ui_karaoke_hintline_linearlayout = 2131299489;
        voice_ui_karaoke_scroll = 2131299492;
        voice_ui_keyboard_button = 2131299494;
        voice_ui_log_store_switch = 2131299495;
        voice_ui_message = 2131299496;
        voice_ui_result_text = 2131299497;
        voice_ui_root = 2131299498;
        voice_ui_settings_back_button = 2131299499;
        voice_ui_settings_button = 2131299500;
        voice_ui_start_button = 2131299502;
        voice_ui_start_button_icon = 2131299503;
        voice_ui_suggestion_container = 2131299504;
        voice_ui_suggestion_scroll = 2131299506;
        // voice_ui_text receives the last and highest value of the voice_ui run, 2131299507.
        voice_ui_text = 2131299507;
    }
}
