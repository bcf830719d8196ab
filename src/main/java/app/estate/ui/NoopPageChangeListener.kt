/*
 * Implements every ViewPager page-change callback with an empty body, giving a listener that
 * reacts to nothing.
 */
package app.estate.ui

import androidx.viewpager.widget.ViewPager

internal class NoopPageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageSelected(position: Int) {}
}
