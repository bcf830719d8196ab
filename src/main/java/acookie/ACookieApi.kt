/*
 * Declares the single call that fetches the acookie from ids, opt-out, token and priority,
 * reporting through a FetchListener.
 */
package acookie

import android.content.Context

internal interface ACookieApi {
    fun fetchAcookie(
        context: Context,
        aCookie: String?,
        preId: String?,
        gaid: String,
        optOut: Boolean,
        accessToken: String?,
        type: Int,
        priority: Int,
        isTest: Boolean,
        listener: FetchListener,
    )
}
