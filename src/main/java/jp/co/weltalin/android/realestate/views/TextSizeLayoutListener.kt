/*
 * One-shot layout listener: once the label has been laid out, it drops the text to the small
 * integer-resource size if the text runs past one line, then unregisters itself.
 */
package jp.co.weltalin.android.realestate.views

import android.view.ViewTreeObserver
import android.widget.TextView
import app.extensions.ResourceUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity

class TextSizeLayoutListener(
    private val countOrCategoryLabel: TextView,
    private val ctx: TopActivity) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // if the text occupies more than 1 line, set small size
        if (countOrCategoryLabel.lineCount > 1) {
            countOrCategoryLabel.textSize =
                ResourceUtils.getInteger(ctx,
                    R.integer.top_parts_count_small_text_size)
                .toFloat()
        }
        // Removed on the first callback, so the size is checked once; later text changes are not
        // re-measured.
        countOrCategoryLabel.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}
