/*
 * Builds the search-conditions screen for the shared intentManager. onCreateView first makes sure
 * an OtherCriteria exists, then bindRows draws the place line, one row per input from
 * SearchConditionUtil, and the town button. Tapping a row opens a dialog whose choices are written
 * into selectedCodes and the criteria through the companion helpers isSelected and select, and
 * bindRows then redraws from that shared state. The town button fetches towns for the chosen
 * cities and opens OazaSelectFragment with this fragment as target; when it returns, the rows are
 * drawn again.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.ConditionGroup
import app.estate.ui.SectionState
import app.listing.OazaListener
import app.listing2.GeoValueObject
import app.search3.OazaApiService
import app.util2.FragmentNavigator
import app.util2.SearchConditionUtil
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria

/**
 * こだわり条件: the place being searched and the detailed conditions of the kind
 * (SearchConditionUtil.getSearchItemsForIntent), each chosen in a dialog and written through its
 * CriteriaField; the result list opens with them. For an area search the towns
 * (oaza) of the chosen cities can be picked on OazaSelectFragment, which hands them back here.
 */
class ConditionsFragment : TopChildFragment() {

    private var isFirstPage = true
    private var fromSavedCondition = false
    private var hidden = false
    /**
     * Only its size is read here: bindRows shows it on the town button, with null counted as zero.
     */
    private var areaList: List<*>? = null
    /**
     * Non-null only after setVisibleBounds; the search button checks it to choose between going
     * back and opening a new result list.
     */
    private var visibleBounds: MutableMap<String, String>? = null
    /**
     * Kept so dialog callbacks and onActivityResult can redraw the rows; cleared in onDestroyView,
     * so a callback arriving after the view is gone redraws nothing.
     */
    private var rootView: View? = null

    /** One row: a kind of condition (price, layout ...) and one of its inputs. */
    internal class Row(val label: String, val section: SectionState)

    fun setAreaList(list: List<*>?) {
        areaList = list
    }

    /** Opened from the map search: the search keeps to the area the map showed. */
    fun setVisibleBounds(bounds: Map<String, String>) {
        // Copied into a new map, so later changes to the caller's map do not reach this fragment.
        visibleBounds = HashMap(bounds)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        page = PageScreen.CONDITION
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.conditions_select_main, container, false)
        rootView = view
        // bindRows and showChoices return early without otherCriteria, so one is created before
        // the first bind; an existing one is kept.
        if (intentManager?.otherCriteria == null) intentManager?.initOtherCriteria()
        bindRows(view)
        val oazaButton = view.findViewById<View>(R.id.conditions_oaza_button)
        // Shown only for an area search, the kind whose cities openOazaSelect sends with its
        // request.
        oazaButton.visibility = if (intentManager?.searchKind?.code == SearchKindType.SEARCH_AREA.code) View.VISIBLE else View.GONE
        oazaButton.setOnClickListener { openOazaSelect() }
        view.findViewById<View>(R.id.conditions_search_button).setOnClickListener {
            val activity = topActivity ?: return@setOnClickListener
            // Opened from the map (which flagged a pending refresh): back to the map, which searches its area again.
            if (visibleBounds != null) return@setOnClickListener FragmentNavigator.back(activity)
            FragmentNavigator.replaceFragment(activity,
                EstateListFragment.createSearchList(isFromSavedCondition = fromSavedCondition), null, true)
        }
        return view
    }

    private fun bindRows(view: View) {
        val im = intentManager ?: return
        val criteria = im.otherCriteria ?: return
        view.findViewById<TextView>(R.id.conditions_place_text).text = placeText()
        val container = view.findViewById<LinearLayout>(R.id.conditions_rows)
        // bindRows runs again after every dialog choice and every return from the town screen, so
        // the old rows are removed first instead of stacking duplicates.
        container.removeAllViews()
        rows(SearchConditionUtil.getSearchItemsForIntent(im)).forEach { row ->
            val item = layoutInflater.inflate(R.layout.search_conditions_item, container, false)
            item.findViewById<TextView>(R.id.kind).text = row.label
            item.findViewById<TextView>(R.id.values).text = selectedText(row, im.selectedCodes, criteria)
            item.setOnClickListener { showChoices(row) }
            container.addView(item)
        }
        val areaCount = areaList?.size ?: 0
        // With three entries in areaList the label gets the count 3 in parentheses; with none or a
        // null list it stays the plain label.
        view.findViewById<TextView>(R.id.conditions_oaza_button).text =
            if (areaCount > 0) "町名で絞り込む（${areaCount}件選択中）" else "町名で絞り込む"
    }

    private fun placeText(): String {
        val im = intentManager ?: return ""
        val names = when (im.searchKind?.code) {
            SearchKindType.SEARCH_AREA.code -> im.cities.orEmpty().mapNotNull { it.name }
            SearchKindType.SEARCH_STATION.code -> im.lineStations.orEmpty().mapNotNull { it.station?.name }
            SearchKindType.SEARCH_COMMUTE.code -> listOfNotNull(im.commutingTime?.stName)
            else -> emptyList()
        }
        // The prefecture comes first, then the kind's names, with nulls dropped: prefecture P with
        // cities A and B gives "P、A、B"; without an intentManager the text is empty.
        return listOfNotNull(im.prefecture?.name).plus(names).joinToString("、")
    }

    /** A row with a "none" choice picks one value; the others (layouts, features) pick several. */
    private fun showChoices(row: Row) {
        val activity = topActivity ?: return
        val im = intentManager ?: return
        val criteria = im.otherCriteria ?: return
        val items = row.section.items
        val names = items.map { it.label }.toTypedArray()
        // The initial ticks come from the shared state, one isSelected call per item, so the
        // dialog opens showing what is already chosen.
        val checked = BooleanArray(items.size) { isSelected(row.section, items[it].code, im.selectedCodes, criteria) }
        val builder = AlertDialog.Builder(activity).setTitle(row.label)
        if (row.section.label.isEmpty()) {
            // Ticking only changes the local array; nothing is written until 決定, so キャンセル leaves
            // the conditions as they were.
            builder.setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
                .setPositiveButton("決定") { _, _ ->
                    items.forEachIndexed { i, item -> select(row.section, item.code, checked[i], im.selectedCodes, criteria) }
                    rootView?.let { bindRows(it) }
                }
                .setNegativeButton("キャンセル", null)
        } else {
            // indexOf gives -1 when nothing is selected, which leaves every radio button
            // unchecked; a tap applies that one code, closes the dialog and redraws at once.
            builder.setSingleChoiceItems(names, checked.indexOf(true)) { dialog, which ->
                select(row.section, items[which].code, true, im.selectedCodes, criteria)
                dialog.dismiss()
                rootView?.let { bindRows(it) }
            }
        }
        builder.show()
    }

    private fun openOazaSelect() {
        val activity = topActivity ?: return
        val im = intentManager ?: return
        val kind = EstateType.findByCode(im.articleKind?.code)
        OazaApiService(activity, object : OazaListener {
            override fun onResult(geos: List<GeoValueObject>) {
                // An answer arriving after the fragment is detached, or an empty town list, opens
                // nothing.
                if (!isAdded || geos.isEmpty()) return
                val fragment = OazaSelectFragment.create("町名を選択", geos, kind, this@ConditionsFragment)
                @Suppress("DEPRECATION")
                fragment.setTargetFragment(this@ConditionsFragment, REQUEST_OAZA)
                FragmentNavigator.replaceFragment(activity, fragment, null, true)
            }

            // A failed request shows nothing and leaves the screen as it was.
            override fun onError(result: OkHttpCommonManager.Result?) {}
        }).requestOazas(im.cities, null, im.otherCriteria, ArrayList(), "", kind, false)
    }

    /** OazaSelectFragment hands the chosen towns back; the rows show the new selection. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Redraws whatever the request or result code, so the town count and the rows follow the
        // shared state after any returning screen.
        rootView?.let { bindRows(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
    }

    companion object {
        private const val REQUEST_OAZA = 1

        /** One row per input of each kind; a kind with two inputs (a range) gets "下限" and "上限" rows. */
        internal fun rows(items: Map<String, List<ConditionGroup>>): List<Row> =
            items.flatMap { (title, groups) ->
                val sections = groups.flatMap { it.children }
                // A title whose groups hold two sections, labelled 下限無し and 上限無し under 価格, gives
                // the rows 価格（下限） and 価格（上限）; a single section keeps the bare title.
                sections.map { section ->
                    val bound = if (sections.size > 1) "（" + section.label.removeSuffix("無し") + "）" else ""
                    Row(title + bound, section)
                }
            }

        /** A list-backed field (layout, feature) reads as contained; a single value as equal. */
        internal fun isSelected(section: SectionState, code: String, codes: MutableList<String>, criteria: OtherCriteria): Boolean {
            val field = section.detailInfo ?: return false
            // One field serves every item, so its value is set to the code under test before
            // reading; calling isSelected therefore also changes field.value.
            field.value = code
            // A Boolean from readFrom is taken as the answer; any other value is compared as text,
            // so a stored 3000 matches code "3000" and null matches nothing.
            return when (val current = field.readFrom(codes, criteria)) {
                is Boolean -> current
                else -> current?.toString() == code
            }
        }

        internal fun select(section: SectionState, code: String, on: Boolean, codes: MutableList<String>, criteria: OtherCriteria) {
            val field = section.detailInfo ?: return
            // As in isSelected, the code goes into the shared field first; a section without
            // detailInfo is left unchanged.
            field.value = code
            if (on) field.applyTo(codes, criteria) else field.removeFrom(codes, criteria)
        }

        /**
         * Selected labels are joined with "、"; with nothing selected the section label is shown,
         * and if that is empty too, 指定なし.
         */
        internal fun selectedText(row: Row, codes: MutableList<String>, criteria: OtherCriteria): String =
            row.section.items.filter { isSelected(row.section, it.code, codes, criteria) }
                .joinToString("、") { it.label }.ifEmpty { row.section.label.ifEmpty { "指定なし" } }

        fun newInstance(isFirstPage: Boolean = true, fromSavedCondition: Boolean = false, hidden: Boolean = false): ConditionsFragment =
            ConditionsFragment().apply {
                this.isFirstPage = isFirstPage
                this.fromSavedCondition = fromSavedCondition
                this.hidden = hidden
            }

        /**
         * Same as newInstance with every flag at its default.
         */
        fun newFragment(): ConditionsFragment = newInstance()
    }
}
