// Stand-in for the login SDK's account store (storage.AccountStorage, not served by any registry):
// the WebView cookie set-up its screens call and the login host's cookies.
package storage

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView

object AccountStorage {
    private const val LOGIN_URL = "https://login.weltalin.co.jp"

    /** The login host's cookies, sent with the SDK's own requests. */
    @JvmStatic
    fun getCookie(context: Context): String? = CookieManager.getInstance().getCookie(LOGIN_URL)

    /** Stores cookies the login servers issued for the WebView. */
    @JvmStatic
    fun saveCookies(context: Context, cookies: List<String>) {
        cookies.forEach { CookieManager.getInstance().setCookie(LOGIN_URL, it) }
        CookieManager.getInstance().flush()
    }

    /** Lets the WebView keep cookies, third-party ones too when asked. */
    @JvmStatic
    fun prepareWebView(webView: WebView, acceptThirdParty: Boolean) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, acceptThirdParty)
        }
    }
}
