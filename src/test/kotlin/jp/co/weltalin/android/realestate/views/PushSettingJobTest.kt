package jp.co.weltalin.android.realestate.views

import android.widget.Switch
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

/** J30: the notification settings open from the side menu; turning all notices off is stored and locks the rest; on again, unlocks it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PushSettingJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun allNoticesSwitchedOffAndOnIsStored() {
        val top = start()
        val store = (top.application as IntentManager).realEstateManager!!.cityStore
        openDrawerItem(top, "push_setting")
        assertTrue(top.supportFragmentManager.findFragmentById(R.id.container) is PushSettingViewFragment)
        val all = top.findViewById<Switch>(R.id.push_setting_all_switch_item)
        assertTrue(all.isChecked)

        all.performClick()
        val shadow = top.findViewById<android.view.View>(R.id.push_setting_other_area_shadow)
        settle(top) { shadow.isClickable }

        assertFalse(store.isPushAllEnabled)
        assertEquals("false", store.getByKey("PushConfigurationAll")!!.value3)
        assertTrue(shadow.isClickable)
        assertTrue(store.isPushAppointEnabled)

        // switched back on, the setting is stored again and the rest is unlocked
        all.performClick()
        settle(top) { !shadow.isClickable }
        screenshot(top, "j30_all_on_again")
        assertTrue(all.isChecked)
        assertTrue(store.isPushAllEnabled)
        assertFalse(shadow.isClickable)
    }
}
