/*
 * Base for API requests that report to one optional PinLoadCallback. dispatchResults passes this
 * request and the reports to the listener set by setListener, and does nothing before one is set.
 */
package app.search3

import android.content.Context
import app.estate.ui.EstateReportDraft
import app.listing.PinLoadCallback
import jp.co.weltalin.android.realestate.managers.ApiRequest

abstract class BaseApiServices(context: Context) : ApiRequest(context) {

    private var listener: PinLoadCallback? = null

    var label: String = ""
    var data: Any? = null

    fun setListener(listener: PinLoadCallback) {
        this.listener = listener
    }

    fun dispatchResults(reports: List<EstateReportDraft>?) {
        listener?.onLoaded(this, reports)
    }
}
