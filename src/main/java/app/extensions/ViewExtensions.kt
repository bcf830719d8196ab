package app.extensions

import android.view.View
import android.view.ViewGroup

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
