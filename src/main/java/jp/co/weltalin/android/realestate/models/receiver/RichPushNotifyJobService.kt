/*
 * Runs rich push notification work as a scheduled job. It reads the "type" and "jsonStr" extras,
 * hands them to a new RichPushNotifyService on a background thread, and marks the job done through
 * that service's finish callback.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import kotlin.concurrent.thread

/**
 * リッチプッシュ用のバックグラウンド処理
 *
 */
@TargetApi(Build.VERSION_CODES.O)
class RichPushNotifyJobService : JobService() {

  override fun onStartJob(jobParams: JobParameters?): Boolean {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "start:RichPushNotifyJobService#onStartJob");
    }
    jobParams ?: return false
    val context = applicationContext ?: return false
    val type: String? = jobParams.extras.getString("type")
    val jsonStr = jobParams.extras.getString("jsonStr")
    thread {
      RichPushNotifyService().start(context, type, jsonStr, {
        if (!AppConfig.isRelease()) {
          AnalyticsLogger.logDebug(TAG, "start:RichPushNotifyService.Callback#callback");
        }
        jobFinished(jobParams, false)
      })
    }
    // True tells the scheduler that work continues on the thread. The job stays held until
    // jobFinished runs in the callback, where false means no reschedule.
    return true
  }

  override fun onStopJob(jobParameters: JobParameters): Boolean {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "start:RichPushNotifyJobService#onStopJob");
    }
    // False asks the scheduler not to reschedule a job that was stopped early.
    return false
  }

  companion object {
    private val TAG = RichPushNotifyJobService::class.java.simpleName
  }
}
