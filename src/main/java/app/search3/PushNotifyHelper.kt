/*
 * Turns incoming push data and notification interactions into local notifications, background work
 * and analytics events. handleMessageData checks the stored push settings, then routes on
 * substrings of payloadType: new-arrival checks, notifications that open a web view or a property
 * detail screen through SplashActivity, or rich payloads handed to a job or service.
 * handleNotification and openContentIntent handle dismissal and tapping of a posted notification.
 * Each analytics event is posted to the main looper through the private companion senders. The
 * scenario id falls back to "other" for dismiss and open events, but to an empty string for
 * received messages.
 */
package app.search3

import android.annotation.TargetApi
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import app.util2.PendingIntentUtils
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import app.endpoints.NotificationEvent
import app.endpoints.PushNotificationType
import app.notification.NewArrivalNotifier
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.PushPayloadUtils
import com.google.firebase.messaging.RemoteMessage
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.SplashActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper
import jp.co.weltalin.android.realestate.models.receiver.RichPushNotifyJobService
import jp.co.weltalin.android.realestate.models.receiver.RichPushNotifyService
import org.json.JSONObject

class PushNotifyHelper {

    fun handleNotification(context: Context?, intent: Intent?) {
        // A missing intent, extras or context ends the call silently.
        if (intent == null) { return }
        val bundle = intent.extras ?: return
        if (context == null) return
        // A missing or empty _scenario_id becomes "other"; a real one is also traced.
        val scenarioId = bundle.getString("_scenario_id")
                .takeUnless { it.isNullOrEmpty() }
                ?.also { AnalyticsLogger.traceMethodMessage(TAG, "###### scenarioId:$it") }
                ?: "other"
        // The dismiss event is posted to the main thread rather than sent inline.
        Handler(Looper.getMainLooper()).post {
            sendDismissEvent(context, scenarioId)
        }
    }

    fun openContentIntent(context: Context?, intent: Intent?) {
        if (intent == null) { return }
        val bundle = intent.extras ?: return
        if (context == null) return
        // The extra holds a serialized Intent that PushNotificationHelper.jsonToIntent turns back
        // into the intent to launch. The local intent shadows the parameter.
        val jsonString = bundle.getString("contentIntent")
        try {
            var intent = PushNotificationHelper.jsonToIntent(JSONObject(jsonString))

            val scenarioId = bundle.getString("_scenario_id")
                    .takeUnless { it.isNullOrEmpty() }
                    ?.also { AnalyticsLogger.traceMethodMessage(TAG, "###### scenarioId:$it") }
                    ?: "other"
            // The open event is queued before startActivity, so it is still sent if the launch
            // throws. A parse failure earlier skips both the event and the launch, and the catch
            // below swallows every exception.
            Handler(Looper.getMainLooper()).post {
                sendOpenEvent(context, scenarioId)
            }

            context.startActivity(intent)
        } catch (e: Exception){
        }

    }

    fun handleMessageData(context: Context?, messageData: Map<String, String>?) {
        if (context == null || messageData == null) { return }
        val databaseManager = DatabaseManager(context)
        // Nothing happens unless the database opens for writing and the global push switch is on.
        if (!databaseManager.openWritableDatabase()) { return }
        if (!databaseManager.cityStore.isPushAllEnabled) { return }
        // Unlike the other entry points, a missing scenario id becomes an empty string here.
        val scenarioId = messageData.get("_scenario_id") ?: ""
        val payloadType = messageData.get("payloadType")
        // With no payloadType there is neither a notification nor a receive event.
        if (payloadType.isNullOrEmpty()) {
            return
        }

        // Branches are tried in order on substrings, so "webviewdetail" takes the webview branch.
        // A checknew payload that fails the appointment switch or internet permission check falls
        // through to the later checks.
        if (payloadType!!.contains("checknew") && databaseManager.cityStore.isPushAppointEnabled && CipherHelper.hasInternetPermission(context)) {
            val notifier = NewArrivalNotifier(context)
            notifier.setScenarioId(scenarioId)
            notifier.loadSavedConditions(false)
        } else if (payloadType.contains("webview")) {
            val message = messageData.get("message")
            // Without a webviewUrl the whole method returns here, so no notification is shown and
            // no receive event is sent.
            val webviewUrl = messageData.get("webviewUrl") ?: return


            val icon = R.mipmap.n_realestate
            // This value is both the notification id and the PendingIntent request code. Repeating
            // it replaces the shown notification and, with FLAG_UPDATE_CURRENT, refreshes the
            // pending intent's extras.
            val notificationValue = PushNotificationType.NOTIFICATION_VALUE_SAVED_CONDITIONS.indexOfDate()
            val title = "Example Homes"

            val urlString = "yjrealestate://webview?url=$webviewUrl"
            // The deep link travels as the intent data while the component is pinned to
            // SplashActivity. NEW_TASK is needed because the context need not be an Activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString), context, SplashActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.setClassName(context.getApplicationContext().getPackageName(), SplashActivity::class.java.getName())

            showPushNotification(context, notificationValue, title, message, icon, intent, scenarioId)

        } else if (payloadType.contains("detail")){
                    val message = messageData.get("message")
                    val estateType = messageData.get("estateType")
                    val bid = messageData.get("bid")
                    // Builds a per-type detail link: estateType "rent" with bid "123" yields
                    // rent/detail?bid=123. An empty bid, a null type or an unknown type gives
                    // null.
                    val detailUrl = if (!bid.isNullOrEmpty() && estateType != null) {
                        when (estateType) {
                            "newman" -> "yjrealestate://newmansion/detail?bid=$bid"
                            "newhou" -> "yjrealestate://newhouse/detail?bid=$bid"
                            "usedman" -> "yjrealestate://usedmansion/detail?bid=$bid"
                            "usedhou" -> "yjrealestate://usedhouse/detail?bid=$bid"
                            "land" -> "yjrealestate://land/detail?bid=$bid"
                            "rent" -> "yjrealestate://rent/detail?bid=$bid"
                            else -> null
                        }
                    } else { null }

                    val icon = R.mipmap.n_realestate
                    val notificationValue = PushNotificationType.NOTIFICATION_VALUE_SAVED_CONDITIONS.indexOfDate()
                    val title = "Example Homes"
                    // A null link falls back to the top screen, so a notification is still shown.
                    val urlString = detailUrl ?: "yjrealestate://top/"
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlString), context, SplashActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.setClassName(context.getApplicationContext().getPackageName(), SplashActivity::class.java.getName())
                    showPushNotification(context, notificationValue, title, message, icon, intent, scenarioId)

        } else if (payloadType!!.contains("rich")) {
            // Any failure in conversion or hand-off is swallowed, and the receive event below is
            // still sent.
            try {
                // The whole data map becomes JSON, with _scenario_id set to the resolved id
                // (possibly empty), and is flattened before hand-off.
                val jsonObj = JSONObject(messageData)
                jsonObj.put("_scenario_id", scenarioId)
                val jsonStr = jsonObj.toString()
                val jsonFlatStr = PushPayloadUtils.flattenPayload(jsonStr)

                // From Android 8.0 starting a background service is restricted, so a job is
                // scheduled instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scheduleRichPushJob(context, jsonFlatStr)
                } else {
                    startRichPushService(context, jsonFlatStr)
                }
            } catch (e: Exception) {
            }
        }

        // checknew 以外は受信イベントを送信する
        if(!payloadType.contains("checknew")) {
            // The receive event goes out for every payload without "checknew", including types
            // that matched no branch.
            Handler(Looper.getMainLooper()).post {
                sendRecvEvent(context, scenarioId)
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun scheduleRichPushJob(context: Context, jsonString: String) {
        val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
        // The job id comes from AppConfig.rankSecond, so scheduling again before the previous job
        // runs replaces that job.
        val jobInfo = JobInfo.Builder(AppConfig.rankSecond, ComponentName(context.getPackageName(), RichPushNotifyJobService::class.java.getCanonicalName() ?: ""))

        val extras = PersistableBundle()
        extras.putString("type", "application/json")
        // The receiving job service reads the flattened JSON under "jsonStr".
        extras.putString("jsonStr", jsonString)
        // The job waits at least 1 second, must run within 60 seconds and needs any network
        // connection.
        val job = jobInfo.setExtras(extras)
                .setMinimumLatency(1000L)
                .setOverrideDeadline(60000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
        jobScheduler.schedule(job)
    }

    private fun startRichPushService(context: Context, jsonString: String) {
        // On older Android the JSON travels as EXTRA_TEXT with an application/json type, and the
        // service's class name serves as the action.
        val intent = Intent(context, RichPushNotifyService::class.java)
                .setAction(RichPushNotifyService.getClassName())
                .setType("application/json")
                .putExtra(Intent.EXTRA_TEXT, jsonString)
        context.startService(intent)
    }

    companion object {

        private val TAG = PushNotifyHelper::class.java.getSimpleName()

        /**
         * Posts a notification that starts the given intent (with the scenario id) when tapped.
         */
        fun showPushNotification(context: Context, notificationId: Int, title: String, message: String?, iconRes: Int, intent: Intent, scenarioId: String) {
            // The package name doubles as the only channel id. Creating a channel that already
            // exists makes no new one, so this runs on every post.
            val channelId = context.packageName
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
            }
            // Stored as "scenario_id", without the leading underscore used in push data.
            intent.putExtra("scenario_id", scenarioId)
            val pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntentUtils.addMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT))
            // Auto-cancel removes the notification once it is tapped.
            val notification = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(iconRes)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build()
            manager.notify(notificationId, notification)
        }

        fun logMessage(message: RemoteMessage?) {
            // Debug output is written only in non-release builds; a null message is logged rather
            // than skipped.
            if (!AppConfig.isRelease) {
                if (message == null) {
                    AnalyticsLogger.logDebug(TAG, "message is null")
                } else {
                    AnalyticsLogger.logDebug(TAG, "message.data:" + message.data)

                    AnalyticsLogger.logDebug(TAG, "message.notification.title:" + message.notification?.title)
                    AnalyticsLogger.logDebug(TAG, "message.notification.body:" + message.notification?.body)
                    AnalyticsLogger.logDebug(TAG, "message.notification.link:" + message.notification?.link)
                }
            }
        }

        /**
         * The three senders differ only in the NotificationEvent passed to sendRecvLog inside the
         * scenario-log callback.
         */
        private fun sendDismissEvent(context: Context, scenarioId: String) {
            AnalyticsLogger.sendPushScenarioLog(context, scenarioId, { builder ->
                AnalyticsLogger.sendRecvLog(context, PushNotificationType.NOTIFICATION_COMMON_EVENT, builder, NotificationEvent.DISMISS)
            })
        }

        private fun sendOpenEvent(context: Context, scenarioId: String) {
            AnalyticsLogger.sendPushScenarioLog(context, scenarioId, { builder ->
                AnalyticsLogger.sendRecvLog(context, PushNotificationType.NOTIFICATION_COMMON_EVENT, builder, NotificationEvent.OPEN)
            })
        }

        private fun sendRecvEvent(context: Context, scenarioId: String){
            AnalyticsLogger.sendPushScenarioLog(context, scenarioId, { builder ->
                AnalyticsLogger.sendRecvLog(context, PushNotificationType.NOTIFICATION_COMMON_EVENT, builder, NotificationEvent.RECV)
            })
        }

    }

}
