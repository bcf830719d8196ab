/*
 * Holds int ids of color resources; VoiceUiConfig passes the voice_ui_ ones to
 * ContextCompat.getColor through its ColorResolver and stores the resolved colors. Most fields are
 * compile-time constants, but twelve voice_ui_ fields are blank finals filled in by the static
 * block, so their values are read from this class at run time rather than copied into the classes
 * that use them.
 */
package app.voice;

public final class ThemeColorIds {
  /**
   * The abc_ ids run on consecutive values with no gaps; each id must match the resource packaged
   * under that name, or lookups through it resolve the wrong color or throw
   * Resources.NotFoundException.
   */
  public static final int abc_background_cache_hint_selector_material_dark = 2131099665;
  public static final int abc_background_cache_hint_selector_material_light = 2131099666;
  public static final int abc_btn_colored_borderless_text_material = 2131099667;
  public static final int abc_btn_colored_text_material = 2131099668;
  public static final int abc_color_highlight_material = 2131099669;
  public static final int abc_decor_view_status_guard = 2131099670;
  public static final int abc_decor_view_status_guard_light = 2131099671;
  public static final int abc_hint_foreground_material_dark = 2131099672;
  public static final int abc_hint_foreground_material_light = 2131099673;
  public static final int abc_primary_text_disable_only_material_dark = 2131099674;
  public static final int abc_primary_text_disable_only_material_light = 2131099675;
  public static final int abc_primary_text_material_dark = 2131099676;
  public static final int abc_primary_text_material_light = 2131099677;
  public static final int abc_search_url_text = 2131099678;
  public static final int abc_search_url_text_normal = 2131099679;
  public static final int abc_search_url_text_pressed = 2131099680;
  public static final int abc_search_url_text_selected = 2131099681;
  public static final int abc_secondary_text_material_dark = 2131099682;
  public static final int abc_secondary_text_material_light = 2131099683;
  public static final int abc_tint_btn_checkable = 2131099684;
  public static final int abc_tint_default = 2131099685;
  public static final int abc_tint_edittext = 2131099686;
  public static final int abc_tint_seek_thumb = 2131099687;
  public static final int abc_tint_spinner = 2131099688;
  public static final int abc_tint_switch_track = 2131099689;
  /**
   * The accent_ ids carry on the abc_ run without a gap.
   */
  public static final int accent_material_dark = 2131099690;
  public static final int accent_material_light = 2131099691;
  /**
   * Values jump between groups from here on, so ids are not contiguous across names.
   */
  public static final int androidx_core_ripple_material_light = 2131099746;
  public static final int androidx_core_secondary_text_default_material_light = 2131099747;
  public static final int background_floating_material_dark = 2131099772;
  public static final int background_floating_material_light = 2131099773;
  public static final int background_material_dark = 2131099774;
  public static final int background_material_light = 2131099775;
  public static final int bright_foreground_disabled_material_dark = 2131099829;
  public static final int bright_foreground_disabled_material_light = 2131099830;
  public static final int bright_foreground_inverse_material_dark = 2131099831;
  public static final int bright_foreground_inverse_material_light = 2131099832;
  public static final int bright_foreground_material_dark = 2131099833;
  public static final int bright_foreground_material_light = 2131099834;
  public static final int button_material_dark = 2131099839;
  public static final int button_material_light = 2131099840;
  public static final int dim_foreground_disabled_material_dark = 2131100004;
  public static final int dim_foreground_disabled_material_light = 2131100005;
  public static final int dim_foreground_material_dark = 2131100006;
  public static final int dim_foreground_material_light = 2131100007;
  public static final int error_color_material_dark = 2131100008;
  public static final int error_color_material_light = 2131100009;
  public static final int foreground_material_dark = 2131100045;
  public static final int foreground_material_light = 2131100046;
  public static final int highlighted_text_material_dark = 2131100051;
  public static final int highlighted_text_material_light = 2131100052;
  /**
   * 2131100453 is skipped between blue_grey_950 and deep_teal_200, and the grey entries follow
   * name sort order rather than shade order, so grey_50 (2131100524) comes after grey_300
   * (2131100523).
   */
  public static final int material_blue_grey_800 = 2131100450;
  public static final int material_blue_grey_900 = 2131100451;
  public static final int material_blue_grey_950 = 2131100452;
  public static final int material_deep_teal_200 = 2131100454;
  public static final int material_deep_teal_500 = 2131100455;
  public static final int material_grey_100 = 2131100522;
  public static final int material_grey_300 = 2131100523;
  public static final int material_grey_50 = 2131100524;
  public static final int material_grey_600 = 2131100525;
  public static final int material_grey_800 = 2131100526;
  public static final int material_grey_850 = 2131100527;
  public static final int material_grey_900 = 2131100528;
  public static final int notification_action_color_filter = 2131100620;
  public static final int notification_icon_bg_color = 2131100621;
  public static final int notification_material_background_media_default_color = 2131100622;
  public static final int primary_dark_material_dark = 2131100653;
  public static final int primary_dark_material_light = 2131100654;
  public static final int primary_material_dark = 2131100655;
  public static final int primary_material_light = 2131100656;
  public static final int primary_text_default_material_dark = 2131100657;
  public static final int primary_text_default_material_light = 2131100658;
  public static final int primary_text_disabled_material_dark = 2131100659;
  public static final int primary_text_disabled_material_light = 2131100660;
  public static final int ripple_material_dark = 2131100681;
  public static final int ripple_material_light = 2131100682;
  public static final int secondary_text_default_material_dark = 2131100713;
  public static final int secondary_text_default_material_light = 2131100714;
  public static final int secondary_text_disabled_material_dark = 2131100715;
  public static final int secondary_text_disabled_material_light = 2131100716;
  public static final int switch_thumb_disabled_material_dark = 2131100737;
  public static final int switch_thumb_disabled_material_light = 2131100738;
  public static final int switch_thumb_material_dark = 2131100739;
  public static final int switch_thumb_material_light = 2131100740;
  public static final int switch_thumb_normal_material_dark = 2131100741;
  public static final int switch_thumb_normal_material_light = 2131100742;
  public static final int tooltip_background_dark = 2131100758;
  public static final int tooltip_background_light = 2131100759;
  /**
   * Blank final: its value comes from the static block below, and the VoiceUiConfig constructor
   * resolves it into bgHintRes.
   */
  public static final int voice_ui_bg_hint;
  /**
   * The only voice_ui_ field with an inline initializer, so it alone in that group is a
   * compile-time constant; its value, 2131100770, fills the gap between voice_ui_bg_hint at
   * 2131100769 and voice_ui_icon at 2131100771.
   */
  public static final int voice_ui_divider = 2131100770;
  public static final int voice_ui_icon;
  public static final int voice_ui_icon_hint;
  public static final int voice_ui_karaoke_complete;
  public static final int voice_ui_karaoke_detected;
  public static final int voice_ui_karaoke_hint;
  public static final int voice_ui_karaoke_placeholder;
  /**
   * VoiceUiConfig resolves this into karaokeSelectedRes, the last of the karaoke colors it loads.
   */
  public static final int voice_ui_karaoke_selectedCell;
  public static final int voice_ui_ok;
  /**
   * Like voice_ui_text_main below, this id is resolved twice, into textHintRes and textHintColor,
   * so those two fields end up equal.
   */
  public static final int voice_ui_text_hint;
  /**
   * Resolved twice by VoiceUiConfig, into textMainRes and textMainColor, so both fields hold the
   * same color.
   */
  public static final int voice_ui_text_main;
  public static final int voice_ui_text_sub;

  static {
    // Runs once, on first use of the class, before any of these fields can be read; each blank
    // final must be assigned exactly once here or the class will not compile. The values ascend
    // from 2131100769 to 2131100781, skipping 2131100770, which voice_ui_divider holds.
    voice_ui_bg_hint = 2131100769;
    voice_ui_icon = 2131100771;
    voice_ui_icon_hint = 2131100772;
    voice_ui_karaoke_complete = 2131100773;
    voice_ui_karaoke_detected = 2131100774;
    voice_ui_karaoke_hint = 2131100775;
    voice_ui_karaoke_placeholder = 2131100776;
    voice_ui_karaoke_selectedCell = 2131100777;
    voice_ui_ok = 2131100778;
    voice_ui_text_hint = 2131100779;
    voice_ui_text_main = 2131100780;
    voice_ui_text_sub = 2131100781;
  }
}
