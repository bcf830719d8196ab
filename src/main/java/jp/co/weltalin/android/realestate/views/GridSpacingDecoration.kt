/*
 * Spaces out a two-column grid. Even adapter positions get a right gutter, odd positions get a
 * left gutter, and every item gets a bottom gap.
 */
package jp.co.weltalin.android.realestate.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.extensions.pixels

/**
 * ItemDecoration that adds gutters between neighbouring grid columns.
 *
 */
class GridSpacingDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val viewPosition = parent.getChildAdapterPosition(view)
        val rightOrLeftSpacingSize = 4.pixels
        val bottomSpacingSize = 8.pixels
        // For example, items 2 and 3 sit side by side, so their gutters add up to 8.pixels between
        // them. A view with no adapter position (-1) gives -1 % 2 == -1 and takes the left gutter.
        if (viewPosition % 2 == 0) {
            outRect.right = rightOrLeftSpacingSize
        } else {
            outRect.left = rightOrLeftSpacingSize
        }
        outRect.bottom = bottomSpacingSize
    }
}
