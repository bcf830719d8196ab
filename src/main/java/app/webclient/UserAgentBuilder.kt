/*
 * Builds and caches a user-agent string made of the WebView's default agent, the host app's
 * package and version, and this library's token. getUserAgent returns the cached value when
 * present. Otherwise it creates a throwaway WebView, builds the string from it and stores the
 * result in a companion field shared by all instances.
 */
package app.webclient

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView

class UserAgentBuilder(private val context: Context) {
    fun getUserAgent(): String? {
        cachedUserAgent?.let { return it }

        return try {
            val webView = createWebView()
            val userAgent = try {
                buildUserAgent(webView)
            } finally {
                webView.destroy()
            }
            cachedUserAgent = userAgent
            userAgent
        } catch (ex: Exception) {
            null
        }
    }

    internal fun createWebView(): WebView =
        WebView(context)

    internal fun buildUserAgent(webView: WebView): String {
        var userAgent = getWebViewUserAgent(webView)
        // The app version is appended only when it can be read.
        try {
            // For example "<agent> com.example/1.0 <token>"; if the lookup throws, the result is
            // just "<agent> <token>".
            userAgent += " ${getAppVersionString(context)}"
        } catch (e: Exception) {
        }
        return "$userAgent ${getLibraryUserAgent()}"
    }

    internal fun getWebViewUserAgent(webView: WebView): String =
        webView.settings.userAgentString

    internal fun getLibraryUserAgent(): String =
        "jp.co.weltalin.android.yvp/5.0.2"

    @Throws(PackageManager.NameNotFoundException::class)
    internal fun getAppVersionString(context: Context): String {
        // PackageInfoFlags exists only from API 33, so older devices use the deprecated overload
        // that takes int flags.
        val info = if (Build.VERSION.SDK_INT >= 33) {
            getPackageInfoApi33(context)
        } else {
            getPackageInfoLegacy(context)
        }
        return "${info.packageName}/${info.versionName}"
    }

    @Throws(PackageManager.NameNotFoundException::class)
    internal fun getPackageInfoApi33(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(
            context.packageName,
            PackageManager.PackageInfoFlags.of(0L)
        )

    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    internal fun getPackageInfoLegacy(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    companion object {
        // Shared by all instances.
        private var cachedUserAgent: String? = null
    }
}
