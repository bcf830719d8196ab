/*
 * Forces a fresh A-Cookie fetch. handle builds a priority-1 request typed by the login token
 * state, queues it, then drains the queue under a lock, sending each request with the stored
 * cookie value, pre id, GAID and opt-out. StoreRequestCallback feeds results back through
 * saveCookieResult, storeCookies and clearCookies. These keep the A-Cookie name and value, a
 * serialized COOKIES list and the WebView cookie jar in step. isRequesting and requestingPriority
 * are shared flags that drop a new request while a higher priority is active or another request is
 * in flight.
 */
package acookie

import android.content.Context
import android.util.Log
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class UpdateForciblyInteractor(
    val appContext: AppContextProvider,
    val ackRequest: ACookieApi,
    val appPref: PrefStore,
    val preIdPref: PrefStore,
    val wvCookie: CookieAccess,
    val reqQueue: CookieQueue,
    val gaidInfo: GaidProvider,
    val isRequesting: RequestingFlag,
    val requestingPriority: RequestPriority,
    val loginAccessToken: LoginTokenAccess,
    val isDebug: DebugFlag
) {

    /**
     * Fixed URL passed to every WebView setCookie and removeCookie call.
     */
    private val cookieDomain = "https://www.portal.example/"

    fun handle() {
        val ctx = appContext.getContext() ?: return
        GlobalScope.launch {
            appPref.init(ctx, "YJACOOKIELIBRARY", Context.MODE_PRIVATE)

            val token = loginAccessToken.getAccessToken(ctx)
            val valid = !loginAccessToken.isAccessTokenExpired(ctx)
            val requestType: Int =
                if (token.isNullOrEmpty()) 2
                else if (!valid) 1
                else 0

            // Add request to request queue.
            val req = RequestQueueElement(ctx, requestType, 1)
            // requestingPriority is reset to -1 after each request. A current value of 2 therefore
            // cancels this priority-1 request, while 1 or -1 lets it through.
            if (requestingPriority.current() > req.priority) {
                if (Logger.loggingEnabled) Logger.log("Canceled new request because of priority.")
                return@launch
            }
            reqQueue.enqueue(req)

            // Start interface update request queue.
            synchronized(reqQueue) {
            // The lock on reqQueue keeps two launched coroutines from draining the queue at once.
            // The loop runs until head returns null, so it also handles requests queued by other
            // callers.
            if (!isRequesting.get()) {
                while (reqQueue.head() != null) {
                    val request = reqQueue.pollNext() ?: break
                    requestingPriority.set(request.priority)
                    isRequesting.set(true)

                    // If clearing EXPIRE throws, this request is abandoned: cookies are cleared,
                    // the flags are reset and the loop moves to the next queued request.
                    try {
                        // Clear stored expire time.
                        appPref.putString2(request.context, "EXPIRE", null)
                    } catch (e: Exception) {
                        // Abandon interface update request if failed.
                        clearCookies(request.context)
                        requestingPriority.set(-1)
                        isRequesting.set(false)
                        continue
                    }

                    // Open default preferences.
                    appPref.init(
                        request.context,
                        "YJACOOKIELIBRARY", Context.MODE_PRIVATE
                    )
                    preIdPref.init(
                        request.context,
                        "YJACOOKIELIBRARY", Context.MODE_PRIVATE
                    )

                    // Request A-Cookie.
                    val ackValue: String =
                        appPref.getString(request.context, "ACOOKIE_VALUE", "") ?: ""
                    val preId: String? = preIdPref.getString(request.context, "ACOOKIE_PRE_ID", null)
                    // A missing GAID falls back to an empty string and a missing opt-out to false;
                    // these same values are handed to the callback to be persisted.
                    val gaid: String = gaidInfo.getGaid(request.context) ?: ""
                    val optOut: Boolean = gaidInfo.getOptOut(request.context) ?: false
                    val loginToken: String? =
                        if (!loginAccessToken.isAccessTokenExpired(request.context))
                            null else loginAccessToken.getAccessToken(request.context)
                    val debug: Boolean = isDebug.isEnabled()

                    ackRequest.fetchAcookie(
                        request.context, ackValue, preId, gaid, optOut, loginToken, request.type,
                        request.priority, debug,
                        StoreRequestCallback(this@UpdateForciblyInteractor, request, gaid, optOut)
                    )

                    // The flags are reset as soon as fetchAcookie returns, before the next queued
                    // request is taken.
                    requestingPriority.set(-1)
                    isRequesting.set(false)
                }
            } else {
                if (Logger.loggingEnabled) Logger.log("Canceled new request because another request exists.")
            }
            }
        }
    }

    /**
     * Each COOKIES entry is parsed into a map and deleted from the WebView by name, domain and
     * path, with missing keys as empty strings. A failure on one cookie is logged and the rest are
     * still removed.
     */
    fun clearCookies(context: Context) {
        // Clear stored A-Cookie.
        appPref.putString2(context, "ACOOKIE_NAME", null)
        appPref.putString2(context, "ACOOKIE_VALUE", null)

        // Clear cookies set in the WebView.
        val stored = appPref.getString(context, "COOKIES", null)
        val items = CookieUtil.parser.parseList(stored)
        for (it in items) {
            val cookie = CookieUtil.parser.parseMap(it)
            val name = cookie["name"] ?: ""
            val domain = cookie["domain"] ?: ""
            val path = cookie["path"] ?: ""
            try {
                wvCookie.removeCookie(cookieDomain, name, domain, path)
            } catch (e: Exception) {
                Log.w("YJACookieLibrary", "Failed to save cookies.")
            }
        }
        appPref.putString2(context, "COOKIES", null)
    }

    /**
     * Throws NullPointerException on a null or empty name, value or cookie list. Because name is
     * written before value is checked, a bad value leaves the new name stored, which
     * saveCookieResult then clears.
     */
    fun storeCookies(context: Context, name: String?, value: String?, cookies: List<String>?) {
        // Store cookie name.
        if (name == null || name.isEmpty()) throw NullPointerException()
        appPref.putString2(context, "ACOOKIE_NAME", name)

        // Store cookie value.
        if (value == null || value.isEmpty()) throw NullPointerException()
        appPref.putString2(context, "ACOOKIE_VALUE", value)

        // Store cookies.
        if (cookies == null || cookies.isEmpty()) throw NullPointerException()
        // Each incoming cookie is set in the WebView before the stored list is merged.
        for (it in cookies) {
            wvCookie.setCookie(cookieDomain, it)
        }

        // Set new cookies.
        val stored = appPref.getString(context, "COOKIES", null)
        val cookieList = CookieUtil.parser.parseList(stored)
        for (it in cookies) {
            // Where findIndex returns -1 the cookie is appended; otherwise it replaces that entry.
            // For example, stored [a, b] with incoming [b2, c], where b2 maps to index 1, yields
            // [a, b2, c].
            val index = CookieUtil.parser.findIndex(cookieList, it)
            if (index == -1) {
                cookieList.add(it)
            } else {
                cookieList[index] = it
            }
        }
        val updated = CookieUtil.parser.join(cookieList)
        // A null or empty join result leaves the previous COOKIES value untouched.
        if (!updated.isNullOrEmpty()) {
            appPref.putString2(context, "COOKIES", updated)
        }
    }

    companion object {
        fun saveCookieResult(
            interactor: UpdateForciblyInteractor,
            context: Context,
            name: String?,
            value: String?,
            cookies: List<String>?,
            expire: Long?
        ) {
            // On success, EXPIRE is the response's expire or now. Any exception, including the
            // NullPointerException from storeCookies, wipes all cookie state and stamps EXPIRE
            // with now.
            try {
                interactor.storeCookies(context, name, value, cookies)
                interactor.appPref.putLong2(
                    context,
                    "EXPIRE",
                    expire ?: TimeUtil.now()
                )
            } catch (e: Exception) {
                interactor.clearCookies(context)
                interactor.appPref.putLong2(context, "EXPIRE", TimeUtil.now())
            }
        }
    }
}
