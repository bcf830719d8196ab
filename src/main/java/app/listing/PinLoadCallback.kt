package app.listing

import app.estate.ui.EstateReportDraft
import app.search3.BaseApiServices

/** The suggestions a BaseApiServices request brought back for its label / data. */
interface PinLoadCallback {
    fun onLoaded(source: BaseApiServices, reports: List<EstateReportDraft>?)
}
