package fidosupport

import jp.co.weltalin.yconnect.sso.fido.FidoErrorType

/**
 * Result of one FIDO2 request started through FidoClientActivity.
 */
interface FidoCallback {
    fun onSuccess(result: String)

    fun onError(error: FidoErrorType, message: String?, cause: Throwable?)
}
