/*
 * A CheckBox whose button is drawn from an icon font. On construction it renders the same icon
 * text into two bitmaps, one per color, and installs them as a StateListDrawable keyed on the
 * checked state. The glyph comes from a string resource run through StringUtils.toIconText, and
 * the font comes from IconTypefaces.
 */
package jp.co.weltalin.android.realestate.views.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.util.StateSet
import android.widget.CheckBox
import jp.co.weltalin.android.realestate.R
import kotlin.math.abs
import app.util2.IconTypefaces
import app.util2.StringUtils

/**
 * アイコンフォントで描画するチェックボックス
 */
class IconCheckBox : CheckBox {

    companion object {
        private const val iconTextSize = 28 // dp
        private const val iconMargin = 5 // dp
        /**
         * These literals exceed Int's range, so they are Long; toInt() keeps the low 32 bits,
         * which form the ARGB color int.
         */
        private const val checkedColor = 0xFF_037AFA
        private const val uncheckedColor = 0xFF_C9C9C9
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private fun applyCheckBoxDrawable(context: Context) {
        val bmpChecked = createIconDrawable(context, checkedColor.toInt())
        val bmpUnchecked = createIconDrawable(context, uncheckedColor.toInt())

        val checkboxDrawable = StateListDrawable()
        checkboxDrawable.addState(intArrayOf(android.R.attr.state_checked), bmpChecked)
        // Order matters: the checked state is added first because the first matching entry wins,
        // and the wildcard matches every other state.
        checkboxDrawable.addState(StateSet.WILD_CARD, bmpUnchecked)
        buttonDrawable = checkboxDrawable
    }

    private fun createIconDrawable(context: Context, color: Int) : Drawable {
        val resource = context.resources
        val displayMetrics = resource.displayMetrics

        val resId = resource.getString(R.string.icon_check_box)

        // アイコンを表現するテキストを生成する
        val text = StringUtils.toIconText(resId)

        val borderWidth = 1
        val renderPaint = Paint().apply {
            isAntiAlias = true
            this.color = color
            typeface = IconTypefaces.loadIconTypeface(this@IconCheckBox.context)
            textSize = iconTextSize * displayMetrics.density
        }

        val renderRect = Rect()
        renderPaint.getTextBounds(text, 0, text.length, renderRect)
        val metrics = renderPaint.getFontMetrics()

        val textWidth = renderPaint.measureText(text)
        val textHeight = metrics.descent + abs(metrics.ascent)

        // Sizes are in pixels: at density 2 the text size is 56 px and the margin 10 px, so a
        // glyph 56 px wide gives a width of 1 + 56 + 10 = 67 px; the height adds 1 px above and 1
        // px below ascent plus descent.
        val width = borderWidth + textWidth.toInt() + (iconMargin * displayMetrics.density).toInt()
        val height = borderWidth + textHeight.toInt() + borderWidth

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A baseline at 1 + |ascent| puts the glyph top 1 px below the bitmap top, matching the
        // border counted in the height.
        canvas.drawText(text, 1f, 1 + abs(metrics.ascent), renderPaint)

        val iconBitmap = BitmapDrawable(resource, bitmap)

        return iconBitmap
    }

    /**
     * Runs inside every constructor after the superclass call, so each instance gets the icon
     * drawable whichever constructor is used.
     */
    init {
        applyCheckBoxDrawable(context)
    }
}
