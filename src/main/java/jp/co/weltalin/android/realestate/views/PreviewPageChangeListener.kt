/*
 * Keeps the preview pager and the preview frame in step with the control pager, and carries the
 * photo zoom over to the next page. The control pager's position is taken modulo the image list
 * size, so the list must be non-empty.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.estate.ui.ImagePagerAdapter
import ui.PhotoPagerAdapter
import app.util2.EstateMapper
import inquiry.EstateDetailViews
import inquiry.PhotoZoomManager
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager
import jp.co.weltalin.android.realestate.views.widget.PreviewViewPager

internal class PreviewPageChangeListener(
    private val previewPager: PreviewViewPager,
    private val controlPager: ControlViewPager,
    private val list: List<String>,
    private val fragment: BookmarkCompareListFragment,
    private val previewRootView: View
) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(i: Int) {
        // Preview画像の表示枠更新
        EstateDetailViews.updateImagePreview(controlPager, list.size, i, previewRootView)
    }

    override fun onPageSelected(i: Int) {
        // The control pager can be past the end of the list. For example, with 5 images, control
        // item 12 selects preview page 2. The callback argument i is not used.
        previewPager.currentItem = controlPager.currentItem % list.size
        val previewPagerAdapter = previewPager.adapter
        if (previewPagerAdapter != null && previewPagerAdapter is ImagePagerAdapter) {
            // The adapter is given the new selected position and then notified, so its pages are
            // rebound with it.
            previewPagerAdapter.selectedPosition = previewPager.currentItem
            previewPager.adapter?.notifyDataSetChanged()
        }
        // PhotoView の拡大率をとばす
        val adapter = controlPager.adapter
        // Zoom is carried over only when the adapter is PhotoPagerAdapter and its photoView is
        // not null.
        if (adapter is PhotoPagerAdapter) {
            val photoView = adapter.getPhotoView()
            if (photoView != null) {
                // Passes the current scale and its minimum and maximum to the shared zoom manager.
                // The target page is the index that EstateMapper.nextPageIndex computes from the
                // current item and the image count.
                PhotoZoomManager.getInstance().applyZoom(
                    photoView.scale,
                    photoView.minimumScale,
                    photoView.maximumScale,
                    EstateMapper.nextPageIndex(controlPager.currentItem, list.size)
                )
            }
        }
    }
}
