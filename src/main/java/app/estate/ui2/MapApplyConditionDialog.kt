/*
 * Map-screen dialog that lists search conditions built from the current intent state. A toggle
 * narrows the list to conditions whose keyword equals the save name of a stored condition. A sync
 * button reloads stored conditions through ConditionSync. Both lists are loaded at construction,
 * passed to the adapter, and refilled in place by reloadConditions. isSync selects full or
 * narrowed display, refreshNarrowButton shows the toggle only when some keyword matches a save
 * name, and updateAdapterData pushes the chosen list. Sync needs login: a login callback resumes
 * it, and a shared boolean ref keeps a second load from starting while one is pending.
 */
package app.estate.ui2

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.endpoints.PageScreen
import app.estate.ui.MapApplyConditionAdapter
import app.listing.ApplyConditionCallback
import app.listing.AreaSelectCallback
import app.listing.ConditionListener
import app.listing2.SearchCondition
import app.search3.ConditionSync
import app.search3.SavedSearchConditionSaver
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MapApplyConditionDialog(
    private val mContext: TopActivity,
    private val areaSelectCallback: AreaSelectCallback,
    private val applyConditionCallback: ApplyConditionCallback,
    private val mIntent: IntentManager
) : AlertDialog(mContext) {
    /**
     * These are assigned only in onCreate, so updateAdapterData, refreshNarrowButton and
     * setNarrowTextState must not run before the dialog is created.
     */
    private lateinit var mapApplyConditionAdapter: MapApplyConditionAdapter
    private lateinit var narrowText: TextView
    private lateinit var narrowButton: View

    // true: 全条件を表示, false: 保存した条件と一致する条件のみ表示
    private var isSync = true
    /**
     * Field initializers run at construction, so the deleteCurrentCondition call inside
     * getSavedConditions happens as soon as the dialog object is built, before it is shown.
     */
    private var savedConditions: MutableList<app.search.SearchCondition> =
        getSavedConditions(mIntent, mContext)
    /**
     * Map conditions arrive already sorted, with the latest start date first.
     */
    private var mapConditions: MutableList<SearchCondition> = getMapConditions(mIntent)
    /**
     * Read-only view of isSync. True means the full list is shown.
     */
    val isSavedOnly: Boolean
        get() = isSync

    private fun updateAdapterData() {
        if (isSync) {
            mapApplyConditionAdapter.setConditions(mapConditions)
        } else {
            // These local sets shadow the fields. Keywords and save names are compared as plain
            // strings, and null entries are dropped.
            val mapConditions =
                mapConditions.filter { map -> map.keyword != null }.map { cond -> cond.keyword!! }
                    .toSet()
            val savedConditions = savedConditions.filter { save -> save.saveName != null }
                .map { cond -> cond.saveName!! }.toSet()

            // For example, keywords {A,B,C} and save names {B,D} give {B}, so only conditions with
            // keyword B remain, in their sorted order.
            val matchingKeywords = savedConditions.intersect(mapConditions)
            val filteredConditions =
                this.mapConditions.filter { condition -> condition.keyword in matchingKeywords }
            // When the newest map condition also survives the filter, or both lists are empty, its
            // keyword is passed to the adapter as the previous code.
            if (this.mapConditions.getOrNull(0)?.keyword == filteredConditions.getOrNull(0)?.keyword
            ) {
                mapApplyConditionAdapter.setPrevCode(this.mapConditions.getOrNull(0)?.keyword)
            }
            mapApplyConditionAdapter.setConditions(filteredConditions.toMutableList())
        }
        // Called after either branch so the ListView redraws after the list swap.
        mapApplyConditionAdapter.notifyDataSetChanged()
    }

    private fun refreshNarrowButton() {
        // Uses the same keyword and save-name intersection as the narrowed view, but only whether
        // it is non-empty matters here.
        val mapKeywords = mapConditions.mapNotNull { it.keyword }.toSet()
        val savedSaveNames = savedConditions.mapNotNull { it.saveName }.toSet()

        val isDuplicateMapConditions = savedSaveNames.intersect(mapKeywords).any()
        val isHasSavedConditions = savedConditions.isNotEmpty()

        if (isHasSavedConditions && isDuplicateMapConditions) {
            narrowButton.visibility = View.VISIBLE
        } else {
            narrowButton.visibility = View.GONE
            // With nothing to narrow by, the state is forced back to full display, so the list is
            // not left filtered while the toggle is hidden.
            setNarrowTextState(true)
        }
    }

    /**
     * Clears and refills the same list objects instead of reassigning them, so any holder of these
     * instances, such as the adapter built in onCreate, sees the new contents. This also repeats
     * the deleteCurrentCondition side effect.
     */
    private fun reloadConditions() {
        savedConditions.clear()
        mapConditions.clear()
        savedConditions.addAll(
            Companion.getSavedConditions(
                mIntent,
                mContext
            )
        )
        mapConditions.addAll(Companion.getMapConditions(mIntent))
    }

    /**
     * Keeps the button label and isSync in step: true pairs with the saved-condition label, false
     * with the history label.
     */
    private fun setNarrowTextState(value: Boolean) {
        if (value) {
            narrowText.text = context.getString(R.string.dialog_history_text_button_saved_condition)
        } else {
            narrowText.text =
                context.getString(R.string.dialog_history_text_button_history_search_condition)
        }
        isSync = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = window
        // If the window is null, no content, adapter or listeners are set up, and the lateinit
        // fields stay unassigned.
        if (view != null) {
            view.setContentView(R.layout.map_select_apply_condition_dialog)
            narrowButton = view.findViewById(R.id.narrowButton)
            narrowText = view.findViewById(R.id.narrowButtonText)
            mapApplyConditionAdapter = MapApplyConditionAdapter(
                mContext,
                mapConditions,
                areaSelectCallback,
                applyConditionCallback,
                this,
                mIntent,
                savedConditions
            )
            val listView = view.findViewById<ListView>(R.id.list)
            listView.adapter = mapApplyConditionAdapter
            // Runs once after the views exist, so the toggle starts hidden and in full mode when
            // nothing matches.
            refreshNarrowButton()

            // 条件のうち, 保存した条件(絞込リスト)と重複している条件しか表示しない
            narrowButton.setOnClickListener { view ->
                val searchKind = mIntent.searchKind
                // The logged label reflects the mode before the flip: full mode logs "display" and
                // narrowed mode logs "all".
                if (isSavedOnly) {
                    AnalyticsLogger
                        .sendScreenLog(context, PageScreen.MAP_SEARCH, "refesave", "display", "0", searchKind?.code)
                } else {
                    AnalyticsLogger
                        .sendScreenLog(context, PageScreen.MAP_SEARCH, "refesave", "all", "0", searchKind?.code)
                }
                // Flips the mode first, then rebuilds the list from the new value.
                setNarrowTextState(!isSavedOnly)
                updateAdapterData()
            }
            val syncButton = view.findViewById<LinearLayout>(R.id.sync_button)
            // One flag object is shared by the direct sync path and the login callback, so both
            // see the same pending state.
            val isConditionSync = Ref.BooleanRef()

            // 保存した条件と同期する
            // ログインしていなければ、ログイン処理を行う(ログイン後自動的に同期処理に移行)
            syncButton.setOnClickListener {
                val searchKind = mIntent.searchKind
                AnalyticsLogger
                    .sendScreenLog(context, PageScreen.MAP_SEARCH, "refesave", "sync", "0", searchKind?.code)
                // Logged-in users sync right away. Others go through login, and
                // ConditionSyncCallback calls startSync on success.
                if (LoginManager.isLoggedIn()) {
                    startSync(isConditionSync)
                } else {
                    LoginManager.login(
                        mContext,
                        ConditionSyncCallback(isConditionSync)
                    )
                }
            }
            val cancelButton = view.findViewById<View>(R.id.cancelButton)
            cancelButton.setOnClickListener { view ->
                val searchKind = mIntent.searchKind
                AnalyticsLogger
                    .sendScreenLog(context, PageScreen.MAP_SEARCH, "refesave", "cancel", "0", searchKind?.code)
                dismiss()
            }
        }
    }

    private fun startSync(syncFlag: Ref.BooleanRef) {
        // A new cancelable progress dialog is built on every call and registered with the
        // activity's session manager.
        val syncDialog = AlertDialog.Builder(context)
            .setTitle("保存条件同期")
            .setMessage("同期中です\nしばらくお待ちください。")
            .setCancelable(true)
            .create()
        mContext.loginSessionManager.addDialog(syncDialog)
        syncDialog.show()
        // The progress dialog is already shown before this check. The flag only stops a second
        // loadConditions call while one is pending.
        if (syncFlag.element) return
        // The flag is set before the asynchronous load starts, so a second tap while it is pending
        // returns early.
        syncFlag.element = true
        ConditionSync.loadConditions(mContext, object : ConditionListener {
            override fun onSuccess(result: JSONObject?) {
                // The flag reset and list reload happen directly in the callback, while view work
                // is posted to the UI thread.
                syncFlag.element = false
                reloadConditions()
                val runnable = Runnable {
                    syncDialog.dismiss()
                    // refreshNarrowButton runs before updateAdapterData, so a forced return to
                    // full mode is applied before the list is rebuilt.
                    refreshNarrowButton()
                    updateAdapterData()
                }
                mContext.runOnUiThread(runnable)
            }

            override fun onFailure(result: OkHttpCommonManager.Result?) {
                // On failure the lists stay as they were, and the flag is cleared only inside the
                // posted runnable, after the toast.
                val runnable = Runnable {
                    syncDialog.dismiss()
                    SearchViewHelper.showToast(
                        mContext,
                        "同期処理でエラーが発生しました。",
                        0
                    )
                    syncFlag.element = false
                }
                Handler(Looper.getMainLooper()).post(runnable)
            }
        })
    }

    /**
     * An inner class, so it can call the dialog's startSync with the same shared flag after a
     * successful login.
     */
    inner class ConditionSyncCallback(private val syncFlag: Ref.BooleanRef) :
        LoginManager.LoginCallback() {
        override fun onLoginSuccess(detail: SSOLoginTypeDetail?) {
            super.onLoginSuccess(detail)
            startSync(syncFlag)
        }

        override fun onSsoLoginType(ssoLoginTypeDetail: SSOLoginTypeDetail?) {
        }
    }

    // 保存条件リストの取得
    companion object {
        fun hasMapConditions(mIntent: IntentManager): Boolean {
            // Builds, flags and sorts a full list just to test whether it is empty.
            val searchConditions = getMapConditions(mIntent)
            return searchConditions.isNotEmpty()
        }

        fun getMapConditions(mIntent: IntentManager): MutableList<SearchCondition> {
            // A null result becomes an empty list.
            val searchConditions = ConditionSync.buildSearchConditions(mIntent) ?: ArrayList()
            for (condition in searchConditions) {
                // Every map condition is marked image-only before it is returned.
                condition.isImageOnly = true
            }
            searchConditions.sortWith(ConditionComparator())
            return searchConditions
        }

        /**
         * On every call this also deletes the saver's current condition, then reads all stored
         * conditions.
         */
        fun getSavedConditions(
            mIntent: IntentManager,
            context: Context
        ): MutableList<app.search.SearchCondition> {
            val saver = SavedSearchConditionSaver(context)
            saver.deleteCurrentCondition()
            val manager = mIntent.realEstateManager
            // A null manager, store or result yields an empty list.
            val searchConditions = manager?.searchConditionStore?.all?.toMutableList()
            return searchConditions ?: ArrayList()
        }
    }

    private class ConditionComparator : Comparator<SearchCondition> {
        override fun compare(o1: SearchCondition, o2: SearchCondition): Int {
            // Passing o2 before o1 reverses the order that DateUtils.compareDates gives, so later
            // start dates come first.
            return DateUtils.compareDates(o2.startDate, o1.startDate)
        }
    }
}
