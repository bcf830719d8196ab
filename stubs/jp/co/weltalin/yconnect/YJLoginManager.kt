// Stand-in for the maker's login SDK entry point (jp.co.weltalin.yconnect.YJLoginManager, from an
// obfuscated SDK that no registry serves; the SDK's members are minified in the app, so their real
// names are unknown and plain names are used here). Sign-in is not rebuilt: nobody is ever logged in,
// there are no tokens, and the login, logout and promotion screens are not started.
package jp.co.weltalin.yconnect

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.login.LoginEventListener
import app.login.LoginEventRelay

class YJLoginManager private constructor() {
    private var clientId: String? = null
    private var redirectUri: String? = null
    private var scopes: List<String> = emptyList()
    private var listener: LoginEventListener? = null

    /** Login events for observers; nothing is ever posted. */
    val liveData: LiveData<Map<String, Any?>> = MutableLiveData()

    /** Sets the client id and redirect URI. */
    fun configure(context: Context, clientId: String, redirectUri: String) {
        this.clientId = clientId
        this.redirectUri = redirectUri
    }

    /** Sets the requested scopes. */
    fun setScopes(vararg scopes: String) {
        this.scopes = scopes.toList()
    }

    /** Forwards login events to the listener set by setLoginEventListener. */
    val loginListener: LoginEventRelay? get() = LoginEventRelay(listener)

    /** Sends the SDK's page and click logs through the login listener. */
    fun getUltLogger(): LoginEventRelay? = loginListener

    /** Registers the login event listener. */
    fun setLoginEventListener(listener: LoginEventListener?) {
        this.listener = listener
    }

    /** Starts sign-up: not available. */
    fun startSignUp(activity: Activity, requestCode: Int) {}

    /** Starts the login screen: not available. */
    fun startLogin(activity: Activity, requestCode: Int, google: Boolean) {}

    /** Starts login that returns to a service URL: not available. */
    fun startLoginWithServiceUrl(activity: Activity, requestCode: Int, serviceUrl: String) {}

    /** Starts logout: nobody is logged in. */
    fun startLogout(activity: Activity, requestCode: Int) {}

    /** The client id set by configure. */
    fun getClientId(): String? = clientId

    /** Whether a stored token needs the v2 update: there is none. */
    fun shouldUpdateToV2Token(context: Context): Boolean = false

    /** Updates a stored token to v2: there is none. */
    fun updateToV2Token(context: Context) {}

    /** Starts re-authentication: not available. */
    fun startReauthentication(activity: Activity, requestCode: Int) {}

    /** Intent that refreshes the login cookie; it leads back to the app's own launcher. */
    fun getCookieRefreshIntent(context: Context): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()

    fun isAccessTokenExpired(context: Context): Boolean = false

    /** Refreshes and returns the access token: there is none. */
    fun refreshAccessToken(context: Context): String? = null

    /** The access token: there is none. */
    fun loadAccessToken(context: Context): String? = null

    /** The access token, under the name the SDK's own classes call: there is none. */
    fun getAccessToken(context: Context): String? = null

    /** The ID token of the login: there is none, so its guid is null. */
    fun getIdToken(context: Context): IdToken = IdToken(null)

    /** The logged-in user's id: nobody is logged in. */
    fun getYid(context: Context): String? = null

    /** Records that the login promotion was checked. */
    fun recordPromotionCheck(context: Context) {}

    /** Seconds since the login promotion was last shown: it never comes due. */
    fun getSecondsSincePromotion(context: Context): Long = 0L

    /** Shows the login promotion: not available. */
    fun showLoginPromotion(activity: Activity, requestCode: Int) {}

    /** Re-reads the login state: always logged out. */
    fun refreshLoginState() {}

    /** Starts the login screen: not available. */
    fun startLogin(activity: Activity, requestCode: Int) {}

    /** Starts logout: nobody is logged in. */
    fun startLogout(activity: Activity, requestCode: Int, google: Boolean) {}

    /** Turns zero-tap login on or off. */
    fun setChromeZeroTapLoginEnabled(enabled: Boolean) {}

    /** Starts zero-tap login: not available. */
    fun startZeroTapLogin(activity: Activity, requestCode: Int) {}

    /** Starts the login screen again after a logout page: not available. */
    fun startLoginAfterLogout(activity: Activity, requestCode: Int) {}

    /** Starts zero-tap login from a fragment: not available. */
    fun startZeroTapLogin(fragment: androidx.fragment.app.Fragment, requestCode: Int) {}

    /** Starts the login promotion from a fragment: not available. */
    fun showLoginPromotion(fragment: androidx.fragment.app.Fragment, requestCode: Int) {}

    /** Whether the user's token is a v2 one: nobody is logged in. */
    fun isV2Token(context: Context, yid: String?): Boolean = false

    /** The refresh token: there is none. */
    fun getRefreshToken(context: Context): String? = null

    /** The user info of the login: there is none. */
    fun getUserInfo(context: Context): String? = null

    /** The custom URI scheme set by configure. */
    fun getRedirectUri(): String? = redirectUri

    /** Whether zero-tap login through the browser is on: it never is. */
    fun isChromeZeroTapLoginEnabled(): Boolean = false

    class IdToken(private val guid: String?) {
        fun getGuid(): String? = guid
    }

    companion object {
        private val instance = YJLoginManager()

        @JvmStatic
        fun getInstance(): YJLoginManager = instance

        /** Whether a user is logged in. */
        @JvmStatic
        fun isLoggedIn(context: Context): Boolean = false

        /** Whether a browser login session exists. */
        @JvmStatic
        fun hasBrowserSession(context: Context): Boolean = false

        /** The login state the page logs carry. */
        @JvmStatic
        fun getUltLoginState(context: Context): String = if (isLoggedIn(context)) "login" else "logout"

        /** The SDK version the login servers are told. */
        @JvmStatic
        fun getVersion(): String = "1.0.0"

        /** Switches the SDK to the staging servers. */
        @JvmStatic
        fun useStagingServers() {}
    }
}
