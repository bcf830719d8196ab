/*
 * Pager listener that refreshes the image preview whenever the scroll state changes. It passes the
 * pager, the number of entries in the map, the constant 2 and the view; the scrolled and selected
 * callbacks are empty.
 */
package inquiry

import android.view.View
import androidx.viewpager.widget.ViewPager
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.views.widget.ControlViewPager

class PagerPageSelectedListener(
    private val pager: ControlViewPager,
    private val map: HashMap<Int, PropertyItem>,
    private val view: View
) : ViewPager.OnPageChangeListener {

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    /**
     * The state value itself is not read, so every state change, including returning to idle,
     * triggers a refresh.
     */
    override fun onPageScrollStateChanged(value: Int) {
        EstateDetailViews.updateImagePreview(pager, map.size, 2, view)
    }

    override fun onPageSelected(value: Int) { }
}
