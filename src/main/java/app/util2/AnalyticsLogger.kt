/*
 * Gathers the app's analytics logging in one singleton: click, page-view and push-notification
 * event logs, each sent through a sender inside a new IO coroutine, plus debug output that release
 * builds silence. The nullable-Context entry points get the IntentManager from the application
 * context, return quietly when it or the screen is missing, and hand off to putClickView or
 * putPageView. Those two share the manager's state: putPageView stores a fresh sender in mSender
 * and clears originUrl on detail screens, and putClickView reuses that sender. Private vars keep
 * the last seller and broker comment PR values for paired accessors.
 */
package app.util2

import android.content.Context
import android.text.TextUtils
import android.util.Log
import app.endpoints.EstateCategory
import app.endpoints.NotificationEvent
import app.endpoints.PageScreen
import app.endpoints.PushNotificationType
import app.customlog.ViewLogParamList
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
     * Returns the coroutine's Job at once; the click is logged later on Dispatchers.IO, so callers
     * cannot assume it has been sent when the call returns.
     */
    fun putClickView(
        kindCode: String?,
        manager: IntentManager, context: Context,
        page: String?,
        rseq: String?,
        pos: String?,
        screen: PageScreen,
        ) = CoroutineScope(Dispatchers.IO).launch {

        // Runs before any sender is touched, as in the other two put methods, so the access token
        // is handed to the logger first.
        UltLogUtils.setAccessTokenToLoggerIfNeed()
        val kind = ArticleKind()

        if (kindCode == null) {
            kind.code = manager.articleKind?.code
        } else {
            kind.code = kindCode
        }

        // Reuses the sender that putPageView last stored on the manager; when there is none yet, a
        // new one is created and stored so later clicks share it.
        var sender = manager.mSender

        if (sender == null) {
            sender = UltLogUtils.createSender(context)
            manager.mSender = sender
        }

        sender.logClick("", page, rseq, pos)

        // Debug builds only: when DebugFragment.isHiddenFlag is set, the click is also echoed to
        // the debug screen.
        if (!AppConfig.isRelease()) {
            val helper = DebugFragment
            if (helper.isHiddenFlag) {
                helper.logCustomView(manager, screen, page, rseq, pos)
            }
        }

        // The YAS event is logged only when pos passes isNumeric, and it gets the raw kindCode
        // argument, not the manager's kind chosen above.
        if (pos.isNumeric) {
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
        // Only the event name depends on the event: OPEN uses eventNameOpen, DISMISS uses
        // eventNameClose and any other event uses eventNameRecv; key and value are the type's key
        // and code in every branch.
        if (event == NotificationEvent.OPEN) {
            logTitle = type.eventNameOpen
            key = type.key
            value = type.code

        } else if (event == NotificationEvent.DISMISS) {

            logTitle = type.eventNameClose
            key = type.key
            value = type.code

        } else {
            logTitle = type.eventNameRecv
            key = type.key
            value = type.code
        }

        // Unlike putClickView, a new sender is created for every event and is not stored on any
        // manager.
        val sender = UltLogUtils.createSender(context)
        val logParams = HashMap<String, String>()
        // Caller params replace the default entry rather than adding to it: params {a=1} logs
        // {a=1}, while null params log the single entry type.key=type.code.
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

        // kindCode wins over the manager's current article kind; when neither gives a code,
        // kind.code is null and buildPageViewParams writes no kind entry.
        val kind = ArticleKind()
        if (kindCode == null) {
            kind.code = manager.articleKind?.code
        } else {
            kind.code = kindCode
        }

        // The page name falls back in order: a non-empty ward of the property, then originUrl when
        // StringUtils.lengthOf reports a positive length, then an empty string; e.g. an empty ward
        // with originUrl "x" gives "x".
        val pageName =
            if (property != null && !TextUtils.isEmpty(property.ward)) {
                property.ward!!
            } else if (StringUtils.lengthOf(manager.originUrl) > 0) {
                manager.originUrl
            } else {
                ""
            }

        // Adjust gets the resolved kind, while sendPageView below gets the raw kindCode.
        AdjustTracker.trackArticleDetail(kind, screen, pageName, property)

        // On the three detail screens originUrl is cleared after it has fed the page name, so a
        // later page view no longer falls back to it.
        if (screen == PageScreen.ESTATE_DETAIL ||
            screen == PageScreen.ESTATE_DETAIL_NAYOSE ||
            screen == PageScreen.ESTATE_DETAIL_STRUCTURE
        ) {
            if (manager.originUrl.length > 0) {
                manager.originUrl = ""
            }
        }

        // The EI cookie is generated only when the manager holds a cookie manager; a null one is
        // skipped.
        val cookieManager = manager.mCookieManager
        cookieManager?.generateEICookie()
        // A new sender is made on every page view and stored on the manager, replacing the one
        // putClickView would otherwise reuse.
        val sender = UltLogUtils.createSender(context)
        manager.mSender = sender
        val city = property?.city ?: ""

        sendPageView(context, city, screen, kindCode)
        val params = buildPageViewParams(context, screen, manager, kind, property)

        // Caller-supplied custom logs take precedence; an empty list falls back to
        // buildCustomLogs(manager, screen).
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

    val instance: AnalyticsLogger get() = this
    @JvmName("getLogger")
    fun getInstance(): AnalyticsLogger = this

    /** How a result list is shown when an item is opened from it. */
    enum class DisplayMode { NONE, LIST, IMG, MAP }
    enum class PageType { LIST, DETAIL }
    enum class ScreenType { LIST, MAP }

    // ---- link names of custom-log modules ----
    const val estNnmTag = "est_nnm"
    const val separatorTag = "_"
    const val kodawariTag = "kodawari"
    const val inducebnTag = "inducebn"
    const val zeroValue = "0"
    fun getEstNnmTag(): String = estNnmTag
    fun getSeparatorTag(): String = separatorTag

    // ---- the comment PR shown last: seller comments (com_pr) and broker comments (com_pr_brkr) ----
    private var sellerEstate = ""
    private var sellerSort = ""
    private var sellerCategory = ""
    private var brokerListing = ""
    private var brokerRank = ""
    private var brokerMode = ""

    /** Property id of the seller comment, its favourite position and its position among seller comments. */
    val estateCode: String get() = sellerEstate
    val sortCode: String get() = sellerSort
    val categoryCode: String get() = sellerCategory
    /**
     * These setters only overwrite; the six comment values are process-wide on the singleton, are
     * not synchronized, and keep the last value written.
     */
    fun setEstateCode(code: String) { sellerEstate = code }
    fun setSortCode(code: String) { sellerSort = code }
    fun setCategoryCode(code: String) { sellerCategory = code }
    /**
     * The seller readers alias the same three fields: slk reads sellerEstate, both pos and the log
     * value read sellerCategory, and the favourite position reads sellerSort.
     */
    fun sellerCommentSlk(): String = sellerEstate
    fun sellerCommentPos(): String = sellerCategory
    fun sellerCommentFavoritePos(): String = sellerSort
    fun sellerCommentLogValue(): String = sellerCategory

    /** The same three values for the broker comment. */
    val listingCode: String get() = brokerListing
    val rankCode: String get() = brokerRank
    val modeCode: String get() = brokerMode
    fun setListingCode(code: String) { brokerListing = code }
    fun setRankCode(code: String) { brokerRank = code }
    fun setModeCode(code: String) { brokerMode = code }
    val brokerEstateCode: String get() = brokerListing
    val brokerCategoryCode: String get() = brokerMode
    /**
     * The broker readers alias the same way: slk, linkName and brokerEstateCode read
     * brokerListing; pos, the log value, linkPosition and brokerCategoryCode read brokerMode; the
     * favourite position reads brokerRank.
     */
    fun brokerCommentSlk(): String = brokerListing
    fun brokerCommentPos(): String = brokerMode
    fun brokerCommentFavoritePos(): String = brokerRank
    fun brokerCommentLogValue(): String = brokerMode
    fun linkName(): String = brokerListing
    fun linkPosition(): String = brokerMode

    // ---- debug output, silent in release builds except for errors ----
    fun logDebug(tag: String?, message: String?) {
        // Release builds drop debug output entirely; a null tag or message is passed to Log.d as
        // an empty string.
        if (!AppConfig.isRelease()) Log.d(tag ?: "", message ?: "")
    }
    /**
     * These six names are aliases of logDebug, so all are silent in release builds and log at
     * debug level, logInfo and info included.
     */
    fun debug(tag: String?, message: String?) = logDebug(tag, message)
    fun debugLog(tag: String?, message: String?) = logDebug(tag, message)
    fun logInfo(tag: String?, message: String?) = logDebug(tag, message)
    fun verbose(tag: String?, message: String?) = logDebug(tag, message)
    fun traceMethodMessage(tag: String?, message: String?) = logDebug(tag, message)
    fun info(tag: String?, message: String?) = logDebug(tag, message)

    /**
     * Errors are logged in every build type, with the stack trace when e is given.
     */
    fun logError(tag: String?, message: String?, e: Throwable? = null) {
        Log.e(tag ?: "", message ?: "", e)
    }
    fun error(tag: String?, message: String?, e: Throwable?) = logError(tag, message, e)

    /** The manager's current kinds and condition, for error reports. */
    fun getDebugInfo(context: Context?): String {
        // Works only when the application context is an IntentManager; a null context or any other
        // application class yields "no manager".
        val manager = context?.applicationContext as? IntentManager ?: return "no manager"
        return "articleKind=${manager.articleKind?.code} searchKind=${manager.searchKind?.code} " +
            "prefecture=${manager.prefecture?.code}"
    }

    // ---- click logs: page is the section, rseq the link and pos its position ----
    fun sendScreenLog(context: Context?, screen: PageScreen?, page: String?, rseq: String?, pos: String?, kindCode: String? = null) {
        // Returns without logging when the context is null, its application context is not an
        // IntentManager, or screen is null.
        val manager = context?.applicationContext as? IntentManager ?: return
        putClickView(kindCode, manager, context, page, rseq, pos, screen ?: return)
    }
    /**
     * sendClickLog, logClick and sendEvent forward all arguments unchanged; sendPvEvent below
     * takes no kindCode and passes the default null.
     */
    fun sendClickLog(context: Context?, screen: PageScreen?, page: String?, rseq: String?, pos: String?, kindCode: String? = null) =
        sendScreenLog(context, screen, page, rseq, pos, kindCode)
    fun logClick(context: Context?, screen: PageScreen?, page: String?, rseq: String?, pos: String?, kindCode: String? = null) =
        sendScreenLog(context, screen, page, rseq, pos, kindCode)
    fun sendEvent(context: Context?, screen: PageScreen?, page: String?, rseq: String?, pos: String?, kindCode: String? = null) =
        sendScreenLog(context, screen, page, rseq, pos, kindCode)
    fun sendPvEvent(context: Context?, screen: PageScreen?, page: String?, rseq: String?, pos: String?) =
        sendScreenLog(context, screen, page, rseq, pos)

    // ---- page views ----
    fun sendUltViewLog(
        context: Context?, screen: PageScreen?, kindCode: String?, property: PropertySummary?,
        customLogs: CustomLogList<CustomLogMap> = CustomLogList(),
    ) {
        // Same guards as sendScreenLog; a caller that passes no customLogs gets a new
        // CustomLogList.
        val manager = context?.applicationContext as? IntentManager ?: return
        putPageView(kindCode, manager, property, screen ?: return, context, customLogs)
    }
    // 物件種別に応じた、その画面の Adjust PV トークン。当てはまる種別がなければ空文字
    fun getTypeNameForKind(articleKind: ArticleKind?, pageScreen: PageScreen): String =
        when (EstateCategory.fromCode(articleKind?.code)) {
            EstateCategory.RENTAL -> pageScreen.adjustPVTokenRent
            EstateCategory.NEW_APARTMENT -> pageScreen.adjustPVTokenNewMan
            EstateCategory.USED_APARTMENT -> pageScreen.adjustPVTokenUsedMan
            EstateCategory.NEW_HOUSE -> pageScreen.adjustPVTokenNewHou
            EstateCategory.USED_HOUSE -> pageScreen.adjustPVTokenUsedHou
            EstateCategory.LAND -> pageScreen.adjustPVTokenLand
            else -> ""
        }

    /**
     * These four names log without a property, so putPageView's page name comes from originUrl or
     * is empty.
     */
    fun sendPageLog(context: Context?, screen: PageScreen?, kindCode: String?) = sendUltViewLog(context, screen, kindCode, null)
    fun sendScreenView(context: Context?, screen: PageScreen?, kindCode: String?) = sendUltViewLog(context, screen, kindCode, null)
    fun sendPageViewLog(context: Context?, screen: PageScreen?, kindCode: String?) = sendUltViewLog(context, screen, kindCode, null)
    fun logPageView(context: Context?, pageScreen: PageScreen?, kindCode: String? = null) = sendUltViewLog(context, pageScreen, kindCode, null)

    /** The screen's own entries as custom-log link modules, in the order they were added. */
    fun toCustomLogMaps(params: ViewLogParamList): CustomLogList<CustomLogMap> {
        // Each entry becomes one map: its own customLogMap goes in first, then sec and slk
        // overwrite any same-named keys, and pos is set only when non-null, so a pos already in
        // customLogMap survives a null entry.pos.
        val list = CustomLogList<CustomLogMap>()
        for (entry in params.entries) {
            val map = CustomLogMap()
            entry.customLogMap?.let { map.putAll(it) }
            map["sec"] = entry.sec
            map["slk"] = entry.slk
            entry.pos?.let { map["pos"] = it }
            list.add(map)
        }
        return list
    }

    // ---- push notifications ----
    fun sendRecvLog(context: Context, type: PushNotificationType, params: HashMap<String, String>?, event: NotificationEvent) {
        // Only reorders the arguments; the event log is queued on an IO coroutine and this returns
        // at once.
        putEventView(event, type, context, params)
    }

    /** Hands the callback the log parameters of a push scenario. */
    fun sendPushScenarioLog(context: Context, scenarioId: String, callback: (HashMap<String, String>) -> Unit) {
        // Calls the callback synchronously on the caller's thread with a new map holding only the
        // scenario id.
        callback(hashMapOf("scenario" to scenarioId))
    }

    // ---- helpers of putClickView / putPageView ----
    private fun logYasEvent(context: Context, screen: PageScreen, kindCode: String?, page: String?, rseq: String?, label: String, pos: Int?) {
        // Only writes a debug line, so it produces nothing in release builds; label is appended
        // straight after rseq, e.g. page "top", rseq "btn" and an empty label give "top.btn".
        logDebug("event", "${screen.pageType} kind=$kindCode $page.$rseq$label pos=$pos")
    }

    private fun sendPageView(context: Context, city: String, screen: PageScreen, kindCode: String?) {
        // city arrives as an empty string when the property or its city is null.
        logDebug("pageview", "${screen.pageType} kind=$kindCode city=$city")
    }

    private fun buildPageViewParams(
        context: Context, screen: PageScreen, manager: IntentManager, kind: ArticleKind, property: PropertySummary?,
    ): HashMap<String, String> {
        // pagetype, conttype and ui_id are always present; kind and city are added only when
        // non-null, so unlike sendPageView a missing city leaves the key out.
        val params = HashMap<String, String>()
        params["pagetype"] = screen.pageType
        params["conttype"] = screen.contType
        params["ui_id"] = screen.uiId
        kind.code?.let { params["kind"] = it }
        property?.city?.let { params["city"] = it }
        return params
    }

    fun buildCustomLogs(manager: IntentManager, screen: PageScreen?): CustomLogList<CustomLogMap> = CustomLogList()

    /**
     * Adapts a map-taking callback to a String callback: each invoke writes the consumer URI under
     * "curi" into the given map itself, overwriting any earlier value, then passes that same map
     * on.
     */
    class ConsumerUriCallback(
        private val map: HashMap<String, String>,
        private val callback: (HashMap<String, String>) -> Unit,
    ) : (String) -> Unit {
        override fun invoke(consumerUri: String) {
            map["curi"] = consumerUri
            callback(map)
        }
    }
}
