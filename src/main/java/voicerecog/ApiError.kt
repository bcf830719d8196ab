package voicerecog

/**
 * 音声認識 API が返したエラー情報
 *
 * @property statusCode HTTPステータスコード
 */
data class ApiError(val statusCode: Int?, val message: String? = null)
