// Stand-in for the login SDK's exception (jp.co.weltalin.yconnect.sso, not served by any registry).
package jp.co.weltalin.yconnect.sso

class YJLoginException(val errorCode: String?, message: String?) : Exception(message)
