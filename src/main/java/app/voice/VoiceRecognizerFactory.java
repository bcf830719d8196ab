/*
 * Makes the speech recognizer by copying the request's language and locale into an AppData and
 * passing it, with the context, to VoiceInput.create.
 */
package app.voice;

import android.content.Context;

import speech.AppData;
import speech.VoiceInput;

public class VoiceRecognizerFactory implements RecognizerFactory {

  @Override
  public VoiceInput createRecognizer(
          Context context, VoiceRequest request, RecognizerSettings settings) {
    return VoiceInput.create(context, toAppData(request));
  }

  static AppData toAppData(VoiceRequest request) {
    return new AppData(request.getLanguage(), request.getLocale());
  }
}
