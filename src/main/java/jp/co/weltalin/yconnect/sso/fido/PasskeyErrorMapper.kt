/*
 * Maps three kinds of failure onto PasskeyError: FIDO2 exceptions by their authenticator error
 * code, and Credential Manager get and create exceptions by their type. The DOM-error variants of
 * both get and create go through one shared private mapping. Each mapping ends in a catch-all
 * branch, so any error not listed becomes UNKNOWN.
 */
package jp.co.weltalin.yconnect.sso.fido

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.domerrors.ConstraintError
import androidx.credentials.exceptions.domerrors.DomError
import androidx.credentials.exceptions.domerrors.InvalidStateError
import androidx.credentials.exceptions.domerrors.NotAllowedError
import androidx.credentials.exceptions.domerrors.NotReadableError
import androidx.credentials.exceptions.domerrors.NotSupportedError
import androidx.credentials.exceptions.domerrors.SecurityError
import androidx.credentials.exceptions.domerrors.TimeoutError
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException
import com.google.android.gms.fido.fido2.api.common.ErrorCode

/**
 * Turns Credential Manager and FIDO2 failures into the PasskeyError the page is told.
 */
object PasskeyErrorMapper {
    /**
     * The when is exhaustive over the sealed FidoErrorType. UnknownFidoError always maps to
     * UNKNOWN.
     */
    fun fromFidoException(e: FidoException): PasskeyError =
        when (val error = e.error) {
            is FidoErrorType.AuthenticatorFailure -> when (error.errorCode) {
                // These six codes share their names with the DOM errors in fromDomError, so the
                // same failure gives the same PasskeyError by either path. This path never yields
                // NOT_READABLE or USER_CANCEL.
                ErrorCode.NOT_ALLOWED_ERR -> PasskeyError.NOT_ALLOWED
                ErrorCode.CONSTRAINT_ERR -> PasskeyError.CONSTRAINT
                ErrorCode.INVALID_STATE_ERR -> PasskeyError.INVALID_STATE
                ErrorCode.SECURITY_ERR -> PasskeyError.SECURITY
                ErrorCode.NOT_SUPPORTED_ERR -> PasskeyError.NOT_SUPPORTED
                ErrorCode.TIMEOUT_ERR -> PasskeyError.TIMEOUT
                else -> PasskeyError.UNKNOWN
            }
            is FidoErrorType.UnknownFidoError -> PasskeyError.UNKNOWN
        }

    /**
     * Cancellation and unsupported are decided by exception type. A DOM exception is unwrapped to
     * its domError, so one carrying TimeoutError yields TIMEOUT.
     */
    fun fromGetException(e: GetCredentialException): PasskeyError =
        when (e) {
            is GetCredentialCancellationException -> PasskeyError.USER_CANCEL
            is GetCredentialUnsupportedException -> PasskeyError.NOT_SUPPORTED
            is GetPublicKeyCredentialDomException -> fromDomError(e.domError)
            else -> PasskeyError.UNKNOWN
        }

    /**
     * Mirrors fromGetException for registration, so get and create failures of the same kind map
     * to the same value.
     */
    fun fromCreateException(e: CreateCredentialException): PasskeyError =
        when (e) {
            is CreateCredentialCancellationException -> PasskeyError.USER_CANCEL
            is CreateCredentialUnsupportedException -> PasskeyError.NOT_SUPPORTED
            is CreatePublicKeyCredentialDomException -> fromDomError(e.domError)
            else -> PasskeyError.UNKNOWN
        }

    /**
     * Shared by both get and create. Any DomError subtype not listed here, such as an abort, falls
     * to UNKNOWN.
     */
    private fun fromDomError(domError: DomError): PasskeyError =
        when (domError) {
            is NotAllowedError -> PasskeyError.NOT_ALLOWED
            is ConstraintError -> PasskeyError.CONSTRAINT
            is InvalidStateError -> PasskeyError.INVALID_STATE
            is SecurityError -> PasskeyError.SECURITY
            is NotSupportedError -> PasskeyError.NOT_SUPPORTED
            is NotReadableError -> PasskeyError.NOT_READABLE
            is TimeoutError -> PasskeyError.TIMEOUT
            else -> PasskeyError.UNKNOWN
        }
}
