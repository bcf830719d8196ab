/*
 * Receives the outcome of DeepLinkHandler parsing a launch URI. Parsed query parameters go to
 * showScreenForPage. Parse errors are formatted as key=value lines and shown in TopFragment's
 * error dialog.
 */
package jp.co.weltalin.android.realestate.views

import jp.co.weltalin.android.realestate.TopActivity
import app.listing.DeepLinkListener
import app.util2.DeepLinkHandler

class UriQueryCallback(
    private val activity: TopActivity,
    private val fragment: TopFragment
) : DeepLinkListener {

    override fun onQueryParams(uriQueryParams: HashMap<String, String>) {
        DeepLinkHandler.showScreenForPage(activity, uriQueryParams)
    }

    override fun onParseError(errParams: Map<String, String>?) {
        // A null or empty error map shows nothing.
        if (errParams != null && errParams.isNotEmpty()) {
            fragment.showParamError(fragment.formatErrorParams(errParams))
        }
    }

}
