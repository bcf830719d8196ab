/*
 * Error type that can only be created through the Factory methods. Each method attaches a NETWORK,
 * FORMAT or UNKNOWN code and a Japanese message.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg.exception

class EmgException private constructor(private val code: ErrorCode, message: String, cause: Throwable?) : Exception(message, cause) {
    enum class ErrorCode {
        NETWORK,
        FORMAT,
        UNKNOWN,
    }

    companion object Factory {
        fun network(code: Int, cause: Throwable?): EmgException {
            // The message says communication failed and appends the HTTP status; cause may be
            // null.
            return EmgException(ErrorCode.NETWORK, "通信に失敗しました HTTP status: $code", cause)
        }

        fun invalidFormat(json: String, cause: Throwable): EmgException {
            // The whole JSON text goes into the message.
            return EmgException(ErrorCode.FORMAT, "JSONの形式が不正です: $json", cause)
        }

        fun unknown(cause: Throwable): EmgException {
            return EmgException(ErrorCode.UNKNOWN, "原因不明のエラーが発生しました", cause)
        }
    }
}
