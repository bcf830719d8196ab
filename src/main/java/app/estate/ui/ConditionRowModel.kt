/*
 * Holds one search condition with a mutable label, an optional badge count and an optional click
 * listener for its row.
 */
package app.estate.ui

import android.view.View
import app.listing2.SearchCondition

/**
 * 検索条件のラベルとバッジのモデル
 */
class ConditionRowModel(val conditions: SearchCondition) {
    var label: String = ""
    var badgeCount: Int? = null
    var clickListener: View.OnClickListener? = null
}
