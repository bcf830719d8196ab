/*
 * Shows the saved search history as a list with one row per stored condition, then asks the server
 * for each row's result count in the background. onCreateView inflates the layout and calls either
 * loadHistory or showEmptyState, depending on the history store's count. It then applies
 * pendingJson to the manager. onResume adds a "全削除" menu item only while history exists, and
 * onPause removes it again. The confirmation dialog is kept in confirmDialog and closed in
 * onDestroyView; its positive button clears the store and switches the screen to the empty state.
 */
package app.telvavia

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import app.alert.json.TransitJsonParser
import app.endpoints.ApiType
import app.endpoints.PageScreen
import app.estate.ui.ConditionRowModel
import app.estate.ui.SearchHistoryAdapter2
import app.listing2.SearchCondition
import app.search3.ConditionSearchApi
import app.util2.CityCodeConverter
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.TopChildFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * 検索履歴リストFragment
 */
class HistoryListFragment : TopChildFragment() {

    /**
     * Set in onCreateView and used as the default view by showEmptyState and confirmDeleteAll,
     * which run after creation.
     */
    private var rootView: View? = null
    private var listView: ListView? = null
    private var historyAdapter: SearchHistoryAdapter2? = null
    /**
     * Kept so that a second tap while the dialog is showing does not open another one, and so
     * onDestroyView can dismiss it together with the view.
     */
    var confirmDialog: AlertDialog? = null

    /** 画面生成時に適用する条件JSON */
    var pendingJson: JSONObject? = null

    /**
     * page is assigned here and again before super.onResume and super.onCreateView, so it holds
     * HISTORY_LIST whenever those run.
     */
    init {
        page = PageScreen.HISTORY_LIST
    }

    override fun onResume() {
        page = PageScreen.HISTORY_LIST
        super.onResume()

        // Falls back to the application context's realEstateManager; the cast throws if the
        // application context is not an IntentManager.
        val dataManager: DatabaseManager? =
            dataManager ?: (topActivity?.applicationContext as IntentManager).realEstateManager
        // A null manager or store counts as zero, so the delete-all item is added only when at
        // least one entry is stored.
        if ((dataManager?.searchHistoryStore?.count() ?: 0) > 0) {
            topActivity?.setMenuItemThree(
                "全削除",
                null,
                View.OnClickListener { confirmDeleteAll() },
                null
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes the item added in onResume so it does not remain on other screens.
        topActivity?.resetMenuItems()
    }

    override fun onDestroyView() {
        if (confirmDialog?.isShowing == true) {
            confirmDialog?.dismiss()
        }
        confirmDialog = null
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an activity or a manager no view is created.
        val activity = topActivity ?: return null
        val dataManager = this.dataManager
            ?: (activity.applicationContext as IntentManager).realEstateManager
            ?: return null
        page = PageScreen.HISTORY_LIST
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.history_tab_list, container, false) ?: return null
        rootView = view

        // The stored count decides between the list and the empty layout.
        if (dataManager.searchHistoryStore.count() > 0) {
            loadHistory(activity, view, dataManager)
        } else {
            showEmptyState(activity, view)
        }

        // 保持している条件を適用
        pendingJson?.let {
            // pendingJson is not cleared here, so it is applied on every view creation; a
            // JSONException is ignored and the view is still returned.
            try {
                ConditionJsonParser.applyJsonToManager(it, activity)
            } catch (_: JSONException) {}
        }

        return view
    }

    /**
     * 検索履歴を一覧に表示し、各条件の件数を非同期で取得する。
     */
    private fun loadHistory(activity: TopActivity, view: View, dataManager: DatabaseManager) {
        val models = ArrayList<ConditionRowModel>()
        for (entry in dataManager.searchHistoryStore.getAll()) {
            // Any exception while parsing an entry, reading its date or normalizing its codes
            // drops only that entry, not the whole list.
            val conditions: SearchCondition? = try {
                val json = JSONObject(entry.conditionJson ?: "")
                ConditionJsonParser.parseConditionsObject(json).also {
                    it.startDate = DateUtils.parseTimestamp(entry.pageNumber)
                    it.keyword = entry.keyword ?: ""
                    CityCodeConverter.instance.normalizeCondition(it)
                }
            } catch (_: Exception) {
                null
            }
            if (conditions != null) {
                // badgeCount starts as null so the row shows no count until its request answers.
                models.add(ConditionRowModel(conditions).also { it.badgeCount = null })
            }
        }

        // The list uses the platform id android.R.id.list, which the empty-state code also hides.
        val lv = view.findViewById<ListView>(android.R.id.list)
        val adapter = SearchHistoryAdapter2(activity, this, models)
        lv.adapter = adapter
        listView = lv
        historyAdapter = adapter
        adapter.notifyDataSetChanged()

        // 非同期API件数取得
        for (model in models) {
            // One request is sent per row, all at once; answers may arrive in any order, and each
            // one updates only its own model.
            ConditionSearchApi(activity).search(model.conditions, false, { result ->
                val total = if (result.isSuccess) {
                    result.response?.let {
                        TransitJsonParser.parseTotalResults(
                            it,
                            ApiType.findByCode(model.conditions.articleKind.code)
                        )
                    }
                } else null
                model.apply {
                    badgeCount = total
                    // With a total, the label is StringUtils.formatNumber(total) followed by " 件";
                    // without one, the label is emptied.
                    label = if (total != null) "${StringUtils.formatNumber(total)} 件" else ""
                }
                // The adapter is redrawn after each answer, so counts appear one by one.
                adapter.notifyDataSetChanged()
            }, model.conditions.otherCriteria.isCrossBuySearch)
        }
    }

    /**
     * 検索履歴が0件のときの表示に切り替える。
     */
    fun showEmptyState(
        activity: TopActivity? = topActivity,
        view: View? = rootView
    ) {
        // The defaults let callers pass no arguments; it does nothing before the view exists or
        // after the activity is gone.
        if (activity == null || view == null) return
        val intentManager = intentManager
            ?: (activity.applicationContext as IntentManager)

        view.findViewById<ListView>(android.R.id.list).visibility = View.GONE
        view.findViewById<LinearLayout>(R.id.nothing).visibility = View.VISIBLE

        // Removes the delete-all item, since there is nothing left to delete.
        activity.resetMenuItems()

        // Refreshes the drawer entries that depend on stored history.
        activity.navigationDrawer?.updatePrevSearchEnabled(intentManager)
        activity.navigationDrawer?.updateRecentEnabled(intentManager)
    }

    /**
     * 履歴全削除確認ダイアログを表示する（表示中なら何もしない）。
     */
    private fun confirmDeleteAll() {
        val activity = topActivity ?: return
        val view = rootView ?: return
        // Keeps a second tap from stacking dialogs.
        if (confirmDialog?.isShowing == true) return
        confirmDialog = AlertDialog.Builder(activity).apply {
            setTitle("検索履歴を全件削除してもよろしいですか？")
            setPositiveButton("削除") { _, _ ->
                val mgr = intentManager
                    ?: (activity.applicationContext as IntentManager)
                // If the manager is null nothing is cleared, but the screen still switches to the
                // empty state below.
                mgr.realEstateManager?.searchHistoryStore?.clear()
                historyAdapter?.notifyDataSetChanged()
                showEmptyState(activity, view)
            }
            // The button only closes the dialog and leaves the history untouched.
            setNegativeButton("キャンセル") { _, _ -> }
        }.create()
        confirmDialog?.show()
    }

}
