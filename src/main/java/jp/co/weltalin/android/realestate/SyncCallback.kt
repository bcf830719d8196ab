package jp.co.weltalin.android.realestate

import android.widget.Toast
import app.estate.ui.PropertyItem
import listing.SyncListener
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

internal class SyncCallback(private val activity: TopActivity): SyncListener {
    override fun onError(response: OkHttpCommonManager.Response?) {
        // The error message is shown only to signed-in users. activityResultPending is cleared on
        // both error and success.
        if (LoginManager.isSignedIn()) SearchViewHelper.showMessage(TopActivity.getActivity(activity), "同期処理でエラーが発生しました。", Toast.LENGTH_SHORT)
        activity.activityResultPending = false
    }

    override fun onSuccess(list: List<PropertyItem>) {
        activity.activityResultPending = false
    }
}
