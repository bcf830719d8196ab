/*
 * Lists voice input modes and maps each to a RecognizeDomain; every _8K constant shares the domain
 * of its plain counterpart.
 */
package app.voice;

import app.speech.RecognizeDomain;

/**
 * 音声認識の認識モード
 *
 */
public enum VoiceInputMode {
    SEARCH,
    SEARCH_8K,
    TALK,
    TALK_8K,
    CARNAVI,
    CARNAVI_8K;

    RecognizeDomain toRecognizeDomain() {
        switch (this) {
            case SEARCH:
            case SEARCH_8K:
                return RecognizeDomain.VoiceSearch;
            case TALK:
            case TALK_8K:
                return RecognizeDomain.Dialogue;
            case CARNAVI:
            case CARNAVI_8K:
                return RecognizeDomain.Carnavi;
            // None of the six constants reaches this branch; it gives the switch a return on every
            // path.
            default:
                return RecognizeDomain.VoiceSearch;
        }
    }
}
