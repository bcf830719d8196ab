package jp.co.weltalin.android.realestate.views

import android.view.View
import estate.log.EstateLogs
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
        // The click log is sent before the lock check, so the click is recorded even when the
        // reservation page is not opened.
        EstateLogs.sendClickLog(activity, "tour", tourId, "0", fragment.getAccessToken())

        // Skip when the guard reports that a transition is already in progress
        if (FragmentNavigator.tryLock()) {
            return
        }

        EstateDetailViews.openReserveWeb(fragment.getAccessToken(), fragment.getUltLink(), activity)
    }

}
