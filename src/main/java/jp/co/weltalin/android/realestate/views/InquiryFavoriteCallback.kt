/*
 * Reacts to the image slider reaching an edge. At the first page it logs an "inquiry" selection
 * with the bid and runs onInquiry. At the last page it logs "favorite" and runs onFavorite. Both
 * callbacks may be null, and the log is sent either way.
 */
package jp.co.weltalin.android.realestate.views

import app.util2.AnalyticsLogger
import inquiry.ImageSlider
import jp.co.weltalin.android.realestate.TopActivity

internal class InquiryFavoriteCallback(private val activity: TopActivity, private val fragment: EstateDetailFragment4, private val bid:String, private val onInquiry:(()->Unit)?, private val onFavorite: (()->Unit)?)
    : ImageSlider.OnEdgeListener{
    override fun onFirstPageReached() {
        AnalyticsLogger.sendScreenLog(activity, fragment.page, "select", "inquiry", "0", bid)
        onInquiry?.invoke()
    }

    override fun onLastPageReached() {
        AnalyticsLogger.sendScreenLog(activity, fragment.page, "select", "favorite", "0", bid)
        onFavorite?.invoke()
    }
}
