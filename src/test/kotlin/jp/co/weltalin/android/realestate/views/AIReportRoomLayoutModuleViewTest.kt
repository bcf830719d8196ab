/*
 * Binds AIReportRoomLayoutModuleView directly with a RoomLayoutModuleObject and reads back its
 * title and price line. Every bind gives two 2LDK layouts with means of 90000 and 85000; only the
 * second is marked as the one being looked at. The tests vary only the property's price and the
 * station.
 */
package jp.co.weltalin.android.realestate.views

import aireport.AIReportRoomLayoutValueObject
import aireport.RoomLayoutModuleObject
import android.app.Application
import android.view.View
import android.widget.TextView
import jp.co.weltalin.android.realestate.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The room layout module of the AI report: title by station or area, and the saving against the layout's mean rent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AIReportRoomLayoutModuleViewTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    /**
     * The mean is passed both as text and as a number. The other arguments stay the same in every
     * layout.
     */
    private fun layout(mean: Double, looking: Boolean) =
        AIReportRoomLayoutValueObject("2LDK", 8, "$mean", mean, 3, 50, looking)

    private fun bind(price: Double, station: String?): AIReportRoomLayoutModuleView {
        val view = AIReportRoomLayoutModuleView(context)
        view.bindRoomLayout(RoomLayoutModuleObject(station, "千代田区", price, listOf(layout(90000.0, false), layout(85000.0, true))))
        return view
    }

    @Test
    fun cheaperThanTheLookedLayoutShowsTheSavingInManYen() {
        // Against the looked-at layout's 85000, a price of 80000 saves 5000 yen, shown as 0.5
        // man-yen (units of 10000). Against 90000 the text would read 1.0, so the expected text
        // pins which layout is compared.
        val view = bind(80000.0, "東京")
        val price = view.findViewById<TextView>(R.id.room_layout_result_price_text)
        assertEquals(View.VISIBLE, price.visibility)
        assertEquals("家賃相場と比較して0.5万円お得です", price.text.toString())
        assertTrue(view.findViewById<TextView>(R.id.room_layout_title_text).text.startsWith("東京駅"))
    }

    @Test
    fun noSavingHidesThePriceLineAndNoStationTitlesByArea() {
        // A price equal to the looked-at mean saves nothing, so the price line is GONE. An empty
        // station name makes the title use the area 千代田区 instead.
        val view = bind(85000.0, "")
        assertEquals(View.GONE, view.findViewById<TextView>(R.id.room_layout_result_price_text).visibility)
        assertTrue(view.findViewById<TextView>(R.id.room_layout_title_text).text.startsWith("千代田区"))
    }
}
