/*
 * Computes the next daily 8:15, 12:15 and 18:00 times and, below Android 8.0, books exact alarms
 * that broadcast to RepetitionReceiver. RepetitionReceiver starts this IntentService with the
 * AppConfig.nextKey action and the three times as extras. onHandleIntent passes the intent to
 * scheduleAlarms, which books one alarm per valid time under its own request code. On API 26 and
 * later it books nothing, and RepetitionJobService uses the same getters with JobScheduler.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.app.AlarmManager
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import app.util2.PendingIntentUtils

import app.search4.AppConfig

import java.util.Calendar

/**
 * Repetition service.
 */
class RepetitionService : IntentService(TAG) {

    companion object {
        private val TAG = RepetitionService::class.java.simpleName

        /**
         * 定期スケジュール
         * 毎日8時15分
         */
        fun getMorningSchedule(): Calendar {
            // Today's date with the clock set to 08:15:00.000; e.g. at 09:00 that time has passed,
            // so the result is 08:15 tomorrow.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar[Calendar.HOUR_OF_DAY] = 8
            calendar[Calendar.MINUTE] = 15
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            // The comparison uses <=, so a call at exactly 08:15:00.000 also moves to the next
            // day.
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return calendar
        }

        /**
         * 定期スケジュール
         * 毎日12時15分
         */
        fun getNoonSchedule(): Calendar {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar[Calendar.HOUR_OF_DAY] = 12
            calendar[Calendar.MINUTE] = 15
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return calendar
        }

        /**
         * 定期スケジュール
         * 毎日18時00分
         */
        fun getEveningSchedule(): Calendar {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = System.currentTimeMillis()
            calendar[Calendar.HOUR_OF_DAY] = 18
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0

            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return calendar
        }
    }

    /**
     * 次回のアラームをセットする
     */
    private fun scheduleAlarms(intent: Intent) {
        // Returns at once on API 26 and later, where scheduling is done by job callbacks.
        if (Build.VERSION.SDK_INT >= 26) {
            return

        } else {
            // -1 marks a missing extra; scheduleAlarmIfSet skips any time not above zero.
            val morning = intent.getLongExtra("time_schedule_8H_15", -1)
            val noon = intent.getLongExtra("time_schedule_12H_15", -1)
            val evening = intent.getLongExtra("time_schedule_18H", -1)
            // Request codes 1, 2 and 0 keep the three PendingIntents distinct, so one alarm does
            // not replace another.
            this.scheduleAlarmIfSet(intent, morning, 1)
            this.scheduleAlarmIfSet(intent, noon, 2)
            this.scheduleAlarmIfSet(intent, evening, 0)
        }
    }

    /**
     * AlarmManager
     */
    private fun scheduleAlarmIfSet(intent: Intent, time: Long, requestCode: Int) {
        val action = intent.action
        // An alarm is booked only when the action is AppConfig.nextKey and the time is positive.
        if (AppConfig.nextKey == action && time > 0) {
            // ペンディングありのアラーム
            val bcIntent = Intent(applicationContext, RepetitionReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(this, requestCode, bcIntent, PendingIntentUtils.addMutabilityFlag(0))

            val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time
            this.setExactAlarm(alarmManager, calendar, pendingIntent)
        }
    }

    /**
     * 正確なアラーム : setExactAndAllowWhileIdle
     */
    private fun setExactAlarm(alarmManager: AlarmManager, calendar: Calendar, pendingIntent: PendingIntent) {
        // RTC fires at wall-clock time, matching the millis from the Calendar, and the alarm may
        // still fire while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
    }

    /**
     * エントリポイント
     */
    override fun onHandleIntent(intent: Intent?) {
        // A null intent, possible for IntentService, is ignored.
        intent ?: return
        this.scheduleAlarms(intent)
    }
}
