/*
 * Starts ShowLogoutDialogActivity under Robolectric and drives the LogoutDialogFragment it shows
 * under the tag "dialog". The negative button must finish the activity. After a recreate, the
 * positive button must reach the listener set on YJLoginManager as one onAccountInfo call. Every
 * start or click is followed by idling the main looper, so posted fragment and click work runs
 * before the checks.
 */
package jp.co.weltalin.yconnect.sso.logout

import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.login.LoginEventAdapter
import app.ui.logout.LogoutDialogFragment
import jp.co.weltalin.yconnect.YJLoginManager
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShowLogoutDialogActivityTest {
    @Test
    fun logoutDialogOffersThreeChoicesAndNoClosesIt() {
        val activity = Robolectric.buildActivity(ShowLogoutDialogActivity::class.java).setup().get()
        // Runs the fragment transaction that shows the dialog, so that findFragmentByTag finds it
        // and its dialog is showing.
        shadowOf(activity.mainLooper).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("dialog") as LogoutDialogFragment
        val dialog = fragment.dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("別のIDでログイン", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(activity.mainLooper).idle()

        assertTrue(activity.isFinishing)
    }

    @Test
    fun logoutTappedAfterRotationGoesThroughTheLoginManager() {
        val clicks = mutableListOf<List<String?>>()
        YJLoginManager.getInstance().setLoginEventListener(object : LoginEventAdapter() {
            override fun onAccountInfo(uuid: String?, status: String?, displayName: String?) {
                clicks.add(listOf(uuid, status, displayName))
            }

            override fun shouldOverrideRequest(yid: String?, shouldOverrideUrlLoading: Boolean) = shouldOverrideUrlLoading
            override fun onAuthStart() {}
            override fun onSessionEnd() {}
            override fun onSsoLoginWithId(ssoLoginTypeDetail: SSOLoginTypeDetail?, serviceUrl: String?) {}
            override fun onSsoLoginType(ssoLoginTypeDetail: SSOLoginTypeDetail?) {}
        })

        // recreate() destroys the activity and builds a new one, so the fragment and dialog looked
        // up next belong to the new instance.
        val activity = Robolectric.buildActivity(ShowLogoutDialogActivity::class.java).setup().recreate().get()
        shadowOf(activity.mainLooper).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("dialog") as LogoutDialogFragment
        (fragment.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        // Removes the listener set above so that it does not stay on the manager after this test.
        YJLoginManager.getInstance().setLoginEventListener(null)

        // Exactly one onAccountInfo call, with uuid, status and displayName in the order they were
        // collected.
        assertEquals(listOf(listOf("dialog", "logout", "0")), clicks)
    }
}
