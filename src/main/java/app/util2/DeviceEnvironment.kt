/*
 * Reports device facts: the location mode from secure settings, whether the WebView user agent
 * needs a wide viewport, and whether the screen is tablet-sized. The WebView check runs lazily,
 * once, on the first isWebViewAvailable call, using the application context from IntentManager.
 */
package app.util2

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.webkit.WebView
import jp.co.weltalin.android.realestate.managers.IntentManager

object DeviceEnvironment {
    /**
     * Whatever the first evaluation returns, including false from a background thread or a missing
     * context, is kept for every later call.
     */
    private val webViewAvailable: Boolean by lazy {
        checkUserAgent(IntentManager.getInstance()?.applicationContext)
    }

    fun getLocationMode(context: Context): Int {
        return try {
            Settings.Secure.getInt(context.contentResolver, Settings.Secure.LOCATION_MODE)
        } catch (e: Settings.SettingNotFoundException) {
            Log.e(DeviceEnvironment::class.java.simpleName, "error", e)
            Settings.Secure.LOCATION_MODE_OFF
        }
    }

    fun isWebViewAvailable() = webViewAvailable

    /** A screen at least 600dp wide at its narrowest counts as a tablet. */
    fun isTablet(): Boolean =
        (IntentManager.getInstance()?.applicationContext?.resources?.configuration?.smallestScreenWidthDp ?: 0) >= 600
}

private fun checkUserAgent(app: Context?): Boolean {
    if (app == null) {
        return false
    }
    try {
        // A WebView is built only when running on the main thread; callers on any other thread get
        // false.
        return if (Looper.getMainLooper().thread == Thread.currentThread()) {
            val ua = WebView(app).settings.userAgentString
            StringUtils.needsWideViewPort(ua)
        } else {
            false
        }
    } catch (e: Exception) {
        // pass through
    }
    return false
}
