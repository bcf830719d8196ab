package jp.co.weltalin.android.realestate.views

import app.estate.ui.ImagePagerAdapter6
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import uk.co.senab.photoview.PhotoView

internal class CurrentPreviewViewProvider(private val pager: ControlViewPager) : () -> PhotoView? {
    /**
     * Null unless the pager's adapter is ImagePagerAdapter6 and has a photoView.
     */
    override fun invoke(): PhotoView? {
        val adapter = pager.adapter
        val adapter6 = (if (adapter is ImagePagerAdapter6) adapter else null)
        return adapter6?.photoView
    }
}
