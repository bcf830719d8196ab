/*
 * Fills one review row from a SearchQueryBuilder: title, stars and score, body text, a reviewer
 * line joined from up to four parts, new and source labels, a posting-date line, and a feedback
 * button whose look follows isLoaded. Both taps are forwarded to the optional ReviewActionListener
 * with the position given to bind, so bind has to run again whenever the row's position changes.
 * Every view is looked up once, at construction.
 */
package app.estate.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import inquiry.ReviewSection
import app.listing2.SearchQueryBuilder
import app.util2.DateUtils
import app.util2.SearchViewHelper
import app.extensions.ResourceUtils
import jp.co.weltalin.android.realestate.R

/**
 * Binds one review from a SearchQueryBuilder to the row's views.
 */
class ReviewViewHolder(
    itemView: View,
    private val context: Context
) : RecyclerView.ViewHolder(itemView) {

    interface ReviewActionListener {
        fun onFeedbackClicked(position: Int, view: View)
        fun onViolationReportClicked(position: Int)
    }

    private val titleView: TextView = itemView.findViewById(R.id.kuchikomi_title)
    private val starArea: View = itemView.findViewById(R.id.kuchikomi_star_area)
    private val scoreView: TextView = itemView.findViewById(R.id.kuchikomi_score)
    private val textView: TextView = itemView.findViewById(R.id.kuchikomi_text)
    private val reviewerView: TextView = itemView.findViewById(R.id.kuchikomi_reviewer)
    private val newLabelView: TextView = itemView.findViewById(R.id.kuchikomi_new_label)
    private val postDayLabelView: TextView = itemView.findViewById(R.id.kuchikomi_post_day_label)
    private val inflowSourceView: TextView = itemView.findViewById(R.id.kuchikomi_inflow_source_label)
    private val feedbackView: View = itemView.findViewById(R.id.kuchikomi_feedback)
    private val feedbackImageView: ImageView = itemView.findViewById(R.id.kuchikomi_feedback_image)
    private val feedbackLabelView: TextView = itemView.findViewById(R.id.kuchikomi_feedback_label_left)
    private val violationReportView: View = itemView.findViewById(R.id.kuchikomi_violation_report)


    fun bind(comment: SearchQueryBuilder, position: Int, listener: ReviewActionListener?) {
        titleView.text = comment.name
        // The same phone value drives both the star drawing in starArea and the score text.
        SearchViewHelper.instance.showReviewStars(context, comment.phone, starArea)
        scoreView.text = comment.phone
        textView.text = comment.zip

        // Parts are joined left to right, skipping null, blank and "-" values, so "A", "-", null
        // and "B" give "A /B".
        val nameList = listOf(comment.code, comment.title, comment.kind, comment.building)
        var nameStr = ""
        for (name in nameList) {
            nameStr = mergeReviewParts(nameStr, name)
        }
        reviewerView.text = nameStr
        newLabelView.visibility = SearchViewHelper.instance.visibilityFor(comment.isValid)
        // The tag string is parsed with the yyyy-MM-dd pattern and reformatted with the display
        // pattern, and a fixed suffix is appended.
        val postedDate = DateUtils.parseDate(comment.tag, "yyyy-MM-dd")
        val dateStr = DateUtils.formatDate(postedDate, "yyyy年MM月dd日")
        postDayLabelView.text = dateStr + "に投稿"
        // The source label is hidden when memo is empty; its text is the non-empty providerCredits
        // entry for memo, or memo itself when there is no such entry.
        inflowSourceView.visibility = SearchViewHelper.instance.visibilityFor(comment.memo.isNotEmpty())
        inflowSourceView.text = ReviewSection.providerCredits[comment.memo]?.takeIf { it.isNotEmpty() }
            ?: comment.memo
        // Listeners are reassigned on every bind so a reused holder reports its current position;
        // the feedback callback receives feedbackView rather than the clicked view.
        feedbackView.setOnClickListener { v -> onFeedbackClick(listener, position, this, v) }

        // isLoaded sets the icon tint, the frame and the label colour together, and the note field
        // fills the count in the label string.
        val colorId = if (comment.isLoaded) R.color.kuchikomi_useful_on else R.color.kuchikomi_useful_off
        feedbackImageView.setColorFilter(ResourceUtils.getColor(context, colorId))
        if (comment.isLoaded) {
            feedbackView.setBackgroundResource(R.drawable.background_kuchikomi_feedback_frame)
            feedbackLabelView.setTextColor(ContextCompat.getColor(context, R.color.kuchikomi_useful_on))
        } else {
            feedbackView.setBackgroundResource(R.drawable.background_kuchikomi_simple_frame)
            feedbackLabelView.setTextColor(ContextCompat.getColor(context, R.color.kuchikomi_text_color))
        }
        feedbackLabelView.text = context.getString(R.string.kuchikomi_feedback_count, comment.note)

        violationReportView.setOnClickListener { v -> onViolationReportClick(listener, position, v) }
    }

    private fun onFeedbackClick(listener: ReviewActionListener?, position: Int, holder: ReviewViewHolder, v: View) {
        listener?.onFeedbackClicked(position, holder.feedbackView)
    }

    private fun onViolationReportClick(listener: ReviewActionListener?, position: Int, v: View) {
        listener?.onViolationReportClicked(position)
    }

    private fun mergeReviewParts(rootText: String, newText: String?): String {
        // newText is skipped when null, blank or exactly "-"; otherwise it is appended after " /",
        // or returned alone when rootText is still blank.
        return if (!(newText ?: "").isBlank() && newText != "-") {
            if (rootText.isBlank()) {
                newText ?: ""
            } else {
                "$rootText /$newText"
            }
        } else {
            rootText
        }
    }
}
