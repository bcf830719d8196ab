/*
 * WebView page that inflates its own layout, loads initialUrl, and shows the page title as the
 * activity title. newInstance stores the page kind, the URL and the load flag on the fragment. For
 * two top-level page kinds, onResume sends the page-view log itself, then runs super.onResume with
 * page set to null, restores page and refreshes navigation. When BuildEnvironment.isEnabled is
 * false, a toolbar tap shows a toast with the requested and current URLs. In that same case, each
 * URL load first shows a debug warning before the base class decides how to handle it.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import app.endpoints.PageScreen
import app.util2.AnalyticsLogger
import app.util2.BuildEnvironment
import app.util2.InquiryUtils
import app.util2.SearchViewHelper

class WebViewFragment2 : WebViewFragment() {

    /**
     * Root of the inflated layout. It is returned from onCreateView and passed to the debug URL
     * warning.
     */
    private var contentLayout: FrameLayout? = null

    companion object {
        /**
         * isRequireUrlCheck is stored as shouldLoadOnCreate, and fragmentType defaults to
         * OTHER_WEB.
         */
        fun newInstance(
            fragmentType: PageScreen? = PageScreen.OTHER_WEB,
            webViewUrl: String,
            isRequireUrlCheck: Boolean = true
        ): WebViewFragment2 {
            val fragment = WebViewFragment2()
            fragment.page = fragmentType
            fragment.initialUrl = webViewUrl
            fragment.shouldLoadOnCreate = isRequireUrlCheck
            return fragment
        }

        /**
         * The toast shows the requested URL and the WebView's current one, which differ after a
         * redirect. A missing WebView prints null.
         */
        private fun showUrlInfo(activity: TopActivity, fragment: WebViewFragment2, v: View) {
            val message = "Open URL: ${fragment.initialUrl}\n\n" + "Redirected URL: ${fragment.webView?.url}"
            SearchViewHelper.showToast(activity, message, Toast.LENGTH_LONG)
        }
    }

    /**
     * Does nothing when the activity has no Toolbar with this id.
     */
    private fun setupToolbarClick(activity: TopActivity) {
        val toolbar = activity.findViewById<View>(R.id.toolbar) as? Toolbar ?: return
        // The listener finds the page shown at tap time, so the toolbar holds no fragment.
        toolbar.setOnClickListener { v ->
            val shown = activity.supportFragmentManager.findFragmentById(R.id.container)
            (shown as? WebViewFragment2)?.let { showUrlInfo(activity, it, v) }
        }
    }

    override fun onResume() {
        // Pages are compared by identity. Every other page takes the plain super.onResume path.
        if (page !== PageScreen.TOP_SELL_WEB_VIEW && page !== PageScreen.TOP_KNOWLEDGE_CHIEBUKURO_WEB_VIEW) {
            super.onResume()
        } else {
            // 知恵袋・物件の詳細場合など
            // 先にログを送信してからスーパークラスの処理を行う
            val fragmentPage = page // 一時変数に入れる
            topActivity?.let { AnalyticsLogger.logPageView(it, pageScreen = fragmentPage) }
            // スーパークラスの処理中は一時的にnullにする
            page = null

            super.onResume()

            // 一時nullにしたのを元に戻す
            page = fragmentPage
            refreshNavigation()
        }
    }

    /**
     * Replaces the base hook entirely; only the page title is copied to the activity.
     */
    override fun injectSourceScript(view: WebView, url: String) {
        // ページのタイトルをアクティビティーのタイトルに表示する
        topActivity?.setTitle(view.title)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view returned by super is discarded, and this fragment's own layout is returned
        // instead.
        super.onCreateView(inflater, container, savedInstanceState)

        contentLayout = inflater.inflate(R.layout.webview_main, container, false) as? FrameLayout

        webView = contentLayout?.findViewById<View>(R.id.commonWebView) as WebView

        // setting webView
        setupWebView()

        // load WebView
        webView?.loadUrl(initialUrl)

        // The toolbar URL toast is attached only when BuildEnvironment.isEnabled is false.
        if (!BuildEnvironment.isEnabled) {
            topActivity?.let { setupToolbarClick(it) }
        }

        return contentLayout
    }

    /**
     * The warning is only shown; the loading decision always comes from super.
     */
    override fun handleUrlLoading(webView: WebView?, url: String): Boolean {
        if (!BuildEnvironment.isEnabled) {
            InquiryUtils.showDebugWarning(contentLayout, webView, url)
        }
        return super.handleUrlLoading(webView, url)
    }
}
