/*
 * Exception carrying a FidoErrorType along with its message and cause.
 */
package jp.co.weltalin.yconnect.sso.fido

public class FidoException(fidoError: FidoErrorType, message: String?, throwable: Throwable?) : Exception(message, throwable) {
    public val error: FidoErrorType = fidoError
}
