/*
 * Click handler for a tour: logs the tour id as a screen event, then, unless
 * FragmentNavigator.tryLock() returns true, opens the reservation web page for the fragment's kind
 * and estateBid.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import inquiry.EstateDetailViews
import jp.co.weltalin.android.realestate.TopActivity

/**
 * タッチされたときの処理を実装する。
 */
internal class TourClickListener(
    private val activity: TopActivity,
    private val tourId: String,
    private val fragment: NewApartmentDetailFragment
) : View.OnClickListener {

    override fun onClick(v: View) {
        // The log is sent before the lock check, so it is recorded on every click, including
        // skipped ones.
        AnalyticsLogger.sendScreenLog(activity, fragment.page, "tour", tourId, "0", fragment.kind)

        // Skip when the guard reports that a transition is already in progress
        if (FragmentNavigator.tryLock()) {
            return
        }

        EstateDetailViews.openReserveWeb(fragment.kind, fragment.estateBid, activity)
    }

}
