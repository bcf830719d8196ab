package app.voice;

/**
 * 音声認識モード
 *
 */
public enum UtteranceType {
    PHRASE,   // 単会話
    CONTINUOUS // 連会話
}
