/*
 * Builds a full-screen voice input screen from a layout and attaches it straight to the activity's
 * window manager. It then moves the screen between states: listening animation, hint and result
 * text, start button, random suggestion rows and a result popup. Callers drive it through
 * package-private methods such as show, showHint, showResult, setSuggestions followed by showReady
 * or showSuggestionsView, and dismiss. Every tap and the back key go out through one
 * VoiceListener. Whether rootView has a parent is the showing flag; showView saves and locks the
 * orientation and hideView gives it back, so the two pair up. Null listeners are replaced with
 * do-nothing ones, so callbacks need no checks.
 */
package app.voice;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import jp.co.weltalin.android.voice.ui.internal.view.BeatingView;
import jp.co.weltalin.android.voice.ui.internal.view.RevealAnimationLayout;

import androidx.core.math.MathUtils;
import util.OrientationLock;
import util.TintUtils;
import util.ViewAnimations;
import widget.ConditionTextBuilder;
import widget.RentRoute;
import app.endpoints.RoomLayout;
import app.placeholder.Placeholder;
import jp.co.weltalin.android.realestate.R;

/**
 * 音声入力の全面表示を担当します。
 */
class VoiceOverlay {
    /**
     * Used when setBackListener gets null, so showView and hideView call onShown and onHidden
     * without null checks.
     */
    private static final BackListener EMPTY_BACK_LISTENER = new BackListener() {
        @Override
        public void onShown() {
        }

        @Override
        public void onHidden() {
        }
    };

    /**
     * Used when setResetAction gets null, so dismissResultPopup can always call onReset.
     */
    private static final ResetAction EMPTY_RESET_ACTION = VoiceOverlay::doNothing;

    /**
     * Used when setListener gets null; taps and BACK then go nowhere instead of throwing.
     */
    private static final VoiceListener EMPTY_LISTENER = new VoiceListener() {
        @Override public void onSuggestionSelected(String value) {
            //不要
        }

        @Override public void onStartClick() {
            //不要
        }

        @Override public void onBackPressed() {
            //不要
        }

        @Override public void onBeatingClick() {
            //不要
        }

        @Override public void onKeyboardClick() {
            //不要
        }

        @Override public void onHelpClick() {
            //不要
        }

        @Override public void onCloseClick() {
            //不要
        }

        @Override public void onSettingsClick() {
            //不要
        }
    };

    private final Activity activity;

    private final ViewGroup rootView;

    private final RevealAnimationLayout revealLayout;

    private final Random random = new Random();

    private final TextView resultText;

    private final TextView messageText;

    private final View startButton;

    private final ImageView startIcon;

    private final ImageView keyboardButton;

    private final ImageView helpButton;

    private final ImageView settingsButton;

    private final ImageView closeButton;

    private final BeatingView beatingView;

    private final LinearLayout suggestionContainer;

    private final LinearLayout karaokeContainer;

    private final HorizontalScrollView suggestionScroll;

    private final ScrollView karaokeScroll;

    /**
     * Inflated once in the constructor with maxResults plus maxLines rows, which is never less
     * than getVisibleCount. prepareItems and animateSuggestions can therefore index it without
     * bounds checks, as long as the config limits stay as they were at construction.
     */
    private final List<SuggestionItem> suggestionItems = new ArrayList<>();

    private final List<KaraokeHintView> karaokeItems = new ArrayList<>();

    private final float animationDistance;

    private final WindowManager windowManager;

    /**
     * The requested orientation, saved in showView before OrientationLock runs and given back in
     * hideView; it is -1 until the first show.
     */
    private int savedOrientation = -1;

    /**
     * The last values given to setSuggestions; prepareItems picks from a copy, so these survive
     * for the next showing.
     */
    private final List<String> suggestionTexts = new ArrayList<>();

    private final List<String> karaokeTexts = new ArrayList<>();

    private final RentRoute feedbackHelper;

    private Placeholder currentRequest = null;

    /**
     * Set only while a popup is attached; onKey uses it to choose between closing the popup and
     * reporting BACK.
     */
    private ConditionTextBuilder resultPopup;

    private VoiceListener listener = EMPTY_LISTENER;

    private BackListener backListener = EMPTY_BACK_LISTENER;

    private ResetAction resetAction = EMPTY_RESET_ACTION;

    private VoiceUiConfig config;

    VoiceOverlay(Activity activity, VoiceUiConfig config) {
        this.activity = activity;
        this.config = config;

        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The decor view is passed only for layout params, with attach false; the view actually
        // joins the screen through windowManager in showView.
        rootView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.voice_ui_view_screen, decorView, false);

        revealLayout = rootView.findViewById(ViewIds.voice_ui_root);
        resultText = rootView.findViewById(ViewIds.voice_ui_result_text);
        beatingView = rootView.findViewById(ViewIds.voice_ui_beating_view);

        suggestionScroll = rootView.findViewById(ViewIds.voice_ui_suggestion_scroll);
        karaokeScroll = rootView.findViewById(ViewIds.voice_ui_karaoke_scroll);

        suggestionContainer = rootView.findViewById(ViewIds.voice_ui_suggestion_container);
        karaokeContainer = rootView.findViewById(ViewIds.voice_ui_karaoke_container);

        startButton = rootView.findViewById(ViewIds.voice_ui_start_button);
        startIcon = rootView.findViewById(ViewIds.voice_ui_start_button_icon);
        keyboardButton = rootView.findViewById(ViewIds.voice_ui_keyboard_button);
        helpButton = rootView.findViewById(ViewIds.voice_ui_help_button);
        settingsButton = rootView.findViewById(ViewIds.voice_ui_settings_button);
        messageText = rootView.findViewById(ViewIds.voice_ui_message);
        closeButton = rootView.findViewById(ViewIds.voice_ui_close_button);
        closeButton.setOnClickListener(this::onCloseClicked);
        beatingView.setOnClickListener(this::onBeatingClicked);
        startButton.setOnClickListener(this::onStartClicked);
        helpButton.setOnClickListener(this::onHelpClicked);
        settingsButton.setOnClickListener(this::onSettingsClicked);
        keyboardButton.setOnClickListener(this::onKeyboardClicked);

        // Must follow the container lookups above, since each row is inflated with its container
        // as layout parent.
        buildSuggestionViews();
        buildKaraokeViews();

        animationDistance = activity.getResources().getDimension(R.dimen.voice_ui_animation_distance);
        windowManager = activity.getWindowManager();
        feedbackHelper = new RentRoute(activity);

        // Focus lets the root receive key events, including BACK, while it sits in its own window.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(this::onKey);
    }

    /**
     * ヒントが既定のものでないか、テキストが入力されている場合に真を返します。
     */
    private boolean hasResultText() {
        return !TextUtils.equals(resultText.getHint(), config.getHintText(activity)) || !TextUtils.isEmpty(resultText.getText());
    }

    /**
     * Consumes every key, not only BACK. Only ACTION_UP acts, so one press is handled once. An
     * open popup is closed first. Otherwise the back press is reported and the key listener is
     * dropped, so later presses are not reported until showView attaches the view again.
     */
    private boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (resultPopup != null) {
                dismissResultPopup();
            } else {
                listener.onBackPressed();
                rootView.setOnKeyListener(null);
            }
        }
        return true;
    }

    /**
     * Removes the picked entry so later picks from the same list don't repeat it; a lone entry is
     * returned without removal. An empty list would throw, but prepareItems never asks for more
     * picks than a list holds.
     */
    private String pickRandom(List<String> candidates) {
        return candidates.size() == 1 ? candidates.get(0) : candidates.remove(random.nextInt(candidates.size()));
    }

    private void hideView() {
        if (isShowing()) {
            // Removed synchronously, so isShowing is already false when the orientation is
            // restored and onHidden runs.
            windowManager.removeViewImmediate(rootView);
            activity.setRequestedOrientation(savedOrientation);
            backListener.onHidden();
        }
    }

    /**
     * Puts every control back to the listening layout; the help button is shown when hints are on,
     * but it is never hidden here.
     */
    private void resetViews() {
        config.applyDefaultHint(resultText);
        resultText.setText("");
        beatingView.reset();
        beatingView.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        keyboardButton.setVisibility(View.INVISIBLE);
        if (config.isShowHints()) {
            helpButton.setVisibility(View.VISIBLE);
        }
        settingsButton.setVisibility(View.INVISIBLE);
        messageText.setVisibility(View.INVISIBLE);
        for (SuggestionItem item : suggestionItems) {
            item.getRoot().setVisibility(View.INVISIBLE);
        }
        for (KaraokeHintView item : karaokeItems) {
            item.getRootView().setVisibility(View.INVISIBLE);
        }
    }

    private void buildSuggestionViews() {
        LayoutInflater inflater = activity.getLayoutInflater();
        // One row per possible suggestion plus one per possible line text, which is the most
        // getVisibleCount can ask for.
        int count = config.getMaxResults() + config.getMaxLines();
        for (int i = 0; i < count; i++) {
            View root = inflater.inflate(R.layout.voice_ui_item_suggestion, suggestionContainer, false);
            SuggestionItem item = new SuggestionItem(root);
            root.setOnClickListener(v -> onSuggestionClicked(item, v));
            suggestionItems.add(item);
        }
    }

    private void buildKaraokeViews() {
        LayoutInflater inflater = activity.getLayoutInflater();
        int count = config.getMaxAlternatives();
        for (int i = 0; i < count; i++) {
            View root = inflater.inflate(R.layout.voice_ui_item_karaoke, karaokeContainer, false);
            karaokeItems.add(new KaraokeHintView(root));
        }
    }

    /**
     * Shared by restart and onEditStart after each sets its own hint, so that hint is already in
     * place when the text fades in.
     */
    private void resetScreen() {
        hideSuggestionItems();
        hideKaraokeItems();
        resultText.setText("");
        fadeInView(resultText);
        showStartButton();
        if (config.isAutoStart()) {
            feedbackHelper.start(startIcon);
            feedbackHelper.stop(startIcon);
        }
    }

    private void refreshIfChanged() {
        if (hasResultText()) {
            showSuggestionsView();
        }
    }

    /**
     * Each row starts 100 ms after the previous one, so three rows begin at 100, 200 and 300 ms;
     * rows past getVisibleCount are not touched.
     */
    private void animateSuggestions() {
        prepareItems();
        int count = getVisibleCount();
        long delay = 0;
        for (int i = 0; i < count; i++) {
            SuggestionItem item = suggestionItems.get(i);
            item.getRoot().setVisibility(View.VISIBLE);
            delay += 100;
            slideIn(item.getRoot(), delay);
        }
    }

    private void animateKaraoke() {
        if (currentRequest == null) {
            return;
        }
        currentRequest.fail();
        cancelRequest(currentRequest);
        long delay = 0;
        for (int i = 0; i < config.getMaxAlternatives(); i++) {
            KaraokeHintView item = karaokeItems.get(i);
            item.getRootView().setVisibility(View.VISIBLE);
            delay += 100;
            slideIn(item.getRootView(), delay);
        }
    }

    private boolean isKaraokeMode() {
        return false;
    }

    private void showView() {
        if (!isShowing()) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The configured params are copied into a fresh object, so the window manager never
            // holds the config's own instance.
            params.copyFrom(config.getWindowParams());
            windowManager.addView(rootView, params);
            // Set again here because onKey drops the key listener after reporting BACK.
            rootView.setOnKeyListener(this::onKey);
            // Read before the lock, so hideView can return to whatever orientation the activity
            // asked for before showing.
            savedOrientation = activity.getRequestedOrientation();
            OrientationLock.lock(activity);
            applyTheme();
            backListener.onShown();
        }
    }

    /**
     * Runs on every show, so icons, text and rows are recoloured each time the screen comes up.
     * The start button background and each row background must be GradientDrawables, or the casts
     * throw ClassCastException.
     */
    private void applyTheme() {
        beatingView.setConfig(config);

        rootView.setBackgroundColor(config.getAccentColor());
        Drawable icon = startIcon.getDrawable();
        TintUtils.tint(icon, config.getIconRes());
        TintUtils.tint(closeButton.getDrawable(), config.getTextHintColor());
        TintUtils.tint(helpButton.getDrawable(), config.getTextHintColor());
        TintUtils.tint(settingsButton.getDrawable(), config.getTextHintColor());
        TintUtils.tint(keyboardButton.getDrawable(), config.getTextHintColor());
        resultText.setHintTextColor(config.getTextHintRes());
        resultText.setTextColor(config.getTextMainColor());
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.getTextSize());
        resultText.setGravity(config.getGravity());
        messageText.setTextColor(config.getTextSubRes());
        ((GradientDrawable) startButton.getBackground()).setColor(config.getIconColor());
        for (SuggestionItem item : suggestionItems) {
            ((GradientDrawable) item.getRoot().getBackground()).setColor(config.getBgHintRes());
            item.getTextView().setTextColor(config.getTextMainRes());
            item.getIcon().setColorFilter(config.getIconHintRes());
        }
    }

    private void showStartButton() {
        beatingView.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);
        if (config.isShowTitle()) {
            keyboardButton.setVisibility(View.VISIBLE);
        }
        // With vibrate on, settings replaces help; otherwise help appears only when hints are on,
        // and is left as it was when they are off.
        if (config.isVibrate()) {
            helpButton.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
        } else if (config.isShowHints()) {
            helpButton.setVisibility(View.VISIBLE);
        }
        messageText.setVisibility(View.VISIBLE);
        fadeIn(messageText);
    }

    /**
     * Example: maxResults 3 and maxLines 2, with four suggestions and one line text, give min(3,4)
     * + min(2,1) = 4 rows.
     */
    private int getVisibleCount() {
        return getSuggestionCount() + getKaraokeCount();
    }

    private int getSuggestionCount() {
        return Math.min(config.getMaxResults(), suggestionTexts.size());
    }

    private int getKaraokeCount() {
        return Math.min(config.getMaxLines(), karaokeTexts.size());
    }

    private void fadeIn(View view) {
        view.setAlpha(0.0F);
        view.animate().alpha(1.0F).setDuration(300L).start();
    }

    private void fadeInView(View view) {
        slideIn(view, 0L);
    }

    /**
     * Acts only when a View Animation is attached; with none, it returns before touching
     * translation or alpha.
     */
    private void cancelAnimation(View view) {
        if (view.getAnimation() == null) {
            return;
        }
        view.clearAnimation();
        view.setTranslationY(0.0F);
        view.setAlpha(1.0F);
    }

    /**
     * Also hides the help button, which resetViews and showStartButton can show again.
     */
    private void hideSuggestionItems() {
        helpButton.setVisibility(View.INVISIBLE);
        for (SuggestionItem item : suggestionItems) {
            item.getRoot().setVisibility(View.INVISIBLE);
        }
    }

    private void hideKaraokeItems() {
        for (KaraokeHintView item : karaokeItems) {
            item.getRootView().setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The exponent 0.7 lifts small values: 0.25 becomes about 0.38, while 1 stays 1.
     */
    private float easeProgress(float progress) {
        return (float) Math.pow(progress, 0.7);
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    private <T> T getLastItem(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void cancelRequest(Placeholder placeholder) {
    }

    /**
     * Starts the view one animationDistance lower and transparent, then it rises and fades in over
     * 300 ms once the delay has passed.
     */
    private void slideIn(View view, long delay) {
        view.setTranslationY(animationDistance);
        view.setAlpha(0.0F);
        view.animate().alpha(1.0F).translationY(0.0F).setDuration(300L).setStartDelay(delay).start();
    }

    /**
     * Only the window manager gives rootView a parent, so this is the attached flag used by show,
     * showView and hideView.
     */
    boolean isShowing() {
        return rootView.getParent() != null;
    }

    void onVolumeChanged(short value) {
        // Scales by 10000, so 5000 gives 0.5 and then about 0.62 after easing. A negative value
        // makes Math.pow return NaN before it reaches MathUtils.clamp.
        beatingView.setMinRingOffset(MathUtils.clamp(easeProgress(value / 10000.0F), 0.0F, 1.0F));
    }

    void showHint() {
        config.applyListeningHint(resultText);
        fadeInView(resultText);
    }

    void restart() {
        config.applyNotRecognizedHint(resultText);
        resetScreen();
    }

    void onEditStart() {
        config.applyErrorHint(resultText);
        resetScreen();
    }

    /**
     * Swaps to the start button and, when the hint is not the default or text was entered, moves
     * on to the suggestion rows.
     */
    void showReady() {
        showStartButton();
        if (config.isAutoStart()) {
            feedbackHelper.start(startIcon);
        }
        refreshIfChanged();
    }

    /**
     * Replaces rather than appends; the rows change only on the next showSuggestionsView.
     */
    void setSuggestions(Collection<String> values) {
        suggestionTexts.clear();
        suggestionTexts.addAll(values);
    }

    void setKaraokeTexts(Collection<String> values) {
        karaokeTexts.clear();
        karaokeTexts.addAll(values);
    }

    /** 非表示にします */
    void dismiss() {
        // Removes the screen at once, without the fade that dismissThen plays.
        hideView();
    }

    /**
     * Fades the screen out, then hides it and runs the action.
     */
    void dismissThen(Runnable action) {
        rootView.animate().alpha(0.0F).setDuration(300L).withEndAction(() -> {
            hideView();
            // Alpha goes back to 1 after removal so the next show starts opaque; the action runs
            // with the view already detached.
            rootView.setAlpha(1.0F);
            action.run();
        }).start();
    }

    /**
     * Leaves the result on screen for a moment, then runs the action.
     */
    void dismissThenRestart(Runnable action) {
        // Neither hides nor fades the view; any dismissal is left to the action.
        rootView.postDelayed(action, 1000L);
    }

    private void prepareItems() {
        int suggestionCount = getSuggestionCount();
        int visibleCount = getVisibleCount();

        // Copies are used because pickRandom removes what it picks, and the stored lists must keep
        // every value for later showings.
        List<String> suggestions = new ArrayList<>(suggestionTexts);
        List<String> alternatives = new ArrayList<>(karaokeTexts);

        for (int i = 0; i < visibleCount; i++) {
            SuggestionItem item = suggestionItems.get(i);
            // Example: two suggestions, maxResults 3, one line text and maxLines 1 give three
            // rows. Rows 0 and 1 get the search icon with both suggestions in random order, and
            // row 2 gets the other icon with the line.
            if (i < suggestionCount) {
                item.getIcon().setImageResource(R.drawable.voice_ui_ic_search);
                item.getTextView().setText(pickRandom(suggestions));
            } else {
                item.getIcon().setImageResource(R.drawable.voice_ui_ic_buzz);
                item.getTextView().setText(pickRandom(alternatives));
            }
        }
    }

    void showSuggestionsView() {
        // findViewById returns null when the layout lacks a view, so these scroll views are
        // optional.
        if (suggestionScroll != null) {
            suggestionScroll.scrollTo(0, 0);
        }
        if (karaokeScroll != null) {
            karaokeScroll.scrollTo(0, 0);
        }
        // A non-default hint or entered text is cleared and replaced by the suggestion hint.
        if (hasResultText()) {
            config.applySuggestionHint(resultText);
            resultText.setText("");
            fadeInView(resultText);
        }

        // Emptied first because a view that still has a parent can't be added to a container
        // again.
        suggestionContainer.removeAllViews();
        suggestionContainer.setVisibility(View.GONE);
        karaokeContainer.removeAllViews();
        karaokeContainer.setVisibility(View.GONE);

        if (isKaraokeMode()) {
            karaokeContainer.setVisibility(View.VISIBLE);
            for (KaraokeHintView item : karaokeItems) {
                karaokeContainer.addView(item.getRootView());
            }
            animateKaraoke();
        } else {
            suggestionContainer.setVisibility(View.VISIBLE);
            for (SuggestionItem item : suggestionItems) {
                suggestionContainer.addView(item.getRoot());
            }
            SuggestionItem last = getLastItem(suggestionItems);
            if (last != null) {
                ViewAnimations.setOffset(last.getRoot(), activity.getResources().getDimensionPixelSize(R.dimen.voice_ui_animation_distance));
            }
            animateSuggestions();
        }
    }

    void showResult(String text) {
        // Clears an attached View Animation so the text appears at full opacity and in place.
        cancelAnimation(resultText);

        if (currentRequest != null) {
            throw null;
        }
        resultText.setText(text);
    }

    /**
     * Each call adds a new popup and overwrites the field, while dismissResultPopup removes only
     * the one held here, so call this only when no popup is open.
     */
    void showResultPopup() {
        resultPopup = createResultPopup(activity, config);
        rootView.addView(resultPopup);
    }

    private ConditionTextBuilder createResultPopup(Context context, VoiceUiConfig config) {
        ConditionTextBuilder popup = new ConditionTextBuilder(context, config);
        popup.setOnBackButtonClickListener(this::onResultPopupBack);

        // Given the start button's elevation so it isn't drawn under that button; as the child
        // added last, it is drawn above siblings of equal elevation.
        popup.setElevation(startButton.getElevation());

        return popup;
    }

    private void dismissResultPopup() {
        if (resultPopup != null) {
            // The popup's value is saved through setPunctuated before removal; a second call finds
            // the field null and does nothing.
            config.getState().setPunctuated(resultPopup.getValue());

            rootView.removeView(resultPopup);
            resultPopup = null;
            resetAction.onReset();
        }
    }

    private void onResultPopupBack(ConditionTextBuilder view) {
        dismissResultPopup();
    }

    void startBeating() {
        if (config.isAutoStart()) {
            // Posted to the view's queue so it runs on the UI thread after pending work; without
            // autoStart, nothing happens.
            beatingView.post(beatingView::start);
        }
    }

    void stopBeating() {
        if (config.isAutoStart()) {
            beatingView.post(beatingView::stop);
        }
    }

    /**
     * Guarded by isShowing, so calling it while visible neither resets the views nor replays the
     * slide-in, which starts after a 300 ms delay.
     */
    void show() {
        if (!isShowing()) {
            showView();
            resetViews();
            if (config.isAutoStart()) {
                beatingView.showCheckmark();
            }
            slideIn(resultText, 300L);
            revealLayout.show(null);
        }
    }

    void setBackgroundStyle(RoomLayout value) {
        revealLayout.hide(value);
    }

    void setBackListener(BackListener listener) {
        backListener = listener == null ? EMPTY_BACK_LISTENER : listener;
    }

    void reset() {
        resetViews();
        fadeInView(resultText);
    }

    private void onSettingsClicked(View view) {
        listener.onSettingsClick();
    }

    /**
     * Hides the rows and the help button without touching the text or the containers.
     */
    void collapseSuggestions() {
        hideSuggestionItems();
    }

    void setResetAction(ResetAction action) {
        resetAction = action == null ? EMPTY_RESET_ACTION : action;
    }

    private void onHelpClicked(View view) {
        listener.onHelpClick();
    }

    private void onKeyboardClicked(View view) {
        listener.onKeyboardClick();
    }

    void setListener(VoiceListener listener) {
        this.listener = listener == null ? EMPTY_LISTENER : listener;
    }

    void setBeatingStyle(RoomLayout style) {
        beatingView.play(style);
    }

    private void onBeatingClicked(View view) {
        listener.onBeatingClick();
    }

    private void onSuggestionClicked(SuggestionItem item, View v) {
        // Reports the row's current text, so the value prepareItems placed there is what the
        // listener receives.
        listener.onSuggestionSelected(item.getTextValue());
    }

    private void onCloseClicked(View view) {
        listener.onCloseClick();
    }

    private void onStartClicked(View view) {
        listener.onStartClick();
    }

    void clearRequest(Placeholder request) {
        if (isKaraokeMode()) {
            throw null;
        }
        currentRequest = null;
    }

    private static void doNothing() {
        // NOP
    }

    /**
     * onShown fires after attach, orientation lock and theming; onHidden fires after removal and
     * orientation restore.
     */
    interface BackListener {
        void onShown();

        void onHidden();
    }

    /**
     * Run after the result popup is removed and its value saved.
     */
    interface ResetAction {
        void onReset();
    }

    interface VoiceListener {
        /**
         * Reported on BACK release only when no result popup is open.
         */
        void onBackPressed();

        void onStartClick();

        /** Beatingビューのクリック時に呼び出されます。 */
        void onBeatingClick();

        /** ヘルプボタンのクリック時に呼び出されます。 */
        void onHelpClick();

        /** キーボードボタンのクリック時に呼び出されます。 */
        void onKeyboardClick();

        void onCloseClick();

        void onSettingsClick();

        /** サジェストのクリック時に呼び出されます。 */
        void onSuggestionSelected(String value);
    }

    private static class KaraokeHintView {
        final View rootView;

        KaraokeHintView(View rootView) {
            this.rootView = rootView;
        }

        View getRootView() {
            return rootView;
        }
    }

    /**
     * Looks up the icon and text once per inflated row, so theming, filling and clicks reuse them.
     */
    private static class SuggestionItem {
        final View root;

        final ImageView icon;

        final TextView textView;

        SuggestionItem(View root) {
            this.root = root;
            icon = root.findViewById(ViewIds.voice_ui_icon);
            textView = root.findViewById(ViewIds.voice_ui_text);
        }

        View getRoot() {
            return root;
        }

        ImageView getIcon() {
            return icon;
        }

        TextView getTextView() {
            return textView;
        }

        String getTextValue() {
            return textView.getText().toString();
        }
    }
}
