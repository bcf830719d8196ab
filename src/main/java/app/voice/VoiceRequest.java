/*
 * Immutable pair of language and locale strings, stored as given without checks, so either may be
 * null.
 */
package app.voice;

public class VoiceRequest {

  private final String language;
  private final String locale;

  public VoiceRequest(String language, String locale) {
    this.language = language;
    this.locale = locale;
  }

  public String getLanguage() {
    return language;
  }

  public String getLocale() {
    return locale;
  }
}
