package acookie

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InitInteractor(
    private val appContext: AppContextProvider,
    private val ackRequest: ACookieApi,
    private val appPref: PrefStore,
    private val preIdPref: PrefStore,
    private val wvCookie: CookieAccess,
    private val reqQueue: CookieQueue,
    private val gaidInfo: GaidProvider,
    private val isRequesting: RequestingFlag,
    private val requestingPriority: RequestPriority,
    private val loginAccessToken: LoginTokenAccess,
    private val loginObserver: LoginObserver,
    private val isDebug: DebugFlag,
) : ConditionJsonParser {

    // ---------------------------------------------------------------------------------------
    // Initialization.
    // ---------------------------------------------------------------------------------------

    override fun handle(input: InitInput) {
        // Logging is switched first so every later log call follows this debug flag.
        Logger.loggingEnabled = input.isDebug
        appContext.setContext(input.applicationContext)
        isDebug.set(input.isDebug)

        val app = input.applicationContext
        // Callbacks and login events are wired only for an Application context; otherwise no
        // request is ever scheduled.
        if (app is Application) {
            app.registerActivityLifecycleCallbacks(LifecycleCallbacks(app))
            loginObserver.register(
                onLogin = {
                    GlobalScope.launch {
                        val token = loginAccessToken.getToken(app)
                        val hasToken = loginAccessToken.hasToken(app)
                        // Null or empty token gives type 2, a token with hasToken false gives 1,
                        // otherwise 0.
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
                        clearCookies(app)
                        // Stamping the expiry with the current second makes later resume checks
                        // treat the cookies as expired once that second passes.
                        appPref.putLong(app, "EXPIRE", TimeUtil.epochSeconds())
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
        // Idle state stores -1, so any priority of 0 or more passes; equal priorities are
        // accepted.
        if (requestingPriority.current() > element.priority) {
            Logger.log("Canceled new request because of priority.")
            return
        }

        reqQueue.push(element)

        // The pushed element stays queued for the loop that is already draining.
        if (isRequesting.get()) {
            Logger.log("Canceled new request because another request exists.")
            return
        }

        while (reqQueue.peek() != null) {
            // Null here ends the loop if the queue emptied between peek and poll.
            val item = reqQueue.poll() ?: break

            // Priority and flag are set per element so enqueue calls made during this request
            // respect it.
            requestingPriority.set(item.priority)
            isRequesting.set(true)

            run request@{
                // Clear the stored expiry first; if that fails the cookies are cleared and no request is sent.
                try {
                    appPref.putString(item.context, "EXPIRE", null)
                } catch (ex: Exception) {
                    clearCookies(item.context)
                    return@request
                }

                // Retrieve preference.
                appPref.initPref(item.context, "YJACOOKIELIBRARY", 0)
                preIdPref.initPref(item.context, "YJACOOKIELIBRARY", 0)
                val currentAcookieValue = appPref.getString(item.context, "ACOOKIE_VALUE", "")
                val preId = preIdPref.getString(item.context, "ACOOKIE_PRE_ID", null)
                val gaid = gaidInfo.getGaid(item.context) ?: ""
                val optout = gaidInfo.getOptOut(item.context) ?: false
                // The token is sent only when hasToken reports false; otherwise null is passed.
                val token = if (!loginAccessToken.hasToken(item.context)) loginAccessToken.getToken(item.context) else null
                val isDebug = this.isDebug.isEnabled()

                // Emit AckRequest.
                ackRequest.request(
                    item.context,
                    currentAcookieValue,
                    preId,
                    gaid,
                    optout,
                    token,
                    item.type,
                    item.priority,
                    isDebug,
                    object : AckRequestCallback() {
                        override fun onSuccess(
                            name: String,
                            value: String,
                            cookies: List<String>,
                            expire: Long?
                        ) {
                            // Save failures are absorbed inside saveWithExpire, so GAID and
                            // opt-out are stored even then.
                            saveWithExpire(item.context, name, value, cookies, expire)

                            appPref.putString(item.context, "GAID", gaid)
                            appPref.putBoolean(item.context, "OPTOUT", optout)

                            Logger.log("Saved cookies.")
                        }

                        override fun onFailure(statusCode: Int, responseMessage: String) {
                            Logger.log("Error happened in request. code=$statusCode, message=$responseMessage")
                        }

                        override fun onError(ex: Exception) {
                            Logger.log("Error happened in request. ex=$ex")
                        }
                    })
            }

            // Runs after every element, including one skipped by return@request.
            requestingPriority.set(-1)
            isRequesting.set(false)
        }
    }

    /**
     * Name, value and cookies must be non-empty or NullPointerException is thrown; name is already
     * stored if value fails.
     */
    fun saveCookies(
        context: Context,
        name: String?, value: String?, cookies: List<String>?,
    ) {
        if (name.isNullOrEmpty()) throw NullPointerException()
        appPref.putString(context, "ACOOKIE_NAME", name)
        if (value.isNullOrEmpty()) throw NullPointerException()
        appPref.putString(context, "ACOOKIE_VALUE", value)
        if (cookies.isNullOrEmpty()) throw NullPointerException()
        // Each incoming cookie is removed from the WebView store before the stored list is merged.
        cookies.forEach { cookie -> wvCookie.deleteCookie("https://www.portal.example/", cookie) }
        val target = appPref.getString(context, "COOKIES", null)
        val oldCookies = CookieUtil.splitCookies(target)
        for (cookie in cookies) {
            // Matches replace in place and new cookies are appended: stored [a, b] plus [b2, c]
            // gives [a, b2, c].
            val i = CookieUtil.indexOfCookie(oldCookies, cookie)
            if (i == -1) {
                oldCookies.add(cookie)
            } else {
                oldCookies[i] = cookie
            }
        }
        val result = CookieUtil.joinCookies(oldCookies)
        // An empty join leaves the previously stored list untouched.
        if (!result.isNullOrEmpty()) {
            appPref.putString(context, "COOKIES", result)
        }
    }

    fun clearCookies(context: Context) {
        appPref.putString(context, "ACOOKIE_NAME", null)
        appPref.putString(context, "ACOOKIE_VALUE", null)
        val target = appPref.getString(context, "COOKIES", null)
        val oldCookies = CookieUtil.splitCookies(target)
        for (cookie in oldCookies) {
            // Missing name, domain or path become empty strings; a failure on one cookie does not
            // stop the rest.
            val map = CookieUtil.parseCookie(cookie)
            val name = map["name"] ?: ""
            val domain = map["domain"] ?: ""
            val path = map["path"] ?: ""
            try {
                wvCookie.setCookie("https://www.portal.example/", name, domain, path)
            } catch (ex: Exception) {
                Log.w("YJACookieLibrary", "Failed to save cookies.")
            }
        }
        // The stored list is dropped only after every cookie was processed.
        appPref.putString(context, "COOKIES", null)
    }

    /**
     * Any save failure clears all cookies and stamps the expiry with now; a null expire also means
     * now.
     */
    private fun saveWithExpire(context: Context, name: String?, value: String?, cookies: List<String>?, expire: Long?) {
        try {
            // Save acookie and expire.
            saveCookies(context, name, value, cookies)
            val expire2 = expire ?: TimeUtil.epochSeconds()
            appPref.putLong(context, "EXPIRE", expire2)
        } catch (ex: Exception) {
            clearCookies(context)
            appPref.putLong(context, "EXPIRE", TimeUtil.epochSeconds())
        }
    }

    // ---------------------------------------------------------------------------------------
    // Application lifecycle.
    // ---------------------------------------------------------------------------------------

    inner class LifecycleCallbacks(private val context: Context) : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            loginObserver.notifyResumed()
            GlobalScope.launch {
                appPref.initPref(context, "YJACOOKIELIBRARY", 0)
                // GAID is read two seconds after resume, not immediately.
                delay(2000)
                val gaid = gaidInfo.getGaid(context)
                val optout = gaidInfo.getOptOut(context)
                val appGaid = appPref.getString(context, "GAID", null)
                val appOptout = appPref.getBoolean(context, "OPTOUT", false)
                val appExpire = appPref.getLong(context, "EXPIRE", 0.toLong())
                val appType = appPref.getInt(context, "TYPE", 0)

                // No request while the stored GAID, opt-out state and expiry are still valid.
                if (gaid != null && gaid.isNotEmpty() && gaid == appGaid
                    && optout != null && optout == appOptout
                    && (System.currentTimeMillis() / 1000) <= appExpire) {
                    Logger.log("No request required.")
                } else {

                    val token = loginAccessToken.getToken(context)
                    val hasToken = loginAccessToken.hasToken(context)

                    val hasUpdatedGaid = gaid == null || gaid.isEmpty() || gaid != appGaid

                    val hasUpdatedOptoutState = optout == null || optout != appOptout

                    // Changed GAID or opt-out with stored TYPE 0 forces type 0, even without a
                    // token.
                    val type = when {
                        (hasUpdatedGaid || hasUpdatedOptoutState) && appType == 0 -> 0
                        token.isNullOrEmpty() -> 2
                        !hasToken -> 1
                        else -> 0
                    }
                    // Resume uses priority 0, so it is dropped while a login-triggered request
                    // (priority 1) runs.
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
