package app.push

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONObject
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import jp.co.weltalin.android.realestate.AppStart
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.SplashActivity
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.models.receiver.OriginalFcmMessageService
import jp.co.weltalin.android.realestate.models.receiver.OriginalPushReceiver
import jp.co.weltalin.android.realestate.models.receiver.RichPushNotifyJobService
import jp.co.weltalin.android.realestate.models.services.OriginalPushService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * A push message delivered to the app's messaging service as the system delivers it goes through the
 * push receiver and the push service's job to a posted notification, whose tap opens the app.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PushJobTest {
    @get:Rule val api = LocalApiRule()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** Delivers [data] to the FCM service after the system has handed it a token; runs the push service's job. */
    private fun deliver(vararg data: Pair<String, String>) {
        val fcm = Robolectric.setupService(OriginalFcmMessageService::class.java)
        fcm.onNewToken("device-token")
        fcm.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())
        var received: Intent? = null
        AppStart.settle { received = shadowOf(app).broadcastIntents.lastOrNull { it.action == "jp.co.weltalin.pushpf.RECEIVE" }; received != null }
        assertNotNull("no push broadcast", received)
        // the app's push receiver takes it and queues it for the push service's job, which the system runs
        assertTrue(shadowOf(app).getReceiversForIntent(received).any { it is OriginalPushReceiver })
        Robolectric.setupService(OriginalPushService::class.java).onHandleWork(received!!)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun detailPushIsPostedAndItsTapOpensTheDetailThroughSplash() {
        deliver("payloadType" to "detail", "estateType" to "rent", "bid" to "p00012",
            "message" to "高田馬場ハイツIIに空室が出ました", "_scenario_id" to "s1")

        val posted = notifications.single()
        assertEquals("高田馬場ハイツIIに空室が出ました", posted.extras.getCharSequence("android.text").toString())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        assertEquals(Uri.parse("yjrealestate://rent/detail?bid=p00012"), tap.data)
        assertEquals("s1", tap.getStringExtra("scenario_id"))
        // the tap: SplashActivity hands the link on to TopActivity
        val next = shadowOf(Robolectric.buildActivity(SplashActivity::class.java, tap).setup().get()).nextStartedActivity
        assertEquals(TopActivity::class.java.name, next.component?.className)
        assertEquals(tap.data, next.data)
    }

    /** Runs the rich push's job as the system does, once it is scheduled. */
    private fun runRichPushJob() {
        val job = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
            .single { it.service.className == RichPushNotifyJobService::class.java.name }
        val params = JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null)
        Robolectric.setupService(RichPushNotifyJobService::class.java).onStartJob(params)
        AppStart.settle { notifications.isNotEmpty() }
    }

    /** A rich push for saved conditions: shown by its job; the tap goes to TopActivity, which opens the saved conditions. */
    @Test
    fun richPushForSavedConditionsCarriesTheConditionIdAndDropsItsLink() {
        deliver("payloadType" to "rich", "ticker" to "t", "title" to "新着", "text" to "条件に合う物件",
            "send_to" to "save_condition", "condition_id" to "c7", "uri" to "yjrealestate://top/")
        runRichPushJob()

        val posted = notifications.single()
        assertEquals("条件に合う物件", posted.extras.getCharSequence("android.text").toString())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(TopActivity::class.java.name, tap.component?.className)
        assertEquals(true, tap.getBooleanExtra("isPushOpen", false))
        val content = PushNotificationHelper.jsonToIntent(JSONObject(tap.getStringExtra("contentIntent")!!))
        assertEquals(SplashActivity::class.java.name, content.component?.className)
        assertEquals(null, content.data)
        assertEquals("c7", content.getStringExtra("condition_id"))
        assertEquals("true", content.getStringExtra("isNotification"))
    }

    /** A rich push that asks for no large icon is posted too. */
    @Test
    fun richPushWithoutALargeIconIsPosted() {
        deliver("payloadType" to "rich", "ticker" to "t", "title" to "新着", "text" to "条件に合う物件",
            "send_to" to "save_condition", "condition_id" to "c7", "use_large_icon" to "false")
        runRichPushJob()

        assertEquals("条件に合う物件", notifications.single().extras.getCharSequence("android.text").toString())
    }
}
