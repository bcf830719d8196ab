/*
 * Keeps the preview strip and the zoom state in step with the main photo pager. Every scroll state
 * change is passed with the image count to EstateDetailViews.updateImagePreview. On each page
 * selection, the main pager's current item is mapped by EstateMapper.nextPageIndex to an index.
 * That index becomes the preview pager's page and, for an ImagePagerAdapter, its selectedPosition.
 * The same index goes to PhotoZoomManager together with the current photo's scales.
 */
package app.estate.ui

import ui.PhotoPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.util2.EstateMapper
import inquiry.EstateDetailViews
import inquiry.PhotoZoomManager
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager
import android.view.View

internal class PreviewPageChangeListener(
    private val pager: ControlViewPager,
    private val item: PropertyItem,
    private val previewPager: PreviewViewPager,
    private val imagePreview: View
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {
        EstateDetailViews.updateImagePreview(
            pager,
            item.images.size,
            state,
            imagePreview
        )
    }

    override fun onPageSelected(position: Int) {
        // The position argument is not used; the index comes from pager.currentItem and the image
        // count.
        val m = EstateMapper.nextPageIndex(pager.currentItem, item.images.size)
        previewPager.currentItem = m

        // notifyDataSetChanged follows so the preview pages redraw with the new selectedPosition;
        // other adapter types only get the page change.
        if (previewPager.adapter != null && previewPager.adapter is ImagePagerAdapter) {
            (previewPager.adapter as ImagePagerAdapter?)!!.selectedPosition = m
            previewPager.adapter?.notifyDataSetChanged()
        }

        val mainAdapter = pager.adapter
        if (mainAdapter is PhotoPagerAdapter) {
            val photoView = (mainAdapter as PhotoPagerAdapter?)!!.getPhotoView()
            // Zoom is applied only while the adapter has a photo view; otherwise PhotoZoomManager
            // is not called.
            if (photoView != null) {
                PhotoZoomManager.getInstance().applyZoom(photoView.scale, photoView.minimumScale, photoView.maximumScale, m)
            }
        }
    }
}
