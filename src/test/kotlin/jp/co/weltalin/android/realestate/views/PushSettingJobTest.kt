/*
 * Robolectric tests that start the app, open the notification settings from the side menu and
 * check what the screen stores and shows. The first test flips the all-notices switch off and on,
 * then reads the city store's flags, its stored PushConfigurationAll row, and whether the shadow
 * over the other settings takes clicks. The second test writes a saved condition straight into the
 * store, then collects the saved names listed on the screen, both on first opening and after
 * another menu item and Back. After each action, settle is given the condition that the next
 * asserts rely on.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import app.search.SearchCondition as StoredCondition
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The notification settings open from the side menu; turning all notices off is stored and locks the rest; on again, unlocks it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PushSettingJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun allNoticesSwitchedOffAndOnIsStored() {
        val top = start()
        // The store is taken once, so every later assert reads the same object the screen writes
        // to.
        val store = (top.application as IntentManager).realEstateManager!!.cityStore
        openDrawerItem(top, "push_setting")
        assertTrue(top.supportFragmentManager.findFragmentById(R.id.container) is PushSettingViewFragment)
        val all = top.findViewById<Switch>(R.id.push_setting_all_switch_item)
        // The switch starts checked, so the first click turns all notices off.
        assertTrue(all.isChecked)

        all.performClick()
        val shadow = top.findViewById<android.view.View>(R.id.push_setting_other_area_shadow)
        // A clickable shadow is the sign that the other settings are locked.
        settle(top) { shadow.isClickable }

        assertFalse(store.isPushAllEnabled)
        assertEquals("false", store.getByKey("PushConfigurationAll")!!.value3)
        assertTrue(shadow.isClickable)
        // Turning all notices off leaves this flag set.
        assertTrue(store.isPushAppointEnabled)

        // switched back on, the setting is stored again and the rest is unlocked
        all.performClick()
        settle(top) { !shadow.isClickable }
        screenshot(top, "all_on_again")
        assertTrue(all.isChecked)
        assertTrue(store.isPushAllEnabled)
        assertFalse(shadow.isClickable)
    }

    /** A saved condition is listed once under its saved name, also when the screen is shown again by Back. */
    @Test
    fun savedConditionIsListedOnceUnderItsNameAfterBack() {
        val top = start()
        // The timestamp gives these fields a value unique to this run.
        val time = System.currentTimeMillis().toString()
        (top.application as IntentManager).realEstateManager!!.searchConditionStore.insert(StoredCondition().apply {
            conditionJson = """{"articleKind":{"Code":"7","Name":"賃貸"},"prefecture":{"Code":"13","Name":"東京都"},"saveName":{"Name":"東京都"}}"""
            lineName = time; stationName = time; mapType = time
        })
        // Walks the view tree depth first from the saved area and collects the text of each
        // saved_name view in order; if the area is missing, the result is empty.
        fun names(v: View? = top.findViewById(R.id.push_setting_saved_area)): List<String> = when {
            v?.id == R.id.saved_name -> listOf((v as TextView).text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { names(v.getChildAt(it)) }
            else -> emptyList()
        }
        openDrawerItem(top, "push_setting")
        // A single entry shows the condition is not listed twice.
        assertEquals(listOf("東京都"), names())
        openDrawerItem(top, "item_tool")
        top.onBackPressedDispatcher.onBackPressed()
        // Waits until Back has put the settings screen in the container again, so the list below
        // is the rebuilt one.
        settle(top) { top.supportFragmentManager.findFragmentById(R.id.container) is PushSettingViewFragment }
        assertEquals(listOf("東京都"), names())
    }
}
