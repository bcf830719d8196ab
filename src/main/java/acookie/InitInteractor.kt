/*
 * Turns login, logout and activity-resume events into queued cookie-fetch requests, and keeps the
 * cookie state in preferences and the WebView cookie store. handle must run first: it stores the
 * context and debug flag and, for an Application context, registers the lifecycle and login
 * listeners. Each listener builds a RequestQueueElement and passes it to enqueue, which filters by
 * priority, adds it to reqQueue and drains the queue under a lock, calling fetchAcookie with an
 * AckRequestCallback per item. All enqueue callers share the requestingPriority and isRequesting
 * flags, and the save, clear and resume paths share appPref's EXPIRE and COOKIES keys.
 */
package acookie

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class InitInteractor(
    private val appContext: AppContextProvider,
    private val ackRequest: ACookieApi,
    val appPref: PrefStore,
    val preIdPref: PrefStore,
    private val wvCookie: CookieAccess,
    private val reqQueue: CookieQueue,
    private val gaidInfo: GaidProvider,
    private val isRequesting: RequestingFlag,
    private val requestingPriority: RequestPriority,
    val loginAccessToken: LoginTokenAccess,
    private val loginObserver: LoginObserver,
    private val isDebug: DebugFlag,
) {

    // ---------------------------------------------------------------------------------------
    // Initialization.
    // ---------------------------------------------------------------------------------------

    fun handle(input: InitInput) {
        // Logging, the stored context and the debug flag are set before any listener is
        // registered, so callbacks that fire later already see them.
        Logger.loggingEnabled = input.isDebug
        appContext.setContext(input.applicationContext)
        isDebug.set(input.isDebug)

        val app = input.applicationContext
        // Only an Application can register activity lifecycle callbacks; any other Context gets
        // the error log below and no listeners, so none of the handlers here will enqueue
        // requests.
        if (app is Application) {
            app.registerActivityLifecycleCallbacks(LifecycleCallbacks(app))
            loginObserver.register(
                onLogin = {
                    GlobalScope.launch {
                        val token = loginAccessToken.getAccessToken(app)
                        val hasToken = !loginAccessToken.isAccessTokenExpired(app)
                        // Login requests use priority 1; type is 2 with no token, 1 when the token
                        // has expired, 0 otherwise.
                        val type = when {
                            token.isNullOrEmpty() -> 2
                            !hasToken -> 1
                            else -> 0
                        }
                        enqueue(RequestQueueElement(app, type, 1))
                    }
                },
                onLogout = {
                    GlobalScope.launch {
                        // Logout clears the stored cookie and sets EXPIRE to now before queuing a
                        // type 0, priority 1 request.
                        clearCookies(app)
                        appPref.putLong2(app, "EXPIRE", TimeUtil.now())
                        enqueue(RequestQueueElement(app, 0, 1))
                    }
                },
                onLoginNotRegistered = {
                    GlobalScope.launch {
                        enqueue(RequestQueueElement(app, 2, 1))
                    }
                },
            )

            Logger.log("Initialized. isDebug=${input.isDebug}")
        } else {
            Log.e("YJACookieLibrary", "Failed to init YJACookieLibrary because context is not Application.")
        }
    }

    // ---------------------------------------------------------------------------------------
    // Request processes.
    // ---------------------------------------------------------------------------------------

    fun enqueue(element: RequestQueueElement) {
        // A new element is dropped when the running request has a strictly higher priority, and -1
        // marks idle, so nothing is dropped then. Example: a resume element (priority 0) arriving
        // during a login request (priority 1) is dropped, while another login element passes
        // because 1 > 1 is false.
        if (requestingPriority.current() > element.priority) {
            Logger.log("Canceled new request because of priority.")
            return
        }

        reqQueue.enqueue(element)

        // The element is already in reqQueue before the lock is taken, so a caller that finds
        // isRequesting set returns and leaves its element for the loop already draining the queue.
        synchronized(reqQueue) {
        if (isRequesting.get()) {
            Logger.log("Canceled new request because another request exists.")
            return
        }

        // Drains item by item; a null from pollNext ends the loop even if head reported an
        // element.
        while (reqQueue.head() != null) {
            val item = reqQueue.pollNext() ?: break

            // Marks the item as in flight so that enqueue calls made meanwhile are filtered or
            // deferred; both flags are reset at the end of each pass.
            requestingPriority.set(item.priority)
            isRequesting.set(true)

            run request@{
                // Clear the stored expiry first; if that fails the cookies are cleared and no request is sent.
                try {
                    appPref.putString2(item.context, "EXPIRE", null)
                } catch (ex: Exception) {
                    clearCookies(item.context)
                    return@request
                }

                // Retrieve preference.
                appPref.init(item.context, "YJACOOKIELIBRARY", 0)
                preIdPref.init(item.context, "YJACOOKIELIBRARY", 0)
                // Missing values fall back: ACOOKIE_VALUE to its empty default, ACOOKIE_PRE_ID to
                // null, GAID to empty and opt-out to false.
                val currentAcookieValue = appPref.getString(item.context, "ACOOKIE_VALUE", "")
                val preId = preIdPref.getString(item.context, "ACOOKIE_PRE_ID", null)
                val gaid = gaidInfo.getGaid(item.context) ?: ""
                val optout = gaidInfo.getOptOut(item.context) ?: false
                val token = if (loginAccessToken.isAccessTokenExpired(item.context)) loginAccessToken.getAccessToken(item.context) else null
                val isDebug = this.isDebug.isEnabled()

                // Emit AckRequest.
                ackRequest.fetchAcookie(
                    item.context,
                    currentAcookieValue,
                    preId,
                    gaid,
                    optout,
                    token,
                    item.type,
                    item.priority,
                    isDebug,
                    AckRequestCallback(this, item, gaid, optout))
            }

            // Resets to the idle state after every item, so the next pass or a later enqueue is
            // not filtered by this item's priority.
            requestingPriority.set(-1)
            isRequesting.set(false)
        }
        }
    }

    fun saveCookies(
        context: Context,
        name: String?, value: String?, cookies: List<String>?,
    ) {
        // Each missing or empty argument throws NullPointerException. The name is written before
        // the value is checked, and both before the cookies are checked, so a failure can leave
        // earlier keys written; saveWithExpire then clears them.
        if (name.isNullOrEmpty()) throw NullPointerException()
        appPref.putString2(context, "ACOOKIE_NAME", name)
        if (value.isNullOrEmpty()) throw NullPointerException()
        appPref.putString2(context, "ACOOKIE_VALUE", value)
        if (cookies.isNullOrEmpty()) throw NullPointerException()
        // Each incoming cookie is set in the WebView store before the stored list is merged.
        cookies.forEach { cookie -> wvCookie.setCookie("https://www.portal.example/", cookie) }
        val target = appPref.getString(context, "COOKIES", null)
        // Merges the incoming cookies into the stored list: an index from findIndex replaces that
        // entry in place, and -1 appends. Example: a stored list of 2 with one matched and one new
        // cookie ends with 3 entries.
        val oldCookies = CookieUtil.parser.parseList(target)
        for (cookie in cookies) {
            val i = CookieUtil.parser.findIndex(oldCookies, cookie)
            if (i == -1) {
                oldCookies.add(cookie)
            } else {
                oldCookies[i] = cookie
            }
        }
        val result = CookieUtil.parser.join(oldCookies)
        // COOKIES is overwritten only when join gives a non-empty string; otherwise the previous
        // stored value stays.
        if (!result.isNullOrEmpty()) {
            appPref.putString2(context, "COOKIES", result)
        }
    }

    fun clearCookies(context: Context) {
        appPref.putString2(context, "ACOOKIE_NAME", null)
        appPref.putString2(context, "ACOOKIE_VALUE", null)
        val target = appPref.getString(context, "COOKIES", null)
        val oldCookies = CookieUtil.parser.parseList(target)
        // Every stored cookie is removed from the WebView store by name, domain and path, with
        // missing parts passed as empty strings; a failure on one cookie is logged and the rest
        // still run.
        for (cookie in oldCookies) {
            val map = CookieUtil.parser.parseMap(cookie)
            val name = map["name"] ?: ""
            val domain = map["domain"] ?: ""
            val path = map["path"] ?: ""
            try {
                wvCookie.removeCookie("https://www.portal.example/", name, domain, path)
            } catch (ex: Exception) {
                Log.w("YJACookieLibrary", "Failed to save cookies.")
            }
        }
        // The stored list is cleared only after every removal has been tried.
        appPref.putString2(context, "COOKIES", null)
    }

    /**
     * Any exception from saveCookies or the expiry write falls back to clearing cookies and
     * setting EXPIRE to now; a null expire is also stored as now.
     */
    fun saveWithExpire(context: Context, name: String?, value: String?, cookies: List<String>?, expire: Long?) {
        try {
            // Save acookie and expire.
            saveCookies(context, name, value, cookies)
            val expire2 = expire ?: TimeUtil.now()
            appPref.putLong2(context, "EXPIRE", expire2)
        } catch (ex: Exception) {
            clearCookies(context)
            appPref.putLong2(context, "EXPIRE", TimeUtil.now())
        }
    }

    // ---------------------------------------------------------------------------------------
    // Application lifecycle.
    // ---------------------------------------------------------------------------------------

    inner class LifecycleCallbacks(private val context: Context) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        /**
         * notifyResumed runs at once; the remaining check runs in a coroutine after a 2000 ms
         * delay.
         */
        override fun onActivityResumed(activity: Activity) {
            loginObserver.notifyResumed()
            GlobalScope.launch {
                appPref.init(context, "YJACOOKIELIBRARY", 0)
                delay(2000)
                val gaid = gaidInfo.getGaid(context)
                val optout = gaidInfo.getOptOut(context)
                val appGaid = appPref.getString(context, "GAID", null)
                val appOptout = appPref.getBoolean(context, "OPTOUT", false)
                // EXPIRE is compared with System.currentTimeMillis() / 1000, so it is read as
                // seconds, and the default 0 is already past. Example: matching GAID and opt-out
                // with EXPIRE 1000000 skip the request at second 999999 and send one at 1000001.
                val appExpire = appPref.getLong(context, "EXPIRE", 0.toLong())
                val appType = appPref.getInt(context, "TYPE", 0)

                // No request while the stored GAID, opt-out state and expiry are still valid.
                if (gaid != null && gaid.isNotEmpty() && gaid == appGaid
                    && optout != null && optout == appOptout
                    && (System.currentTimeMillis() / 1000) <= appExpire) {
                    Logger.log("No request required.")
                } else {

                    val token = loginAccessToken.getAccessToken(context)
                    val hasToken = !loginAccessToken.isAccessTokenExpired(context)

                    // A null or empty GAID counts as changed, as does a null opt-out state.
                    val hasUpdatedGaid = gaid == null || gaid.isEmpty() || gaid != appGaid

                    val hasUpdatedOptoutState = optout == null || optout != appOptout

                    // Resume requests use priority 0. A changed GAID or opt-out with stored TYPE 0
                    // forces type 0; otherwise the token rule from the login path applies.
                    // Example: a new GAID with stored TYPE 1 and no token gives type 2.
                    val type = when {
                        (hasUpdatedGaid || hasUpdatedOptoutState) && appType == 0 -> 0
                        token.isNullOrEmpty() -> 2
                        !hasToken -> 1
                        else -> 0
                    }
                    enqueue(RequestQueueElement(context, type, 0))
                }
            }
        }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
