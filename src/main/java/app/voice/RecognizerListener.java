/*
 * Events that VoiceRecognizerController relays from the recognizer; only speech end and the status
 * listening events are posted to the main thread first.
 */
package app.voice;

import speech.RecognitionResult;

interface RecognizerListener {

    void onListeningStart();
    void onListeningEnd();
    void onPartialResult(RecognitionResult result);
    void onError();
    void onSpeechEnd();

    void onCancel();
    void onFinish();
    void onResult(RecognitionResult result);
    void onVolumeChanged(short value);
}
