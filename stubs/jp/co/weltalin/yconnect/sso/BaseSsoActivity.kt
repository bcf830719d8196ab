// Stand-in for the login SDK's base screen (jp.co.weltalin.yconnect.sso.BaseSsoActivity, not served
// by any registry): the login type of the screen and the login results it may override. Sign-in is
// not rebuilt, so no result ever arrives.
package jp.co.weltalin.yconnect.sso

import androidx.appcompat.app.AppCompatActivity

abstract class BaseSsoActivity : AppCompatActivity() {
    abstract val loginTypeDetail: SSOLoginTypeDetail

    /** Resets the login state of the screen: there is none to reset. */
    fun initLoginState() {}

    /** A page of the screen's WebView finished loading: nothing to log. */
    fun onWebPageFinished() {}

    /** The screen saw an account deletion request: nothing to log. */
    fun onDeleteRequest() {}

    open fun onServiceUrlReceived(serviceUrl: String) {}

    open fun onLoginSuccess() {}

    open fun onLoginFailure(e: YJLoginException) {}
}
