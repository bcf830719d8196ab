// Stand-in for the login SDK's token-refresh exception (jp.co.weltalin.yconnect.core.oauth2, not
// served by any registry).
package jp.co.weltalin.yconnect.core.oauth2

class RefreshTokenException(message: String?) : Exception(message)
