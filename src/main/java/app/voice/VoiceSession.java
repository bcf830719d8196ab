/*
 * Drives one voice-recognition session around an overlay. start() checks the record permission and
 * the examples, shows the overlay, starts the recognizer through VoiceRecognizerController and
 * posts delayed hint and suggestion tasks on the main thread. Recognizer events arrive in
 * sessionListener, which updates the overlay, plays sounds and vibration through
 * FeedbackController and notifies the view, analytics and guard callbacks. Overlay clicks come
 * back through the listener installed in getVoiceScreen, where the RecognitionGuard decides
 * whether a click was handled or the session should stop. The overlay is built lazily and dropped
 * by release(), and isActive() and the stop methods depend on whether it exists and is showing.
 */
package app.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import engine.DefaultSpeechEngine;
import engine.SpeechEngine;
import sdk.feedback.FeedbackCallback;
import sdk.feedback.FeedbackController;
import sdk.feedback.NoOpFeedbackCallback;
import sdk.feedback.VoiceUiPreferences;
import speech.RecognitionResult;

/**
 * The listener and guard fields start as shared no-op defaults, so callbacks can be invoked
 * without null checks even when a caller never replaces them.
 */
public class VoiceSession {

    /**
     * エラー時の動作
     */
    private static final RecognitionGuard defaultErrorHandler = new NoOpRecognitionGuard();
    /**
     * 表示に関するリスナ
     */
    private static final ViewListener defaultLifecycleListener = new NoOpViewListener();
    /**
     * UI操作に関するリスナ
     */
    private static final UiListener defaultUiListener = new NoOpUiListener();
    /**
     * 動作ログ送信
     */
    private static final FeedbackCallback defaultAnalyticsSink = new NoOpFeedbackCallback();
    /**
     * コンテキスト
     */
    private final Activity activity;
    /**
     * 設定
     */
    private final VoiceUiConfig config;
    /**
     * エンジン操作
     */
    private final VoiceRecognizerController flowController;
    /**
     * フィードバック
     */
    private final FeedbackController feedbackController;
    /**
     * エラー時の動作
     */
    private RecognitionGuard errorHandler = defaultErrorHandler;
    /**
     * 表示に関するリスナ
     */
    private ViewListener lifecycleListener = defaultLifecycleListener;
    /**
     * UI操作に関するリスナ
     */
    private UiListener uiListener = defaultUiListener;
    /**
     * 動作ログ送信
     */
    private FeedbackCallback analyticsSink = defaultAnalyticsSink;
    /**
     * Filled by setExamples and handed to each newly built overlay. start() throws while this list
     * is empty and config.isPlaySound() is true.
     */
    private final List<String> examples = new ArrayList<>();
    /**
     * Passed to each newly built overlay as its karaoke texts.
     */
    private final List<String> keywords = new ArrayList<>();
    /**
     * Built lazily by getVoiceScreen and set back to null by release, and isActive reads it. The
     * two hint runnables dereference this field directly, so their pending posts must be removed
     * before it is cleared, which release does through cancelSession.
     */
    private VoiceOverlay voiceScreen;
    /**
     * タイムアウト
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 音声認識エンジン
     */
    private SpeechEngine speechEngine = new DefaultSpeechEngine();

    /**
     * Posted by scheduleHints to run config.getListenTimeout() milliseconds after recognition
     * starts, and removed by cancelScheduled.
     */
    private final Runnable listeningHintRunnable = new Runnable() {

        @Override
        public void run() {
            voiceScreen.showHint();
        }
    };
    /**
     * Checks isPlaySound again when it runs, so the suggestions view is shown only if that setting
     * is still true at that moment.
     */
    private final Runnable suggestionsRunnable = new Runnable() {
        @Override
        public void run() {
            if (config.isPlaySound()) {
                voiceScreen.showSuggestionsView();
            }
        }
    };
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor passes it to VoiceRecognizerController.
     */
    private RecognizerListener sessionListener = new RecognizerListener() {
        @Override
        public void onListeningStart() {
            feedbackController.playStartSound();
            feedbackController.vibrateStart();
            lifecycleListener.onOpen();
            analyticsSink.onStart();
            getVoiceScreen().startBeating();
        }

        @Override
        public void onPartialResult(RecognitionResult result) {
            DisplayTexts texts = new DisplayTexts(result, getConfig().getMode());
            getVoiceScreen().showResult(texts.text);
        }

        @Override
        public void onError() {
            getVoiceScreen().stopBeating();
            feedbackController.playFailureSound();
            feedbackController.vibrateFailure();
            lifecycleListener.onSettings();
            analyticsSink.onFailure();
            getVoiceScreen().onEditStart();
        }

        @Override
        public void onSpeechEnd() {
            getVoiceScreen().collapseSuggestions();
            // Removing the pending hint and suggestion posts keeps them from appearing once speech
            // or listening has ended.
            cancelScheduled();
        }

        @Override
        public void onCancel() {
            getVoiceScreen().stopBeating();
            feedbackController.playCancelSound();
            feedbackController.vibrateCancel();
            lifecycleListener.onDismiss();
            analyticsSink.onFailure();
            getVoiceScreen().showReady();
        }

        @Override
        public void onFinish() {
            getVoiceScreen().stopBeating();
            feedbackController.playFailureSound();
            feedbackController.vibrateFailure();
            lifecycleListener.onRetry();
            analyticsSink.onFailure();
            getVoiceScreen().restart();
        }

        @Override
        public void onResult(RecognitionResult result) {
            DisplayTexts texts = new DisplayTexts(result, getConfig().getMode());
            // A result whose display text is null, empty or only dots, such as "...", goes down
            // the error path instead. In the default mode the display text is the raw text.
            if (!texts.hasVisibleText()) {
                // 結果が空ならonErrorを呼ぶ
                onError();
                return;
            }
            getVoiceScreen().stopBeating();
            getVoiceScreen().showResult(texts.text);
            feedbackController.playSuccessSound();
            feedbackController.vibrateSuccess();
            lifecycleListener.onClose();
            analyticsSink.onFailure();
            // A guard that returns false did not take the secondary text, so the overlay is
            // dismissed and the session restarted. A guard that returns true leaves the overlay
            // showing the result.
            if (!errorHandler.canAddText(VoiceSession.this, texts.secondaryText)) {
                restartSession();
            }
        }

        @Override
        public void onListeningEnd() {
            cancelScheduled();
        }

        @Override
        public void onVolumeChanged(short amplitude) {
            getVoiceScreen().onVolumeChanged(amplitude);
        }
    };

    /**
     * ボイスサービス
     *
     * @param activity アクティビティ
     */
    public VoiceSession(Activity activity, String language, String countryCode) {
        // 12000 is the default passed on as timeoutMillis to setTimeoutMillis.
        this(activity, new VoiceRequest(language, countryCode), 12000);
    }

    /**
     * ボイスサービス
     *
     * @param activity アクティビティ
     * @param request  音声認識要求
     */
    public VoiceSession(
            Activity activity,
            VoiceRequest request,
            int timeoutMillis
    ) {
        // Uses the standard recognizer factory; the four-argument constructor accepts a different
        // one.
        this(activity, request, timeoutMillis, new VoiceRecognizerFactory());
    }

    public VoiceSession(
            Activity activity,
            VoiceRequest request,
            int timeoutMillis,
            RecognizerFactory recognizerFactory
    ) {
        // Must be assigned before createConfig runs, because createConfig builds its preferences
        // from this.activity.
        this.activity = activity;
        this.config = createConfig(activity);
        this.config.setTimeoutMillis(timeoutMillis);
        // The controller receives the same state object that createConfig has already updated, so
        // the two share it.
        this.flowController = new VoiceRecognizerController(activity, request, config.getState(),
                sessionListener, recognizerFactory);
        this.feedbackController = new FeedbackController(activity, config);
    }

    private void cancelSession() {
        if (voiceScreen != null) {
            voiceScreen.stopBeating();
        }
        cancelScheduled();
    }

    private void cancelAll() {
        cancelSession();
        if (flowController.isRecognizing()) {
            flowController.cancel();
        }
    }

    private void runStart(Consumer<VoiceOverlay> action) {
        // Both checks throw IllegalStateException before anything is shown, even if a recognition
        // is already running.
        checkRecordPermission();
        validateExamples();
        if (flowController.isRecognizing()) {
            return;
        }
        // getVoiceScreen builds the overlay on first use. start() passes VoiceOverlay::show as
        // this action.
        action.accept(getVoiceScreen());
        flowController.start();
        scheduleHints();
    }

    private void checkRecordPermission() {
        if (!hasRecordPermission(activity)) {
            throw new IllegalStateException("" +
                    "Manifest.permission.RECORD_AUDIO must be granted in advance.");
        }
    }

    private void validateExamples() {
        requireExamples(config, examples);
    }

    /**
     * Static and package-visible, so the rule can be checked without a session: when
     * config.isPlaySound() is true, an empty list throws.
     */
    static void requireExamples(VoiceUiConfig config, List<String> examples) {
        if (config.isPlaySound() && examples.isEmpty()) {
            throw new IllegalStateException("" +
                    "Examples must be set. " +
                    "Call VoiceScreen#setExample() to set examples" +
                    " or turn the hintEnabled settings off" +
                    " by calling VoiceConfig#setHintEnabled() with the argument to false.");
        }
    }

    private void cancelScheduled() {
        mainHandler.removeCallbacks(listeningHintRunnable);
        mainHandler.removeCallbacks(suggestionsRunnable);
    }

    private void resetAndRestart() {
        uiListener.onReset();
        stopWithRelease();
    }

    private void scheduleHints() {
        // Removing first stops a repeated call from queuing duplicate posts. Removing a runnable
        // that is not queued does nothing.
        cancelScheduled();
        mainHandler.postDelayed(listeningHintRunnable, config.getListenTimeout());
        if (config.isPlaySound()) {
            mainHandler.postDelayed(suggestionsRunnable, config.getResultTimeout());
        }
    }

    /**
     * 用例を表示
     *
     * @param examples 用例
     * @return myself
     */
    public VoiceSession setExamples(Collection<String> examples) {
        // Clear followed by addAll replaces the contents. A null argument makes addAll throw after
        // the list has already been cleared.
        this.examples.clear();
        this.examples.addAll(examples);
        if (this.voiceScreen != null) {
            // An overlay that already exists gets the caller's collection at once; an overlay
            // built later reads the stored copy.
            this.voiceScreen.setSuggestions(examples);
        }
        return this;
    }

    VoiceUiConfig createConfig(Activity activity) {
        // Reads this.activity rather than the parameter. When called from the constructor, both
        // refer to the same object.
        VoiceUiPreferences preferences = new VoiceUiPreferences(this.activity);
        VoiceUiConfig config = new VoiceUiConfig(activity);
        config.getState().setPunctuated(preferences.isVoiceUiEnabled());
        return config;
    }

    /**
     * Dropping voiceScreen means the next getVoiceScreen() builds a fresh overlay and configures
     * the sounds again. feedbackController is released only when an overlay existed.
     */
    void release() {
        cancelSession();
        if (voiceScreen != null) {
            voiceScreen.dismiss();
            voiceScreen = null;
            feedbackController.release();
        }
        if (flowController.isRecognizing()) {
            flowController.cancel();
        }
    }

    public void stopIfActive() {
        if (!isActive()) {
            return;
        }
        release();
    }

    public void stopWithRelease() {
        if (!isActive()) {
            return;
        }
        // The overlay calls release once its dismissal completes, while cancelSession runs
        // immediately so no hint fires during the dismissal.
        getVoiceScreen().dismissThen(this::release);
        cancelSession();
    }

    public void restartSession() {
        if (!isActive()) {
            return;
        }
        // After dismissing, the overlay runs resetAndRestart. That notifies uiListener.onReset and
        // then calls stopWithRelease, which does nothing if the overlay no longer reports
        // isShowing.
        getVoiceScreen().dismissThenRestart(this::resetAndRestart);
        cancelSession();
    }

    VoiceOverlay getVoiceScreen() {
        if (voiceScreen != null) {
            return voiceScreen;
        }
        // Sounds are configured each time a new overlay is built, and release frees them when it
        // drops the overlay.
        feedbackController.configureSounds();
        voiceScreen = new VoiceOverlay(activity, config);
        voiceScreen.setSuggestions(examples);
        voiceScreen.setKaraokeTexts(keywords);
        voiceScreen.clearRequest(null);
        voiceScreen.setListener(new VoiceOverlay.VoiceListener() {
            @Override
            public void onBeatingClick() {
                uiListener.onBeatingClick();
                cancelAll();
            }

            @Override
            public void onBackPressed() {
                uiListener.onBackPressed();
                // A guard that returns true has handled the event and the session stays open.
                // Otherwise stopIfActive releases the session; the same pattern is used for the
                // keyboard, close and suggestion events.
                if (errorHandler.canReplace(VoiceSession.this)) {
                    return;
                }
                stopIfActive();
            }

            @Override
            public void onKeyboardClick() {
                uiListener.onKeyboardClick();
                if (errorHandler.canAdd(VoiceSession.this)) {
                    return;
                }
                stopIfActive();
            }

            @Override
            public void onHelpClick() {
                uiListener.onHelpClick();
                voiceScreen.showSuggestionsView();
                cancelScheduled();
            }

            @Override
            public void onCloseClick() {
                uiListener.onCloseClick();
                if (errorHandler.canReplace(VoiceSession.this)) {
                    return;
                }
                stopIfActive();
            }

            @Override
            public void onSettingsClick() {
                uiListener.onSettingsClick();
                voiceScreen.showResultPopup();
                analyticsSink.onCancel();
            }

            @Override
            public void onSuggestionSelected(String text) {
                feedbackController.vibrateSuccess();
                if (errorHandler.canReplaceText(VoiceSession.this, text)) {
                    return;
                }
                stopIfActive();
            }

            @Override
            public void onStartClick() {
                uiListener.onStartClick();
                // Restarts recognition from the overlay's own start button without the permission
                // and examples checks that start() performs.
                if (flowController.isRecognizing()) {
                    return;
                }
                flowController.start();
                getVoiceScreen().reset();
                scheduleHints();
            }
        });
        voiceScreen.setBackListener(new VoiceOverlay.BackListener() {
            @Override
            public void onShown() {
                uiListener.onShown();
            }

            @Override
            public void onHidden() {
                uiListener.onDismiss();
            }
        });
        // Each reset of the overlay hands analyticsSink a freshly read VoiceUiPreferences.
        voiceScreen.setResetAction(() -> {
            reportStart();
        });
        return voiceScreen;
    }

    boolean hasRecordPermission(Context context) {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * アクティブかどうか
     *
     * @return true アクティブな場合
     */
    public boolean isActive() {
        // False before the first overlay is built, after release, and while an overlay exists but
        // is hidden.
        return voiceScreen != null && voiceScreen.isShowing();
    }

    private void reportStart() {
        analyticsSink.setPreferences(new VoiceUiPreferences(activity));
    }

    /**
     * 認識結果や画面操作に対する動作を設定する。
     *
     * @param errorHandler ハンドラ。nullの場合は既定のハンドラ
     * @return myself
     */
    public VoiceSession setErrorHandler(
            RecognitionGuard errorHandler) {
        // A null argument restores the shared no-op default, so errorHandler is never null.
        this.errorHandler = null != errorHandler ? errorHandler : defaultErrorHandler;
        return this;
    }

    /**
     * 音声認識を開始する。
     */
    public void start() {
        runStart(VoiceOverlay::show);
    }

    public VoiceUiConfig getConfig() {
        return config;
    }

    static class DisplayTexts {
        String text;
        String secondaryText;

        DisplayTexts(RecognitionResult result, ResultScope mode) {
            // Prefers the processed text and falls back to the raw text only when the processed
            // text is null, so an empty processed text is kept.
            String candidateText = null != result.getText() ?
                    result.getText() : result.getRawText();
            String erroredText = result.getRawText();
            // Example: in SCREEN mode, a null processed text with raw "hello" gives text "hello"
            // and secondaryText "hello". Processed "Hello." with raw "hello" gives "Hello." and
            // "hello". Any mode other than the two listed cases uses the raw text for both.
            switch (mode) {
                case SCREEN:
                    text = candidateText;
                    secondaryText = erroredText;
                    break;
                case SCREEN_AND_RESULT:
                    text = candidateText;
                    secondaryText = candidateText;
                    break;
                default:
                    text = erroredText;
                    secondaryText = erroredText;
                    break;
            }
        }

        /**
         * Returns true for an empty string, a case hasVisibleText rules out first. ". ." counts as
         * visible because the space is not a dot.
         */
        private boolean isDotsOnly(String text) {
            for (char c : text.toCharArray()) {
                // . 以外の文字があったらfalse
                if (c != '.') return false;
            }
            return true;
        }

        boolean hasVisibleText() {
            return !TextUtils.isEmpty(text) && !isDotsOnly(text);
        }
    }
}
