/*
 * Drives TopActivity under Robolectric, with the local API rule in place, through logging out and
 * logging in. One test passes a logout result straight to onActivityResult and checks that a
 * stored preference is removed and a toast is shown. The other taps the side menu's login item. It
 * checks that no activity starts, the user stays logged out, the drawer closes and the login item
 * stays visible.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.Intent
import android.os.Looper
import app.endpoints.AuthRequestCode
import app.util2.AppPrefs
import java.time.Duration
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.TopActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import jp.co.weltalin.android.realestate.AppStart
import jp.co.weltalin.android.realestate.R
import org.junit.Assert.assertNull
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A logout result reaching TopActivity clears what the app keeps for the logged-in user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LoginManagerTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun logoutResultClearsThePushUserTypeAndSaysSo() {
        val top = Robolectric.buildActivity(TopActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        // Runs main-looper tasks posted during start with delays of up to 500 ms, so the test acts
        // on a settled activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val prefs = AppPrefs.getPreferences(top)
        // commit writes synchronously, so the key exists before the result arrives. The later
        // contains check then proves the key was removed, not just set to false.
        prefs.edit().putBoolean("KEY_USER_ID_TYPE_GUID", true).commit()

        top.onActivityResult(AuthRequestCode.LOGOUT.code, 0, null)
        // Runs the work posted while the result is handled, including the toast, before the
        // assertions read it.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(prefs.contains("KEY_USER_ID_TYPE_GUID"))
        assertEquals("ログアウトしました", ShadowToast.getTextOfLatestToast())
    }

    /** The side menu's login item takes the app's login call; the sign-in stand-in opens no screen and logs nobody in. */
    @Test
    fun sideMenuLoginWithTheStandInLeavesTheUserLoggedOut() {
        val top = AppStart.start()
        // Drops the activities started during launch, so nextStartedActivity reflects only the
        // login tap.
        shadowOf(top).clearNextStartedActivities()

        AppStart.openDrawerItem(top, "item_login")

        assertNull(shadowOf(top).nextStartedActivity)
        assertFalse(LoginManager.isLoggedIn())
        assertFalse(top.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START))
        assertEquals(View.VISIBLE, top.findViewById<View>(R.id.item_login).visibility)
    }
}
