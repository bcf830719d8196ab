/*
 * Wraps one VoiceInput, built through the factory on first use, and relays its callbacks to a
 * RecognizerListener. start copies the RecognizerSettings onto the recognizer config before every
 * start, so changes made between runs are picked up. Result, finish and error each report
 * onListeningEnd first. Status events are posted to the main looper, while partial results and
 * volume are passed on directly.
 */
package app.voice;

import android.content.Context;
import android.os.Handler;

import jp.co.weltalin.android.yjvoice2.recognizer.RecognizerException;

import app.speech.RecognizerConfig;
import speech.RecognitionResult;
import speech.StatusCallback;
import speech.VoiceCallback;
import speech.VoiceInput;

public class VoiceRecognizerController {
    private final Context context;
    private final RecognizerListener listener;
    private final RecognizerSettings settings;
    /**
     * Null until the first getRecognizer call, which start, cancel and isRecognizing all make; the
     * same instance is reused after that.
     */
    private VoiceInput recognizer;
    private VoiceRequest config;
    private final RecognizerFactory factory;

    VoiceRecognizerController(Context context, VoiceRequest config, RecognizerSettings settings, RecognizerListener listener, RecognizerFactory factory) {
        this.context = context;
        this.config = config;
        this.settings = settings;
        this.listener = listener;
        this.factory = factory;
    }

    /**
     * The mapping goes by the config setters: punctuated drives setLogStore, offline drives
     * setMuteMusicInRecognizing, only CONTINUOUS turns on continuous mode, and any filter but NONE
     * enables the NG filter. A null input type or search mode, which unparceling a -1 can produce,
     * throws NullPointerException here.
     */
    private  void applySettings(VoiceInput recognizer, RecognizerSettings settings) {
        RecognizerConfig config = recognizer.getConfig();
        config.setTimeoutMillis(settings.getDuration());
        config.setTextNormalizer(settings.getInputType().toTextNormalizer());
        config.setRecognizeDomain(settings.getSearchMode().toRecognizeDomain());
        config.setLogStore(settings.isPunctuated());
        config.setContinuous(settings.getRecognitionMode() == UtteranceType.CONTINUOUS);
        config.setMuteMusicInRecognizing(settings.isOffline());
        config.setNgFilter(settings.getFilterMode() != ResultScope.NONE);
        config.setUserDictionary(settings.getCustomWords());
    }

    private VoiceInput createRecognizer(Context context, VoiceRequest config, RecognizerSettings settings, RecognizerListener listener) {
        VoiceInput recognizer = factory.createRecognizer(context, config, settings);
        // A listener can receive onListeningEnd both from these callbacks and from the status
        // callback below, so it has to tolerate repeats.
        recognizer.setListener(new VoiceCallback() {
            @Override
            public void onFinish() {
                listener.onListeningEnd();
                listener.onFinish();
            }

            @Override
            public void onResult(RecognitionResult result) {
                listener.onListeningEnd();
                listener.onResult(result);
            }

            @Override
            public void onError(RecognizerException e) {
                listener.onListeningEnd();
                listener.onError();
            }
        });
        recognizer.setResultCallback(listener::onPartialResult);
        recognizer.setStatusCallback(new StatusCallback() {
            @Override
            public void onSpeechStart() {
            }

            @Override
            public void onSpeechEnd() {
                // Posted through runOnMainThread, so these reach the listener on the main thread
                // after whatever that thread is running now.
                VoiceRecognizerController.this.runOnMainThread(() -> speechEnd(listener));
            }

            @Override
            public void onListeningStart() {
                VoiceRecognizerController.this.runOnMainThread(() -> listeningStart(listener));
            }

            @Override
            public void onListeningEnd() {
                VoiceRecognizerController.this.runOnMainThread(() -> listeningEnd(listener));
            }

            private static void speechEnd(RecognizerListener listener) {
                listener.onSpeechEnd();
            }

            private static void listeningEnd(RecognizerListener listener) {
                listener.onListeningEnd();
            }

            private static void listeningStart(RecognizerListener listener) {
                listener.onListeningStart();
            }
        });
        recognizer.setVolumeListener(volume -> notifyVolume(volume));
        return recognizer;
    }

    private VoiceInput getRecognizer() {
        if (recognizer == null) {
            recognizer = createRecognizer(context, config, settings, listener);
        }

        return recognizer;
    }

    /**
     * Builds the recognizer if there is none, then cancels it and reports onCancel whether or not
     * anything was running.
     */
    public void cancel() {
        getRecognizer().cancel();
        listener.onCancel();
    }

    public void start() {
        applySettings(getRecognizer(), settings);
        getRecognizer().start();
    }

    private void notifyVolume(double volume) {
        // Narrowing double to short truncates toward zero and wraps past 32767: 5000.7 becomes
        // 5000, but 40000.0 becomes -25536.
        listener.onVolumeChanged((short) volume);
    }

    private void runOnMainThread(Runnable runnable) {
        // A new Handler is made per call and bound to the main looper; the runnable runs later
        // even when the caller is already on the main thread.
        new Handler(context.getMainLooper()).post(runnable);
    }

    public boolean isRecognizing() {
        // Calling this before start still builds the recognizer, through getRecognizer.
        return getRecognizer().isActive();
    }
}
