package jp.co.weltalin.android.realestate.views

import android.content.Intent
import android.net.Uri
import deferred.DeferredLinkAccessor
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.approach.ApproachManager
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.net.URL
import java.net.URLEncoder

/** Custom-log events and the deferred link on first start. */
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

    /** On the first start the link a person opened on the web before installing is fetched and followed. */
    @Test
    fun firstStartFollowsTheDeferredLink() {
        val app = RuntimeEnvironment.getApplication() as IntentManager
        val link = "yjrealestate://top/"
        URL(api.server.baseUrl + "/rd/deferred?app_identifier=" + app.packageName + "&deeplink=" + URLEncoder.encode(link, "UTF-8")).readText()
        // The SDK keeps its first configuration for the process: let it take this test's server.
        val field = { name: String -> ApproachManager::class.java.getDeclaredField(name).apply { isAccessible = true } }
        field("context").set(field("instance").get(null), null)
        // The advertising id that Google Play services gives on a device.
        field("deferredRecorder").set(app.getApproachManager(), object : DeferredLinkAccessor(app) {
            override fun getIdfa() = "test-ad-id"
        })
        val top = start()
        val started = generateSequence { shadowOf(app).nextStartedActivity }
        settle(top)
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.data == Uri.parse(link) })
    }
}
