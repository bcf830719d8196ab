/*
 * Hosts a WebView for the account device page with JavaScript, cookies and a wide viewport
 * enabled. Its WebViewClient sends login URLs to IssueRefreshTokenActivity. Once the first page
 * has finished loading, it hands other http or https links to an external browser. A successful
 * login reloads the WebView at the returned service URL, while a cancel, missing data or a failure
 * closes the screen.
 */
package jp.co.weltalin.yconnect.sso

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

import jp.co.weltalin.yconnect.YJLoginManager
import app.login.SslErrorPolicy
import res.R
import storage.AccountStorage
import util.RoomLayout

class AccountManagementWebActivity : AppCompatActivity(R.layout.appsso_account_management_web) {

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        AccountStorage.setAcceptCookies(findViewById<WebView>(R.id.appsso_webview), true)

        // Create yahoo account webview
        val webView = findViewById<WebView>(R.id.appsso_webview)
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        val settings = webView.settings

        // JavaScriptを許可する
        settings.javaScriptEnabled = true
        // 画面をWebViewのサイズに合わせる
        settings.loadWithOverviewMode = true
        // viewportのサイズ指定を有効化する
        settings.useWideViewPort = true

        webView.setInitialScale(100)
        webView.loadUrl("https://account.edit.weltalin.co.jp/authdevice")
        webView.webViewClient = object : WebViewClient() {

            // Holds only the URL of the first finished page and is never updated afterwards, so
            // later pages do not change which URL counts as the start page.
            private var lastPageUrl: String? = null

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // 初回ページ
                if (lastPageUrl == null) {
                    lastPageUrl = url
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Login pages are not loaded in place. The URL is rebuilt by RoomLayout and handed
                // to the token activity, and a success from that activity reloads the WebView.
                if (YJLoginManager.isLoginUrl(url)) {
                    val intent = IssueRefreshTokenActivity.createIntent(
                        applicationContext,
                        RoomLayout(url).buildUrl(),
                        true,
                        true,
                        "login",
                        false
                    )

                    startActivityForResult(intent, REQUEST_CODE_ISSUE_REFRESH_TOKEN_FROM_WEB)
                    return true
                }

                // Until the first page finishes, lastPageUrl is null, so navigations such as
                // redirects stay in the WebView. After that, any http or https URL other than the
                // first page opens externally, and other schemes fall through to the default
                // handling.
                if (lastPageUrl != null && lastPageUrl != url && (url.startsWith("http:") || url.startsWith("https:"))) {
                    openExternalUrl(url)
                    return true
                }

                return super.shouldOverrideUrlLoading(view, url)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                SslErrorPolicy.isSslErrorAllowed(handler)
            }
        }
    }

    private fun openExternalUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK
        startActivity(intent)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_ISSUE_REFRESH_TOKEN_FROM_WEB -> {
                // A cancel, a missing result or a failure all end this screen, so the user returns
                // to the account management screen, which receives RESULT_CANCELED and offers a
                // refresh.
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish()
                    return
                }

                val result = LoginResult.fromIntent(data)
                if (result == null) {
                    finish()
                    return
                }

                if (result is LoginResult.Failure) {
                    finish()
                    return
                }

                if (result is LoginResult.Success) {
                    // A success without a service URL keeps the current page.
                    val serviceUrl = result.serviceUrl ?: return

                    findViewById<WebView>(R.id.appsso_webview).loadUrl(serviceUrl)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupWebView()
    }

    override fun onResume() {
        super.onResume()

        // Resumes JavaScript timers, which are global to every WebView in the process.
        findViewById<WebView>(R.id.appsso_webview).resumeTimers()
    }

    companion object {
        private const val REQUEST_CODE_ISSUE_REFRESH_TOKEN_FROM_WEB = 100

        fun createIntent(context: Context): Intent {
            return Intent(context, AccountManagementWebActivity::class.java)
        }
    }
}
