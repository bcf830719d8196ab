package jp.co.weltalin.android.realestate.views

import ui.PhotoPagerAdapter
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import uk.co.senab.photoview.PhotoView

internal class CurrentPreviewViewProvider(private val pager: ControlViewPager) : () -> PhotoView? {
    /**
     * Null unless the pager's adapter is PhotoPagerAdapter and has a photoView.
     */
    override fun invoke(): PhotoView? {
        return (pager.adapter as? PhotoPagerAdapter)?.getPhotoView()
    }
}
