package jp.co.weltalin.android.yjvoice2.internal.apicaller

/**
 * HTTPエラー
 *
 * @property statusCode HTTPステータスコード
 * @property body レスポンスボディ
 */
class HttpException(override val statusCode: Int?, val body: String? = null, cause: Throwable? = null) :
    NetworkException(statusCode, cause)
