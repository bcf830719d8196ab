/*
 * Holds two stateless helpers for the review page. toMap turns a PropertySummary into a page-view
 * map, and sendLog passes its arguments unchanged, in the same order, to
 * AnalyticsLogger.instance.sendScreenLog.
 */
package app.customlog

import android.content.Context
import app.endpoints.PageScreen
import app.extensions.filterNonBlankValues
import app.listing2.PropertySummary
import app.util2.AnalyticsLogger

class ReviewPageViewLogs {
    companion object {
        fun toMap(ultPageViewValueObject: PropertySummary): HashMap<String, String> {
            // Each key is paired with the PropertySummary label exactly as written here. The map
            // passes through filterNonBlankValues before it is returned.
            val pageViewData = hashMapOf(
                "rvw_flg" to ultPageViewValueObject.priceLabel,
                "rvw_scr" to ultPageViewValueObject.areaLabel,
                "rvw_num" to ultPageViewValueObject.rentLabel,
                "vw_new" to ultPageViewValueObject.depositLabel,
            )
            return pageViewData.filterNonBlankValues()
        }

        fun sendLog(
            context: Context,
            pageScreen: PageScreen?,
            pscSource: String,
            pscSubSource: String,
            biuSubject: String,
            link: String
        ) {
            AnalyticsLogger.instance.sendScreenLog(
                context,
                pageScreen,
                pscSource,
                pscSubSource,
                biuSubject,
                link
            )
        }
    }
}
