/*
 * Checks how SortListAdapter draws its rows from the sort-label resource arrays. With mode "3",
 * the rental row at position 3 carries the new-arrival mark and is bold. With the cross-buy flag
 * and list, some rows are drawn in the zero colour. Every row is read through getView with no view
 * to reuse, so each check gets a freshly built TextView.
 */
package app.estate.ui

import android.app.Application
import android.graphics.Typeface
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.robolectric.RuntimeEnvironment
import jp.co.weltalin.android.realestate.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SortListAdapterTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * A null convertView makes the adapter build a new view. The cast requires each row to be a
     * TextView.
     */
    private fun row(adapter: SortListAdapter, i: Int) = adapter.getView(i, null, FrameLayout(context)) as TextView

    @Test
    fun rentalRecentModeMarksTheNewArrivalsSort() {
        // searchMode "3" is what IntentManager.setSearchLabelThree stores for rentals.
        val labels = context.resources.getStringArray(R.array.rentalSortMapArray).toList()
        val params = context.resources.getStringArray(R.array.rentalSortParamArray)
        // The labels and the params are matched by position, so index 3 names the same sort in
        // both arrays.
        assertEquals(labels.size, params.size)
        val adapter = SortListAdapter(context, labels, "3")
        assertTrue(row(adapter, 3).text.contains("新着"))
        assertEquals(Typeface.BOLD, row(adapter, 3).typeface.style)
        // An unstyled row may have no typeface at all, so null counts as NORMAL.
        assertEquals(Typeface.NORMAL, row(adapter, 0).typeface?.style ?: Typeface.NORMAL)
        // The part before "&group.sort=" in the matching param must be "-date".
        assertEquals("-date", params[3].split("&group.sort=")[0])
    }

    @Test
    fun crossBuyGreysTheSortsItCannotUse() {
        val labels = context.resources.getStringArray(R.array.usedHouseSortMapArray).toList()
        val crossBuy = context.resources.getTextArray(R.array.crossBuySortMapArray).toList()
        // The true flag with the crossBuy list makes the adapter grey rows.
        val adapter = SortListAdapter(context, labels, "1", true, crossBuy)
        val zero = ContextCompat.getColor(context, R.color.custom_item_1_font_zero_color)
        // Row 0 must be drawn in the zero colour, while row 2 keeps another colour.
        assertEquals(zero, row(adapter, 0).currentTextColor)
        assertNotEquals(zero, row(adapter, 2).currentTextColor)
    }
}
