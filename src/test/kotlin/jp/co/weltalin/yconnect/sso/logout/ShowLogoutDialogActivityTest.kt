package jp.co.weltalin.yconnect.sso.logout

import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import app.ui.logout.LogoutDialogFragment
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
        shadowOf(activity.mainLooper).idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("dialog") as LogoutDialogFragment
        val dialog = fragment.dialog as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("別のIDでログイン", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(activity.mainLooper).idle()

        assertTrue(activity.isFinishing)
    }
}
