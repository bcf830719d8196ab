/*
 * Shows saved properties as a comparison table, with one column per property and one row per
 * visible item. A show condition filters the table: it hides kinds, picks rows, sorts and caps the
 * count. onResume reloads the visible rows and the count settings from default preferences, then
 * asks CompareListManager for the saved properties. dispatchSetupCompareTable builds the table on
 * the main thread. The table builds in this class pass viewDataList through
 * dispatchApplyShowCondition before updateCompareTable. The companion's toggle functions change
 * showCondition and redraw one checkbox glyph; cancelling the settings dialog saves the settings
 * and rebuilds the table.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.endpoints.EstateType
import app.search3.CompareListManager
import app.telvavia.EditTextClickListener
import app.telvavia.ItemClickListener
import app.telvavia.ListItemClickListener
import app.telvavia.SectionClickListener
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * お気に入り比較一覧. 保存物件を表示対象行(プリファレンス保存)ごとに並べる.
 */
class BookmarkCompareListFragment : TopChildFragment() {
    val compareListManager = CompareListManager()
    /** 取得した全物件 (表示条件をかける前). */
    val viewDataList: MutableList<EstateViewData> = mutableListOf()
    /** まとめて問い合わせの対象にチェックした物件の id. */
    val checkedIds: MutableSet<String> = linkedSetOf()
    /**
     * Shared by the settings dialog and by each table rebuild. Its row set is refilled from
     * preferences on every onResume.
     */
    val showCondition = ShowCondition()
    /**
     * The open settings dialog, kept so onDestroyView can dismiss it. It is cleared when the
     * dialog is cancelled.
     */
    var showConditionDialog: Dialog? = null
    /**
     * The current view. It is null after onDestroyView, which makes the posted table build and the
     * bottom text update return early.
     */
    var rootView: View? = null
    /**
     * Bound to the main looper, so posted actions run on the UI thread whichever thread posts
     * them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 比較表の行. key はプリファレンス保存値. */
    enum class TableRowType(val key: String, val title: String) {
        PRICE("price", "価格"),
        MANAGED_PRICE("managedPrice", "管理費"),
        REPAIR_RESERVE("repairReserve", "修繕積立金"),
        SECURITY_DEPOSIT("securityDeposit", "敷金"),
        KEY_MONEY("keyMoney", "礼金"),
        ADDRESS("address", "住所"),
        TRANSPORTS("transports", "交通"),
        AGE("age", "築年数"),
        MOVABLE_INTO("movableIntoPeriods", "入居時期"),
        ROOM_LAYOUT("roomLayout", "間取り"),
        FLOOR("floor", "階"),
        MONOPOLY_AREA("monopolyArea", "専有面積"),
        STRUCTURE("structureName", "構造"),
        OTHERS("others", "その他"),
        UNDEFINED("", "");

        // Maps each row to the matching field of one saved property; UNDEFINED gives an empty
        // cell.
        fun valueOf(data: CompareListManager.FavoriteEstateData): String = when (this) {
            PRICE -> data.price
            MANAGED_PRICE -> data.managedPrice
            REPAIR_RESERVE -> data.repairReserve
            SECURITY_DEPOSIT -> data.securityDeposit
            KEY_MONEY -> data.keyMoney
            ADDRESS -> data.address
            TRANSPORTS -> data.transports
            AGE -> data.age
            MOVABLE_INTO -> data.movableIntoPeriods
            ROOM_LAYOUT -> data.roomLayout
            FLOOR -> data.floor
            MONOPOLY_AREA -> data.monopolyArea
            STRUCTURE -> data.structureName
            OTHERS -> data.others
            UNDEFINED -> ""
        }

        companion object {
            /**
             * Looks up a preference key among the real rows. A key that matches none of them, an
             * empty one included, falls back to UNDEFINED.
             */
            fun fromKey(key: String): TableRowType = values().firstOrNull { it.key == key && it != UNDEFINED } ?: UNDEFINED
        }
    }

    /** 比較表の1列 (物件1件). */
    class EstateViewData(val data: CompareListManager.FavoriteEstateData)

    /** 列見出しの星(お気に入り度)の対象. */
    class HeaderData(val data: CompareListManager.FavoriteEstateData)

    /** 表示条件: 隠す物件種別, 表示する行, 並び順, 表示件数の上限. */
    class ShowCondition {
        /**
         * Kinds in this set are hidden from the table.
         */
        val estateKinds: MutableSet<EstateType> = linkedSetOf()
        /**
         * The rows to show. The table still lays them out in enum order, not in this set's order.
         */
        val showDtlTableRowSet: MutableSet<TableRowType> = linkedSetOf()
        /**
         * An index into SORT_TITLES. 0 means registration order by dbIndex, 1 to 6 are the cases
         * in dispatchApplyShowCondition, and any other value also falls back to dbIndex.
         */
        var sortType = 0
        /**
         * When true, maxCount is ignored and every property left after filtering is shown.
         */
        var isNotUseMaxCount = false
        /**
         * The cap is 10 until onResume reads the saved value.
         */
        var maxCount = 10

        fun setSortIndex(index: Int) {
            sortType = index
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.bookmark_compare_list, container, false)
        rootView = view
        view.findViewById<Button>(R.id.compare_clear_button).setOnClickListener {
            // OK hands the dialog and the pressed button to a DialogConfirmListener built for this
            // fragment; Cancel just closes.
            AlertDialog.Builder(it.context)
                .setMessage("チェックをすべて外しますか？")
                .setPositiveButton("OK") { dialog, which -> DialogConfirmListener(this)(dialog, which) }
                .setNegativeButton("キャンセル", null)
                .show()
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        val activity = topActivity ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Emptied before loadVisibleRows receives it, so each resume starts from only what that
        // call adds.
        showCondition.showDtlTableRowSet.clear()
        // The candidates are all rows except UNDEFINED, in enum order.
        CompareListManager.loadVisibleRows(activity, prefs, showCondition.showDtlTableRowSet,
            TableRowType.values().filter { it != TableRowType.UNDEFINED })
        showCondition.maxCount = CompareListManager.getFavMaxCount(activity, prefs)
        showCondition.isNotUseMaxCount = CompareListManager.isNotUseFavMaxCount(activity, prefs)
        // The request button's listener is replaced on every resume and holds the activity current
        // at that time.
        rootView?.findViewById<Button>(R.id.compare_request_button)
            ?.setOnClickListener(FollowUpRequestClickListener(activity, this))
        // The saved properties are reloaded on every resume, and the result goes to a
        // CompareResultHandler holding this fragment and the activity.
        compareListManager.loadFavoriteEstates(activity, CompareResultHandler(this, activity))
    }

    override fun onDestroyView() {
        // Dismissing here keeps the dialog from outliving the view. Clearing rootView next makes
        // later posted builds and updates return early.
        showConditionDialog?.dismiss()
        showConditionDialog = null
        rootView = null
        super.onDestroyView()
    }

    fun dispatchPostOnMainThread(action: () -> Unit) {
        mainHandler.post(action)
    }

    /** エラー表示: viewId の枠を出し, その中の textViewId に文言を入れる. */
    fun dispatchStateView(viewId: Int, textViewId: Int, message: String) {
        val root = rootView ?: return
        // The table scroll is hidden first, so the message takes the table's place.
        root.findViewById<View>(R.id.compare_table_scroll).visibility = View.GONE
        val stateView = root.findViewById<View>(viewId) ?: return
        stateView.visibility = View.VISIBLE
        stateView.findViewById<TextView>(textViewId)?.text = message
    }

    /**
     * Wraps each result in order and returns a new list; viewDataList is not changed here.
     */
    fun dispatchBuildViewDataList(activity: TopActivity, list: List<CompareListManager.FavoriteEstateData>): List<EstateViewData> =
        list.map { EstateViewData(it) }

    /** 結果は API のスレッドで届くので, 表の組み立てはメインスレッドで行う. */
    fun dispatchSetupCompareTable(activity: TopActivity, parentView: View) {
        dispatchPostOnMainThread {
            // Identity check: if the view was destroyed or recreated between the post and the run,
            // rootView is null or a different view, and this stale build is dropped.
            if (rootView !== parentView) return@dispatchPostOnMainThread
            parentView.findViewById<View>(R.id.bookmark_compare_list_error).visibility = View.GONE
            parentView.findViewById<View>(R.id.bookmark_compare_list_error_fav_empty).visibility = View.GONE
            parentView.findViewById<View>(R.id.compare_table_scroll).visibility = View.VISIBLE
            val table = parentView.findViewById<LinearLayout>(R.id.compare_table)
            val spinner = parentView.findViewById<Spinner>(R.id.compare_sort_spinner)
            // A new adapter is made on each build, and the selection is restored from sortType so
            // a rebuild keeps the chosen order.
            spinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, SORT_TITLES)
            spinner.setSelection(showCondition.sortType)
            // The listener receives the table it should redraw.
            spinner.onItemSelectedListener = SortSpinnerSelectedListener(activity, this, table)
            parentView.findViewById<Button>(R.id.compare_setting_button).setOnClickListener {
                showSettingDialog(activity, table)
            }
            // The table is built from the full viewDataList through the show condition, not from
            // an earlier filtered list.
            updateCompareTable(activity, table, dispatchApplyShowCondition(showCondition, viewDataList))
            dispatchUpdateBottomTexts()
        }
    }

    /** 隠す種別を除き, 並び順に並べ, 上限件数までにする. */
    fun dispatchApplyShowCondition(condition: ShowCondition, list: List<EstateViewData>): List<EstateViewData> {
        // Filters, then sorts into a new list, then caps. For example, with 12 properties left,
        // sortType 1 and maxCount 10, the 10 with the lowest priceIntFrom come back; with
        // isNotUseMaxCount set, all 12 do.
        val shown = list.filter { it.data.estateKind !in condition.estateKinds }
        // sortedBy and sortedByDescending are stable, so ties keep viewDataList order.
        val sorted = when (condition.sortType) {
            1 -> shown.sortedBy { it.data.priceIntFrom }
            // The high-price and large-area orders use the upper end of each range (the …To
            // fields); the low-price and small-area orders use the lower end (the …From fields).
            2 -> shown.sortedByDescending { it.data.priceIntTo }
            3 -> shown.sortedBy { it.data.minutesToStationInt }
            4 -> shown.sortedByDescending { it.data.buildingDateInt }
            5 -> shown.sortedByDescending { it.data.monopolyAreaNumTo }
            6 -> shown.sortedBy { it.data.monopolyAreaNumFrom }
            else -> shown.sortedBy { it.data.dbIndex }
        }
        // take returns the whole list when fewer than maxCount properties remain.
        return if (condition.isNotUseMaxCount) sorted else sorted.take(condition.maxCount)
    }

    /** 見出し行(チェック, 物件名, 星)と表示する行を, 物件ごとの列に並べる. */
    fun updateCompareTable(activity: TopActivity, group: ViewGroup, viewDataList: List<EstateViewData>) {
        // The table is rebuilt from scratch on each call, so old rows and their listeners are
        // removed.
        group.removeAllViews()
        // This is null when the application is not an IntentManager or has no store, and
        // EstateCountProvider then receives null.
        val store = (activity.applicationContext as? IntentManager)?.realEstateManager?.savedSearchStore
        // The header starts with an empty title cell so its columns line up with the titled value
        // rows below.
        val header = newRow(activity, "")
        for ((section, viewData) in viewDataList.withIndex()) {
            val cell = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            val id = viewData.data.id
            cell.addView(CheckBox(activity).apply {
                text = viewData.data.estateName
                // The checked state comes from checkedIds, and updateCompareTable does not clear
                // that set, so a rebuild keeps the ticks. Ids of properties now hidden stay in the
                // set.
                isChecked = checkedIds.contains(id)
                // Each change updates the selected-count text at once.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) checkedIds.add(id) else checkedIds.remove(id)
                    dispatchUpdateBottomTexts()
                }
            })
            val stars = LinearLayout(activity)
            val starViews = ArrayList<TextView>()
            // The number of filled stars for this property; for example, 3 gives ★★★☆☆.
            val count = EstateCountProvider(store, this, viewData.data)()
            for (i in 0 until STAR_MAX) {
                val star = TextView(activity).apply { text = if (i < count) STAR_ON else STAR_OFF }
                starViews.add(star)
                stars.addView(star)
            }
            // Listeners are attached after every star exists, since each one receives the whole
            // starViews list. The arguments line up with dispatchStarClick's headerData,
            // childIndex, child, childView, section and position.
            for ((i, star) in starViews.withIndex()) {
                star.setOnClickListener(ListItemClickListener(HeaderData(viewData.data), i, starViews, stars, section, i))
            }
            cell.addView(stars)
            header.addView(cell, cellParams())
        }
        group.addView(header)
        // Rows follow enum order. Only rows in showDtlTableRowSet appear, each with one cell per
        // shown property in header order.
        for (row in TableRowType.values()) {
            if (row == TableRowType.UNDEFINED || row !in showCondition.showDtlTableRowSet) continue
            val line = newRow(activity, row.title)
            for (viewData in viewDataList) {
                line.addView(TextView(activity).apply { text = row.valueOf(viewData.data) }, cellParams())
            }
            group.addView(line)
        }
    }

    fun dispatchUpdateBottomTexts() {
        val root = rootView ?: return
        // For example, three ids give 3件選択中. It counts every checked id, whether or not its
        // property is currently shown.
        root.findViewById<TextView>(R.id.compare_checked_count_text).text = "${checkedIds.size}件選択中"
    }

    /** 問い合わせのチェックをすべて外す. */
    fun resetKeyState() {
        // The set is cleared before the early returns, so the ticks are dropped even when there is
        // no view to redraw.
        checkedIds.clear()
        val activity = topActivity ?: return
        val table = rootView?.findViewById<LinearLayout>(R.id.compare_table) ?: return
        updateCompareTable(activity, table, dispatchApplyShowCondition(showCondition, viewDataList))
    }

    fun showMessageDialog(title: String, message: String) {
        val context = context ?: return
        AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show()
    }

    /** 表示設定: 物件種別, 表示項目, 表示件数. 閉じたら保存して表を作り直す. */
    private fun showSettingDialog(activity: TopActivity, table: ViewGroup) {
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        content.addView(TextView(activity).apply { text = "物件種別" })
        // 土地と売主条件付き土地は1つのチェックにまとめる
        val kindGroups = viewDataList.mapNotNull { it.data.estateKind }
            .map { if (it == EstateType.LAND_SELL) EstateType.LAND else it }.distinct()
            .map { if (it == EstateType.LAND) listOf(EstateType.LAND, EstateType.LAND_SELL) else listOf(it) }
        // For example, kinds [X, LAND_SELL, LAND] become [X, LAND] after merging and distinct,
        // then the groups [[X], [LAND, LAND_SELL]]; properties with a null kind are skipped. mode
        // is the group's index.
        for ((mode, kinds) in kindGroups.withIndex()) {
            // The handler owns a fresh row, checkbox and label, and addCheckRow fills them.
            val handler = ShowEstateKindCheckbox(kinds, LinearLayout(activity), IconTextView(activity), TextView(activity))
            val title = if (kinds.size > 1) "土地" else kinds[0].label
            // A group shows as checked when its first kind is not hidden. The toggle hides or
            // shows the group's kinds together.
            addCheckRow(handler.wrapperView, handler.checkboxView, handler.textView, title, kinds[0] !in showCondition.estateKinds)
            handler.wrapperView.setOnClickListener(SectionClickListener(this, handler, activity, showCondition, 0, mode))
            content.addView(handler.wrapperView)
        }
        content.addView(TextView(activity).apply { text = "表示項目" })
        // One row per real TableRowType, in enum order; mode is its index in that filtered list.
        for ((mode, row) in TableRowType.values().filter { it != TableRowType.UNDEFINED }.withIndex()) {
            val handler = ShowDtlTableRowCheckbox(row, LinearLayout(activity), IconTextView(activity), TextView(activity))
            addCheckRow(handler.wrapperView, handler.checkboxView, handler.textView, row.title, row in showCondition.showDtlTableRowSet)
            handler.wrapperView.setOnClickListener(ItemClickListener(activity, showCondition, handler, this, 1, mode))
            content.addView(handler.wrapperView)
        }
        content.addView(TextView(activity).apply { text = "表示件数" })
        // The field is disabled while the cap is off; dispatchNotUseMaxToggle flips this together
        // with the flag.
        val maxCountField = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(showCondition.maxCount.toString())
            isEnabled = !showCondition.isNotUseMaxCount
        }
        content.addView(maxCountField)
        val notUseRow = LinearLayout(activity)
        val notUseCheckbox = IconTextView(activity)
        addCheckRow(notUseRow, notUseCheckbox, TextView(activity), "件数を制限しない", showCondition.isNotUseMaxCount)
        // The listener receives the condition, the field, the fragment, 2, 0 and the checkbox, in
        // the same order as dispatchNotUseMaxToggle's parameters before v.
        notUseRow.setOnClickListener(EditTextClickListener(showCondition, maxCountField, this, 2, 0, notUseCheckbox))
        content.addView(notUseRow)
        val close = Button(activity).apply { text = "閉じる" }
        close.setOnClickListener(CloseSettingClickListener(activity, this))
        content.addView(close)
        val dialog = AlertDialog.Builder(activity).setView(android.widget.ScrollView(activity).apply { addView(content) }).create()
        // Settings are applied only on cancel: first the cap, then the preferences, then the table
        // rebuild.
        dialog.setOnCancelListener {
            // Non-numbers, 0 and negative values leave maxCount as it was. For example, "25" sets
            // 25, while "0" keeps the previous cap.
            maxCountField.text.toString().toIntOrNull()?.takeIf { it > 0 }?.let { showCondition.maxCount = it }
            val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
            CompareListManager.saveVisibleRows(activity, prefs, showCondition.showDtlTableRowSet)
            CompareListManager.saveFavMaxCount(activity, prefs, showCondition.maxCount)
            CompareListManager.saveNotUseFavMaxCount(activity, prefs, showCondition.isNotUseMaxCount)
            updateCompareTable(activity, table, dispatchApplyShowCondition(showCondition, viewDataList))
            showConditionDialog = null
        }
        // Kept so onDestroyView can dismiss the dialog.
        showConditionDialog = dialog
        dialog.show()
    }

    private fun addCheckRow(wrapper: LinearLayout, checkbox: IconTextView, label: TextView, title: String, checked: Boolean) {
        // The glyph is set before the views are added, so the row appears already in its state;
        // the wrapper holds the checkbox first and the label second.
        setChecked(checkbox, checked)
        label.text = title
        wrapper.addView(checkbox)
        wrapper.addView(label)
    }

    /**
     * Every row begins with a title cell as wide as the data cells.
     */
    private fun newRow(activity: TopActivity, title: String): LinearLayout = LinearLayout(activity).apply {
        addView(TextView(activity).apply { text = title }, cellParams())
    }

    /**
     * CELL_WIDTH is a pixel width, as LayoutParams takes it, and the height wraps the content.
     */
    private fun cellParams() = LinearLayout.LayoutParams(CELL_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT)

    companion object {
        private const val STAR_MAX = 5
        private const val STAR_ON = "★"
        private const val STAR_OFF = "☆"
        private const val CELL_WIDTH = 360
        // The order has to match the sortType cases in dispatchApplyShowCondition, because the
        // spinner position is stored as sortType.
        private val SORT_TITLES = listOf("登録順", "価格が安い順", "価格が高い順", "駅から近い順", "築年月が新しい順", "面積が広い順", "面積が狭い順")

        private fun setChecked(checkbox: IconTextView, checked: Boolean) {
            // isSelected and the ☑/☐ glyph are always changed together.
            checkbox.isSelected = checked
            checkbox.text = if (checked) "☑" else "☐"
        }

        /** 物件種別のチェック: チェック1つが表す種別をまとめて切り替える. */
        @JvmStatic
        fun dispatchEstateTypeToggle(fragment: BookmarkCompareListFragment, handler: ShowEstateKindCheckbox, activity: TopActivity,
                                     condition: ShowCondition, section: Int, mode: Int, v: View) {
            val kinds = handler.estateKindList
            // hide is true only when none of the group's kinds is hidden. For example, with LAND
            // shown and LAND_SELL hidden, hide is false, so both are removed from the set and the
            // row shows as checked.
            val hide = kinds.none { it in condition.estateKinds }
            if (hide) condition.estateKinds.addAll(kinds) else condition.estateKinds.removeAll(kinds)
            setChecked(handler.checkboxView, !hide)
        }

        // Flips one row into or out of the visible set and shows the checkbox checked when the row
        // is now in. The table changes only when the dialog is cancelled.
        @JvmStatic
        fun dispatchKodawariToggle(activity: TopActivity, condition: ShowCondition, handler: ShowDtlTableRowCheckbox,
                                   fragment: BookmarkCompareListFragment, section: Int, mode: Int, v: View) {
            val rows = condition.showDtlTableRowSet
            val show = handler.detailTableRowType !in rows
            if (show) rows.add(handler.detailTableRowType) else rows.remove(handler.detailTableRowType)
            setChecked(handler.checkboxView, show)
        }

        @JvmStatic
        fun dispatchNotUseMaxToggle(condition: ShowCondition, maxCountField: EditText, fragment: BookmarkCompareListFragment,
                                    groupPos: Int, childPos: Int, checkbox: IconTextView, v: View) {
            // Flips the no-cap flag; the count field is enabled only while the cap is in use.
            condition.isNotUseMaxCount = !condition.isNotUseMaxCount
            maxCountField.isEnabled = !condition.isNotUseMaxCount
            setChecked(checkbox, condition.isNotUseMaxCount)
        }

        /** 星をタップした数を保存し, 星の表示を揃える. */
        @JvmStatic
        fun dispatchStarClick(headerData: HeaderData, childIndex: Int, child: List<*>, childView: View, section: Int, position: Int, v: View) {
            // childIndex is zero-based, so tapping the third star gives 3. The store call is
            // skipped when the application supplies no store, but the stars still redraw.
            val count = childIndex + 1
            val manager = v.context.applicationContext as? IntentManager
            manager?.realEstateManager?.savedSearchStore?.let {
                CompareListManager().updateStarCount(it, headerData.data, count)
            }
            // Entries that are not TextViews are skipped.
            for ((i, star) in child.withIndex()) {
                (star as? TextView)?.text = if (i < count) STAR_ON else STAR_OFF
            }
        }
    }
}
