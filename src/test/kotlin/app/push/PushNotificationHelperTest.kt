/*
 * Checks that PushNotificationHelper posts a notification only after both an open intent and a
 * delete intent are set. The open intent's link is kept but aimed at the app's own package. The
 * delete intent is replaced by the push DELETE action. Missing the delete intent makes
 * showNotification throw PushException before anything reaches the NotificationManager.
 */
package app.push

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import jp.co.weltalin.pushpf.util.PushException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushNotificationHelperTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Test
    fun tappingThePushOpensThePayloadLinkInTheApp() {
        // The "push" channel is created before a builder is made for that channel id.
        manager.createNotificationChannel(NotificationChannel("push", "push", NotificationManager.IMPORTANCE_DEFAULT))
        val helper = PushNotificationHelper(context)
        helper.setOpenIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/estate/1")))
        // An empty Intent is enough, since the posted delete intent carries the DELETE action
        // whatever is passed.
        helper.setDeleteIntent(Intent())
        val builder = helper.createNotificationBuilder("push").setSmallIcon(android.R.drawable.sym_def_app_icon)

        // The notification is posted under id 7, which getNotification(7) reads back.
        helper.showNotification(7, 7, builder)

        val posted = shadowOf(manager).getNotification(7)
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(Uri.parse("https://app.example/estate/1"), opened.data)
        // The open intent is limited to this app's package, so the link opens inside the app.
        assertEquals(context.packageName, opened.`package`)
        assertEquals("jp.co.weltalin.pushpf.DELETE", shadowOf(posted.deleteIntent).savedIntent.action)
    }

    @Test
    fun nothingIsPostedWithoutADeleteIntent() {
        val helper = PushNotificationHelper(context)
        helper.setOpenIntent(Intent(Intent.ACTION_VIEW))
        // The try expression yields true only if PushException escapes showNotification.
        val thrown = try {
            helper.showNotification(8, 8, helper.createNotificationBuilder("push"))
            false
        } catch (e: PushException) {
            true
        }
        assertTrue(thrown)
        // The throw comes before posting, so the manager holds no notification.
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
