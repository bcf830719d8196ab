/*
 * Applies an A-Cookie fetch result for UpdateForciblyInteractor, which passes a new instance for
 * each dequeued request. Failure logs the error, records the type, clears cookies for types 1 and
 * 2, stamps an expiry and keeps any pre id. Success and warning record GAID and opt-out, keep any
 * pre id, then call saveCookieResult, which stores the cookie and its expiry or rolls both back.
 * The GAID and opt-out written are those captured when the request was sent.
 */
package acookie

import android.content.Context
import android.util.Log

internal class StoreRequestCallback(
    val owner: UpdateForciblyInteractor,
    request: RequestQueueElement,
    gaid: String, optOut: Boolean
) : FetchListener {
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
        owner.appPref.putInt2(request.context, "TYPE", request.type)

        // Clear stored cookies.
        if (request.type == 1 ||
            request.type == 2
        ) {
            // clearCookies removes the stored name, value and cookie list and deletes each listed
            // cookie from the WebView.
            owner.clearCookies(request.context)
        }

        // Save expire time.
        if (error.httpResponseCode == null || error.httpResponseCode != -1) {
            // Only httpResponseCode -1 skips this block. With 404 and a response whose expire is
            // null, EXPIRE becomes TimeUtil.now().
            val expire: Long =
                if (ackResponse != null) ackResponse.expire ?: TimeUtil.now() else TimeUtil.now()
            owner.appPref.putLong2(request.context, "EXPIRE", expire)
        }

        // Save pre id if included.
        if (ackResponse != null) {
            if (ackResponse.preId != null) {
                owner.preIdPref.init(
                    request.context,
                    "YJACOOKIELIBRARY",
                    Context.MODE_PRIVATE
                )
                // The pre id is kept even on failure, so the next request built in handle reads it
                // back and sends it.
                owner.preIdPref.putString2(request.context, "ACOOKIE_PRE_ID", ackResponse.preId)
            }
        }
    }

    override fun onSuccess(response: ACookieResponse) {
        // Save default preferences.
        owner.appPref!!.init(
            request.context,
            "YJACOOKIELIBRARY", Context.MODE_PRIVATE
        )
        owner.appPref.putInt2(request.context, "TYPE", request.type)
        owner.appPref.putString2(request.context, "GAID", gaid)
        owner.appPref.putBoolean2(request.context, "OPTOUT", optOut)

        // Save pre id if included.
        if (response.preId != null) {
            owner.preIdPref!!.init(
                request.context,
                "YJACOOKIELIBRARY",
                Context.MODE_PRIVATE
            )
            owner.preIdPref.putString2(request.context, "ACOOKIE_PRE_ID", response.preId)
        }

        // Save cookie with expire.
        UpdateForciblyInteractor.Companion.saveCookieResult(
            owner,
            request.context, response.name, response.value, response.webview,
            response.expire
        )
    }

    override fun onWarning(response: ACookieResponse) {
        // Save default preferences.
        owner.appPref.init(
            request.context,
            "YJACOOKIELIBRARY", Context.MODE_PRIVATE
        )
        // TYPE is written with putString2 and null here, unlike onSuccess, which stores the
        // request's type as an int.
        owner.appPref.putString2(request.context, "TYPE", null)
        owner.appPref.putString2(request.context, "GAID", gaid)
        owner.appPref.putBoolean2(request.context, "OPTOUT", optOut)

        // Save pre id if included.
        if (response.preId != null) {
            owner.preIdPref.init(
                request.context,
                "YJACOOKIELIBRARY",
                Context.MODE_PRIVATE
            )
            owner.preIdPref.putString2(request.context, "ACOOKIE_PRE_ID", response.preId)
        }

        // Save cookie with expire.
        UpdateForciblyInteractor.Companion.saveCookieResult(
            owner,
            request.context, response.name, response.value, response.webview,
            response.expire
        )
    }
}
