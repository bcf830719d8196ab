package jp.co.weltalin.android.yjvoice2.internal.apicaller

/**
 * ネットワークエラー
 *
 * @property statusCode HTTPステータスコード
 */
open class NetworkException(open val statusCode: Int? = null, cause: Throwable? = null) :
    RuntimeException(cause)
