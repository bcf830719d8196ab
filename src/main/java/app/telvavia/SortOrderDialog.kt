/*
 * Shows the sort options for the current search kind in a list inside an AlertDialog and marks the
 * current order. Tapping a row logs the choice and sends the position back to the target fragment
 * through onActivityResult, then closes. Cancel logs its own event and closes. The target fragment
 * must be set and must belong to a TopActivity, and the "kind" argument selects the options.
 * onStop dismisses the dialog, so it never stays open once stopped.
 */
package app.telvavia

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.endpoints.PageScreen
import app.estate.ui.SortListAdapter
import app.util2.AnalyticsLogger
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager

class SortOrderDialog : DialogFragment() {

    companion object {
        /**
         * Used only to trace the missing-arguments case.
         */
        private val TAG = SortOrderDialog::class.java.simpleName
    }

    // クロスバイ検索かどうか
    var crossBuyEnabled: Boolean = false

    override fun onStop() {
        // Closes the dialog whenever the fragment stops, so it does not stay open after leaving
        // the screen.
        dialog?.dismiss()
        super.onStop()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("DEPRECATION")
        val topActivity = targetFragment?.activity as TopActivity

        if (arguments == null) {
            AnalyticsLogger.traceMethodMessage(TAG, "Arguments is null")
            // Without arguments an empty plain dialog is returned, and the case is only traced.
            return Dialog(topActivity)
        }

        val alert = AlertDialog.Builder(topActivity)
        val intentManager = topActivity.applicationContext as IntentManager

        // 現在の並び順の位置
        val selectedIndex = StringUtils.findIndex(intentManager.searchMode)

        val mapListView = ListView(topActivity)

        // ArrayList生成
        val sortMapArrayList = ArrayList<String>()

        // 種別文字列
        val type = arguments?.getString("kind") ?: ""
        val sortArray = SearchConditionUtil.getSortMapArray(topActivity, type)

        // When there is no sort array for the kind, the builder gets no list, title or buttons, so
        // an empty dialog is shown.
        if (sortArray != null) {
            for (r in sortArray) {
                sortMapArrayList.add(r.toString())
            }

            val sortOrder = intentManager.searchMode ?: ""

            // クロスバイ検索時の並び替え項目
            val crossBuyEnabledBranchDisabled = crossBuyEnabled
            // The cross-buy sort labels are passed to the adapter together with crossBuyEnabled;
            // the adapter decides how to use them.
            val hiddenCrossBuyArray = topActivity.resources.getTextArray(R.array.crossBuySortMapArray)
            val crossBuySortList = hiddenCrossBuyArray.asList()

            // 新しいアダプタを生成
            val listAdapter = SortListAdapter(
                topActivity, sortMapArrayList, sortOrder, crossBuyEnabledBranchDisabled, crossBuySortList
            )

            // リストにアダプタを適用
            mapListView.adapter = listAdapter
            // リストのクリックリスナー
            mapListView.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
                dialog?.setTitle("並び替え：${parent.adapter.getItem(position)}")

                // ログ送信
                val pageScreen = PageScreen.fromSearchKindCode(intentManager.searchKind?.code)
                // Logging happens only when the search kind maps to a PageScreen; the position is
                // logged 1-based, so the third row logs "3".
                if (pageScreen != null) {
                    AnalyticsLogger.sendScreenLog(topActivity, pageScreen, "listsrt", "_", "${position + 1}", null)
                }

                // The result is delivered and the dialog closed; setting the title just before
                // only shows while it is still open.
                sendResult(position)
            }

            // タイトルを設定
            alert.setTitle("並び替え：${listAdapter.getItem(selectedIndex) ?: ""}")
                .setView(mapListView)
                .setNegativeButton("キャンセル") { _, _ ->
                    val pageScreen = PageScreen.fromSearchKindCode(intentManager.searchKind?.code)
                    if (pageScreen != null) {
                        AnalyticsLogger.sendScreenLog(topActivity, pageScreen, "srtbtn", "cancel", "0", null)
                    }
                    // Cancel sends no result to the target fragment.
                    dismiss()
                }
        }

        return alert.create()
    }

    /**
     * 選択した順番番号をつけて、呼び出し元に戻る
     */
    private fun sendResult(position: Int) {
        @Suppress("DEPRECATION")
        val target = targetFragment ?: return
        // If the target or its TopActivity is gone, the method returns before dismissing, and the
        // dialog stays open.
        val activity = target.activity as? TopActivity ?: return
        val intentManager = activity.applicationContext as IntentManager

        // ログ送信
        val pageScreen = PageScreen.fromSearchKindCode(intentManager.searchKind?.code)
        if (pageScreen != null) {
            // A separate "dete" event is logged in addition to the row-tap log in the click
            // listener.
            AnalyticsLogger.sendScreenLog(activity, pageScreen, "srtbtn", "dete", "0", null)
        }

        // データを送る
        val bundle = Bundle().apply {
            putInt("dialogClickButton", 1)
            putInt("position", position)
        }
        // The position travels twice: as resultCode of onActivityResult with request code 0, and
        // as the "position" extra beside dialogClickButton = 1.
        val intent = Intent().apply { putExtras(bundle) }

        // 呼び出し元Fragmentに返す
        @Suppress("DEPRECATION")
        target.onActivityResult(0, position, intent)
        // Dismissed only after the target has received the result.
        dismiss()
    }
}
