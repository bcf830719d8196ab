/*
 * Backs a list of saved search-history rows with an ArrayAdapter. getView reuses or inflates a row
 * and clears it when no item exists at that index. Otherwise bindSearchItem fills the kind labels,
 * condition text, sort label, date and delete button, and a click listener is built once per item
 * and cached on the ConditionRowModel. Rows whose condition has pageInfo are cross-search pages:
 * they list several kind labels with a result count and open a CrossSearchMapFragment. Deletion
 * goes through a confirm dialog tracked on the fragment, and the fragment shows its empty state
 * once no rows remain.
 */
package app.estate.ui

import android.app.AlertDialog
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.telvavia.HistoryListFragment
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.listing2.SearchCondition
import app.realestate.core.CrashReporter
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.CrossSearchMapFragment
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.MapSearchFragment
import jp.co.weltalin.android.realestate.views.widget.AutoWrapView

import org.json.JSONException

import java.lang.reflect.InvocationTargetException
import java.text.ParseException

class SearchHistoryAdapter2(
    private val activity: TopActivity,
    private val fragment: HistoryListFragment,
    private val items: List<ConditionRowModel>
) : ArrayAdapter<ConditionRowModel>(activity, 0, items) {

    /**
     * This cast throws ClassCastException if the application object does not implement
     * IntentManager.
     */
    private val intentManager = activity.applicationContext as IntentManager

    /**
     * Appends a single-line, backgrounded kind label with a right margin so consecutive labels are
     * spaced apart. It is used by both the plain kind row and the wrapping cross-search row.
     */
    private fun addKindLabel(layout: ViewGroup, label: String) {
        TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            setTextColor(ContextCompat.getColor(context, R.color.history_top_tab_background_selected_color))
            val paddingVertical = resources.getDimension(R.dimen.history_top_item_top_bottom_padding).toInt()
            val paddingHorizontal = resources.getDimension(R.dimen.history_top_item_left_right_padding).toInt()
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            background = ContextCompat.getDrawable(context, R.drawable.background_estate_kind_label)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, resources.getDimension(R.dimen.history_top_item_left_margin).toInt(), 0)
            }
            text = label
        }
            .also { layout.addView(it) }
    }

    /**
     * Appends an unbackgrounded count label with left and vertical padding only, placed after the
     * kind labels in the cross-search row.
     */
    private fun addCountLabel(layout: ViewGroup, label: String) {
        TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            setTextColor(ContextCompat.getColor(context, R.color.history_top_tab_unselected_color))
            val paddingVertical = resources.getDimension(R.dimen.history_top_item_top_bottom_padding).toInt()
            val paddingHorizontal = resources.getDimension(R.dimen.history_top_item_left_margin).toInt()
            setPadding(paddingHorizontal, paddingVertical, 0, paddingVertical)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            text = label
        }.also { layout.addView(it) }
    }

    /**
     * Returns the kind's display label when its type code appears in kindCodes, and null otherwise
     * so the caller can skip it.
     */
    private fun findKindLabel(kindCodes: List<String>, kind: EstateCategory): String? {
        return if (kindCodes.contains(kind.type)) { kind.textLabel } else { null }
    }

    /**
     * Resets a reused row when its position has no item, so the main text, sub text, date, kind
     * labels, delete icon and click handler from an earlier item do not linger.
     */
    private fun clearItemView(view: View) {
        for (id in listOf(R.id.text_view_condition_main, R.id.text_view_condition_sub, R.id.saved_date)) {
            view.findViewById<TextView>(id).text = ""
        }
        view.findViewById<LinearLayout>(R.id.history_tab_list_item_search_kind_view).removeAllViews()
        view.findViewById<ImageView>(R.id.estate_delete).visibility = View.INVISIBLE
        view.findViewById<View>(R.id.layout_search_history_item).setOnClickListener(null)
    }

    private fun bindSearchItem(convertView: View, item: ConditionRowModel) {
        val condition = item.conditions

        val kindViewGroup = convertView.findViewById<LinearLayout>(R.id.history_tab_list_item_search_kind_view)
        val crossKindViewGroup = convertView.findViewById<AutoWrapView>(R.id.history_tab_list_item_cross_search_kind_view)

        // A known kind code shows the single kind row. For cross-buy searches a second label is
        // added: a new house pairs with used house, and any other kind pairs with new house.
        EstateCategory.fromCode(condition.articleKind.code)?.also { kind ->
            kindViewGroup.visibility = View.VISIBLE
            crossKindViewGroup.visibility = View.GONE

            kindViewGroup.removeAllViews()
            addKindLabel(kindViewGroup, kind.textLabel)
            if (condition.otherCriteria.isCrossBuySearch) {
                when (kind) {
                    EstateCategory.NEW_HOUSE -> addKindLabel(kindViewGroup, EstateCategory.USED_HOUSE.textLabel)
                    else -> addKindLabel(kindViewGroup, EstateCategory.NEW_HOUSE.textLabel)
                }
            }
        } ?: run {
            // A missing or unrecognised kind code hides both label rows.
            kindViewGroup.visibility = View.GONE
            crossKindViewGroup.visibility = View.GONE
        }

        // pageInfo overrides the row chosen above and shows the wrapping row instead. Kinds found
        // in pageInfo.history are listed in a fixed order (rental, used apartment, new apartment,
        // new house, used house, land). For example, if history holds the land and rental codes in
        // that order, rental is still shown first. The formatted count follows the labels.
        condition.pageInfo?.also { pageInfo ->
            val kindLabels = mutableListOf<String>()

            findKindLabel(pageInfo.history, EstateCategory.RENTAL)?.also { kindLabels.add(it) }
            findKindLabel(pageInfo.history, EstateCategory.USED_APARTMENT)?.also { kindLabels.add(it) }
            findKindLabel(pageInfo.history, EstateCategory.NEW_APARTMENT)?.also { kindLabels.add(it) }
            findKindLabel(pageInfo.history, EstateCategory.NEW_HOUSE)?.also { kindLabels.add(it) }
            findKindLabel(pageInfo.history, EstateCategory.USED_HOUSE)?.also { kindLabels.add(it) }
            findKindLabel(pageInfo.history, EstateCategory.LAND)?.also { kindLabels.add(it) }

            kindViewGroup.visibility = View.GONE
            crossKindViewGroup.visibility = View.VISIBLE
            crossKindViewGroup.removeAllViews()
            kindLabels.forEach { addKindLabel(crossKindViewGroup, it) }
            addCountLabel(crossKindViewGroup, "${StringUtils.formatCount(pageInfo.count)} 件")
        }

        convertView.findViewById<TextView>(R.id.text_view_condition_main).apply {
            text = SearchViewHelper.describeCondition(condition, true)
        }

        val sortLabel = StringBuilder().apply {
            val code = condition.articleKind.code

            // The sort label is looked up only when the new-only and image-only filters are both
            // off and the kind code is non-empty.
            if (!condition.isNewOnly && !condition.isImageOnly && !code.isNullOrEmpty()) {
                val sortMap = SearchConditionUtil.getSortMapArray(activity, code)
                val sortOrder = condition.sortOrder

                sortMap?.let { sortMap ->
                    val sort = if (!sortOrder.isNullOrEmpty()) {
                        StringUtils.toIntOrDefault(condition.sortOrder, 0)
                    } else {
                        val myConditionArea = condition.otherCriteria.tmpMyConditionArea

                        // -1 は並び順を表示しない
                        if (myConditionArea?.containsKey("sort") == true) -1 else 0
                    }
                    sortMap.getOrNull(sort)?.let { append(it) }
                }
            }
        }.toString()

        convertView.findViewById<TextView>(R.id.text_view_condition_sort).apply {
            text = sortLabel
            // An empty label hides the sort row entirely.
            visibility = if (sortLabel.isEmpty()) View.GONE else View.VISIBLE
        }

        convertView.findViewById<TextView>(R.id.text_view_condition_sub).apply {
            text = SearchViewHelper.describeSearchCondition(activity, condition, "")
            // The description gets a third line only when the sort row is hidden.
            maxLines = if (sortLabel.isEmpty()) 3 else 2
        }

        // formatDisplayDate's text gets a suffix appended, and it is padded with a space on each
        // side when set below.
        val humanReadableDate = DateUtils.formatDisplayDate(
            condition.startDate,
            true
        ) + "検索"
        convertView.findViewById<TextView>(R.id.saved_date).apply {
            text = " $humanReadableDate "
        }
        convertView.findViewById<ImageView>(R.id.estate_delete).apply {
            visibility = View.VISIBLE
            contentDescription = this@SearchHistoryAdapter2.context.getString(R.string.content_description_icon_delete)
            setOnClickListener {
                // Returns without opening a second dialog while the fragment's current confirm
                // dialog is showing. The new dialog is stored on the fragment so later taps can
                // detect it.
                val dialog = fragment.confirmDialog
                if (dialog?.isShowing == true) {
                    return@setOnClickListener
                }
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("この検索履歴を削除しますか？")
                // Only the positive button deletes. The negative button just dismisses.
                builder.setPositiveButton("削除") { dialog, id ->
                    removeItem(item)
                }

                builder.setNegativeButton("キャンセル") { dialog, id ->
                }

                val alertDialog = builder.create()
                fragment.confirmDialog = alertDialog
                alertDialog.show()
                activity.loginSessionManager.addDialog(alertDialog)
            }
        }
        // Page rows already show their count in the cross-search row, so item.label is shown only
        // for ordinary history rows.
        if (condition.pageInfo != null) {
            convertView.findViewById<View>(R.id.search_result_count).visibility = View.GONE
        } else {
            convertView.findViewById<TextView>(R.id.search_result_count).text = item.label
            convertView.findViewById<View>(R.id.search_result_count).visibility = View.VISIBLE
        }
    }

    private fun updateSearchInMapIcon(convertView: View, condition: SearchCondition) {
        val isPage = condition.pageInfo != null
        val isNewOnly = condition.isNewOnly

        // The map icon is visible for page rows or new-only searches. The value assigned is a
        // visibility constant, not a resource id.
        val resourceID = if (isPage || isNewOnly) {
            View.VISIBLE
        } else {
            View.GONE
        }
        convertView.findViewById<ImageView>(R.id.search_in_map_icon).visibility = resourceID
    }

    /**
     * Returns null for an out-of-range index, which getView renders as a cleared row.
     */
    override fun getItem(position: Int): ConditionRowModel? {
        return items.getOrNull(position)
    }

    override fun getView(index: Int, convertView: View?, parent: ViewGroup): View {
        // The row is inflated without a parent, so root layout params from the XML are not
        // applied.
        val view = convertView ?: LayoutInflater.from(activity)
            .inflate(R.layout.history_tab_list_list_item, null)

        val item = getItem(index)
        if (item == null) {
            clearItemView(view)
            return view
        }

        val condition = item.conditions

        try {
            bindSearchItem(view, item)

            // The listener is built only when the item has none yet and is then stored on the
            // item. Later binds of the same item reuse it, including the index captured on the
            // first bind for the analytics position.
            var clickListener = item.clickListener
            if (clickListener == null) {
                clickListener = View.OnClickListener {
                    AnalyticsLogger.sendScreenLog(activity, PageScreen.HISTORY_LIST, "hislist", "_", (index + 1).toString(), null)

                    // The navigation is skipped when tryLock() returns true.
                    if (FragmentNavigator.tryLock()) {
                        return@OnClickListener
                    }
                    // For ordinary history rows, the current search is saved as JSON on the
                    // fragment before the stored condition is applied to the activity. A
                    // JSONException leaves pendingJson as it was, and the condition is still
                    // applied.
                    if (condition.pageInfo == null) {
                        try {
                            fragment.pendingJson = ConditionJsonParser.buildCurrentSearchJson(activity, true)
                        } catch (e: JSONException) {
                        }
                        ConditionJsonParser.applyConditions(condition, activity)
                    }

                    val manager = activity.supportFragmentManager
                    val transaction = manager.beginTransaction()
                    // Page rows open the cross-search map by page name. Other rows open the estate
                    // list when IntentManager reports the criteria unchanged, and the map search
                    // otherwise.
                    val fragment = if (condition.pageInfo != null) {
                        CrossSearchMapFragment.newInstance(condition.pageInfo!!.name)
                    } else {
                        if (!intentManager.isCriteriaChanged) {
                            EstateListFragment.createSearchList(true)
                        } else {
                            MapSearchFragment.newInstance()
                        }
                    }

                    // The replace is added to the back stack so Back returns to the history list.
                    // The commit goes through the activity's pending fragment manager, not
                    // directly.
                    activity.getPendingFragmentManager().commitTransaction(transaction.replace(R.id.container, fragment).addToBackStack(null))
                }
            }
            item.clickListener = clickListener

            view.findViewById<View>(R.id.layout_search_history_item).setOnClickListener(clickListener)

            updateSearchInMapIcon(view, condition)
        } catch (e: Exception) {
            when (e) {
                is NoSuchFieldException,
                is IllegalAccessException,
                is InvocationTargetException,
                is ParseException -> CrashReporter.recordException(e)
                else -> throw e
            }
        }
        return view
    }

    /**
     * Deletes the stored entry by the condition's keyword; the safe calls skip the store deletion
     * when the manager or store is null. The row is then dropped from the adapter's own list and
     * the list is redrawn. The fragment's empty state is shown once the count reaches 0.
     */
    fun removeItem(item: ConditionRowModel) {
        (activity.applicationContext as IntentManager).realEstateManager?.searchHistoryStore?.delete(item.conditions.keyword)

        super.remove(item)
        notifyDataSetChanged()

        if (super.getCount() == 0) fragment.showEmptyState()
    }
}
