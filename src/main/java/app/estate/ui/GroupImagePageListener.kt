/*
 * Refreshes a bookmark row's image pager through updateImagePager each time a swipe starts
 * settling toward a page. Scroll offsets, page selection, and the idle and dragging states are
 * ignored, so the refresh runs once per settle.
 */
package app.estate.ui

import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import app.listing2.OrderDraft

internal class GroupImagePageListener(
    private val bookmarkListAdapter: BookmarkListAdapter,
    private val pager: ViewPager,
    private val layout: RelativeLayout,
    private val item: OrderDraft
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {
        if (state == ViewPager.SCROLL_STATE_SETTLING //when the drag is done and the animation of snapping to slide boundary begins
        ) {
            bookmarkListAdapter.updateImagePager(pager, layout, item)
        }
    }
}
