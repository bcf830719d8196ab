/*
 * A page-change listener whose three callbacks all do nothing, for places that need a listener but
 * no reaction.
 */
package jp.co.weltalin.android.realestate.views

import androidx.viewpager.widget.ViewPager

internal class EmptyPageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit

    override fun onPageSelected(position: Int) = Unit
}
