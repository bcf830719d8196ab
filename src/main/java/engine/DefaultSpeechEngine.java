package engine;

/**
 * 既定の音声認識エンジン
 */
public class DefaultSpeechEngine implements SpeechEngine {
}
