/*
 * Listener that ignores both success and failure, for requests whose outcome the caller doesn't
 * need to handle.
 */
package jp.co.weltalin.android.realestate

import app.listing.ConditionListener
import org.json.JSONObject
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

internal class NoOpCallback: ConditionListener {
    override fun onSuccess(response: JSONObject?) {}
    override fun onFailure(error: OkHttpCommonManager.Result?) {}
}
