package jp.co.weltalin.android.realestate.views

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import app.search.SearchCondition
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import push.PushClient
import kotlin.math.cos
import kotlin.math.sin

/** From the side menu: a static web page, the notices, the level and loan tools, the debug menu. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SideMenuPagesJobTest {
    @get:Rule val api = LocalApiRule()

    private fun current(top: TopActivity) = top.supportFragmentManager.findFragmentById(R.id.container)

    /** The help item opens its page in the web view (Robolectric's web view loads nothing). */
    @Test
    fun helpItemOpensTheHelpPage() {
        val top = start()
        openDrawerItem(top, "item_help")
        val page = current(top) as WebViewFragment2
        val web = page.view!!.findViewById<WebView>(R.id.commonWebView)
        assertEquals("https://support.example/SccRealestate/s/", shadowOf(web).lastLoadedUrl)
    }

    /** Back from a screen opened over the help page loads the help page again. */
    @Test
    fun helpPageLoadsAgainAfterBack() {
        val top = start()
        openDrawerItem(top, "item_help")
        openDrawerItem(top, "item_information")
        top.onBackPressedDispatcher.onBackPressed()
        settle(top) { current(top) is WebViewFragment2 }
        val web = (current(top) as WebViewFragment2).view!!.findViewById<WebView>(R.id.commonWebView)
        assertEquals("https://support.example/SccRealestate/s/", shadowOf(web).lastLoadedUrl)
    }

    /** The notices come from the server, unread; opening one shows its text, marks it read and stores it. */
    @Test
    fun noticeOpenedIsMarkedRead() {
        val top = start()
        val notices = api.server.data.notices.size
        assertEquals(notices, top.unreadCount)
        openDrawerItem(top, "item_information")
        val list = top.findViewById<ListView>(R.id.informationListView)
        settle(top) { list.childCount > 0 }
        assertEquals(notices, list.adapter.count)
        val row = list.getChildAt(0)
        row.findViewById<View>(R.id.info_item_header_layout).performClick()
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.detailsTextView).visibility)
        assertEquals(notices - 1, top.unreadCount)
        val store = (top.applicationContext as IntentManager).realEstateManager!!.listingStore
        assertEquals(listOf((list.adapter.getItem(0) as app.estate.ui.PinCardState).title), store.allDisplayFroms)
    }

    /** The level turns the accelerometer's reading of a 10 degree tilt into "傾き 10.0度". */
    @Test
    fun levelShowsTheTiltOfTheDevice() {
        val top = start()
        val sensors = shadowOf(top.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { sensors.addSensor(it) }
        openDrawerItem(top, "item_tool")
        top.findViewById<View>(R.id.tool_list_measurement).performClick()
        settle(top)
        val tilt = Math.toRadians(10.0)
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnet, floatArrayOf(0f, 20f, -40f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel,
            floatArrayOf(0f, (9.81 * sin(tilt)).toFloat(), (9.81 * cos(tilt)).toFloat())).build())
        settle(top) { top.findViewById<TextView>(R.id.tool_horizontal_text).text.contains("10.0") }
        assertEquals("傾き 10.0度", top.findViewById<TextView>(R.id.tool_horizontal_text).text.toString())
    }

    /** The loan calculator's monthly payment for 3000万円 at 0.5% over 35 years, then with 300万円 down. */
    @Test
    fun loanCalculatorShowsTheMonthlyPayment() {
        val top = start()
        openDrawerItem(top, "item_tool")
        top.findViewById<View>(R.id.tool_list_loan).performClick()
        settle(top)
        fun type(id: Int, text: String) = top.findViewById<EditText>(id).run {
            requestFocus(); setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        type(R.id.bonus_price, "")
        type(R.id.down_price, "")
        type(R.id.loan_interest_rate, "0.5")
        type(R.id.loan_period, "35")
        type(R.id.loan_price_edit, "3000")
        val result = top.findViewById<TextView>(R.id.loan_result_month_price)
        assertEquals("77,875", result.text.toString())
        type(R.id.down_price, "300")
        assertEquals("70,088", result.text.toString())
        assertEquals("頭金比率10%", top.findViewById<TextView>(R.id.down_payment_ration).text.toString())
    }

    /** In a non-release build the side menu's debug item opens the debug menu, whose switches set the debug flags. */
    @Test
    fun debugMenuSetsItsFlags() {
        val top = start()
        openDrawerItem(top, "item_debug")
        assertTrue(current(top) is DebugFragment)
        val over = top.findViewById<Switch>(R.id.switch_over_for_favorite)
        val before = DebugFragment.overForFavorite
        over.performClick()
        assertEquals(!before, DebugFragment.overForFavorite)
    }

    /** Opening the debug menu keeps a saved search condition that was never notified (its notification date is empty). */
    @Test
    fun debugMenuKeepsSavedConditions() {
        val top = start()
        val store = (top.application as IntentManager).realEstateManager!!.searchConditionStore
        store.insert(SearchCondition().apply { conditionJson = "{}" })
        val saved = store.all.size
        assertTrue(saved > 0)
        openDrawerItem(top, "item_debug")
        assertTrue(current(top) is DebugFragment)
        assertEquals(saved, store.all.size)
    }

    /** The debug menu's delete-all button takes the topics it lists off the push platform. */
    @Test
    fun debugMenuDeleteAllRemovesTopics() {
        val top = start()
        val topics = { var keys = emptySet<String>(); PushClient.getInstance().requestTopicStatus { status, _ -> keys = status.keys }; keys }
        EstatePushManager.instance!!.subscribeTopic("zz_debug")
        settle(top) { "zz_debug" in topics() }
        openDrawerItem(top, "item_debug")
        val area = top.findViewById<ViewGroup>(R.id.debug_topic_id_area)
        settle(top) { (0 until area.childCount).any { area.getChildAt(it).tag == "zz_debug" } }
        top.findViewById<View>(R.id.debug_topic_id_delete_all).performClick()
        settle(top) { "zz_debug" !in topics() }
        assertFalse("zz_debug" in topics())
    }
}
