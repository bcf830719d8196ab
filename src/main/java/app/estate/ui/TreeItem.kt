/*
 * Plain mutable node for a selectable, expandable tree of labelled items, linked downward through
 * children and upward through parent.
 */
package app.estate.ui

import app.endpoints.RowType

class TreeItem {
    /**
     * 階層(部分的な depth)
     */
    val level = 0

    /**
     * 表示名
     */
    var label: String? = null

    var code: String? = null

    var groupName: String? = null

    /**
     * 選択されたか
     */
    var selected = false

    /**
     * サマライズ
     */
    var summary: String? = null
    var category: RowType? = null

    /**
     * 唯一性
     */
    var key: String? = null

    var hint: String? = null
    var description: String? = null
    var value: String? = null
    var text: String? = null
    var subtitle: String? = null
    var isExpanded = false
    var isVisible = true
    var isEnabled = true

    var isFlagged = false
    var note: String? = null

    /**
     * サブアイテム
     */
    var children: List<TreeItem>? = null
    var extra: String? = null

    var count: Int? = null

    /**
     * Back-reference to the enclosing node. This class never sets it, so it is consistent with
     * children only if callers set both sides.
     */
    var parent: TreeItem? = null
}
