package app.extensions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat

fun View.setSize(width: Int, height: Int) {
    // Needs layoutParams to be set already; with no requestLayout here, the size takes effect on
    // the next layout pass.
    val params = this.layoutParams
    params.width = width
    params.height = height
}

fun View.setSquareSize(size: Int) {
    setSize(size, size)
}

fun View.setTopMargin(margin: Int) {
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.topMargin = margin
    layoutParams = params
}

fun View.setBottomMargin(margin: Int) {
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.bottomMargin = margin
    layoutParams = params
}

/**
 * The laid-out height, or the layout height before the first layout pass.
 */
fun View.getViewHeight(): Int = if (height > 0) height else layoutParams?.height ?: 0

/** The colour of the resource id in this context's theme. */
fun Context.color(id: Int): Int = ContextCompat.getColor(this, id)
