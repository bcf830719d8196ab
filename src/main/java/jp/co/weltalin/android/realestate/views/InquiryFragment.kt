package jp.co.weltalin.android.realestate.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R

/**
 * The inquiry form of a property, shown as a web page. The property's kind, key and name say what
 * the inquiry is about; inquiredIds are the ids sent with the form, by kind.
 */
class InquiryFragment : WebViewFragment() {
    var kind: String = ""
    var key: String = ""
    var name: String = ""
    var inquiredIds: Map<String, Set<String>> = emptyMap()

    init {
        page = PageScreen.DATA_REQUEST
        // onCreateView loads the form itself once the web view is set up.
        shouldLoadOnCreate = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val layout = inflater.inflate(R.layout.webview_main, container, false)
        webView = layout.findViewById(R.id.commonWebView)
        setupWebView()
        webView?.loadUrl(initialUrl)
        return layout
    }

    companion object {
        fun newInstance(kind: String, key: String, name: String, url: String): InquiryFragment {
            val fragment = InquiryFragment()
            fragment.kind = kind
            fragment.key = key
            fragment.name = name
            fragment.initialUrl = url
            return fragment
        }

        fun newInstance(inquiredIds: HashMap<String, Set<String>>, url: String): InquiryFragment {
            val fragment = InquiryFragment()
            fragment.inquiredIds = inquiredIds
            fragment.initialUrl = url
            return fragment
        }
    }
}
