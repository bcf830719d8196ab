/*
 * Hosts a WebView screen for PageScreen.APPOINTMENT. Automatic loading in the base fragment is
 * turned off, so onCreateView inflates its own layout, attaches the WebView and then either loads
 * initialUrl or shows InquiryUtils' debug warning. The kind given to setKind becomes pageId in
 * onCreateView and again in onResume.
 */
package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.endpoints.PageScreen
import app.util2.BuildEnvironment
import app.util2.InquiryUtils
import jp.co.weltalin.android.realestate.R

class AppointmentWebFragment: WebViewFragment() {

    private var kind: String? = null

    init {
        this.page = PageScreen.APPOINTMENT
        // Loading is turned off here because onCreateView starts the load itself after
        // setupWebView.
        shouldLoadOnCreate = false
    }

    override fun onResume() {
        this.page = PageScreen.APPOINTMENT
        // Reapplied on each resume, so a kind set after the view was created still reaches pageId.
        this.pageId = kind
        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.page = PageScreen.APPOINTMENT
        super.onCreateView(inflater, container, savedInstanceState)
        this.pageId = kind
        val layout = inflater.inflate(R.layout.webview_main, container, false)

        val webView: WebView = layout.findViewById(R.id.commonWebView)
        this.webView = webView
        setupWebView()
        // When BuildEnvironment.isEnabled() is false, the URL is handed to showDebugWarning
        // instead of being loaded.
        if (BuildEnvironment.isEnabled()) {
            webView?.loadUrl(initialUrl)
        } else {
            InquiryUtils.showDebugWarning(layout, webView, initialUrl)
        }

        return layout
    }

    /**
     * Call before the view is created. create() takes no arguments, so this is the only way to
     * supply the kind.
     */
    fun setKind(kind: String) {
        this.kind = kind
    }

    companion object {
        fun create(): AppointmentWebFragment = AppointmentWebFragment()
    }

}
