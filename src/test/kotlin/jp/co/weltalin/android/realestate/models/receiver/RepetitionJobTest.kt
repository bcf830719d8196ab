package jp.co.weltalin.android.realestate.models.receiver

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.os.PersistableBundle
import app.endpoints.PushNotificationType
import app.search.SearchCondition
import app.search4.AppConfig
import app.util2.AppPrefs
import app.util2.ConditionJsonParser
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.SplashActivity
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * TopActivity schedules the daily new-arrival runs; a run asks the local API server for what is new
 * since a saved search was last checked and posts the count, opening the app through SplashActivity.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RepetitionJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun scheduledRunPostsTheNewArrivalsOfASavedSearch() {
        val top = start()
        val scheduler = top.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        val daily = listOf(AppConfig.rankFifth, AppConfig.rankFourth, AppConfig.rankThird)
        assertTrue(scheduler.allPendingJobs.map { it.id }.containsAll(daily))
        // a rent search saved yesterday, as a logged-out save stores it
        val yesterday = (System.currentTimeMillis() - 86_400_000L).toString()
        val saved = SearchCondition().apply {
            conditionJson = ConditionJsonParser.buildCurrentSearchJson(top)
                .put("articleKind", JSONObject().put("Code", "7").put("Name", "賃貸")).toString()
            lineName = yesterday; stationName = yesterday; mapType = yesterday
        }
        (top.application as IntentManager).realEstateManager!!.searchConditionStore.insert(saved)
        EstatePushManager.setPushCondition(top, saved.saveName, "true")

        val job = Robolectric.setupService(RepetitionJobService::class.java)
        job.onStartJob(JobParameters(null, null, AppConfig.rankFifth, PersistableBundle(), null, null, 0, false, false, false, null, null, null))
        val manager = shadowOf(top.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val id = PushNotificationType.NOTIFICATION_VALUE_SAVED_CONDITIONS.notificationId
        settle { manager.getNotification(id) != null }

        val posted = manager.getNotification(id)
        // rent listed since yesterday in the local data set: p00012, p00024 and p00036
        assertEquals("新着物件が3件あります", posted.extras.getCharSequence("android.text").toString())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, tap.component?.className)
        assertEquals("true", tap.getStringExtra("isNotification"))
        assertEquals(PushNotificationType.NOTIFICATION_VALUE_SAVED_CONDITIONS.code, tap.getStringExtra(AppConfig.eventTypeKey))
        // the run finished and the next three are scheduled
        assertTrue(shadowOf(job).isJobFinished)
        assertTrue(scheduler.allPendingJobs.map { it.id }.containsAll(daily))
    }

    /** With the debug preference on, the next start cancels the daily runs instead of setting them. */
    @Test
    fun debugPreferenceCancelsTheDailyRuns() {
        val top = start()
        val scheduler = top.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        AppPrefs.getPreferences(top).edit().putBoolean(DebugFragment.getScheduleDisabledKey(), true).commit()
        start()
        assertTrue(scheduler.allPendingJobs.none { it.id in listOf(AppConfig.rankFifth, AppConfig.rankFourth, AppConfig.rankThird) })
    }
}
