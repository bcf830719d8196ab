/*
 * Runs the periodic new-arrival check through JobScheduler on Android 8.0 and later, then books
 * the next runs. onStartJob hands the work to a RepetitionReceiver after giving it a callback.
 * When the receiver reaches its API 26+ branch it calls back, and the callback books three jobs at
 * the morning, noon and evening times from RepetitionService, each under its own job ID, then
 * reports the job finished. The companion builds the JobInfo and formats values only for debug
 * logging.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build

import app.util2.AnalyticsLogger

import app.search4.AppConfig

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@TargetApi(Build.VERSION_CODES.O)
class RepetitionJobService: JobService() {

    /**
     * Kept because jobFinished may be called from the callback after onStartJob has returned.
     */
    private var jobParameters: JobParameters? = null
    private var receiver: RepetitionReceiver? = null
    companion object {
        private val TAG = RepetitionJobService::class.java.simpleName

        /**
         * 次回のアラームをスケジュールする
         * targetCalendar: Calendar スケジュールを設定する時点
         * param jobId   : Int ジョブID
         */
        fun scheduleAlarm(context: Context, targetCalendar: Calendar, jobId: Int) {
            AnalyticsLogger.instance.logDebug(TAG, "start:" + "RepetitionJobService" + "#" + "setNext")

            // The delay is the gap from now to the target, e.g. a target of 08:15 at 07:15 gives
            // 3,600,000 ms.
            val targetTimeInMillis = targetCalendar.timeInMillis
            val now: Long = System.currentTimeMillis()
            val wait = targetTimeInMillis - now

            // The job targets this same service, so each booked run comes back through onStartJob.
            val cmp = ComponentName(context.packageName, RepetitionJobService::class.java.canonicalName ?: "")
            // Scheduling with an ID that already has a pending job replaces that job, so each of
            // the three IDs holds at most one booked run.
            val builder = JobInfo.Builder(jobId, cmp).apply {
                setMinimumLatency(wait)
                // The deadline is one minute after the earliest start, so the run may slip by
                // about a minute, and once the deadline is reached the job runs even if the
                // network requirement is unmet.
                setOverrideDeadline(wait + 1000 * 60)
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            }
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE)
            (jobScheduler as JobScheduler).schedule(builder.build())

            // Logs nothing in release builds.
            logNextAlarm(targetCalendar, wait)
        }

        /**
         * 次回ジョブのスケジュール
         *
         *  Android 8.0 以上用
         */
        fun scheduleDelayedJob(context: Context, wait: Long, jobId: Int) {
            // Builds the same JobInfo as scheduleAlarm, but the caller gives the delay directly
            // and the next run is not logged.
            AnalyticsLogger.instance.logDebug(TAG, "start:" + "RepetitionJobService" + "#" + "setNext")

            val cmp = ComponentName(context.packageName, RepetitionJobService::class.java.canonicalName ?: "")
            val builder = JobInfo.Builder(jobId, cmp).apply {
                setMinimumLatency(wait)
                setOverrideDeadline(wait + 1000 * 60)
                setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            }
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE)
            (jobScheduler as JobScheduler).schedule(builder.build())
        }


        /**
         * 時刻フォーマット
         */
        private fun formatDate(date: Date?): String? {
            // A null date yields null instead of text.
            return if (date == null) {
                null
            } else SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(date)
        }

        /**
         * 経過時間フォーマット
         */
        private fun formatDuration(millis: Long): String {
            // Splits the milliseconds by repeated division, e.g. 3,723,456 ms gives 456 ms, 3 s, 2
            // min and 1 h, shown as 01:02:03.456; hours are not capped at 24.
            var ms = millis
            val millisecond = ms % 1000
            ms /= 1000
            val seconds = ms % 60
            ms /= 60
            val minute = ms % 60
            ms /= 60
            val hour = ms
            return String.format("%02d:%02d:%02d.%03d", hour, minute, seconds, millisecond)
        }

        /**
         * 次回アラームをログ出力する
         */
        private fun logNextAlarm(calendar: Calendar, wait: Long) {
            if (!AppConfig.isRelease) {
                val sdf = formatDate(calendar.time)
                val sdf2 = formatDuration(wait)
                AnalyticsLogger.instance.logDebug(TAG, "next alarm:$sdf wait time:$sdf2")
            }
        }
    }

    /**
     *  LifeCycle メソッド
     */
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        AnalyticsLogger.instance.logDebug(TAG, "start:" + "RepetitionJobService" + "#" + "onStartJob")

        this.jobParameters = jobParameters

        // With no application context it returns true and starts no work.
        val context: Context = applicationContext ?: return true

        // 委譲クラスにコールバックをセット
        receiver = RepetitionReceiver()
        receiver?.let { repetitionReceiver ->
            repetitionReceiver.setCallback(object: RepetitionReceiver.RepetitionReceiverCallback {
                override fun onCallback() {
                    AnalyticsLogger.instance.logDebug(TAG, "start:" + "RepetitionReceiver.Callback" + "#" + "callback")
                    // 定期実行
                    val morningCalendar = RepetitionService.getMorningSchedule()
                    val noonCalendar = RepetitionService.getNoonSchedule()
                    val eveningCalendar = RepetitionService.getEveningSchedule()

                    // Each slot gets a distinct AppConfig ID, so booking one slot does not replace
                    // the others.
                    scheduleAlarm(context, morningCalendar, AppConfig.rankFifth)
                    scheduleAlarm(context, noonCalendar, AppConfig.rankFourth)
                    scheduleAlarm(context, eveningCalendar, AppConfig.rankThird)

                    // No reschedule is requested because the next runs were just booked as new
                    // jobs.
                    jobFinished(this@RepetitionJobService.jobParameters, false)
                }
            })
        }
        // 委譲クラスにハンドル依頼
        receiver?.handleReceive(context)

        // True tells the system the job stays active until jobFinished is called.
        return true
    }

    /**
     *  LifeCycle メソッド
     */
    override fun onStopJob(jobParameters: JobParameters): Boolean {
        AnalyticsLogger.instance.logDebug(TAG, "start:" + "RepetitionJobService" + "#" + "onStopJob")
        // True asks the system to reschedule the interrupted job.
        return true
    }

}
