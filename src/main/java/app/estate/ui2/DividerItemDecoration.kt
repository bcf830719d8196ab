/*
 * Draws a line_gray drawable under each attached child of a RecyclerView, spanning the padded
 * width and starting just below the child's bottom margin.
 */
package app.estate.ui2

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R

class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val divider: Drawable?

    init {
        divider = AppCompatResources.getDrawable(context, R.drawable.line_gray)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // If the drawable failed to load, nothing is drawn.
        if (divider == null) return

        val left = parent.paddingLeft
        val right: Int = parent.width - parent.paddingRight

        for (child in parent.children) {
            val params = child.layoutParams as RecyclerView.LayoutParams
            val top: Int = child.bottom + params.bottomMargin
            // The line is as tall as the drawable's intrinsic height; for example, a child ending
            // at 200 with an 8 margin gets a line from 208 downward.
            val bottom: Int = top + divider.getIntrinsicHeight()

            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }
}
