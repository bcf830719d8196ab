/*
 * Exception carrying a PasskeyError category, a message and an optional cause.
 */
package jp.co.weltalin.yconnect.sso.fido

class PasskeyException(
    val passkeyError: PasskeyError,
    message: String,
    cause: Throwable?
) : Exception(
    message,
    cause
)
