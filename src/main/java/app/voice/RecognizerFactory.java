/*
 * Supplies the VoiceInput that VoiceRecognizerController builds on first use and then configures.
 */
package app.voice;

import android.content.Context;

import speech.VoiceInput;

public interface RecognizerFactory {

    VoiceInput createRecognizer(Context context, VoiceRequest request, RecognizerSettings settings);
}
