/*
 * Turns a rich push payload, given as a JSON string, into a PushMessage and hands it to
 * PushNotificationHelper for display. start is the shared entry point for onStartCommand and the
 * job service: it resets the finished flag, stores an optional callback, and runs
 * parseNotification then showNotification only for content type application/json with a non-null
 * string. Parsing checks the required keys, builds the tap intent for SplashActivity, wraps it in
 * OPEN and DELETE callback infos aimed at OriginalPushReceiver, and fills the message fields. The
 * finished flag lets finish act once per start, either invoking the callback or stopping the
 * service.
 */
package jp.co.weltalin.android.realestate.models.receiver

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import app.alert.json.JsonHelper
import app.endpoints.NotificationEvent
import app.endpoints.PushNotificationType
import app.extensions.hasNonNullValue
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.PendingIntentUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.SplashActivity
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper.PushMessage
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper.PushMessage.IntentInfo
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper.PushMessage.PictureInfo
import jp.co.weltalin.android.realestate.managers.PushNotificationHelper.PushMessage.TextInfo
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class RichPushNotifyService : Service() {

  /**
   * Set by start. When present, finish calls it instead of stopSelf, which is how the job service
   * learns that the work is done.
   */
  private var onFinish: (() -> Unit)? = null

  /**
   * プッシュ通知を表示
   * @param context
   * @param message
   */
  @Synchronized
  private fun showNotification(context: Context, message: PushMessage?) {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "notification start.");
    }
    // Both branches end in finish, so a failed parse still releases the job or service. A second
    // finish after the one in parseNotification is ignored because of the finished flag.
    if (message == null) {
      if (!AppConfig.isRelease()) {
        AnalyticsLogger.logDebug(TAG, "param is null");
      }
      finish()
    } else {
      AnalyticsLogger.sendRecvLog(context, PushNotificationType.NOTIFICATION_VALUE_RICH, null, NotificationEvent.RECV)
      PushNotificationHelper.onPushReceived(context, message)
      finish()
    }
  }

  /**
   * リッチPUSH通知の設定JSONを解析して PushMessage を返す。<br/>
   * 正常に解析できなかった場合は、null を返す。
   *
   * @param context
   * @param jsonStr
   * @return
   */
  private fun parseNotification(context: Context, jsonStr: String?): PushMessage? {
    try {
      // jsonデータの作成
      val json = JSONObject(jsonStr)
      // All three of ticker, title and text must be present and non-null; otherwise no message is
      // built and null is returned.
      val isNotificationEmpty = !(json.hasNonNullValue("ticker") && json.hasNonNullValue("title") &&
          json.hasNonNullValue("text"))
      if (isNotificationEmpty) {
        if (!AppConfig.isRelease()){
          AnalyticsLogger.logDebug(TAG, "notification item is empty.");
        }
        return null
      }
      // notification ID
      val notificationId = JsonHelper.getStringOrNull(json, "notification_id")
      // A numeric notification_id is used as given. A missing one, or one that fails toInt such as
      // "abc", falls back to NOTIFICATION_VALUE_RICH.indexOfDate().
      val id: Int = try {
        notificationId?.toInt() ?: PushNotificationType.NOTIFICATION_VALUE_RICH.indexOfDate()
      } catch (e: Exception) {
        PushNotificationType.NOTIFICATION_VALUE_RICH.indexOfDate()
      }
      // Intent 設定
      val contentIntent = createContentIntent(context, json)
      // The tap intent is serialized to JSON once, and the same string goes into both the OPEN and
      // DELETE callback infos.
      val contentIntentStr = PushNotificationHelper.intentToJson(contentIntent).toString()
      val callbackInfoContent = createCallbackInfo(context, json, contentIntentStr, true)
      val callbackInfoDelete = createCallbackInfo(context, json, contentIntentStr, false)
      // A time-based offset is added to the id: id 5 with a clock ending in 1234 ms gives 5 + 1234
      // = 1239. The sum is a Long, hence toInt.
      return buildNotification((id + (System.currentTimeMillis() % 10000)).toInt(),
          json, callbackInfoContent, callbackInfoDelete)
    } catch (e: Exception) {
      AnalyticsLogger.logError(TAG, "Exception [" + e.message + "]", e)
      // Any exception, such as malformed JSON, is logged, finishes the service, and falls through
      // to return null.
      finish()
    }
    return null
  }

  private fun buildNotification(notificationId: Int,
                                json: JSONObject,
                                callbackInfo: IntentInfo,
                                callbackInfoDelete: IntentInfo): PushMessage {
    val message = PushMessage()
    message.smallIconRes = R.mipmap.n_realestate
    message.notificationId = notificationId

    // intent
    message.contentIntentInfo = callbackInfo
    message.secondaryIntentInfo = callbackInfoDelete
    // largeIcon
    val isSuppress = isFalseValue(JsonHelper.getStringOrNull(json, "use_large_icon"))
    if (!isSuppress) {
      message.hasLargeIcon = true
      message.smallPictureUrl = JsonHelper.getStringOrNull(json, "large_icon")
    } else {
      message.hasLargeIcon = false
      message.smallPictureUrl = null
    }
    message.ticker = JsonHelper.getStringOrNull(json, "ticker")
    // DisplayInfo
    val display = message.displayInfo
    display.contentTitle = JsonHelper.getStringOrNull(json, "title")
    display.contentText = JsonHelper.getStringOrNull(json, "text")
    display.subText = JsonHelper.getStringOrNull(json, "summary")
    display.contentInfo = JsonHelper.getStringOrNull(json, "info")
    val whenStr = JsonHelper.getStringOrNull(json, "when")
    var date: Date? = null
    if (whenStr != null) {
      try {
        // The pattern uses the default locale and time zone. An unparsable when value is logged
        // and leaves whenDate null.
        date = SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(whenStr)
      } catch (e: ParseException) {
        AnalyticsLogger.logError(TAG, "date parse error. when[" + whenStr + "]" +
            " error message[" + e.message + "]", e)
      }
    }
    display.whenDate = date
    val showWhenStr = JsonHelper.getStringOrNull(json, "show_when")
    // show_when defaults to true when missing or empty. Only false, in any letter case, hides the
    // time, so "False" gives false and "no" gives true.
    if (showWhenStr == null || showWhenStr.isEmpty()) {
      display.showWhen = true
    } else {
      display.showWhen = !isFalseValue(showWhenStr)
    }
    // TextInfo
    val textInfo = TextInfo()
    // The expanded text uses big_text_title and big_text_text when present and falls back to the
    // regular title and text.
    textInfo.title = JsonHelper.getStringOrNull(json, "big_text_title") ?: JsonHelper.getStringOrNull(json, "title")
    textInfo.text = JsonHelper.getStringOrNull(json, "big_text_text") ?: JsonHelper.getStringOrNull(json, "text")
    val summary = JsonHelper.getStringOrNull(json, "summary")
    // There are three cases. A missing summary sets hasSummary false; an empty one sets hasSummary
    // true with no text; any other value sets both.
    if (summary != null) {
      textInfo.hasSummary = true
      if (summary.isEmpty()) {
        textInfo.summaryText = null
      } else {
        textInfo.summaryText = summary
      }
    } else {
      textInfo.hasSummary = false
    }
    message.textInfo = textInfo
    // PictureInfo
    val jsonPic = JsonHelper.optJSONObject(json, "big_picture")
    // pictureInfo is assigned only when big_picture is a JSON object; otherwise it is left
    // untouched.
    if (jsonPic != null) {
      val picture = PictureInfo()
      picture.title = JsonHelper.getStringOrNull(jsonPic, "title")
      val pictureUrl = JsonHelper.getStringOrNull(jsonPic, "picuture_url")
      // imageUrl is assigned only for a non-empty picuture_url value.
      if (pictureUrl != null && pictureUrl.isNotEmpty()) {
        picture.imageUrl = pictureUrl
      }
      val picSummary = JsonHelper.getStringOrNull(jsonPic, "summary")
      if (picSummary != null) {
        picture.hasSummary = true
        if (picSummary.isEmpty()) {
          picture.summaryText = null
        } else {
          picture.summaryText = picSummary
        }
      } else {
        picture.hasSummary = false
      }
      message.pictureInfo = picture
    }
    return message
  }


  /**
   * リッチPUSH通知のContentIntentの作成
   *
   * @param context
   * @param notification
   * @return
   */
  private fun createContentIntent(context: Context, notification: JSONObject): Intent {
    val sendTo = JsonHelper.getStringOrNull(notification, "send_to")
    var uri = JsonHelper.getStringOrNull(notification, "uri")
    // only "save_condition" is carried over as the send target
    var sendTarget: String? = null
    // send_to save_condition takes priority over any uri and forces the non-deeplink branch. A
    // blank uri is treated as absent.
    if (sendTo == "save_condition") {
      uri = null
      sendTarget = "save_condition"
    } else if (uri == null || uri.isBlank()) {
      uri = null
    }
    val intent = Intent(context, SplashActivity::class.java)
        .addCategory(Intent.CATEGORY_LAUNCHER)
        .setAction(Intent.ACTION_VIEW)
        .setClassName(context.applicationContext.packageName, SplashActivity::class.java.name)
        .putExtra("isNotification", "true")
    // With a uri, the intent is a deeplink that clears activities above SplashActivity. Without
    // one, it clears the whole task and carries an event type instead.
    if (uri != null && uri.isNotEmpty()) {
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
      intent.data = Uri.parse(uri)
      intent.putExtra(
          AppConfig.getEventTypeKey(),
          PushNotificationType.TAP_RICH_NOTIFICATION_DEEPLINK.code
      )
    } else {
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
      // The event type follows sendTarget. With no send target, the tap maps to
      // TAP_RICH_NOTIFICATION_SEND_TOP.
      val eventType: PushNotificationType = if (sendTarget == "save_condition") {
        PushNotificationType.TAP_RICH_NOTIFICATION_SEND_SAVE_CONDITION
      } else if (sendTarget == "bookmark_list") {
        PushNotificationType.TAP_RICH_NOTIFICATION_SEND_BOOKMARK_LIST
      } else {
        PushNotificationType.TAP_RICH_NOTIFICATION_SEND_TOP
      }
      intent.putExtra(
          AppConfig.getEventTypeKey(),
          eventType.code
      )
      // condition_id travels only with the save-condition event and is omitted when the payload
      // lacks it.
      if (eventType == PushNotificationType.TAP_RICH_NOTIFICATION_SEND_SAVE_CONDITION) {
        val conditionId = JsonHelper.getStringOrNull(notification, "condition_id")
        if (conditionId != null) {
          intent.putExtra("condition_id", conditionId)
        }
      }
    }
    return intent
  }

  /**
   * サービス終了処理
   */
  @Synchronized
  fun finish() {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "start:RichPushNotifyService#end");
    }
    // This flag makes finish act once per start, so repeated calls from a parse failure,
    // showNotification and onDestroy do not invoke the callback or stopSelf twice.
    if (finished) {
      return
    }
    if (this.onFinish != null) {
      this.onFinish?.invoke()
    } else {
      stopSelf()
    }
    finished = true
  }

  /**
   * Create IntentInfo for handling ContentIntent and DeleteIntent of PushLib.<br/>
   *
   * @param context
   * @param notification
   * @param contentIntentJsonStr
   * @param isContentIntent
   * @return
   */
  fun createCallbackInfo(context: Context,
                         notification: JSONObject,
                         contentIntentJsonStr: String,
                         isContentIntent: Boolean): IntentInfo {
    val info = IntentInfo()

    // BroadcastReceiver info
    val receiver = IntentInfo.ComponentInfo()
    receiver.packageName = context.packageName
    receiver.className = OriginalPushReceiver::class.java.name
    info.component = receiver

    // The tap broadcast updates an existing matching PendingIntent, while the dismiss broadcast
    // cancels any existing one and creates a new one.
    if (isContentIntent) {
      info.action = "jp.co.weltalin.pushpf.OPEN"
      info.pendingIntentFlags = PendingIntentUtils.addMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT)
    } else {
      info.action = "jp.co.weltalin.pushpf.DELETE"
      info.pendingIntentFlags = PendingIntentUtils.addMutabilityFlag(PendingIntent.FLAG_CANCEL_CURRENT)
    }

    // Extras
    val extras: MutableMap<String, String> = HashMap()
    // _scenario_id is copied into the extras only when the payload has it, while contentIntent is
    // always set.
    val scenarioId = JsonHelper.getStringOrNull(notification, "_scenario_id")
    if (scenarioId != null) {
      extras["_scenario_id"] = scenarioId
    }

    extras["contentIntent"] = contentIntentJsonStr
    info.extras = extras

    // PendingIntent type (1 : Activity or 2 : BroadcastReceiver)
    info.pendingIntentType = 2
    return info
  }

  /**
   * onStartCommand / onStartJob 用の処理
   *
   * @param context サービス context
   * @param contentType リッチPUSHでは application/json をセットする
   * @param jsonStr JSON形式のPUSHの内容(android.intent.extra.TEXT)
   * @param callback
   */
  fun start(context: Context, contentType: String?, jsonStr: String?, callback: (() -> Unit)? = null): Boolean {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "start:RichPushNotifyService#start");
    }
    synchronized(this@RichPushNotifyService) {
      // Resetting under the same lock that finish uses lets one instance handle a new start after
      // an earlier one has finished.
      finished = false
    }

    this.onFinish = callback

    // JSONタイプの分岐
    if ("application/json" == contentType && jsonStr != null) {
      if (!AppConfig.isRelease()) {
        AnalyticsLogger.logDebug(TAG, "execute json:$jsonStr");
      }
      showNotification(context, parseNotification(context, jsonStr))
      return true
    } else {
      if (!AppConfig.isRelease()) {
        AnalyticsLogger.logDebug(TAG, "skip");
      }
      // 対象外はサービス終了
      return false
    }
  }

  override fun onBind(intent: Intent): IBinder? {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "call onBind");
    }
    return null
  }

  override fun onDestroy() {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "call onDestroy");
    }
    // Finishing on destroy ensures a pending callback still runs; if finish already ran, it does
    // nothing.
    finish()
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!AppConfig.isRelease()) {
      AnalyticsLogger.logDebug(TAG, "call onStartCommand");
    }
    val context = applicationContext
    val contentType = intent?.type
    val jsonStr = intent?.extras?.getString(Intent.EXTRA_TEXT)
    val isFinish = start(context, contentType, jsonStr)
    // start returns false for a null intent, a non-JSON type or a missing EXTRA_TEXT, so the
    // service stops itself here. A true result has already finished inside showNotification.
    if (!isFinish) {
      finish()
    }
    return START_STICKY_COMPATIBILITY
  }

  private fun isFalseValue(str: String?): Boolean {
    // Matches false case-insensitively using the root locale. A null gives false, so a missing key
    // never counts as false.
    return "false" == str?.lowercase(Locale.ROOT)
  }

  /**
   * Written under the instance lock, through the synchronized finish and the synchronized block in
   * start.
   */
  private var finished = false

  companion object {
    private val TAG = RichPushNotifyService::class.java.simpleName
    private val CLASS_NAME = RichPushNotifyService::class.java.canonicalName ?: ""

    fun getClassName(): String {
      return CLASS_NAME
    }
  }

}
