package jp.co.weltalin.yconnect.sso.fido

/**
 * Why a FIDO sign (passkey login) failed; the message is the FidoSignException's.
 */
enum class FidoSignError(val message: String) {
    LIFECYCLE_ERROR("lifecycle error"),
    SIGN_CANCEL_ERROR("sign cancel error"),
    SIGN_NOT_ALLOWED_ERROR("sign not allowed error"),
    SIGN_TIMEOUT_ERROR("sign timeout error"),
    NOT_AVAILABLE_ERROR("fido not available error"),
    NOT_LOGGED_IN_ERROR("not logged in error"),
    NOT_FOUND_KEYID_ERROR("key id not found error"),
}
