package app.notification

import android.content.Context
import android.text.TextUtils
import app.endpoints.NotificationEvent
import app.endpoints.PushNotificationType
import app.listing.ResultCallback
import app.search.SearchCondition
import app.search3.SavedConditionCountService
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.DateUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.SplashActivity
import app.search4.AppConfig
import android.content.Intent
import app.search3.PushNotifyHelper
import java.util.Date

/**
 * Notifies when new item arrives.
 */
class NewArrivalNotifier(private val mContext: Context) {
    private var mSearchManager: DatabaseManager? = null
    var mPendingCount = 0
    var mNewItemCount = 0
    private var mScenarioId: String? = null

    companion object

    /**
     * Posts a notification that opens the app through SplashActivity with the notification type, as a
     * push notification does.
     */
    private fun launchSplashNotification(context: Context, notificationId: Int, title: String, message: String, iconRes: Int, type: PushNotificationType, scenarioId: String) {
        val intent = Intent(context, SplashActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            .putExtra("isNotification", "true")
            .putExtra(AppConfig.getEventTypeKey(), type.code)
        PushNotifyHelper.showPushNotification(context, notificationId, title, message, iconRes, intent, scenarioId)
    }

    /**
     * Shows the new arrival notification once no count request is pending.
     */
    fun showNotification() {
        // Each finished request calls this. Only the last one to finish gets past this check, so
        // one notification covers the summed count.
        if (mPendingCount > 0) return
        if (mNewItemCount > 0){
            // Above 100 the count is left out, e.g. 120 gives "新着物件があります" and 7 gives
            // "新着物件が7件あります".
            val msg = if (mNewItemCount > 100) "新着物件があります" else "新着物件が" + mNewItemCount + "件あります"
            launchSplashNotification(
                mContext,
                PushNotificationType.NOTIFICATION_VALUE_SAVED_CONDITIONS.notificationId,
                "Y!不動産",
                msg,
                R.mipmap.n_realestate,
                PushNotificationType.NOTIFICATION_VALUE_SAVED_CONDITIONS,
                mScenarioId ?: ""
            )

            // The default is applied after launching, so the notification receives an empty id
            // while the scenario log receives "new".
            if(TextUtils.isEmpty(mScenarioId))
                mScenarioId = "new"

            mScenarioId?.let { scenarioId ->
                AnalyticsLogger.sendPushScenarioLog(
                    mContext,
                    scenarioId
                ) { logParams: HashMap<String, String> ->
                    AnalyticsLogger.sendRecvLog(
                        mContext,
                        PushNotificationType.NOTIFICATION_COMMON_EVENT,
                        logParams,
                        NotificationEvent.RECV
                    )
                }
            }
        }
    }

    /**
     * Method to load saved conditions and request
     * to check whether is there any new items.
     */
    fun loadSavedConditions(notifyEnable: Boolean) {
        mSearchManager = DatabaseManager(mContext)
        val searchManager = mSearchManager!!
        // If the database cannot be opened, no request starts and the counts are left untouched.
        if (!searchManager.openWritableDatabase()) return

        val searchConditions = searchManager.searchConditionStore.all
        val newArrivalConditions = ArrayList<SearchCondition>()
        val isLoggedIn = LoginManager.isLoggedIn()

        for (searchCondition in searchConditions) {
            // Conditions without a save name are skipped, since push settings are looked up by
            // that name.
            val saveName = searchCondition.saveName ?: continue
            var savable = true
            if (isLoggedIn) {
                val searchKeyword = searchCondition.searchKeyword
                // When logged in, conditions with a search keyword are left out. When logged out,
                // every push-enabled condition is checked.
                savable = searchKeyword.isNullOrBlank()
            }
            if (EstatePushManager.isPushConditionEnabled(searchManager, saveName) && savable) {
                newArrivalConditions.add(searchCondition)
            }
        }
        // The count is set before any request starts, so showNotification stays silent until every
        // condition has reported. With no conditions it is never called.
        mPendingCount = newArrivalConditions.size
        for (condition in newArrivalConditions) {
            val conditionCount = SavedConditionCountService(mContext,
                searchManager, object : ResultCallback<Int?> {
                override fun onFailure() {
                    --mPendingCount
                    showNotification()
                }

                override fun onSuccess(result: Int?) {
                    // A null count adds zero, and the total sums all conditions.
                    mNewItemCount += result ?: 0
                    --mPendingCount
                    showNotification()
                }
            })

            conditionCount.setNotifyEnabled(notifyEnable)
            conditionCount.restoreCondition(condition)
        }
    }

    /**
     * Shows a push notification different from server based on the scenario.
     */
    fun notifyByScenario() {
        var type: PushNotificationType? = null
        var scenarioId = ""

        val dbManager = DatabaseManager(mContext)
        val favoritesCount = dbManager.projectStore.count()
        val searchHistory = dbManager.searchHistoryStore.getLatest()

        val isDay3 = DateUtils.isCurrentHour(8)
        val isDay10 = DateUtils.isCurrentHour(12)
        val isDay15 = DateUtils.isCurrentHour(18)
        var abTestCount = AppPrefs.getDaysSinceLeaveApp(mContext)

        // Only one hour branch runs, checked in order 8, 12, 18. At any other hour nothing is
        // sent.
        if (isDay3) {
            if (abTestCount >= 3 && favoritesCount >= 5) {
                AnalyticsLogger.traceMethodMessage(
                    NewArrivalNotifier::class.java.simpleName,
                    "### 3 days since last startup and 5 or more favorites"
                )
                type =
                    PushNotificationType.NOTIFICATION_VALUE_3TH_FAVORITE_5OVER
                scenarioId = "3days_5fav"
            }

        } else if (isDay10) {

            if (searchHistory != null) {

                // The stored value is parsed as epoch milliseconds. A missing or non-numeric value
                // skips this scenario.
                val searchTime = searchHistory.pageNumber?.toLongOrNull()

                if (searchTime != null) {
                    val diffTime = DateUtils.daysBetween(Date(searchTime), Date())
                    // Fires once three or more days have passed, e.g. five days gives "5日前に検索した…".
                    val isSearchHistoryExists = diffTime >= 3

                    if (isSearchHistoryExists) {
                        AnalyticsLogger.traceMethodMessage(
                            NewArrivalNotifier::class.java.simpleName,
                            "### Last search date within 3 day"
                        )
                        val message =
                            diffTime.toString() + "日前に検索した条件でもう一度物件をチェックしてみませんか？"
                        type =
                            PushNotificationType.NOTIFICATION_VALUE_3TH_LAST_SEARCH
                        // The message is stored on the type and read back below as the
                        // notification text.
                        type.message = message
                        scenarioId = "search_3days"
                    }
                }
            }

        } else if (isDay15) {

            if (abTestCount >= 5) {
                AnalyticsLogger.traceMethodMessage(
                    NewArrivalNotifier::class.java.simpleName,
                    "### 最終起動から5日経過"
                )

                // Checks run in order: no favorites, five or more, then ten or more days. With 1
                // to 4 favorites and under ten days, none of them match.
                if (favoritesCount == 0) {
                    // お気に入り0件
                    AnalyticsLogger.traceMethodMessage(
                        NewArrivalNotifier::class.java.simpleName,
                        "### お気に入り０件"
                    )
                    type =
                        PushNotificationType.NOTIFICATION_VALUE_5TH_FAVORITE_0
                    scenarioId = "5days_0fav"

                } else if (favoritesCount >= 5) {
                    // お気に入り5件以上
                    AnalyticsLogger.traceMethodMessage(
                        NewArrivalNotifier::class.java.simpleName,
                        "### お気に入り５件以上"
                    )
                    type =
                        PushNotificationType.NOTIFICATION_VALUE_5TH_FAVORITE_5OVER
                    scenarioId = "5days_5fav"

                } else if (abTestCount >= 10) {
                    AnalyticsLogger.traceMethodMessage(
                        NewArrivalNotifier::class.java.simpleName,
                        "### 最終起動から10日経過"
                    )
                    type =
                        PushNotificationType.NOTIFICATION_VALUE_10TH
                    scenarioId = "10days"
                } else {
                    AnalyticsLogger.traceMethodMessage(
                        NewArrivalNotifier::class.java.simpleName,
                        "### 通知なし"
                    )
                    // The type stays null here, so nothing is shown or logged.
                    scenarioId = "other"
                }
            }
        }

        // No notification or log is sent when no scenario matched.
        if (type != null) {

            val message = type.message

            launchSplashNotification(
                mContext,
                type.notificationId,
                "Y!不動産",
                message,
                R.mipmap.n_realestate,
                type,
                mScenarioId ?: ""
            )

            // A non-empty id from setScenarioId is kept over the computed one. The launch above
            // passes only that id or an empty string.
            if(TextUtils.isEmpty(mScenarioId))
                mScenarioId = scenarioId

            mScenarioId?.let { scenarioId ->
                AnalyticsLogger.sendPushScenarioLog(
                    mContext,
                    scenarioId
                ) { logParams: HashMap<String, String> ->
                    AnalyticsLogger.sendRecvLog(
                        mContext,
                        PushNotificationType.NOTIFICATION_COMMON_EVENT,
                        logParams,
                        NotificationEvent.RECV
                    )
                }
            }
        }
    }

    /**
     * Sets the scenario id sent with the notification and its logs.
     */
    fun setScenarioId(scenarioId: String) {
        // A non-empty id here replaces the defaults, "new" and the computed scenario ids, in the
        // logs.
        mScenarioId = scenarioId
    }

}
