package jp.co.weltalin.yconnect.sso.fido

import com.google.android.gms.fido.fido2.api.common.ErrorCode

/**
 * Why a FIDO2 request failed: the authenticator's own error code, or anything else.
 */
sealed class FidoErrorType {
    class AuthenticatorFailure(val errorCode: ErrorCode) : FidoErrorType()

    object UnknownFidoError : FidoErrorType()
}
