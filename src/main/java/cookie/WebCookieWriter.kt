/*
 * Writes and expires cookies in the WebView cookie store, logging failures instead of throwing
 * them.
 */
package cookie

import acookie.CookieAccess
import android.util.Log
import android.webkit.CookieManager

internal class WebCookieWriter : CookieAccess {
    override fun setCookie(url: String, value: String) {
        try {
            CookieManager.getInstance().apply {
                // Cookie acceptance is switched on before every write, so the write is not dropped
                // when acceptance was off.
                setAcceptCookie(true)
                setCookie(url, value)
            }
        } catch (e: Exception) {
            Log.e("YJACookieLibrary", "Failed to set Cookie.")
        }
    }

    override fun removeCookie(url: String, name: String, domain: String, path: String) {
        try {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Overwrites the cookie with an empty value and an Expires date that has passed so
                // the store drops it. Domain and Path must match the stored cookie for it to be
                // replaced.
                setCookie(
                    url,
                    "$name=; Expires=Wed, 1 Jan 2020 00:00:00 GMT; Domain=$domain; Path=$path",
                )
            }
        } catch (e: Exception) {
            Log.e("YJACookieLibrary", "Failed to remove Cookie.")
        }
    }
}
