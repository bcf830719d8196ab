/*
 * Shows new-arrival notifications when they are enabled, then books the next periodic runs.
 * handleReceive is the shared entry point. RepetitionJobService calls it directly after setting a
 * callback, and onReceive calls it for broadcasts with no action, which are the alarms
 * RepetitionService books. After notifying, a debug preference chooses between DebugFragment's
 * scheduling and startRepetition. startRepetition either invokes the callback on API 26+ or starts
 * RepetitionService with the three next times.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.content.Context
import android.content.Intent
import android.os.Build

import app.notification.NewArrivalNotifier
import app.push.PushBroadcastReceiver
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.CipherHelper

import app.search4.AppConfig

import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.views.DebugFragment

/**
 * Repetition service receiver.
 */
class RepetitionReceiver: PushBroadcastReceiver() {

    companion object {
        private val TAG = RepetitionReceiver::class.java.simpleName
    }

    /**
     * Set through setCallback, and read only in startRepetition on API 26 and later, where nothing
     * is scheduled if it is null.
     */
    private var callback: RepetitionReceiverCallback? = null

    interface RepetitionReceiverCallback {
        fun onCallback()
    }

    /**
     * Callback
     */
    fun setCallback(callback: RepetitionReceiverCallback) {
        this.callback = callback
    }

    /**
     * プッシュ通知
     */
    private fun showNotification(context: Context) {
        // Without the internet permission check passing, no notification is built.
        if (CipherHelper.instance.hasInternetPermission(context)) {
            val notifier = NewArrivalNotifier(context)
            notifier.loadSavedConditions(true)
            notifier.notifyByScenario()
        }
    }

    /**
     * 定期実行スケジュールを開始する
     */
    private fun startRepetition(context: Context) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Android 8.0 以上はコールバックに委譲
            callback?.onCallback()
        } else {
            // 次回のアラームセット
            val intent = Intent(context, RepetitionService::class.java).apply {
                // The action must equal AppConfig.nextKey, because RepetitionService books alarms
                // only for intents that carry it.
                action = AppConfig.nextKey
                // These extra keys must match the ones RepetitionService reads, or it finds -1 and
                // books nothing for that slot.
                putExtra("time_schedule_8H_15", RepetitionService.getMorningSchedule().timeInMillis)
                putExtra("time_schedule_12H_15", RepetitionService.getNoonSchedule().timeInMillis)
                putExtra("time_schedule_18H", RepetitionService.getEveningSchedule().timeInMillis)
            }
            context.startService(intent)
        }
    }

    /**
     * 受信
     */
    fun handleReceive(context: Context) {
        try {
            val databaseManager = DatabaseManager(context)
            // If the database cannot be opened for writing, the notification step is skipped
            // without logging.
            if (databaseManager.openWritableDatabase()) {
                val appConditionTable = databaseManager.cityStore
                // Both the appoint flag and the all flag must be on for a notification.
                if (appConditionTable.isPushAppointEnabled && appConditionTable.isPushAllEnabled) {
                    showNotification(context)
                }
            }
        } catch (e: Exception) {
            // The error is logged and swallowed, so the rescheduling below still runs after a
            // notification failure.
            AnalyticsLogger.instance.logError(RepetitionReceiver::class.java.name, "### Error message:${e.message}", e)
        }

        val prefs = AppPrefs.getPreferences(context)

        // 定期実行スケジュールを開始する
        if (prefs.getBoolean(DebugFragment.helper.pushRepeatKey, false)) {
            // 定期実行のON/OFF
            DebugFragment.helper.scheduleAllRepetitions(context)
        } else {
            // Runs only when the debug repeat preference is off or missing.
            this.startRepetition(context)
        }
    }

    /**
     * ブロードキャスト受信
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // A broadcast with an action goes to the base push handling. A broadcast without one is
        // treated as a repetition alarm, because the alarms booked by RepetitionService send an
        // intent with no action.
        if (action != null) {
            // ブロードキャストメッセージ
            super.onReceive(context, intent)

        } else {
            // 定期実行アラーム
            this.handleReceive(context)

        }
    }

}
