/*
 * Holds one instance of each helper and passes the same instances to both interactors, so
 * initializing and forced updating share the preference stores, queue, request flags and debug
 * flag. update and cookieValue read one preference file through appPref, and do nothing or return
 * "" until appContextProvider yields a context.
 */
package cookie

import acookie.DebugFlag
import acookie.InitInteractor
import acookie.LoginObserver
import acookie.RequestPriority
import acookie.RequestingFlag
import acookie.TimeUtil
import acookie.UpdateForciblyInteractor

/** The library's parts, sharing one preference store, queue and request state. */
internal object CookieStore {
    val appContextProvider = ContextHolder()
    private val appPref = PrefsStore()
    private val preIdPref = PrefsStore()
    private val wvCookie = WebCookieWriter()
    private val reqQueue = BlockingElementQueue()
    private val gaidInfo = AdIdSource()
    private val isRequesting = RequestingFlag()
    private val requestingPriority = RequestPriority()
    private val loginAccessToken = LoginTokenSource()
    private val isDebug = DebugFlag()
    private val ackRequest = AcookieService()

    /**
     * Unlike forcedUpdater, this also gets a LoginObserver built on the shared context holder and
     * token source.
     */
    val initializer = InitInteractor(
        appContextProvider, ackRequest, appPref, preIdPref, wvCookie, reqQueue, gaidInfo, isRequesting,
        requestingPriority, loginAccessToken, LoginObserver(appContextProvider, loginAccessToken), isDebug,
    )
    val forcedUpdater = UpdateForciblyInteractor(
        appContextProvider, ackRequest, appPref, preIdPref, wvCookie, reqQueue, gaidInfo, isRequesting,
        requestingPriority, loginAccessToken, isDebug,
    )

    /** Requests a new A-Cookie only once the stored one has expired. */
    fun update() {
        val context = appContextProvider.getContext() ?: return
        appPref.init(context, "YJACOOKIELIBRARY", 0)
        // A missing EXPIRE reads as 0, so any now() above 0 forces a request; a time equal to the
        // expiry does not.
        if (TimeUtil.now() > appPref.getLong(context, "EXPIRE", 0L)) forcedUpdater.handle()
    }

    /** The stored A-Cookie value, as NAME=VALUE when withName; empty when none is stored. */
    fun cookieValue(withName: Boolean): String {
        val context = appContextProvider.getContext() ?: return ""
        appPref.init(context, "YJACOOKIELIBRARY", 0)
        val value = appPref.getString(context, "ACOOKIE_VALUE", null) ?: return ""
        if (!withName) return value
        // A stored value without a stored name gives "" rather than the bare value.
        val name = appPref.getString(context, "ACOOKIE_NAME", null) ?: return ""
        return "$name=$value"
    }
}
