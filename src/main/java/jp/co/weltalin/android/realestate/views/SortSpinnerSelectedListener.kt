/*
 * A sort spinner listener. It stores the chosen sort index in the fragment's show condition, then
 * redraws the compare table from viewDataList filtered through that condition.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import app.search3.CompareListManager
import jp.co.weltalin.android.realestate.TopActivity

internal class SortSpinnerSelectedListener(
    private val activity: TopActivity,
    private val fragment: BookmarkCompareListFragment,
    private val group: ViewGroup
) : AdapterView.OnItemSelectedListener {
    /**
     * Skips logging the first selection, which a Spinner reports when its initial selection is set
     * rather than on a tap. Sorting and redrawing still run for that first call.
     */
    private var firstSelection = true

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (!firstSelection) {
            CompareListManager.logCompareListTap(activity, "header", "sort", "0")
        }
        firstSelection = false
        // ソートの変更をshow conditionに反映する
        fragment.showCondition.setSortIndex(position)
        // 表示の更新
        fragment.updateCompareTable(
            activity,
            group,
            viewDataList = fragment.dispatchApplyShowCondition(fragment.showCondition, fragment.viewDataList)
        )
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
