/*
 * Bundles the look, timing, recognition limits, window placement and titles of the voice UI into
 * one Parcelable object. Building it from a Context resolves the ThemeColorIds colors through
 * ColorResolver and finds the four jingle sounds by name through RawResourceResolver. The only
 * setter is setTimeoutMillis, which forwards to the RecognizerSettings; every other setting keeps
 * its default or constructor value. writeToParcel and the Parcel constructor carry all fields in
 * one fixed order, so the object can be passed between components.
 */
package app.voice;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class VoiceUiConfig implements Parcelable {

  // Внешний вид
  private int iconRes;
  private int okRes;
  private int iconColor;
  private int accentColor;
  private int bgHintRes;
  private int iconHintRes;
  private int textMainRes;
  private int textMainColor;
  private int textHintRes;
  private int textSubRes;
  private int textHintColor;
  private int karaokeHintRes;
  private int karaokePlaceholderRes;
  private int karaokeDetectedRes;
  private int karaokeCompleteRes;
  private int karaokeSelectedRes;

  // Анимация
  private long listenTimeout  = 2000;
  /**
   * Like listenTimeout above, this and the durations below are reassigned only by the Parcel
   * constructor; setTimeoutMillis changes the recognizer settings, not these fields.
   */
  private long resultTimeout  = 4000;
  private long fadeInDuration  = 200;
  private long fadeOutDuration = 300;
  private long animDuration    = 400;

  // Параметры распознавания
  private int maxResults      = 3;
  private int maxLines        = 1;
  private int maxAlternatives = 5;
  /**
   * Owned by this config and shared with anyone given it through getState; getMode, isStateReady
   * and setTimeoutMillis all delegate to it.
   */
  private RecognizerSettings state;

  // Поведение окна
  private WindowManager.LayoutParams windowParams;
  private boolean cancelable  = false;
  private boolean autoStart   = true;

  // Отображение
  private float textSize;
  private int   gravity;
  private boolean showProgress    = false;
  private boolean showTitle;
  private boolean showHints;
  private boolean playSound     = true;
  private boolean vibrate       = false;

  // Тексты титулов
  private int    titleHintDefault;
  /**
   * The String title fields start null and only the Parcel constructor assigns them, so a config
   * built from a Context always falls back to the resource ids in the hint methods.
   */
  private String titleDefault;
  private int    titleHintListening;
  private String titleListening;
  private int    titleHintNotRecognized;
  private String titleNotRecognized;
  private int    titleHintError;
  private String titleError;

  private int    titleHintSuggestion;
  private String titleSuggestion;

  // jingle звуки (хранятся как raw-ресурсы, резолвятся через getIdentifier)
  private int startJingleRes;
  private int successJingleRes;
  private int errorJingleRes;
  private int cancelJingleRes;

  // Главный конструктор
  public VoiceUiConfig(Context context) {
    // Wraps the one context in both resolvers, so every color and raw lookup goes through it.
    this(new ColorResolver(context), new RawResourceResolver(context));
  }

  // Конструктор с явными зависимостями
  VoiceUiConfig(ColorResolver colorResolver, RawResourceResolver rawResolver) {
    // The factory returns a new LayoutParams on each call, so changing one config's window
    // parameters does not affect another's.
    windowParams = LayoutParamsFactory.createDefault();
    textSize     = 30f;
    gravity      = Gravity.TOP | Gravity.START;
    showTitle    = true;
    showHints    = true;
    state        = new RecognizerSettings();

    // Despite the Res suffix, this and the other fields filled by getColor hold the color int
    // returned by ContextCompat.getColor, not a resource id; a missing id throws
    // Resources.NotFoundException and aborts construction.
    iconRes = colorResolver.getColor(ThemeColorIds.voice_ui_icon);
    okRes = colorResolver.getColor(ThemeColorIds.voice_ui_ok);
    // iconColor and accentColor both resolve the platform white, so they start equal.
    iconColor = colorResolver.getColor(android.R.color.white);
    accentColor = colorResolver.getColor(android.R.color.white);
    bgHintRes = colorResolver.getColor(ThemeColorIds.voice_ui_bg_hint);
    iconHintRes = colorResolver.getColor(ThemeColorIds.voice_ui_icon_hint);
    textMainRes = colorResolver.getColor(ThemeColorIds.voice_ui_text_main);
    textMainColor = colorResolver.getColor(ThemeColorIds.voice_ui_text_main);
    textHintRes = colorResolver.getColor(ThemeColorIds.voice_ui_text_hint);
    textSubRes = colorResolver.getColor(ThemeColorIds.voice_ui_text_sub);
    textHintColor = colorResolver.getColor(ThemeColorIds.voice_ui_text_hint);
    karaokeHintRes = colorResolver.getColor(ThemeColorIds.voice_ui_karaoke_hint);
    karaokePlaceholderRes = colorResolver.getColor(ThemeColorIds.voice_ui_karaoke_placeholder);
    karaokeDetectedRes = colorResolver.getColor(ThemeColorIds.voice_ui_karaoke_detected);
    karaokeCompleteRes = colorResolver.getColor(ThemeColorIds.voice_ui_karaoke_complete);
    karaokeSelectedRes = colorResolver.getColor(ThemeColorIds.voice_ui_karaoke_selectedCell);

    // These are string resource ids, not text; applyHint and getHintText turn them into text when
    // used, and both treat 0 as no text.
    titleHintDefault = StringIds.voice_ui_title_hint_default;
    titleHintListening = StringIds.voice_ui_title_hint_listening;
    titleHintNotRecognized = StringIds.voice_ui_title_hint_not_recognized;
    titleHintError = StringIds.voice_ui_title_hint_error;
    titleHintSuggestion = StringIds.voice_ui_title_hint_suggestion;

    // getIdentifier returns 0 when no raw resource of that name exists in the app package, so a 0
    // in any jingle field means that sound was not found.
    startJingleRes = rawResolver.getRawResId("voice_ui_jingle_start");
    successJingleRes = rawResolver.getRawResId("voice_ui_jingle_success");
    errorJingleRes = rawResolver.getRawResId("voice_ui_jingle_error");
    cancelJingleRes = rawResolver.getRawResId("voice_ui_jingle_cancel");
  }

  /**
   * A non-null string wins over the resource id; with a null string and id 0 the view's existing
   * hint is left unchanged rather than cleared.
   */
  private void applyHint(TextView view, int stringResId, String fallback) {
    if (fallback != null) view.setHint(fallback);
    else if (stringResId != 0) view.setHint(stringResId);
  }

  CharSequence getHintText(Context context) {
    // Same precedence as applyHint, but returns the text: getText keeps any styling in the
    // resource, and null comes back when neither a string nor an id is set.
    if (titleDefault != null) return titleDefault;
    return titleHintDefault != 0 ? context.getText(titleHintDefault) : null;
  }

  void applyDefaultHint(TextView view) {
    applyHint(view, titleHintDefault, titleDefault);
  }

  void applyListeningHint(TextView view) {
    applyHint(view, titleHintListening, titleListening);
  }

  void applyNotRecognizedHint(TextView view) {
    applyHint(view, titleHintNotRecognized, titleNotRecognized);
  }

  void applyErrorHint(TextView view) {
    applyHint(view, titleHintError, titleError);
  }

  void applySuggestionHint(TextView view) {
    applyHint(view, titleHintSuggestion, titleSuggestion);
  }

  String resolveTitleSuggestion(Context context) {
    // Needs titleSuggestion or a valid id: with null text and id 0, getString throws
    // Resources.NotFoundException. getString also drops styling that getHintText keeps.
    return titleSuggestion != null ? titleSuggestion : context.getString(titleHintSuggestion);
  }


  public int    getIconRes()               { return iconRes; }
  public int    getOkRes()                 { return okRes; }
  public int    getIconColor()             { return iconColor; }
  public int    getAccentColor()           { return accentColor; }
  public int    getBgHintRes()             { return bgHintRes; }
  public int    getIconHintRes()           { return iconHintRes; }
  public int    getTextMainRes()           { return textMainRes; }
  public int    getTextMainColor()         { return textMainColor; }
  public int    getTextHintRes()           { return textHintRes; }
  public int    getTextSubRes()            { return textSubRes; }
  public int    getTextHintColor()         { return textHintColor; }

  public long getAnimDuration() {
    return animDuration;
  }

  public long getFadeInDuration() {
    return fadeInDuration;
  }

  public long getFadeOutDuration() {
    return fadeOutDuration;
  }

  public long getListenTimeout() {
    return listenTimeout;
  }

  public long getResultTimeout() {
    return resultTimeout;
  }

  /**
   * Returns the held instance, not a copy, so changes made through it alter this config and are
   * written by writeToParcel.
   */
  public WindowManager.LayoutParams getWindowParams() {
    return windowParams;
  }

  // Звуковые ресурсы — raw-ресурсы
  public int getStartJingleRes()   { return startJingleRes; }
  public int getSuccessJingleRes() { return successJingleRes; }
  public int getErrorJingleRes()   { return errorJingleRes; }
  public int getCancelJingleRes()  { return cancelJingleRes; }

  public float getTextSize() {
    return textSize;
  }

  public int getGravity() {
    return gravity;
  }

  public ResultScope getMode() {
    return state.getFilterMode();
  }

  /**
   * Package-private and returns the live object; values set on it change what getMode,
   * isStateReady and parcelling see.
   */
  RecognizerSettings getState() { return state; }

  public int getMaxLines() {
    return maxLines;
  }

  public int getMaxResults() {
    return maxResults;
  }

  public int getMaxAlternatives() {
    return maxAlternatives;
  }

  public boolean isShowProgress() {
    return showProgress;
  }

  public boolean isShowTitle() {
    return showTitle;
  }

  public boolean isShowHints() {
    return showHints;
  }

  public boolean isCancelable() {
    return cancelable;
  }

  public boolean isAutoStart() {
    return autoStart;
  }

  public boolean isPlaySound() {
    return playSound;
  }

  public boolean isVibrate() {
    return vibrate;
  }

  /**
   * Readiness is whatever state.isPunctuated reports; no field of this class takes part.
   */
  public boolean isStateReady() { return state.isPunctuated(); }

  /**
   * Forwards only to state.setDuration and returns this for chaining; listenTimeout and
   * resultTimeout are not touched, so getListenTimeout keeps its old value.
   */
  public VoiceUiConfig setTimeoutMillis(int timeoutMillis) {
    state.setDuration(timeoutMillis);
    return this;
  }

  public static class LayoutParamsFactory {
    public static WindowManager.LayoutParams createDefault() {
      // TYPE_APPLICATION makes an ordinary application window, flags 0 sets no window behaviour
      // flags, and TRANSLUCENT asks for a pixel format with alpha.
      return new WindowManager.LayoutParams(
              WindowManager.LayoutParams.TYPE_APPLICATION,
              0,
              PixelFormat.TRANSLUCENT);
    }
  }

  // --- RawResourceResolver: ищет raw-ресурс по имени ---
  static class RawResourceResolver {
    private final Context context;
    RawResourceResolver(Context context) { this.context = context; }

    int getRawResId(String resName) {
      // Resources are resolved by name at run time, so the name must match a file in res/raw
      // exactly, without its extension.
      return context.getResources().getIdentifier(
              resName, "raw", context.getPackageName());
    }
  }

  // --- ColorResolver: цвет по id ресурса ---
  static class ColorResolver {
    private final Context context;
    ColorResolver(Context context) { this.context = context; }

    int getColor(int resId) {
      // Returns the color as an ARGB int resolved against this context's resources; for a color
      // state list it yields the default color.
      return androidx.core.content.ContextCompat.getColor(context, resId);
    }
  }

  @Override public int describeContents() { return 0; }

  /**
   * Writes the fields in a fixed order that the Parcel constructor reads back one for one; adding,
   * removing or reordering a write without the matching read shifts every later value.
   */
  @Override public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(listenTimeout);
    dest.writeLong(resultTimeout);
    dest.writeLong(fadeInDuration);
    dest.writeLong(fadeOutDuration);
    dest.writeLong(animDuration);
    dest.writeInt(iconRes);
    dest.writeInt(okRes);
    dest.writeInt(iconColor);
    dest.writeInt(accentColor);
    dest.writeInt(bgHintRes);
    dest.writeInt(iconHintRes);
    dest.writeInt(textMainRes);
    dest.writeInt(textMainColor);
    dest.writeInt(textHintRes);
    dest.writeInt(textSubRes);
    dest.writeInt(textHintColor);
    dest.writeInt(karaokeHintRes);
    dest.writeInt(karaokePlaceholderRes);
    dest.writeInt(karaokeDetectedRes);
    dest.writeInt(karaokeCompleteRes);
    dest.writeInt(karaokeSelectedRes);
    dest.writeInt(titleHintDefault);
    // writeString accepts null, so unset titles come back as null after the round trip.
    dest.writeString(titleDefault);
    dest.writeInt(titleHintListening);
    dest.writeString(titleListening);
    dest.writeInt(titleHintNotRecognized);
    dest.writeString(titleNotRecognized);
    dest.writeInt(titleHintError);
    dest.writeString(titleError);
    dest.writeInt(titleHintSuggestion);
    dest.writeString(titleSuggestion);
    dest.writeFloat(textSize);
    dest.writeInt(gravity);
    dest.writeParcelable(windowParams, flags);
    // Booleans go out as single bytes, 1 or 0, and are read back by testing for non-zero.
    dest.writeByte(showProgress ? (byte) 1 : (byte) 0);
    dest.writeByte(cancelable   ? (byte) 1 : (byte) 0);
    dest.writeByte(showTitle    ? (byte) 1 : (byte) 0);
    dest.writeByte(showHints    ? (byte) 1 : (byte) 0);
    dest.writeByte(playSound    ? (byte) 1 : (byte) 0);
    dest.writeByte(vibrate      ? (byte) 1 : (byte) 0);
    dest.writeByte(autoStart    ? (byte) 1 : (byte) 0);
    dest.writeInt(maxResults);
    dest.writeInt(maxLines);
    dest.writeInt(maxAlternatives);
    dest.writeInt(startJingleRes);
    dest.writeInt(successJingleRes);
    dest.writeInt(errorJingleRes);
    dest.writeInt(cancelJingleRes);
    // Written last, as a nested Parcelable, so it is read last too.
    dest.writeParcelable(state, flags);
  }

  /**
   * Reads in exactly the order writeToParcel wrote; every field default declared above is
   * overwritten here.
   */
  protected VoiceUiConfig(Parcel in) {
    state = new RecognizerSettings();
    listenTimeout = in.readLong();
    resultTimeout = in.readLong();
    fadeInDuration = in.readLong();
    fadeOutDuration = in.readLong();
    animDuration = in.readLong();
    iconRes = in.readInt();
    okRes = in.readInt();
    iconColor = in.readInt();
    accentColor = in.readInt();
    bgHintRes = in.readInt();
    iconHintRes = in.readInt();
    textMainRes = in.readInt();
    textMainColor = in.readInt();
    textHintRes = in.readInt();
    textSubRes = in.readInt();
    textHintColor = in.readInt();
    karaokeHintRes = in.readInt();
    karaokePlaceholderRes = in.readInt();
    karaokeDetectedRes = in.readInt();
    karaokeCompleteRes = in.readInt();
    karaokeSelectedRes = in.readInt();
    titleHintDefault = in.readInt();
    titleDefault = in.readString();
    titleHintListening = in.readInt();
    titleListening = in.readString();
    titleHintNotRecognized = in.readInt();
    titleNotRecognized = in.readString();
    titleHintError = in.readInt();
    titleError = in.readString();
    titleHintSuggestion = in.readInt();
    titleSuggestion = in.readString();
    textSize = in.readFloat();
    gravity = in.readInt();
    windowParams = in.readParcelable(WindowManager.LayoutParams.class.getClassLoader());
    showProgress = in.readByte() != 0;
    cancelable = in.readByte() != 0;
    showTitle = in.readByte() != 0;
    showHints = in.readByte() != 0;
    playSound = in.readByte() != 0;
    vibrate = in.readByte() != 0;
    autoStart = in.readByte() != 0;
    maxResults = in.readInt();
    maxLines = in.readInt();
    maxAlternatives = in.readInt();
    startJingleRes = in.readInt();
    successJingleRes = in.readInt();
    errorJingleRes = in.readInt();
    cancelJingleRes = in.readInt();
    // Replaces the RecognizerSettings made at the start of this constructor with the one from the
    // parcel.
    state = in.readParcelable(RecognizerSettings.class.getClassLoader());
  }

  /**
   * Android looks up this public static CREATOR by name to rebuild configs from a Parcel; newArray
   * supports typed arrays.
   */
  public static final Creator<VoiceUiConfig> CREATOR = new Creator<VoiceUiConfig>() {
    @Override
    public VoiceUiConfig createFromParcel(Parcel in) { return new VoiceUiConfig(in); }
    @Override
    public VoiceUiConfig[] newArray(int size) { return new VoiceUiConfig[size]; }
  };
}
