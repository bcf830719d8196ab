package speech

/**
 * 音声認識結果
 *
 * @property text 整形済みテキスト
 * @property rawText 認識されたままのテキスト
 * @property isSpeechStart 発話の始端を検出した
 * @property isSpeechEnd 発話の終端を検出した
 * @property isFinal 確定した結果
 */
class RecognitionResult(
    val text: String?,
    val rawText: String?,
    val isSpeechStart: Boolean = false,
    val isSpeechEnd: Boolean = false,
    val isFinal: Boolean = false
)
