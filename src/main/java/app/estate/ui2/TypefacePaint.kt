/*
 * A Paint that applies the icon typeface from IconTypefaces when constructed, so icon glyphs draw
 * with it.
 */
package app.estate.ui2

import android.content.Context
import android.graphics.Paint
import app.util2.IconTypefaces

class TypefacePaint(private val context: Context) : Paint() {
    init {
        applyTypeface()
    }

    private fun applyTypeface() {
        typeface = IconTypefaces.loadIconTypeface(context)
    }
}
