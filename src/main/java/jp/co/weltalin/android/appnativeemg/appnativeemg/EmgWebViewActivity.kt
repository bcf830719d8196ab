/*
 * Shows a web page in a full-screen WebView. Callers build the launch Intent with newIntent, which
 * stores the URL as an extra, and onCreate reads it back and loads it with JavaScript enabled. The
 * back key steps through the WebView's history first, and only uses the default handling once
 * there is no earlier page.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg

import jp.co.weltalin.android.realestate.R
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity

class EmgWebViewActivity : FragmentActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emg_web_view)

        val url = intent.getStringExtra(BUNDLE_URL_KEY)

        webView = findViewById<WebView>(R.id.webView)
        webView.apply {
            // With a plain WebViewClient, links open inside this view instead of being handed to
            // another app.
            webViewClient = WebViewClient()
            settings.apply {
                javaScriptEnabled = true
            }
            resumeTimers()
            loadUrl(url)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // When history exists, the back press is consumed here and the activity stays open.
        return if (KeyEvent.KEYCODE_BACK == keyCode && webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    companion object {
        /**
         * newIntent and onCreate must both use this key, or the URL never arrives.
         */
        private const val BUNDLE_URL_KEY = "BUNDLE_URL"
        fun newIntent(context: Context, url: String): Intent {
            return Intent(context, EmgWebViewActivity::class.java).apply {
                putExtra(BUNDLE_URL_KEY, url)
            }
        }
    }
}
