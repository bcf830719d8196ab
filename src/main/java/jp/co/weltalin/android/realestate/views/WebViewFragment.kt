/*
 * Hosts a WebView page inside a fragment and decides, URL by URL, whether a link stays in the
 * WebView or goes out as an Android intent. `setupWebView` must run after `webView` is assigned.
 * It installs the clients, the settings and a JavaScript bridge, and every navigation is routed
 * through `handleUrlLoading`. After each page finishes, an injected script sends the page HTML
 * back to `viewSource`, and a blank body makes `goBackOrPop` step back. The `loginPending` flag is
 * set in `onPageStarted` and consumed in `onResume`, and `intentManager.subWebView` shares the
 * WebView with the companion helper.
 */
package jp.co.weltalin.android.realestate.views

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import app.search4.AppConfig

import app.realestate.core.CrashReporter

import logging.AppLogger

import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper
import app.util2.StringUtils

import java.net.MalformedURLException
import java.net.URL
import java.util.HashMap
import java.util.regex.Pattern

import jp.co.weltalin.yconnect.YJLoginManager

import org.json.JSONException
import org.json.JSONObject

open class WebViewFragment : TopChildFragment() {
    /**
     * Set when a page starting to load matches the login config URL; cleared after `onResume`
     * restarts login once.
     */
    private var loginPending: Boolean = false
    protected var webView: WebView? = null
    /**
     * When true, `onCreateView` runs `initialUrl` through `handleUrlLoading` before the view is
     * built.
     */
    protected var shouldLoadOnCreate = true
    var initialUrl: String = ""

    override fun onResume() {
        super.onResume()

        topActivity?.resetMenuItems()

        // The login restart runs only while the drawer exists, so a pending flag survives until a
        // resume where the drawer is present.
        if (topActivity != null && topActivity?.navigationDrawer != null) {
            refreshDrawerState()
            if (loginPending) {
                YJLoginManager.getInstance().startLoginAfterLogout(topActivity!!, 300)
                loginPending = false
            }
        }

        topActivity?.setupHamburgerClick()
    }

    override fun onStart() {
        super.onStart()
        // `onDestroyView` clears this name again, but only if a WebView was set.
        intentManager?.currentFragmentName = WebViewFragment::class.java.name
        topActivity?.hideHamburger()
        topActivity?.navigationDrawer?.showBackArrow()
    }

    /**
     * `JSONObject.quote` turns the URL into an escaped JavaScript string literal, so quotes in it
     * cannot break the script; the call reaches `viewSource` through the `CallBackClass` bridge.
     */
    protected open fun injectSourceScript(view: WebView, url: String) {
        view.evaluateJavascript("window.CallBackClass.viewSource(document.documentElement.outerHTML, ${JSONObject.quote(url)});", null)
    }

    protected open fun notifyPageStarted(view: WebView, url: String) {
        AnalyticsLogger.debug("callOnPageStarted", "Testttt webview url=$url")

        topActivity?.resetMenuItems()
        topActivity?.invalidateOptionsMenu()
    }

    /**
     * With `includeLogout` true, any URL matching the pattern returns true. Otherwise the `logout`
     * parameter decides: "1" gives false, "0" gives true and "10" gives false, since it starts
     * with "1". That branch expects the parameter to be present.
     */
    private fun checkLogoutUrl(url: String, includeLogout: Boolean): Boolean {
        val regex = Regex(".*login.weltalin.co.jp/config/login.*")

        if (regex.matches(url)) {
            if (includeLogout) {
                return true
            } else {
                val logoutParams = parseQueryParams(url)["logout"]!!
                AppLogger.debug("SAMPLE", "logout" + logoutParams)
                return if ("1" == logoutParams) {
                    false
                } else {
                    logoutParams.isEmpty() || !logoutParams.startsWith("1")
                }
            }
        }
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A true result means the URL was handled outside this fragment, so the fragment pops
        // itself. It stays only when the back stack is empty, and it returns a view in every case.
        if (shouldLoadOnCreate && !TextUtils.isEmpty(initialUrl) && handleUrlLoading(null, initialUrl)) {
            val fm = topActivity?.supportFragmentManager
            if (fm?.backStackEntryCount == 0) {
                return super.onCreateView(inflater, container, savedInstanceState)
            }
            fm?.popBackStack()
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Steps run only when a WebView exists: loading stops and the chrome client is detached
        // before `destroy`, and the shared navigation state is reset.
        webView?.let {
            it.stopLoading()
            it.webChromeClient = null
            it.destroy()
            webView = null
            intentManager?.currentFragmentName = null
            intentManager?.lastSearch = ""
        }
    }

    /**
     * A malformed URL yields an empty map. Otherwise "?logout=1&a=b" gives {logout=1, a=b}, and a
     * repeated key keeps its last value. Each parameter is expected to carry "=value".
     */
    private fun parseQueryParams(urlString: String): Map<String, String> {
        val url: URL
        try {
            url = URL(urlString)
        } catch (e: MalformedURLException) {
            return HashMap()
        }

        val queryParams = HashMap<String, String>()
        val query = url.query
        val params = query.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (param in params) {
            val keyValueArr = param.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            queryParams.put(keyValueArr[0], keyValueArr[1])
        }

        return queryParams
    }

    protected open fun handleUrlLoading(webView: WebView?, url: String): Boolean {
        val logger = AnalyticsLogger
        logger.debug(javaClass.simpleName, "Testttt webview url=" + url)
        if (url.startsWith("tel:")) {
            // Phone Call
            val i = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            // With no dialer app, a toast is shown instead of failing.
            try {
                this.startActivity(i)
            } catch (ee2: Exception) {
                SearchViewHelper.showToast(this.requireContext(), "電話番号を扱えるアプリがありません", 0)
            }

        } else if (url.startsWith("mailto:")) {
            // E-mail
            val iw = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
            this.startActivity(iw)

        } else if ((url.contains("twitter") || url.contains("facebook"))) {
            // Twitter,FaceBook
            val testWeb = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            this.startActivity(testWeb)

        } else if (Regex("http.?://map\\.yahoo\\..+").matches(url)) {
            val tag = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            this.startActivity(tag)

        } else if (url.contains("login.weltalin.co.jp") || url.contains("edit.weltalin.co.jp")) {
            // ログイン画面はヘッダ付きでWebView内に読み込む
            var jsonObj : JSONObject  = JSONObject ()
            // If a put fails, the exception is recorded and the header is still sent with the keys
            // added so far.
            try {
                jsonObj.put("os", "android")
                jsonObj.put("ckey", "YOUR_APP_ID")
                jsonObj.put("version", intentManager?.version)
                jsonObj.put("allow-smartlogin", "true")
            } catch (je : JSONException){
                CrashReporter.recordException(je)
            }

            var header = HashMap<String , String>()
            header["X-YahooJ-InApp-WebView-Access"] = jsonObj.toString()

            // This uses the parameter, which shadows the field. From `onCreateView` it is null, so
            // nothing loads, yet true is still returned.
            webView?.loadUrl(url , header)

        } else if (Regex("http.?://.*\\.yahoo\\.co\\.jp.+").matches(url)
            || Regex("http.?://.*\\.yahoo-net\\.jp.+").matches(url)
            || Regex("https://www.mapbox.jp/privacy").matches(url)
        ) {
            //Yahoo判定であれば何もしない
            logger.info(javaClass.simpleName, "アクセス可能:" + url)
            return false
        } else {

        // A missing browser is recorded, and true is still returned, so the WebView does not load
        // the URL either.
        try {
            //それ以外はブラウザ
            logger.info(javaClass.simpleName, "ブラウザ:" + url)
            val uri = Uri.parse(url)
            val browserIntent = Intent(Intent.ACTION_VIEW, uri)
            this.startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            CrashReporter.recordException(e)
        }

        }
        return true
    }

    fun setupWebView() {
        // The `!!` calls require `webView` to have been assigned before this runs.
        webView!!.webViewClient = (object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

                // Passing true makes any login-config URL set the flag, whatever its `logout`
                // value.
                if (checkLogoutUrl(url, true)) {
                    loginPending = true
                }

                this@WebViewFragment.notifyPageStarted(view, url)
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // The fragment's field is passed rather than `view`; it is the same WebView once
                // setup has run.
                return this@WebViewFragment.handleUrlLoading(webView, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Runs after every finished page, so `viewSource` is checked on each load.
                injectSourceScript(view, url)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Release builds use the default handling, which cancels the load; other builds
                // continue past the certificate error.
                if (AppConfig.isRelease()) {
                    super.onReceivedSslError(view, handler, error)
                } else {
                    handler.proceed()
                }
            }
        })

        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.builtInZoomControls = true
        webView!!.settings.displayZoomControls = false
        webView!!.settings.setGeolocationEnabled(true)

        webView!!.settings.domStorageEnabled = true
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true

        webView?.settings?.useWideViewPort = true
        webView?.settings?.loadWithOverviewMode = true

        // WebviewのUA後方追加
        val userAgent = webView!!.settings.userAgentString + " " + AppConfig.getUserAgent()
        webView!!.settings.userAgentString = userAgent

        // Exposes this fragment's `@JavascriptInterface` methods, here `viewSource`, under the
        // name the injected script calls.
        webView!!.addJavascriptInterface(this, "CallBackClass")

        webView!!.webChromeClient = (object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Grants location to every origin, and `false` means the grant is not retained.
                callback.invoke(origin, true, false)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                callback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Only one chooser callback is held at a time: an earlier one is answered with
                // null so its page stops waiting.
                if (topActivity?.fileChooserCallback != null) {
                    topActivity?.fileChooserCallback?.onReceiveValue(null)
                    topActivity?.fileChooserCallback = null
                }

                topActivity?.fileChooserCallback = callback
                val intent = fileChooserParams.createIntent()
                // Request code 998 identifies the chooser result; it is delivered to the stored
                // `fileChooserCallback`.
                topActivity?.startActivityForResult(intent, 998)
                return true
            }
        })

        try
        {
            // Failures here are ignored, and setup continues.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        } catch (e: Exception){

        }

        // Makes this WebView the one `goBackOrPop` navigates.
        intentManager?.subWebView = webView
    }

    /**
     * Bridge methods run on a WebView background thread, so navigation is posted to the main
     * looper. The regex captures from the first `<body>` to the last `</body>`. "<body>  </body>"
     * is blank and triggers a step back, while `<body class="x">` does not match and nothing
     * happens.
     */
    @JavascriptInterface
    open fun viewSource(html: String, url: String) {
        // ダッシュボードは対象外
        if (StringUtils.matchesUrl(url, "https://realestate.weltalin.co.jp/direct/dashboard")) {
            return
        }

        // bodyが空なら前の画面に戻る
        val bodyRegex="<body>([\\s\\S]*)</body>"
        val matchBody = Pattern.compile(bodyRegex, Pattern.CASE_INSENSITIVE or Pattern.MULTILINE).matcher(html)
        if (matchBody.find()) {
            val body = matchBody.group(1) ?: ""
            if (body.isBlank()) {
                try {
                    val h = Handler(Looper.getMainLooper())
                    h.post { goBackOrPop(this) }
                } catch (ise: IllegalStateException) {
                }
            }
        }
    }

    companion object {
        /**
         * The WebView history is preferred. If there is none, the back stack is popped when it has
         * entries; with no fragment manager, the pop is a no-op.
         */
        private fun goBackOrPop(fragment: WebViewFragment) {
            if (fragment.intentManager?.subWebView?.canGoBack() ?: false) {
                fragment.intentManager?.subWebView?.goBack()
            } else {
                val fm = fragment.topActivity?.supportFragmentManager
                if (fm?.backStackEntryCount != 0) {
                    fm?.popBackStack()
                }
            }
        }
    }
}
