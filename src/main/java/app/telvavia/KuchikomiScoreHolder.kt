/*
 * Fills a review score panel with the star display, average, rating count, comment count and a
 * grid of per-category scores. bind hides the panel when not visible. Otherwise it flattens the
 * UrlParts of every Catalog item into one list and walks ReviewSection.commentViewIds, giving each
 * row two labels taken in order from the ReviewSection.categoryCodes keys. Each label's score is
 * the query of the first UrlParts whose host matches that label text.
 */
package app.telvavia

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.listing2.Catalog
import app.listing2.UrlParts
import app.util2.SearchViewHelper
import inquiry.ReviewSection
import jp.co.weltalin.android.realestate.R
import app.util2.StringUtils

class KuchikomiScoreHolder(private val context: Context, private val view: View) {

    private val starArea: View = view.findViewById(R.id.kuchikomi_star_area)
    private val averageScoreText: TextView = view.findViewById(R.id.kuchikomi_average_score)
    private val totalRatingCountText: TextView =
        view.findViewById(R.id.kuchikomi_total_rating_count)
    /**
     * Every layout change of the comment count asks SearchViewHelper to adjust the review layout
     * of its grandparent, and nothing is done if the grandparent isn't a ViewGroup.
     */
    private val commentCountText: TextView =
        view.findViewById<TextView>(R.id.kuchikomi_total_comment_count).apply {
            addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val grandparent = parent.parent as? ViewGroup ?: return@addOnLayoutChangeListener
                SearchViewHelper.adjustReviewLayout(grandparent, true)
            }
        }

    fun bind(kuchikomiValueObject: Catalog, visible: Boolean) {
        view.visibility = SearchViewHelper.visibilityFor(visible)
        if (!visible) return

        SearchViewHelper.showReviewStars(context, kuchikomiValueObject.first, starArea)
        averageScoreText.text = kuchikomiValueObject.first
        totalRatingCountText.text = context.getString(
            R.string.kuchikomi_total_rating_without_bracket, kuchikomiValueObject.fourth
        )
        commentCountText.text =
            context.getString(
                R.string.kuchikomi_comment_count_text_format_modal,
                kuchikomiValueObject.second
            )

        val categoryList = mutableListOf<UrlParts>()
        kuchikomiValueObject.items.forEach { categoryList.addAll(it.urls) }

        // Row i shows key 2i on the left and key 2i+1 on the right; with five keys, row 2 gets key
        // 4 on the left and its right score is cleared.
        for ((i, id) in ReviewSection.commentViewIds.withIndex()) {
            val itemView = view.findViewById<View>(id)
            val leftLabel = itemView.findViewById<TextView>(R.id.kuchikomi_label_left)
            leftLabel?.text = ReviewSection.categoryCodes.keys.elementAt(i * 2)
            for (category in categoryList) {
                // On the left, one category host is also accepted under a differently worded
                // label, besides exact matches.
                val leftCaseHouseSatisfied = category.host == "お部屋自体の満足度"
                        && leftLabel?.text == "お部屋の満足度"
                val leftCaseFieldEqualsLabel = category.host == leftLabel?.text
                if (leftCaseHouseSatisfied || leftCaseFieldEqualsLabel) {
                    itemView.findViewById<TextView>(R.id.kuchikomi_score_left)?.let {
                        // A zero score ("0", "0.0", "0.00"), or one whose rounded value prints as
                        // "0.0", shows "-"; any other score shows the rounded value.
                        it.text =
                            if (category.query == "0" || category.query == "0.0" || category.query == "0.00"
                                || StringUtils.roundScore(category.query, 0.0).toString() == "0.0") "-"
                            else StringUtils.roundScore(category.query, 0.0).toString()
                    }
                    // Only the first matching category fills the cell.
                    break
                }
            }

            // A right cell is filled only while a key remains at index 2i+1.
            if (i * 2 + 1 < ReviewSection.categoryCodes.size) {
                val rightLabel = itemView.findViewById<TextView>(R.id.kuchikomi_label_right)
                rightLabel?.text = ReviewSection.categoryCodes.keys.elementAt(i * 2 + 1)
                for (category in categoryList) {
                    val rightCaseFieldEqualsLabel = category.host == rightLabel?.text
                    if (rightCaseFieldEqualsLabel) {
                        itemView.findViewById<TextView>(R.id.kuchikomi_score_right)?.let {
                            it.text =
                                if (category.query == "0" || category.query == "0.0" || category.query == "0.00"
                                    || StringUtils.roundScore(category.query, 0.0).toString() == "0.0") "-"
                                else StringUtils.roundScore(category.query, 0.0).toString()
                        }
                        break
                    }
                }
            } else {
                itemView.findViewById<TextView>(R.id.kuchikomi_score_right)?.text = ""
            }
        }
    }
}
