/*
 * Receives the outcome of a sync. On success it clears the activity's pending-result flag and
 * applies the items on the main thread. On error it dismisses loading. If the activity flag says
 * the user is logged in and LoginManager agrees, a 401 response opens a dialog offering logout or
 * cancel, and any other error shows a long toast.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.estate.ui.PropertyItem
import app.extensions.launchMain
import app.listing.SyncListener
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

internal class SyncErrorCallback(
    val fragment: BookmarkListFragment, val activity: TopActivity
) : SyncListener {

    override fun onSuccess(items: List<PropertyItem>) {
        fragment.topActivity?.isActivityResultPending = false
        launchMain {
            fragment.applyHistories(items)
        }
    }

    override fun onError(result: OkHttpCommonManager.Result?) {
        // ログイン状態あり、同期エラーの場合、
        // 再ログイン（ログアウト）を促す
        if (fragment.topActivity?.isLoggedInFlag != true) {
            // When logged out, the pending flag is cleared and loading is dismissed; no
            // message appears.
            fragment.topActivity?.isActivityResultPending = false
            fragment.dismissLoading()
            return
        }

        fragment.dismissLoading()
        // The activity flag and LoginManager are checked separately. When they disagree, loading
        // is dismissed but no dialog or toast appears, and the pending flag stays set.
        if (LoginManager.isLoggedIn()) {
            // 401の場合は再ログインダイアログを表示
            if (result?.responseCode == 401) {
                // Posting to the main looper builds the dialog on the UI thread, whatever thread
                // onError runs on.
                Handler(Looper.getMainLooper()).post {
                    showSyncErrorDialog(fragment)
                }
            } else {
                SearchViewHelper.showToast(
                    activity, "同期処理でエラーが発生しました。",  Toast.LENGTH_LONG
                )
            }
        }
    }

    companion object {
        /**
         * syncError処理後のダイアログ定義(ログアウト・キャンセル共通)
         */
        private fun showSyncErrorDialog(
            fragment: BookmarkListFragment
        ) {
            val dialog = AlertDialog.Builder(fragment.topActivity)
            dialog.setTitle("")
            dialog.setMessage("同期処理でエラーが発生しました。\nお手数ですが再ログインをお願いします。")
            dialog.setNegativeButton("ログアウト") { d, w ->
                logoutFromDialog(fragment, d, w)
            }
            dialog.setPositiveButton("キャンセル") { d, w ->
                ignoreCancel(d, w)
            }
            // The shown dialog is kept as the fragment's sortDialog.
            fragment.sortDialog = dialog.show()
        }

        /**
         * Does nothing, because the dialog closes by itself when its positive button is tapped.
         */
        private fun ignoreCancel(dialog: DialogInterface?, which: Int) {
        }

        private fun logoutFromDialog(
            fragment: BookmarkListFragment, dialog: DialogInterface?, which: Int
        ) {
            fragment.topActivity?.let {
                LoginManager.login(it)
            }
        }
    }
}
