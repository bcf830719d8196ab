/*
 * Failures the slogin use case reports: missing cookies, an empty or error response URL (split
 * into re-login and server errors), and network failures.
 */
package jp.co.weltalin.yconnect.domain.usecase

sealed class SloginException: Exception() {
    data object EmptyCookieError: SloginException()

    data object EmptyResponseUrlError: SloginException()

    sealed class ResponseUrlError : SloginException() {
        data object NeedReLoginError : ResponseUrlError()
        data object SystemServerError : ResponseUrlError()
    }

    data object NetworkError: SloginException()
}
