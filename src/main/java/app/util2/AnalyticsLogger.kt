package app.util2

import android.content.Context
import android.text.TextUtils
import app.endpoints.NotificationEvent
import app.endpoints.PageScreen
import app.endpoints.PushNotificationType
import app.extensions.isNumeric
import app.listing2.PropertySummary
import app.search4.AppConfig
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.views.DebugFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AnalyticsLogger {

    /**
     * Each put function launches on its own IO scope and returns the Job. The work is tied to no
     * lifecycle.
     */
    fun putClickView(
        kindCode: String?,
        manager: IntentManager, context: Context,
        page: String?,
        rseq: String?,
        pos: String?,
        screen: PageScreen,
        ) = CoroutineScope(Dispatchers.IO).launch {

        UltLogUtils.setAccessTokenToLoggerIfNeed()
        val kind = ArticleKind()

        if (kindCode == null) {
            kind.code = manager.getArticleKind()?.code
        } else {
            kind.code = kindCode
        }

        // Reuses the sender cached on the manager, which putPageView replaces on every page view.
        // A sender is created and cached only when none exists.
        var sender = manager.getCustomLogSender()

        if (sender == null) {
            sender = UltLogUtils.createSender(context)
            manager.setCustomLogSender(sender)
        }

        sender.logClick("", page, rseq, pos)

        if (!AppConfig.isRelease()) {
            val helper = DebugFragment
            if (helper.isHiddenFlag) {
                helper.logCustomView(manager, screen, page, rseq, pos)
            }
        }

        // The event goes out only for a numeric pos. It takes kindCode as passed, not the fallback
        // held in kind.
        if (isNumeric(pos)) {
            logYasEvent(context, screen, kindCode, page, rseq, "", pos?.toInt())
        }
    }

    fun putEventView(
        event: NotificationEvent,
        type: PushNotificationType,
        context: Context,
        params: HashMap<String, String>?,
    ) = CoroutineScope(Dispatchers.IO).launch {

        UltLogUtils.setAccessTokenToLoggerIfNeed()
        val logTitle: String
        val key: String
        val value: String
        if (event == NotificationEvent.OPEN) {
            logTitle = type.getEventNameOpen()
            key = type.getKey()
            value = type.getCode()

        } else if (event == NotificationEvent.DISMISS) {

            logTitle = type.getEventNameClose()
            key = type.getKey()
            value = type.getCode()

        } else {
            // Every event other than OPEN and DISMISS is logged as a receive.
            logTitle = type.getEventNameRecv()
            key = type.getKey()
            value = type.getCode()
        }

        val sender = UltLogUtils.createSender(context)
        // Caller params replace the default key and value entirely. They are copied into a new
        // map.
        val logParams = HashMap<String, String>()
        if (params != null) {
            logParams.putAll(params)
        } else {
            logParams[key] = value
        }

        sender.logEvent(logTitle, logParams)
    }

    fun putPageView(
        kindCode: String?,
        manager: IntentManager,
        property: PropertySummary?,
        screen: PageScreen,
        context: Context,
        customLogs: CustomLogList<CustomLogMap>,
    ) = CoroutineScope(Dispatchers.IO).launch {

        UltLogUtils.setAccessTokenToLoggerIfNeed()

        val kind = ArticleKind()
        if (kindCode == null) {
            kind.code = manager.getArticleKind()?.code
        } else {
            kind.code = kindCode
        }

        // The page name comes from the property's ward, then the origin URL, then an empty string.
        val pageName =
            if (property != null && !TextUtils.isEmpty(property.ward)) {
                property.ward!!
            } else if (StringUtils.lengthOf(manager.getOriginUrl()) > 0) {
                manager.getOriginUrl()
            } else {
                ""
            }

        AdjustTracker.trackArticleDetail(kind, screen, pageName, property)

        // The origin URL is cleared only on the three detail screens, after trackArticleDetail has
        // used it.
        if (screen == PageScreen.ESTATE_DETAIL ||
            screen == PageScreen.ESTATE_DETAIL_NAYOSE ||
            screen == PageScreen.ESTATE_DETAIL_STRUCTURE
        ) {
            if (manager.getOriginUrl().length > 0) {
                manager.clearOriginUrl()
            }
        }

        val cookieManager = manager.getEiCookieManager()
        cookieManager?.generateEICookie()
        val sender = UltLogUtils.createSender(context)
        manager.setCustomLogSender(sender)
        val city = property?.city ?: ""

        sendPageView(context, city, screen, kindCode)
        val params = buildPageViewParams(context, screen, manager, kind, property)

        if (!customLogs.isEmpty()) {
            sender.logView("", customLogs, params)
        } else {
            val logs = buildCustomLogs(manager, screen)
            sender.logView("", logs, params)
        }

        if (!AppConfig.isRelease()) {
            val helper = DebugFragment
            if (helper.isHiddenFlag) {
                helper.logPageView(screen)
            }
        }
    }

    class ConsumerUriCallback(
        private val map: HashMap<String, String>,
        private val callback: (HashMap<String, String>) -> Unit,
    ) : (String) -> Unit {
        override fun invoke(consumerUri: String) {
            // This overwrites any existing "curi" entry and passes the same mutated map to the
            // callback.
            map["curi"] = consumerUri
            callback(map)
        }
    }
}
