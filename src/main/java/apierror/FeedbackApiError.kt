package apierror

/**
 * フィードバック API が返したエラー情報
 *
 * @property code HTTPステータスコード
 */
data class FeedbackApiError(val code: Int?, val message: String? = null)
