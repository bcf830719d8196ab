/*
 * Fills one title/value row and decides its visibility and borders from the values given to the
 * constructor. createView inflates the row layout and hands it to bindRow, and bindRow can also be
 * called on a row that was already inflated. The row is hidden unless both title and value are
 * non-blank. The border style picks which of the top and bottom separators show.
 */
package app.estate.ui2

import android.app.Activity
import android.text.SpannableStringBuilder
import android.view.View
import android.widget.TextView
import jp.co.weltalin.android.realestate.R

/**
 * タイトルと値からなる情報行（estate_details_info_row）を生成・表示する補助。
 */
class InfoRowBuilder(
    private val activity: Activity,
    private val title: String?,
    private val text: Any?,
    private val borderStyle: BorderStyle
) {
    /**
     * BOTH shows both separators, TOP and BOTTOM show only their own, and NONE shows neither.
     */
    enum class BorderStyle { NONE, BOTH, TOP, BOTTOM }

    fun createView(): View {
        // Inflating with a null parent means the caller must attach the returned view itself.
        val layout = activity.layoutInflater.inflate(R.layout.estate_details_info_row, null)
        bindRow(layout)
        return layout
    }

    /**
     * 既に `estate_details_info_row` レイアウトがインフレートされた [root] に対して値を差し込む。
     * [title]/[text] が null or 空白なら [View.GONE]。タイトル+テキストあれば表示。
     */
    fun bindRow(root: View) {
        val hasTitle = !title.isNullOrBlank()
        // Presence is judged on toString(), so non-string values can count as present too.
        val hasValue = text != null && text.toString().isNotBlank()
        // Hidden rows return early, so their texts and borders keep whatever an earlier bind left
        // there.
        if (!hasTitle || !hasValue) {
            root.visibility = View.GONE
            return
        }
        val titleView = root.findViewById<TextView>(R.id.estate_details_info_row_title)
        // The text and border views are used without null checks, so the layout must contain those
        // ids.
        val textView = root.findViewById<TextView>(R.id.estate_details_info_row_text)
        val borderTop = root.findViewById<View>(R.id.estate_details_info_row_border_top)
        val borderBottom = root.findViewById<View>(R.id.estate_details_info_row_border_bottom)

        titleView?.text = title
        setValueText(textView, text)

        borderTop.visibility = when (borderStyle) {
            BorderStyle.BOTH, BorderStyle.TOP -> View.VISIBLE
            else -> View.GONE
        }
        borderBottom.visibility = when (borderStyle) {
            BorderStyle.BOTH, BorderStyle.BOTTOM -> View.VISIBLE
            else -> View.GONE
        }
        // VISIBLE is set last, which undoes an earlier GONE when a reused row now has both values.
        root.visibility = View.VISIBLE
    }

    private fun setValueText(view: TextView, value: Any?) {
        // Only String and SpannableStringBuilder values are written. Any other type leaves the
        // existing text in place.
        when (value) {
            is String -> view.text = value
            is SpannableStringBuilder -> view.text = value
        }
    }
}
