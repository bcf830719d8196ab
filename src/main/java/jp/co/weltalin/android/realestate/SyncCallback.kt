/*
 * Listener for a sync started from TopActivity. Both outcomes clear isActivityResultPending.
 * Errors show a short "sync failed" toast only when a user is logged in, and the synced list is
 * not used here.
 */
package jp.co.weltalin.android.realestate

import android.widget.Toast
import app.estate.ui.PropertyItem
import app.listing.SyncListener
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

internal class SyncCallback(private val activity: TopActivity): SyncListener {
    override fun onError(response: OkHttpCommonManager.Result?) {
        if (LoginManager.isLoggedIn()) SearchViewHelper.showToast(activity, "同期処理でエラーが発生しました。", Toast.LENGTH_SHORT)
        activity.isActivityResultPending = false
    }

    override fun onSuccess(list: List<PropertyItem>) {
        activity.isActivityResultPending = false
    }
}
