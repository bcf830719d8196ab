/*
 * Receives the outcome of an A-Cookie fetch for one queued request and writes it through the
 * InitInteractor's preference stores. Failure records the request type, wipes cookies for types 1
 * and 2, stamps an expiry and keeps any pre id. Success and warning both record GAID and opt-out,
 * keep any pre id and hand the cookie to saveWithExpire. The request, GAID and opt-out that get
 * persisted are the ones captured at construction, not values read back from the response.
 */
package acookie

import android.content.Context
import android.util.Log

internal class AckRequestCallback(
    val cookieStore: InitInteractor,
    request: RequestQueueElement,
    gaid: String, optOut: Boolean
) : FetchListener {
    /**
     * Captured request; its context is used for every preference write, and its type is persisted
     * as TYPE.
     */
    val request: RequestQueueElement
    val gaid: String
    val optOut: Boolean

    init {
        this.request = request
        this.gaid = gaid
        this.optOut = optOut
    }

    override fun onFailure(ackResponse: ACookieResponse?, error: ACookieError) {
        Log.w(
            "YJACookieLibrary",
            "Failed to request A-Cookie. httpCode=" + error.httpResponseCode + ", httpMsg=" +
                    error.httpMessage + ", aagCode=" + error.aagResponseCode + ", aagMsg=" +
                    error.aagMessage
        )

        // Save type.
        cookieStore.appPref.putInt2(request.context, "TYPE", request.type)

        // Clear stored cookies.
        if (request.type == 1 ||
            request.type == 2
        ) {
            // Types 1 and 2 are the cases where the login token was expired or absent when the
            // request was queued; type 0 keeps the stored cookies.
            cookieStore.clearCookies(request.context)
        }

        // Save expire time.
        if (error.httpResponseCode == null || error.httpResponseCode != -1) {
            // The null check is covered by the inequality, so only httpResponseCode -1 skips this.
            // For example, 500 stores ackResponse.expire, or the current time when there is no
            // response or no expire.
            val expire: Long =
                if (ackResponse != null) ackResponse.expire ?: TimeUtil.now() else TimeUtil.now()
            cookieStore.appPref.putLong2(request.context, "EXPIRE", expire)
        }

        // Save pre id if included.
        if (ackResponse != null) {
            if (ackResponse.preId != null) {
                // preIdPref is opened on the same preference file name as appPref before the pre
                // id is written.
                cookieStore.preIdPref!!.init(
                    request.context,
                    "YJACOOKIELIBRARY",
                    Context.MODE_PRIVATE
                )
                cookieStore.preIdPref!!.putString2(
                    request.context,
                    "ACOOKIE_PRE_ID",
                    ackResponse.preId
                )
            }
        }
    }

    override fun onSuccess(response: ACookieResponse) {
        // Save default preferences.
        cookieStore.appPref!!.init(
            request.context,
            "YJACOOKIELIBRARY", Context.MODE_PRIVATE
        )
        cookieStore.appPref.putInt2(request.context, "TYPE", request.type)
        cookieStore.appPref.putString2(request.context, "GAID", gaid)
        cookieStore.appPref.putBoolean2(request.context, "OPTOUT", optOut)

        // Save pre id if included.
        if (response.preId != null) {
            cookieStore.preIdPref!!.init(
                request.context,
                "YJACOOKIELIBRARY",
                Context.MODE_PRIVATE
            )
            cookieStore.preIdPref!!.putString2(
                request.context,
                "ACOOKIE_PRE_ID",
                response.preId
            )
        }

        // Save cookie with expire.
        cookieStore.saveWithExpire(
            request.context, response.name,
            response.value, response.webview, response.expire
        )
    }

    override fun onWarning(response: ACookieResponse) {
        // Save default preferences.
        cookieStore.appPref!!.init(
            request.context,
            "YJACOOKIELIBRARY", Context.MODE_PRIVATE
        )
        // Unlike onSuccess, TYPE is written through putString2 with null instead of the request's
        // type.
        cookieStore.appPref.putString2(request.context, "TYPE", null)
        cookieStore.appPref.putString2(request.context, "GAID", gaid)
        cookieStore.appPref.putBoolean2(request.context, "OPTOUT", optOut)

        // Save pre id if included.
        if (response.preId != null) {
            cookieStore.preIdPref!!.init(
                request.context,
                "YJACOOKIELIBRARY",
                Context.MODE_PRIVATE
            )
            cookieStore.preIdPref!!.putString2(
                request.context,
                "ACOOKIE_PRE_ID",
                response.preId
            )
        }

        // Save cookie with expire.
        cookieStore.saveWithExpire(
            request.context, response.name,
            response.value, response.webview, response.expire
        )
    }
}
