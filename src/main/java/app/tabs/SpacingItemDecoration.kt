/*
 * Adds per-view-type spacing to RecyclerView items: subclasses return Insets for each view type,
 * and each side is added on top of the offsets already set.
 */
package app.tabs

import android.graphics.Rect
import android.view.View

import androidx.core.graphics.Insets
import androidx.recyclerview.widget.RecyclerView

abstract class SpacingItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)
        val position = parent.getChildAdapterPosition(view)
        // Without an adapter the item keeps its existing offsets.
        val itemViewType = parent.adapter?.getItemViewType(position) ?: return
        val spacing = getItemSpacing(itemViewType)
        outRect.left += spacing.left
        outRect.right += spacing.right
        outRect.top += spacing.top
        outRect.bottom += spacing.bottom
    }

    abstract fun getItemSpacing(viewType: Int): Insets
}
