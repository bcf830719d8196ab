/*
 * Shows a list of oaza entries grouped under geo headings, with a pinned header, a selected-count
 * menu badge and reset, cancel and OK buttons. Input comes through create(), which writes it into
 * companion fields that every instance shares, so create() must run before the view is built.
 * onCreateView rebuilds rows and the geoNames snapshot from geoValues, and onViewCreated builds
 * the adapter from them. Checkbox changes flow back through the adapter listener into count and
 * button updates. OK hands the checked oazas to conditionsFragment and navigates back.
 */
package jp.co.weltalin.android.realestate.views

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.search4.AppConfig
import app.search4.Symbol
import app.customlog.SearchBookmarkLogs
import app.customlog.ViewLogParamList
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.extensions.launchDefault
import jp.co.weltalin.android.realestate.R
import app.listing2.GeoValueObject
import app.listing2.OazaValueObject
import app.estate.ui.OazaListAdapter
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.StringUtils

/**
 * 地域を絞り込みするフラグメント.
 */
class OazaSelectFragment : TopChildFragment() {

    /**
     * Reset button and its label; updateButtonState enables it and colours the label.
     */
    private var cancelConditionsView: View? = null
    private var cancelConditionsText: TextView? = null

    /**
     * Last total from updateSelectedCount; onResume pushes it to the menu again.
     */
    private var selectedCount = 0

    /**
     * view.
     */

    private var recyclerView: RecyclerView? = null
    /**
     * Created in onViewCreated; its oazaItems and rowItems drive the counts, button states and
     * pinned header.
     */
    private var adapter: OazaListAdapter? = null

    /**
     * Pinned header over the list; its title follows the topmost visible row.
     */
    private var sectionView: View? = null

    /**
     * Inner area of the header; its top margin is changed to slide it upward.
     */
    private var sectionAreaView: View? = null

    /**
     * Binds the header to the first row; if that row's data is not a GeoValueObject the title is
     * null and the text is left unchanged.
     */
    private fun bindSection(view: View, row: Row?) {
        sectionView = view.findViewById<View?>(R.id.section)
        sectionAreaView = view.findViewById<View?>(R.id.section_area)
        sectionAreaView?.setOnClickListener(null)
        sectionView?.visibility = View.VISIBLE
        val names = row?.data as? GeoValueObject
        updateSectionTitle(names?.name)
    }

    /**
     * Gives the push-up effect when the next heading reaches the header. Example: header height 60
     * and next heading top 40 give t = 20, so topMargin becomes -20. With no offsetView the margin
     * returns to 0, and layoutParams are only reassigned when it was not already 0.
     */
    private fun updateSectionTitle(title: String?, offsetView: View? = null) {
        val p = sectionAreaView?.layoutParams as? ViewGroup.MarginLayoutParams
        if (offsetView != null) {
            // t > 0 のときはsection_areaを上に移動する
            val t = (sectionView?.height ?: 0) - offsetView.top
            if (t > 0) {
                p?.topMargin = -t
                sectionAreaView?.layoutParams = p
            }
        } else if (p?.topMargin != 0) {
            p?.topMargin = 0
            sectionAreaView?.layoutParams = p
        }
        // A null or empty title keeps the previous text.
        if (!title.isNullOrEmpty()) {
            val textView = sectionView?.findViewById<TextView?>(R.id.text_view_title)
            textView?.text = title
        }
    }

    /**
     * 現在選択されている地区の件数を更新する.
     */
    private fun updateSelectedCount() {
        // Sums parsed counts of checked oazas only. Example: counts 10, 5 and 3 with only the
        // second checked give 5; with none checked, onSum is 0 and the total of 18 is shown
        // instead.
        val onSum = geoValues
            .flatMap { geo -> geo.oazas.filter { it.isChecked }.map { StringUtils.parseCount(it.count) } }
            .sum()
        val allSum = geoValues
            .flatMap { geo -> geo.oazas.map { StringUtils.parseCount(it.count) } }
            .sum()
        selectedCount = if (onSum > 0) {
            onSum
        } else {
            allSum
        }
        topActivity?.setMenuCount(selectedCount.toLong())
        topActivity?.invalidateOptionsMenu()
    }

    /**
     * Reset is enabled in black when at least one oaza is checked and greyed out otherwise. If the
     * adapter or its oazaItems is null, the expression yields true and the button stays enabled.
     */
    fun updateButtonState() {
        val activity = topActivity ?: return
        val hasChecked = adapter?.oazaItems?.none { it.isChecked } != true
        if (!hasChecked) {
            cancelConditionsView?.isEnabled = false
            val color = ContextCompat.getColor(activity, R.color.gray)
            cancelConditionsText?.setTextColor(color)
        } else {
            cancelConditionsView?.isEnabled = true
            val color = ContextCompat.getColor(activity, R.color.black)
            cancelConditionsText?.setTextColor(color)
        }
    }

    /**
     * @param title 画面のタイトル.
     * @param listGeoValueObjects 丁目(丁目無いときは字)以下のスタッククラス.
     * @param estateKind 種別.
     * @param fragment 画面route.
     */
    companion object {

        /**
         * Companion state outlives any instance; each create() call overwrites it.
         */
        private var estateKind: EstateType? = null
        private var title: String = ""
        private var geoNames: MutableList<GeoValueObject> = mutableListOf()
        private var geoValues: List<GeoValueObject> = mutableListOf()
        private var rows: MutableList<Row> = mutableListOf()
        private var conditionsFragment: ConditionsFragment = ConditionsFragment()

        /**
         * Returns a fragment with no arguments, since everything it needs is held in the companion
         * fields set here.
         */
        fun create(
            title: String,
            listGeoValueObjects: List<GeoValueObject>,
            estateKind: EstateType?,
            fragment: ConditionsFragment,
        ): OazaSelectFragment {
            geoValues = listGeoValueObjects
            this.estateKind = estateKind
            this.title = title
            conditionsFragment = fragment
            return OazaSelectFragment()
        }

        /**
         * Goes back without calling conditionsFragment, so no area list is handed over.
         */
        @JvmStatic
        private fun onCancelClick(context: Context, fragment: OazaSelectFragment, view: View?) {
            AnalyticsLogger.logClick(context, PageScreen.OAZA, "btn", "dete", "0")
            fragment.topActivity?.let { FragmentNavigator.back(it) }
        }

        /**
         * Builds sorted, comma-joined code strings for the checked oazas in geoValues and in the
         * geoNames snapshot, so selection order does not matter. Example: "13101,13102" now versus
         * "13101" at open differ, so "retlinestations" is set to "init", but only when
         * targetFragment is not null. The UI steps are posted to the main looper. The area list is
         * reset before the checked oazas are added, then the result is delivered directly and the
         * screen goes back.
         */
        @JvmStatic
        private fun onOkClick(context: Context, fragment: OazaSelectFragment, view: View?) {
            //  画面がリセットされないように選択la,geoName内のoazaリストの中でisCheckedのみをconditionにセットする..
            //  チェックされているやつのみをセットする.
            launchDefault {
                val list = mutableListOf<OazaValueObject>()
                geoValues.forEach {
                    list.addAll(it.oazas)
                }
                val geoValue = list.filter { it.isChecked }

                val listNames = mutableListOf<OazaValueObject>()
                geoNames.forEach {
                    listNames.addAll(it.oazas)
                }
                val geoNamesValue = listNames.filter { it.isChecked }
                val laList = geoValue.map { it.governmentCode }
                val govenmentCode = laList.sorted().joinToString(Symbol.COMMA.value)
                val strList = geoNamesValue.map { it.governmentCode }
                val nameList = strList.sorted().joinToString(Symbol.COMMA.value)
                Handler(Looper.getMainLooper()).post {
                    AnalyticsLogger.logClick(context, PageScreen.OAZA, "btn", "kodawari", "0")
                    fragment.intentManager?.initAreaList()
                    fragment.intentManager?.areaList?.addAll(geoValue)
                    conditionsFragment.setAreaList(fragment.intentManager?.areaList)
                    val targetFragment = fragment.targetFragment
                    val intent = Intent()
                    if (targetFragment != null && govenmentCode != nameList) {
                        intent.putExtra("retlinestations", "init")
                    }
                    conditionsFragment.onActivityResult(fragment.targetRequestCode, Activity.RESULT_OK, intent)
                    fragment.topActivity?.let { FragmentNavigator.back(it) }
                }
            }
        }

        /**
         * Does nothing beyond logging when no item is checked. A null adapter does not satisfy
         * that test, so the dialog still opens. The dialog is stored in resetDialog so
         * onDestroyView can dismiss it.
         */
        @JvmStatic
        private fun onResetClick(context: Context, fragment: OazaSelectFragment, view: View?) {
            AnalyticsLogger.logClick(context, PageScreen.OAZA, "btn", "reset", "0")

            if (fragment.adapter?.oazaItems?.all { !it.isChecked } == true) {
                return
            }

            val builder = AlertDialog.Builder(context)
            builder.setTitle("")
            builder.setMessage("設定した地域を解除します。\nよろしいですか？")
            builder.setPositiveButton("解除する") { dialog, which ->
                onResetConfirmed(context, fragment, dialog, which)
            }
            builder.setNegativeButton("キャンセル") { dialog, which ->
                onResetDismissed(context, dialog, which)
            }
            fragment.resetDialog = builder.show()
        }

        /**
         * Unchecks every item and clears the area list. Count then falls back to the total of all
         * oazas and the reset button greys out.
         */
        @JvmStatic
        private fun onResetConfirmed(context: Context, fragment: OazaSelectFragment, dialog: DialogInterface, which: Int) {
            AnalyticsLogger.logClick(context, PageScreen.OAZA, "dialog", "do", "0")
            fragment.adapter?.oazaItems?.forEach {
                it.isChecked = false
            }
            fragment.adapter?.notifyDataSetChanged()
            fragment.intentManager?.initAreaList()
            fragment.updateButtonState()
            fragment.updateSelectedCount()
        }

        @JvmStatic
        private fun onResetDismissed(context: Context, dialog: DialogInterface, which: Int) {
            AnalyticsLogger.logClick(context, PageScreen.OAZA, "dialog", "cancel", "0")
        }
    }

    /**
     * One list entry. GEOS rows carry a GeoValueObject and no index; OAZAS rows carry an
     * OazaValueObject and a running index starting at 1 across all geos.
     */
    data class Row(
        val type: RowType,
        val data: Any? = null,
        val index: Int? = null,
    )

    enum class RowType {
        GEOS,
        OAZAS,
    }

    init {
        page = PageScreen.OAZA
    }

    override fun onResume() {
        // Page is set again before super.onResume.
        page = PageScreen.OAZA
        pageId = intentManager?.articleKind?.code
        super.onResume()
        // Count badge is restored only when the list has rows.
        if (!adapter?.rowItems.isNullOrEmpty()) {
            topActivity?.setMenuCount(selectedCount.toLong())
        }
    }

    /**
     * Held so onDestroyView can dismiss them if still showing.
     */
    private var warningDialog: AlertDialog? = null
    private var resetDialog: AlertDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        topActivity?.setTitle(title)
        topActivity?.setHamburgerAction {
            AnalyticsLogger.logClick(context, PageScreen.OAZA, "serchbk", "_", "0")
        }

        // Flattens the oazas of all geos in order; rows from onCreateView are passed alongside.
        val allOazaValueObjects = mutableListOf<OazaValueObject>()
        geoValues.forEach {
            allOazaValueObjects.addAll(it.oazas)
        }
        // toMutableList only makes a new list of the same elements; no duplicates are removed.
        val unique = allOazaValueObjects.toMutableList()
        adapter = OazaListAdapter(context, estateKind, unique, rows)
        sectionView = view.findViewById(R.id.section)

        recyclerView = view.findViewById(R.id.recycler_view_oaza)
        recyclerView?.setAdapter(adapter)
        recyclerView?.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        recyclerView?.setHasFixedSize(true)
        val rowItems = adapter?.rowItems
        // With rows present, the header is bound to the first row; otherwise both list and header
        // are hidden.
        if (!rowItems.isNullOrEmpty()) {
            val row = rowItems.getOrNull(0)
            bindSection(view, row)
            recyclerView?.visibility = View.VISIBLE
            sectionView?.visibility = View.VISIBLE
        } else {
            recyclerView?.visibility = View.GONE
            sectionView?.visibility = View.GONE
        }

        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Each child's tag is expected to be its Int index in rowItems; a first child
                // without one stops the update.
                if (recyclerView.childCount <= 0) {
                    return
                }
                val first = recyclerView.getChildAt(0)
                val firstIndex = first?.tag as? Int ?: return

                val firstRow = adapter?.rowItems?.let {
                    it.getOrNull(firstIndex)
                }

                // 2番目のrowのindexを取得する
                val secondView = recyclerView.getChildAt(1)
                val secondIndex = secondView?.tag as? Int
                val secondRow = if (secondIndex != null) {
                    adapter?.rowItems?.let {
                        it.getOrNull(secondIndex)
                    }
                } else {
                    null
                }
                // Only a GEOS heading in second place pushes the header up; otherwise the margin
                // resets.
                val offsetView = if (secondRow?.type == RowType.GEOS) {
                    secondView
                } else {
                    null
                }
                val firstGeoName = (firstRow?.data as? GeoValueObject)?.name
                val rowTypeIsGeos = firstRow?.type == RowType.GEOS
                if (rowTypeIsGeos) {
                    updateSectionTitle(firstGeoName, offsetView)
                } else {
                    // For an oaza row, the title is the name of the first geo holding an oaza with
                    // the same governmentCode; with no match the title is null and the text is
                    // kept.
                    val firstOazaCode = (firstRow?.data as? OazaValueObject)?.governmentCode
                    val firstOazaGeoName = geoValues.find { geo ->
                        geo.oazas.any { oaza ->
                            oaza.governmentCode == firstOazaCode
                        }
                    }?.name
                    updateSectionTitle(firstOazaGeoName, offsetView)
                }
            }
        })

        adapter?.setClickListener(object : OazaListAdapter.OnItemClickListener {

            override fun onSelectionChanged() {
                updateSelectedCount()
            }

            // Button state changes only around zero or one checked item, so the update runs only
            // then.
            override fun onSelectionFinished() {
                val checkedItem = adapter?.oazaItems?.filter { it.isChecked }?.size ?: 0
                if (checkedItem <= 1) {
                    updateButtonState()
                    updateSelectedCount()
                }
            }

            // Blocks checking a new item once the checked count reaches AppConfig.maxOazaCount.
            // Example: with a limit of 10 and 10 checked, tapping an unchecked item shows the
            // dialog and returns false, while unchecking is allowed. A null item is always
            // allowed.
            override fun canToggle(oazaValueObject: OazaValueObject?): Boolean {
                val maxCount = adapter?.oazaItems?.filter { it.isChecked }?.size ?: 0
                if (maxCount >= AppConfig.maxOazaCount && oazaValueObject != null) {
                    if (!oazaValueObject.isChecked) {
                        val dialog = AlertDialog.Builder(context).apply {
                            setTitle("")
                            setMessage("選択できる地域は最大${AppConfig.maxOazaCount}件です")
                            setPositiveButton("閉じる", null)
                        }
                        warningDialog = dialog.show()
                        return false
                    }
                }
                return true
            }
        })

        // Passes this fragment to the companion handlers, which read its adapter and
        // intentManager.
        view.findViewById<View>(R.id.buttonCancel).setOnClickListener { view ->
            OazaSelectFragment.onCancelClick(context, this, view)
        }
        view.findViewById<View>(R.id.buttonOk).setOnClickListener { view ->
            OazaSelectFragment.onOkClick(context, this, view)
        }

        // 条件リセット.
        cancelConditionsView = view.findViewById<View>(R.id.button_conditions_cancel_con)
        cancelConditionsText = view.findViewById<TextView>(R.id.button_conditions_cancel_con_text)
        cancelConditionsView?.setOnClickListener {
            OazaSelectFragment.onResetClick(context, this, it)
        }
        // Initial count and button state, after the listeners and reset views are in place.
        updateSelectedCount()
        updateButtonState()
    }

    override fun navigateToPage() {
        // Logs are built from a copy of the current rows.
        val logs = SearchBookmarkLogs.buildLogs(ViewLogParamList(), rows.toList())
        AnalyticsLogger.sendUltViewLog(context, PageScreen.OAZA, estateKind?.code, tracker, logs)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // 地域名の控えと行データを作り直す
        run {
            // Cleared first so that recreating the view does not add entries twice.
            geoNames.clear()
            geoValues.forEach { geoNames.add(it.deepCopy()) }
            rows.clear()
            // Example: geo A with two oazas and geo B with one give rows A, a1(1), a2(2), B,
            // b1(3).
            var i = 1
            geoValues.forEach { geoValue ->
                rows.add(Row(RowType.GEOS, geoValue))
                geoValue.oazas.forEach { oazaValue ->
                    rows.add(Row(RowType.OAZAS, oazaValue, i))
                    i++
                }
            }
        }
        return inflater.inflate(R.layout.oaza_select_main, container, false)
    }

    override fun onDestroyView() {
        // Showing dialogs are dismissed and released so they do not outlive the view.
        warningDialog?.takeIf { it.isShowing }?.dismiss()
        warningDialog = null

        resetDialog?.takeIf { it.isShowing }?.dismiss()
        resetDialog = null

        super.onDestroyView()
    }
}
