/*
 * Three scopes; VoiceUiConfig.getMode returns one taken from its recognizer settings.
 */
package app.voice;

public enum ResultScope {
  NONE,
  SCREEN,
  SCREEN_AND_RESULT
}
