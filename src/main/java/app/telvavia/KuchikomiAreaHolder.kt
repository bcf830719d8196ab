/*
 * Binds a property's review summary (stars, average score, score count and comment count) into an
 * existing view. The comment count label doubles as an optional click target. The whole area shows
 * only when the item reports hasFees(). The values come from feeInfo: first is the average score,
 * fourth the score count and second the comment count. The comment count then sets the label
 * colour, the icon tint and whether a tap reaches the callback.
 */
package app.telvavia

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.endpoints.EstateType
import app.estate.ui.PropertyItem
import app.extensions.color
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R

class KuchikomiAreaHolder(private val context: Context, private val kuchikomiArea: View) {

    private val starScoreView: LinearLayout =
        kuchikomiArea.findViewById(R.id.review_score_item_start_score_view)
    private val scoreCountLabel: TextView = kuchikomiArea.findViewById(R.id.kuchikomi_score_count_label)
    private val avgScoreLabel: TextView = kuchikomiArea.findViewById(R.id.kuchikomi_avg_score_label)
    private val commentCountImage: ImageView =
        kuchikomiArea.findViewById(R.id.kuchikomi_comment_count_image)
    private val commentCountLabel: TextView = kuchikomiArea.findViewById(R.id.kuchikomi_comment_count_label)

    /**
     * A null item, or one without fees, hides the area and leaves the child views untouched.
     */
    fun bind(propertyItem: PropertyItem?, onCommentClick: (() -> Unit)?) {
        val visible = propertyItem?.hasFees() ?: false
        kuchikomiArea.visibility = SearchViewHelper.visibilityFor(visible)
        if (!visible) return

        propertyItem?.feeInfo?.let { kuchikomi ->
            SearchViewHelper.showReviewStars(context, kuchikomi.first, starScoreView)

            avgScoreLabel.text = kuchikomi.first
            scoreCountLabel.text = context.getString(R.string.kuchikomi_score_count_text_format, kuchikomi.fourth
            )
            commentCountLabel.text = context.getString(R.string.kuchikomi_comment_count_text_format_modal, kuchikomi.second
            )
            val hasComment = StringUtils.toIntSafe(kuchikomi.second) > 0
            // The listener is always installed, and enabled decides in onCommentCountClick whether
            // a tap reaches the callback, so a zero count or a null callback makes taps do
            // nothing.
            val enabled: Boolean = onCommentClick != null && hasComment
            commentCountLabel.setOnClickListener {
                onCommentCountClick(onCommentClick, enabled, it)
            }
            val intScore = StringUtils.toIntSafe(kuchikomi.second)
            // For example, a count of "3" on a RENTAL item takes kuchikomi_text_color, "3" on any
            // other estate type takes the on colour, and "0" takes the off colour.
            val textColor = when {
                intScore == 0 -> context.color(R.color.kuchikomi_comment_count_off)
                intScore > 0 && propertyItem?.estateType == EstateType.RENTAL.code ->
                    context.color(R.color.kuchikomi_text_color)
                else -> context.color(R.color.kuchikomi_comment_count_on)
            }
            commentCountLabel.setTextColor(textColor)

            // With no tint the icon draws in its own drawable colours; without comments it is
            // tinted with the off colour.
            if (hasComment) {
                commentCountImage.imageTintList = null
            } else {
                commentCountImage.imageTintList =
                    ColorStateList.valueOf(context.color(R.color.kuchikomi_comment_count_off))
            }
        }
    }

    private fun onCommentCountClick(callback: (() -> Unit)?, enabled: Boolean, view: View) {
        (if (!enabled) null else callback)?.invoke()
    }
}
