package jp.co.weltalin.yconnect.sso.fido

/**
 * Exception for FIDO sign.
 * @property error the error type for FIDO Sign.
 * @constructor Create instance of [FidoSignException].
 */
class FidoSignException(private val error: FidoSignError): Exception(error.message) {

    /**
     * Returns true if the error is [FidoSignError.LIFECYCLE_ERROR].
     */
    fun isLifecycleError(): Boolean {
        return when (error) {
            FidoSignError.LIFECYCLE_ERROR -> true
            else -> false
        }
    }

    /**
     * Returns true if the error is [FidoSignError.SIGN_CANCEL_ERROR].
     */
    fun isSignCancelError(): Boolean {
        return when (error) {
            FidoSignError.SIGN_CANCEL_ERROR -> true
            else -> false
        }
    }

    /**
     * Returns true if the error is [FidoSignError.SIGN_NOT_ALLOWED_ERROR].
     */
    fun isSignNotAllowedError(): Boolean {
        return when (error) {
            FidoSignError.SIGN_NOT_ALLOWED_ERROR -> true
            else -> false
        }
    }

    /**
     * Returns true if the error is [FidoSignError.NOT_AVAILABLE_ERROR] or [FidoSignError.NOT_LOGGED_IN_ERROR].
     */
    fun isNotAvailableOrNotLoggedIn(): Boolean {
        return when (error) {
            // Both errors answer true, so this check alone cannot tell them apart.
            FidoSignError.NOT_AVAILABLE_ERROR, FidoSignError.NOT_LOGGED_IN_ERROR -> true
            else -> false
        }
    }

    /**
     * Returns true if the error is [FidoSignError.SIGN_TIMEOUT_ERROR].
     */
    fun isSignTimeoutError(): Boolean {
        return when (error) {
            FidoSignError.SIGN_TIMEOUT_ERROR -> true
            else -> false
        }
    }

    /**
     * Returns true if the error is [FidoSignError.NOT_FOUND_KEYID_ERROR].
     */
    fun isNotFoundKeyIdError(): Boolean {
        return when (error) {
            FidoSignError.NOT_FOUND_KEYID_ERROR -> true
            else -> false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is FidoSignException) {
            return false
        }
        // Equality depends only on the error value, so two exceptions thrown from different places
        // compare equal even though their stack traces differ.
        return error == other.error
    }

    override fun hashCode(): Int {
        // Hashes the same single field that equals compares, so equal exceptions always hash
        // equally in sets and maps.
        return error.hashCode()
    }

    override fun toString(): String {
        // Shows only the error value, not the message passed to Exception.
        return "FidoSignException(error=$error)"
    }

}
