package engine;

/**
 * 音声認識エンジン
 */
public interface SpeechEngine {
}
