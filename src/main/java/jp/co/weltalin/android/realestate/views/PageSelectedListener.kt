/*
 * Turns ViewPager.OnPageChangeListener into one no-argument callback that runs on each page
 * selection. Scroll offsets and scroll state changes are ignored.
 */
package jp.co.weltalin.android.realestate.views

import androidx.viewpager.widget.ViewPager

class PageSelectedListener(private val onSelected: () -> Unit): ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * The selected position is not passed on, so the callback must read the pager itself.
     */
    override fun onPageSelected(position: Int) {
        onSelected()
    }
}
