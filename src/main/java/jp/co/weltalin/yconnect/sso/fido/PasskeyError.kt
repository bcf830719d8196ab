/*
 * Enumerates passkey failure categories, from user cancellation to timeout, plus UNKNOWN.
 */
package jp.co.weltalin.yconnect.sso.fido

enum class PasskeyError {
    USER_CANCEL,
    NOT_ALLOWED,
    CONSTRAINT,
    INVALID_STATE,
    SECURITY,
    NOT_SUPPORTED,
    NOT_READABLE,
    TIMEOUT,
    UNKNOWN,
}
