/*
 * Lists the dictation modes and maps each one, through a package-private method, to the
 * TextNormalizer constant of the same name.
 */
package app.voice;

import app.speech.TextNormalizer;

/**
 * 音声認識の認識モード
 *
 */
public enum DictationMode {
    NORMAL,
    NUMBER,
    SENTENCE;

    TextNormalizer toTextNormalizer() {
        switch (this) {
            case NORMAL:
                return TextNormalizer.Normal;
            case NUMBER:
                return TextNormalizer.Number;
            case SENTENCE:
                return TextNormalizer.Sentence;
            default:
                return TextNormalizer.Normal;
        }
    }
}
