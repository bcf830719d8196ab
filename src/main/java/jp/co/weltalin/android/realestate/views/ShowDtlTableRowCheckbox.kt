/*
 * Holds one detail-table row's checkbox views: the wrapper layout, the icon checkbox and its
 * label, tagged with the row type.
 */
package jp.co.weltalin.android.realestate.views

import android.widget.LinearLayout
import android.widget.TextView
import jp.co.weltalin.android.realestate.views.widget.IconTextView

data class ShowDtlTableRowCheckbox(
    val detailTableRowType: BookmarkCompareListFragment.TableRowType,
    val wrapperView: LinearLayout,
    val checkboxView: IconTextView,
    val textView: TextView
)
