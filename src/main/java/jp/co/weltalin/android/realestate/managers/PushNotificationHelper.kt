/*
 * Turns an incoming push message into a posted Android notification, waiting first for up to two
 * image downloads. processPushMessage converts the serializable PushMessage into a mutable
 * NotificationData and starts the downloads through ApiClientHolder. SmallIconCallback and
 * LargeIconCallback write their results into that same NotificationData and call
 * notifyFromCallback. Two flags gate the synchronized readiness check: pushOpen and
 * BigPictureParams.bitmapLoaded. The notification is posted once neither download is still
 * pending, whether each download succeeded or failed. jsonToIntent and intentToJson separately
 * convert intents to and from JSON.
 */
package jp.co.weltalin.android.realestate.managers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews
import app.util2.PendingIntentUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.pushpf.util.PushException
import app.push.PushNotificationHelper as PushNotificationPoster
import java.io.Serializable
import java.util.Date
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PushNotificationHelper {
    private val TAG = PushNotificationHelper::class.java.simpleName

    /**
     * Serves both as the notification channel id and as the package of the component that the open
     * intent targets.
     */
    private const val PACKAGE_NAME = "jp.co.weltalin.android.realestate"

    /**
     * Copies the push message field by field into a fresh NotificationData. It may leave pushOpen
     * or bitmapLoaded false when a download is started; the matching callback later sets it to
     * true. The callbacks hold the returned object, so they mutate the same instance that
     * processPushMessage checks.
     */
    private fun buildNotificationData(context: Context, src: PushMessage): NotificationData {
        // May be null, and is passed as-is to both download requests.
        val cacheDir = context.cacheDir?.absolutePath
        val data = NotificationData()
        // The content intent is kept both as a plain Intent (its extras later go into the open
        // intent) and wrapped in a PendingIntent.
        src.contentIntentInfo?.let {
            val intent = createIntent(it)
            data.contentIntent = intent
            data.contentPendingIntent = createPendingIntent(context, src.notificationId, intent, it)
        }
        // A second Intent is built for the PendingIntent, so extrasIntent and the Intent wrapped
        // in deletePendingIntent are separate instances.
        src.secondaryIntentInfo?.let {
            data.extrasIntent = createIntent(it)
            data.deletePendingIntent = createPendingIntent(context, src.notificationId, createIntent(it), it)
        }
        data.smallIconRes = src.smallIconRes
        // Defaults to ready; it is only cleared below when a small picture URL has to be
        // downloaded.
        data.pushOpen = true
        if (src.hasLargeIcon) {
            // The app icon is the fallback large icon. A successful small-picture download
            // replaces it, and a failed one leaves it in place.
            val bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_realestate)

            data.largeIcon = bitmap

            val smallPictureUrl = src.smallPictureUrl

            if (smallPictureUrl.isNullOrEmpty()) {
                data.pushOpen = true
            } else {
                // Holds the notification back until SmallIconCallback reports either outcome and
                // sets pushOpen back to true.
                data.pushOpen = false
                val listener = SmallIconCallback(data, context, ApiClientHolder.getTag())
                OkHttpCommonManager.RequestParam().apply {
                    this.cacheDir = cacheDir
                    url = smallPictureUrl
                    callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE_WORKER_THREAD
                    this.listener = listener
                    requestName = "プッシュアイコン画像取得"
                }.let {
                    ApiClientHolder.sendRequest(it)
                }
            }
        }
        data.notificationId = src.notificationId
        data.ticker = src.ticker
        data.autoCancel = src.autoCancel
        data.visibility = src.visibility
        src.displayInfo.let {
            data.contentInfo.contentTitle = it.contentTitle
            data.contentInfo.contentText = it.contentText
            data.contentInfo.subText = it.subText
            data.contentInfo.contentInfo = it.contentInfo
            data.contentInfo.whenDate = it.whenDate
            data.contentInfo.showWhen = it.showWhen
        }
        src.textInfo?.let {
            val bigTextParams = NotificationData.BigTextParams()
            bigTextParams.text = it.text
            bigTextParams.title = it.title
            bigTextParams.summaryText = it.summaryText
            bigTextParams.hasSummary = it.hasSummary
            data.bigTextParams = bigTextParams
        }
        // Without pictureInfo, bigPictureParams stays null, and the readiness check treats the
        // picture as already loaded.
        src.pictureInfo?.let {
            val bigPictureParams = NotificationData.BigPictureParams()
            bigPictureParams.bitmap = null
            bigPictureParams.title = it.title
            bigPictureParams.summaryText = it.summaryText
            bigPictureParams.hasSummary = it.hasSummary
            // Only null counts as no image here. An empty URL still starts a request, unlike the
            // isNullOrEmpty test used for smallPictureUrl.
            if (it.imageUrl != null) {
                bigPictureParams.bitmapLoaded = false
                val listener = LargeIconCallback(bigPictureParams, context, data, ApiClientHolder.getTag())
                OkHttpCommonManager.RequestParam().apply {
                    this.cacheDir = cacheDir
                    url = it.imageUrl
                    callbackType = OkHttpCommonManager.CallbackType.CALLBACK_PICTURE_WORKER_THREAD
                    this.listener = listener
                    requestName = "プッシュ大画像取得"
                }.let {
                    ApiClientHolder.sendRequest(it)
                }
            } else {
                // With no image to fetch, the picture is marked loaded at once, so it never blocks
                // posting.
                bigPictureParams.bitmapLoaded = true
            }
            data.bigPictureParams = bigPictureParams
        }
        return data
    }

    /**
     * Builds a plain Intent from IntentInfo. The component is set only when both packageName and
     * className are non-empty; for example, a packageName with an empty className leaves the
     * component unset.
     */
    private fun createIntent(intentInfo: PushMessage.IntentInfo): Intent {
        val intent = Intent()
        intentInfo.component?.let {
            val packageName = it.packageName?.takeIf { it.isNotEmpty() }
            val className = it.className?.takeIf { it.isNotEmpty() }
            // パッケージ名かクラス名が空の場合はcomponentを設定しない
            if (packageName != null && className != null) {
                val componentName = ComponentName(packageName, className)
                intent.component = componentName
            }
        }
        intentInfo.action?.let { intent.action = it }
        intentInfo.dataUri?.let { intent.data = Uri.parse(it) }
        // The flags are assigned, not OR-ed, so this replaces any flags on the new Intent with
        // intentFlags; the default is 0.
        intent.flags = intentInfo.intentFlags
        intentInfo.categories?.let {
            it.forEach { category ->
                intent.addCategory(category)
            }
        }
        intentInfo.extras?.let {
            it.forEach { map ->
                intent.putExtra(map.key, map.value)
            }
        }
        return intent
    }

    /**
     * Uses notificationId as the request code for the content and delete PendingIntents alike. The
     * stored flags are passed through PendingIntentUtils.addMutabilityFlag. Any pendingIntentType
     * other than the three constants yields null, which leaves that action unset on the
     * notification.
     */
    private fun createPendingIntent(context: Context, notificationId: Int, content: Intent, intentInfo: PushMessage.IntentInfo): PendingIntent? {
        return when (intentInfo.pendingIntentType) {
            PushMessage.IntentInfo.PENDING_INTENT_BROADCAST -> {
                PendingIntent.getBroadcast(context, notificationId, content, PendingIntentUtils.addMutabilityFlag(intentInfo.pendingIntentFlags))
            }
            PushMessage.IntentInfo.PENDING_INTENT_ACTIVITY -> {
                PendingIntent.getActivity(context, notificationId, content, PendingIntentUtils.addMutabilityFlag(intentInfo.pendingIntentFlags))
            }
            PushMessage.IntentInfo.PENDING_INTENT_SERVICE -> {
                PendingIntent.getService(context, notificationId, content, PendingIntentUtils.addMutabilityFlag(intentInfo.pendingIntentFlags))
            }
            else -> null
        }
    }

    /**
     * Checks and posts under the object's lock, so that the build path and the download callbacks
     * do not interleave this check. For example, with both a small picture and a big picture
     * pending, the first call sees pushOpen false. Whichever callback comes first flips only its
     * own flag. The second callback finds both flags set and posts.
     */
    @Synchronized
    private fun showNotificationIfReady(context: Context, data: NotificationData) {
        val bigPictureParams = data.bigPictureParams
        if (data.pushOpen && (bigPictureParams == null || bigPictureParams.bitmapLoaded)) {
            showNotification(context, data)
        }
    }

    /**
     * Public entry point for a received push, delegating straight to processPushMessage.
     */
    fun onPushReceived(context: Context, param: PushMessage) {
        processPushMessage(context, param)
    }

    /**
     * JSON形式の表現からIntentを生成する
     * intentToJsonのDeserializer
     */
    @Throws(JSONException::class)
    fun jsonToIntent(root: JSONObject): Intent {
        // Reads only the keys that are present, so an empty JSON object gives an empty Intent. The
        // component is set only when both className and packageName exist.
        val intent = Intent()
        if (root.has("component")) {
            val component = root.getJSONObject("component")
            if (component.has("className") && component.has("packageName")) {
                val className = component.getString("className")
                val packageName = component.getString("packageName")
                val componentName = ComponentName(packageName, className)
                intent.component = componentName
            }
        }
        if (root.has("action")) {
            intent.action = root.getString("action")
        }
        if (root.has("data")) {
            intent.data = Uri.parse(root.getString("data"))
        }
        if (root.has("flags")) {
            intent.flags = root.getInt("flags")
        }
        if (root.has("categories")) {
            val categories = root.getJSONArray("categories")
            val categoriesLength = categories.length()
            for (cnt in 0 until categoriesLength) {
                intent.addCategory(categories.getString(cnt))
            }
        }
        // Every extra is read back with getString, which coerces numbers and booleans to text. A
        // value written by intentToJson as 5 therefore returns as the string "5".
        if (root.has("extras")) {
            val extras = root.getJSONObject("extras")
            for (key in extras.keys()) {
                intent.putExtra(key, extras.getString(key))
            }
        }
        return intent
    }

    /**
     * Intentを JSON形式で表現を生成する
     *
     * @throws JSONException
     */
    @Throws(JSONException::class)
    fun intentToJson(intent: Intent?): JSONObject {
        val obj = JSONObject()
        // A null intent is represented as an empty object, which jsonToIntent turns back into an
        // empty Intent.
        if (intent == null) {
            return obj
        }
        intent.apply {
            val component = this.component
            val action = this.action
            val extras = this.extras
            val data = this.data
            val flags = this.flags
            val categories = this.categories
            if (component != null) {
                val objComponent = JSONObject()
                objComponent.put("packageName", component.packageName)
                objComponent.put("className", component.className)
                obj.put("component", objComponent)
            }
            if (action != null) {
                obj.put("action", action)
            }
            if (data != null) {
                obj.put("data", data.toString())
            }
            // The flags are always written, even when 0. Categories and extras are written only
            // when the intent has them.
            obj.put("flags", flags)
            if (categories != null) {
                val categoryArray = JSONArray()
                for (category in categories) {
                    categoryArray.put(category)
                }
                obj.put("categories", categoryArray)
            }
            if (extras != null) {
                val objExtras = JSONObject()
                for (key in extras.keySet()) {
                    objExtras.put(key, extras[key])
                }
                obj.put("extras", objExtras)
            }
        }
        return obj
    }

    /**
     * Posts right away with no readiness check, so any image still downloading is simply left out.
     */
    fun showNotification(context: Context, param: NotificationData) {
        postNotification(context, param)
    }

    /**
     * Builds the notification from NotificationData, ensures its channel exists on Android O and
     * later, and hands the builder to the aliased app.push helper. That helper also receives an
     * open intent and a delete intent. The open intent targets TopActivity and carries the content
     * intent's extras; the delete intent carries the secondary intent's extras.
     */
    private fun postNotification(context: Context, data: NotificationData) {
        val manager = PushNotificationPoster(context)
        val channelId = PACKAGE_NAME

        // The builder is created for the same channel id that is registered below.
        val builder = manager.createNotificationBuilder(channelId).apply {
            setSmallIcon(data.smallIconRes)
            setContentIntent(data.contentPendingIntent)
            setDeleteIntent(data.deletePendingIntent)
            setAutoCancel(data.autoCancel)
            setLargeIcon(data.largeIcon)
            setTicker(data.ticker)
            setContentTitle(data.contentInfo.contentTitle)
            setContentText(data.contentInfo.contentText)
            setSubText(data.contentInfo.subText)
            setContentInfo(data.contentInfo.contentInfo)
            setShowWhen(data.contentInfo.showWhen)
            setVisibility(data.visibility)
            this.setCustomContentView(data.customContentView)
            this.setCustomBigContentView(data.customBigContentView)
            // Without whenDate, the builder keeps whatever timestamp it already had.
            data.contentInfo.whenDate?.let { setWhen(it.time) }
            // When both a big-text style and a loaded picture exist, the later setStyle call
            // replaces the text style, so the picture wins.
            data.bigTextParams?.let { bigTextParams ->
                val builderStyle = Notification.BigTextStyle()
                builderStyle.setBigContentTitle(bigTextParams.title).bigText(bigTextParams.text)
                if (bigTextParams.hasSummary) {
                    builderStyle.setSummaryText(bigTextParams.summaryText)
                }
                setStyle(builderStyle)
            }
            // When the picture download failed or was never needed, the style stays big-text if
            // one was set, otherwise the notification has no expanded style.
            data.bigPictureParams?.let bigPictureParams@{ bigPictureParams ->
                if (bigPictureParams.bitmap == null) {
                    return@bigPictureParams
                }
                val builderStyle = Notification.BigPictureStyle()
                builderStyle.setBigContentTitle(bigPictureParams.title)
                builderStyle.bigPicture(bigPictureParams.bitmap)
                if (bigPictureParams.hasSummary) {
                    builderStyle.setSummaryText(bigPictureParams.summaryText)
                }
                setStyle(builderStyle)
            }

        }

        // Notification channels exist only from Android O. The channel is registered on every
        // post, under the app name with default importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = Color.GREEN
            channel.setShowBadge(true)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }

        // The open intent copies the content intent's extras and adds isPushOpen = true. It always
        // targets TopActivity with SINGLE_TOP and CLEAR_TOP, whatever component the push message
        // named.
        val contentIntent = data.contentIntent
        val openIntent = Intent()
        if (contentIntent != null) {
            openIntent.putExtras(contentIntent)
        }
        openIntent.putExtra("isPushOpen", true)
        openIntent.flags = (Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        openIntent.component = ComponentName(PACKAGE_NAME, "jp.co.weltalin.android.realestate.TopActivity")
        manager.setOpenIntent(openIntent)

        // The delete intent takes its extras from the secondary intent but its component from the
        // content intent. Without a content intent, its component is null.
        val deleteIntent = Intent()
        val extrasIntent = data.extrasIntent
        if (extrasIntent != null) {
            deleteIntent.putExtras(extrasIntent)
        }
        deleteIntent.component = contentIntent?.component
        manager.setDeleteIntent(deleteIntent)

        // The same notificationId is passed for both of the helper's id arguments.
        try {
            manager.showNotification(data.notificationId, data.notificationId, builder)
        } catch (e: PushException) {
            // プッシュ通知の生成に失敗した場合はエラーとしない
        }
    }

    /**
     * Builds the data, which may start downloads, and immediately tries to post. The attempt does
     * nothing if a download is still pending.
     */
    fun processPushMessage(context: Context, srcParam: PushMessage) {
        showNotificationIfReady(context, buildNotificationData(context, srcParam))
    }

    /**
     * Called by the download callbacks after they update the shared NotificationData.
     */
    fun notifyFromCallback(context: Context, data: NotificationData) {
        showNotificationIfReady(context, data)
    }

    /**
     * The serializable input describing one push notification, including its display text,
     * intents, optional expanded styles and image URLs.
     */
    class PushMessage : Serializable {
        class IntentInfo : Serializable {
            class ComponentInfo : Serializable {
                var packageName: String? = null
                var className: String? = null

                companion object
            }

            var component: ComponentInfo? = null
            var action: String? = null
            var dataUri: String? = null
            var intentFlags: Int = 0
            var categories: List<String>? = null
            var extras: Map<String, String>? = null
            /**
             * Unless set otherwise, the PendingIntent launches an activity, and its flags start
             * from FLAG_ACTIVITY_NEW_TASK with the mutability flag added.
             */
            var pendingIntentType: Int = PENDING_INTENT_ACTIVITY
            var pendingIntentFlags: Int = PendingIntentUtils.addMutabilityFlag(Intent.FLAG_ACTIVITY_NEW_TASK)

            companion object {
                const val PENDING_INTENT_ACTIVITY: Int = 0
                const val PENDING_INTENT_SERVICE: Int = 1
                const val PENDING_INTENT_BROADCAST: Int = 2
            }
        }

        class DisplayInfo : Serializable {
            var contentTitle: String? = null
            var contentText: String? = null
            var subText: String? = null
            var contentInfo: String? = null
            var whenDate: Date? = null
            var showWhen: Boolean = true

            companion object
        }

        class TextInfo : Serializable {
            var text: String? = null
            var title: String? = null
            var summaryText: String? = null
            var hasSummary: Boolean = true

            companion object
        }

        class PictureInfo : Serializable {
            var imageUrl: String? = null
            var title: String? = null
            var summaryText: String? = null
            var hasSummary: Boolean = true

            companion object
        }

        var contentIntentInfo: IntentInfo? = null
        var secondaryIntentInfo: IntentInfo? = null
        var smallIconRes: Int = 0
        /**
         * When false, no large icon is set and smallPictureUrl is ignored, even if it is present.
         */
        var hasLargeIcon: Boolean = true
        var smallPictureUrl: String? = null
        var notificationId: Int = 0
        var ticker: String? = null
        var autoCancel: Boolean = true
        var visibility: Int = Notification.VISIBILITY_PUBLIC
        var displayInfo: DisplayInfo = DisplayInfo()
        var textInfo: TextInfo? = null
        var pictureInfo: PictureInfo? = null

        companion object
    }

    /**
     * Mutable state shared between the build step, the download callbacks and posting.
     */
    class NotificationData {

        class BigTextParams {
            var text: String? = null
            var title: String? = null
            var summaryText: String? = null
            var hasSummary: Boolean = true
        }

        class BigPictureParams {
            var bitmap: Bitmap? = null
            /**
             * False means a picture download is still pending. Only the build step or
             * LargeIconCallback sets it to true.
             */
            var bitmapLoaded: Boolean = false
            var title: String? = null
            var summaryText: String? = null
            var hasSummary: Boolean = true
        }

        class ContentInfo {
            var contentTitle: String? = null
            var contentText: String? = null
            var subText: String? = null
            var contentInfo: String? = null
            var whenDate: Date? = null
            var showWhen: Boolean = true
        }

        var contentPendingIntent: PendingIntent? = null
        var contentIntent: Intent? = null
        var deletePendingIntent: PendingIntent? = null
        var extrasIntent: Intent? = null
        var smallIconRes: Int = 0
        var largeIcon: Bitmap? = null
        /**
         * Despite its default of false, the build step sets it to true unless a small picture is
         * being downloaded.
         */
        var pushOpen: Boolean = false
        var notificationId: Int = 0
        var ticker: String? = null
        var autoCancel: Boolean = true
        var visibility: Int = Notification.VISIBILITY_PUBLIC
        var contentInfo = ContentInfo()
        var bigTextParams: BigTextParams? = null
        var bigPictureParams: BigPictureParams? = null
        var customContentView: RemoteViews? = null
        var customBigContentView: RemoteViews? = null
    }
}
