// Stand-in for the login SDK's URL classifier (util.UrlHelper, not served by any registry): pages of
// the login host are account pages, and its login entry path is a service login.
package util

import android.net.Uri

class UrlHelper(url: String) {
    private val uri = Uri.parse(url)

    val isAccountUrl: Boolean
        get() = uri.host == LOGIN_HOST

    val isServiceUrl: Boolean
        get() = isAccountUrl && uri.path == "/config/login"

    private companion object {
        const val LOGIN_HOST = "login.weltalin.co.jp"
    }
}
