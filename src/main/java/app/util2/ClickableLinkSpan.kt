/*
 * Makes part of a span-styled text tappable: a tap runs the handler, and the text is drawn in the
 * given color with no underline.
 */
package app.util2

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * リッチテキストした文字にタップ処理を追加するための実装クラスです。
 */
class ClickableLinkSpan(private val color: Int, private val handler: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        handler()
    }

    override fun updateDrawState(ds: TextPaint) {
        // Set before super, because ClickableSpan copies linkColor into the paint color and then
        // turns underlining on, which the next line undoes.
        ds.linkColor = color
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
