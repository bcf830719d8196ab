package speech

/**
 * 音声認識 API に渡すアプリの言語と地域
 */
class AppData(val language: String?, val locale: String?)
