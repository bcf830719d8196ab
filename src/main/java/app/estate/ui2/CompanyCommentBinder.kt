/*
 * Shows or hides a company comment block and an apology block from two nullable strings. Each
 * string first goes through normalizeComment, which returns null for blank text, a lone dash, or
 * text the formatter treats as empty. The normalized value decides visibility. The comment toggles
 * only its enclosing area, while the apology toggles its text, border and title together.
 */
package app.estate.ui2

import android.view.View
import android.widget.TextView
import app.extensions.cleanSpaces
import app.extensions.hasText
import app.util2.EstateTextFormatter
import jp.co.weltalin.android.realestate.R

/**
 * 会社コメント / お詫び文の表示バインダー。
 *
 * - 会社コメント: "-" / 空文字 の場合は表示領域自体を隠す
 * - お詫び文 : 実値のときはタイトル + 本文をすべて有効化する
 */
class CompanyCommentBinder(root: View) {

    private val companyComment: TextView =
        root.findViewById(R.id.estate_details_company_comment)
    private val companyCommentArea: View =
        root.findViewById(R.id.estate_details_company_comment_area)
    private val companyApology: TextView =
        root.findViewById(R.id.estate_details_company_apology)
    private val companyApologyBorder: View =
        root.findViewById(R.id.estate_details_company_apology_border)
    private val companyApologyTitle: View =
        root.findViewById(R.id.estate_details_company_apology_title)

    /**
     * 表示面のテキストを受け取り、以下のとおり表示を確定する。
     *
     * - [comment] が null/空/"-" → 会社コメント表示領域を隠す
     * - [apology] が null/空/空白 → お詫び文 系view（borders/title/text）を一括隠す
     */
    fun bind(comment: String?, apology: String?) {
        val normalizedComment = normalizeComment(comment)
        // The area is GONE whenever normalization yields null. For example, an input of "-" is
        // rejected, so the area is hidden.
        companyCommentArea.visibility =
            if (normalizedComment.hasText) View.VISIBLE else View.GONE
        // The text is written even when the area is hidden, so a comment left from an earlier bind
        // is replaced by null.
        companyComment.text = normalizeComment(normalizedComment)
        bindApology(apology)
    }

    private fun bindApology(apology: String?) {
        val normalized = normalizeComment(apology)
        // One flag drives all three apology views, so the title and border never show without body
        // text.
        val hasApology = normalized.hasText
        // The text is assigned before the visibility change, so an absent apology also clears any
        // earlier text.
        companyApology.text = normalized
        companyApology.visibility = if (hasApology) View.VISIBLE else View.GONE
        companyApologyBorder.visibility = if (hasApology) View.VISIBLE else View.GONE
        companyApologyTitle.visibility = if (hasApology) View.VISIBLE else View.GONE
    }

    /**
     * 空白を整えて前後を除いた文字列を返す。空・"-"・空扱いの文字列なら null を返す。
     */
    private fun normalizeComment(text: String?): String? {
        // Spacing cleanup and trimming run first, so the checks below see the trimmed form.
        val cleaned = text.cleanSpaces().trim()
        // Checks run in order: empty text, then a lone dash, then the formatter's own empty rule.
        // Only a strict true from isEmpty2 rejects, so a null answer keeps the text.
        return cleaned.takeIf { it.hasText }
            ?.takeUnless { it == "-" }
            ?.takeUnless { EstateTextFormatter.isEmpty2(it) == true }
    }
}
