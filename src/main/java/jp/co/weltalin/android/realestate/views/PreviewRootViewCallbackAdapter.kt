/*
 * Forwards each swipe on the control pager to SearchViewHelper.slideOutPager, with the activity,
 * the swipe direction and the preview root view's id.
 */
package jp.co.weltalin.android.realestate.views

import app.endpoints.SwipeDirection
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager

internal class PreviewRootViewCallbackAdapter(
    private val activity: TopActivity
) : ControlViewPager.SwipeListener {
    override fun onSwipe(controlViewPagerCallBack: SwipeDirection) {
        SearchViewHelper.slideOutPager(
            activity,
            controlViewPagerCallBack,
            R.id.preview_root_view
        )
    }
}
