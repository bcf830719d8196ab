/*
 * Moves the ViewPager to the page index the adapter reports. A null index leaves the pager where
 * it is.
 */
package jp.co.weltalin.android.realestate.views

import androidx.viewpager.widget.ViewPager
import app.estate.ui.ImagePagerAdapter4

class PageIndexListener(private val pager: ViewPager) : ImagePagerAdapter4.PageChangeListener {
    override fun onPageSelected(pageIndex: Int?) {
        if (pageIndex == null) {
            return
        }
        pager.currentItem = pageIndex
    }
}
