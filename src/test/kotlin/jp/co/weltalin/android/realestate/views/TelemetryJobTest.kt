package jp.co.weltalin.android.realestate.views

import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** J33: custom-log events. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class TelemetryJobTest {
    @get:Rule val api = LocalApiRule()

    /** A side-menu tap is sent to the custom-log SDK (stand-in) as a click with its section, link and position. */
    @Test
    fun sideMenuTapReachesTheCustomLog() {
        val top = start()
        ShadowLog.clear()
        openDrawerItem(top, "item_tool")
        settle { ShadowLog.getLogsForTag("CustomLog").any { it.msg == "click  menu.tool.0" } }
        assertTrue(ShadowLog.getLogsForTag("CustomLog").map { it.msg }.toString(),
            ShadowLog.getLogsForTag("CustomLog").any { it.msg == "click  menu.tool.0" })
    }
}
