/*
 * Lists the three recognition domains that RecognizerConfig can select.
 */
package app.speech

enum class RecognizeDomain {
    VoiceSearch,
    Dialogue,
    Carnavi
}
