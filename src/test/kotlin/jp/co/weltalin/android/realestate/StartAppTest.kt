package jp.co.weltalin.android.realestate

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.telvavia.DeeplinkErrorFragment
import jp.co.weltalin.android.realestate.AppStart.launcherIntent
import jp.co.weltalin.android.realestate.AppStart.openDrawerItem
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.views.TopFragment
import jp.co.weltalin.android.realestate.views.screenshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the launcher does: SplashActivity with the IntentManager application, then the
 * TopActivity it opens, against the local API server (reached through the dev setting
 * app.api.baseUrl). Writes a screenshot of what shows to target/screenshots/.
 *
 * Optional system properties for the start command:
 *   start.link    a deep link to start with (e.g. yjrealestate://top/), as a VIEW intent
 *   start.drawer  the id name of a side-menu item to open after start (e.g. item_favorite)
 *   start.shot    the screenshot's file name (default: start)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartAppTest {
    @get:Rule val api = LocalApiRule()

    /** The launcher intent reaches TopActivity, which shows the home screen. */
    @Test
    fun launcherOpensTopScreen() {
        val link = System.getProperty("start.link")?.takeIf { it.isNotEmpty() }
        val top = start(link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: launcherIntent())
        if (link == null) {
            assertTrue(top.supportFragmentManager.findFragmentById(R.id.container) is TopFragment)
            // before any search the 注文住宅 tile shows its name and icon
            val tile = top.findViewById<View>(R.id.order_house)
            assertEquals("注文住宅", tile.findViewById<TextView>(R.id.top_parts_textView).text.toString())
            assertNotNull(tile.findViewById<ImageView>(R.id.top_parts_icon).drawable)
        }
        System.getProperty("start.drawer")?.takeIf { it.isNotEmpty() }?.let { openDrawerItem(top, it) }
        screenshot(top, System.getProperty("start.shot") ?: "start")
    }

    /** A link the app does not know shows the deep-link error screen. */
    @Test
    fun unknownDeepLinkShowsErrorScreen() {
        val top = start(Intent(Intent.ACTION_VIEW, Uri.parse("yjrealestate://nosuchpage/")))
        assertTrue(top.supportFragmentManager.findFragmentById(R.id.container) is DeeplinkErrorFragment)
    }

    /** The menu button of the home screen opens the side menu. */
    @Test
    fun menuButtonOpensSideMenu() {
        val top = start()
        top.findViewById<View>(R.id.top_menu_icon).performClick()
        settle(top)
        assertTrue(top.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        // the unread notices badge: its white count readable on its fill
        val badge = top.findViewById<TextView>(R.id.information_badge_text_view)
        screenshot(top, "side_menu_badge")
        assertEquals("3", badge.text.toString().trim())
        assertTrue(ColorUtils.calculateContrast(badge.currentTextColor, (badge.background as GradientDrawable).color!!.defaultColor) >= 4.5)
    }

    /** Logged out (the sign-in stand-in), the side menu offers login and hides the user and delete-ID rows. */
    @Test
    fun sideMenuShowsLoggedOutState() {
        val top = start()
        top.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START)
        settle()
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.item_login).visibility)
        assertEquals(View.GONE, top.findViewById<View>(R.id.item_user_id).visibility)
        assertEquals(View.GONE, top.findViewById<View>(R.id.item_delete_yid).visibility)
    }
}
