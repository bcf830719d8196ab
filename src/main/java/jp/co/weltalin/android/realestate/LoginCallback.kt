/*
 * Listener for a login-related request. On success it refreshes TopActivity's side menu; on
 * failure it only clears isActivityResultPending, which success leaves unchanged.
 */
package jp.co.weltalin.android.realestate

import app.listing.ConditionListener
import org.json.JSONObject
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

internal class LoginCallback(private val activity: TopActivity): ConditionListener {
    override fun onSuccess(response: JSONObject?) = activity.refreshSideMenuState()

    override fun onFailure(error: OkHttpCommonManager.Result?) {
        activity.isActivityResultPending = false
    }
}
