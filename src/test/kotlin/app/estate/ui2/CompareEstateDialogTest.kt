/*
 * Opens CompareEstateDialog over the started top activity with three rooms and reads the ListView
 * back after each sort button. Each room keeps a raw and a suffixed form of its price and floor.
 * Its area exists only as text with its unit, or as null. The row views show the suffixed fields.
 * A room with an empty price or a null area must sort last under those buttons, but it still takes
 * its place by floor. Positions before headerViewsCount are skipped, so only rooms are compared.
 */
package app.estate.ui2

import android.widget.ListView
import android.widget.TextView
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The rooms of one building compared as the map preview opens them: listed with their figures and
 * sorted by the dialog's buttons (price up, floor and area down, unknown values last).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CompareEstateDialogTest {
    @get:Rule val api = LocalApiRule()

    /**
     * extraText and nearbyInfo hold the bare price and floor. metadata and tagValue hold the forms
     * with 円 and 階 that the row shows. memo2 holds the area with ㎡, or null when it is unknown.
     */
    private fun room(id: String, price: String, floor: String, area: String?) = PropertyItem().apply {
        name = id; extraText = price; metadata = "${price}円"; nearbyInfo = floor; tagValue = "${floor}階"; memo2 = area
    }

    @Test
    fun roomsAreListedAndSortedByTheButtons() {
        val top = start()
        // p00002 has no price and no area but the highest floor, so it moves between last and
        // first.
        val rooms = mutableListOf(room("p00001", "80000", "3", "25.5㎡"), room("p00002", "", "7", null), room("p00003", "65000", "1", "40.1㎡"))
        // The application must be an IntentManager whose realEstateManager is set once start()
        // returns, or the !! fails.
        val dialog = CompareEstateDialog(top, top, rooms, (top.application as IntentManager).realEstateManager!!.recentListingStore)
        dialog.show()
        // The dialog's pending work is settled before its views are read.
        settle(top)
        val list = dialog.findViewById<ListView>(R.id.list)
        // The title counts the rooms passed in: 3.
        assertEquals("3件の物件を表示しています", dialog.findViewById<TextView>(R.id.titleTextView).text.toString())
        fun order(): List<String> = (list.headerViewsCount until list.count).map { (list.getItemAtPosition(it) as PropertyItem).name!! }

        dialog.findViewById<android.view.View>(R.id.sortByPriceButton).performClick()
        // Prices rise from 65000 to 80000, and the empty price comes last.
        assertEquals(listOf("p00003", "p00001", "p00002"), order())
        dialog.findViewById<android.view.View>(R.id.sortByFloorButton).performClick()
        // Floors fall from 7 to 3 to 1.
        assertEquals(listOf("p00002", "p00001", "p00003"), order())
        dialog.findViewById<android.view.View>(R.id.sortByMonopolyAreaButton).performClick()
        // Areas fall from 40.1 to 25.5, and the null area comes last.
        assertEquals(listOf("p00003", "p00001", "p00002"), order())
        settle(top)
        // After the area sort the first row past the headers is p00003, so its views show "65000円"
        // and "1階".
        val row = list.adapter.getView(list.headerViewsCount, null, list)
        assertEquals("65000円", row.findViewById<TextView>(R.id.priceText).text.toString())
        assertEquals("1階", row.findViewById<TextView>(R.id.floorText).text.toString())
    }
}
