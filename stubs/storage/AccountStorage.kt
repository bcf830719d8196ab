// Stand-in for the login SDK's account store (storage.AccountStorage, not served by any registry):
// the WebView cookie set-up its screens call.
package storage

import android.webkit.CookieManager
import android.webkit.WebView

object AccountStorage {
    /** Lets the WebView keep cookies, third-party ones too when asked. */
    @JvmStatic
    fun prepareWebView(webView: WebView, acceptThirdParty: Boolean) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, acceptThirdParty)
        }
    }
}
