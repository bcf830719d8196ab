/*
 * Shows at most two review comments in a RecyclerView. Each row gives the comment text, its score
 * both as a rounded number and as star icons, the reviewer and posting labels, and a report link.
 * The caller hands the list to setComments and a callback to setListener. The callback is read
 * only when a row binds, so a listener set after the rows are bound reaches them on their next
 * bind.
 */
package app.estate.ui

import aireport.ReviewContextValueObject.AreaComment.Comment
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.StringCallback
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R

class ReviewCommentAdapter(
    private val context: Context
) : RecyclerView.Adapter<ReviewCommentAdapter.ReviewCommentViewHolder>() {
    private var comments: List<Comment> = emptyList()
    private var listener: StringCallback? = null

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: ReviewCommentViewHolder, position: Int) {
        // A position outside the current list leaves the holder unbound instead of throwing.
        val comment = comments.getOrNull(position) ?: return
        holder.bind(comment, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewCommentViewHolder {
        return ReviewCommentViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.ai_report_review_comment_item_view,
                parent,
                false
            ),
            context
        )
    }

    fun setComments(comments: List<Comment>) {
        // Only the first two comments are shown
        var count = comments.size
        if (count > 2) {
            count = 2
        }
        // subList keeps positions 0 until count, so five comments give rows 0 and 1, and an empty
        // list gives no rows.
        this.comments = comments.subList(0, count)
        notifyDataSetChanged()
    }

    fun setListener(listener: StringCallback?) {
        this.listener = listener
    }

    inner class ReviewCommentViewHolder(itemView: View, private val context: Context) :
        RecyclerView.ViewHolder(itemView) {
        private val starIconView: LinearLayout =
            itemView.findViewById(R.id.review_comment_item_star_icon_view)
        private val starText: TextView = itemView.findViewById(R.id.review_comment_item_star_text)
        private val createText: TextView =
            itemView.findViewById(R.id.review_comment_item_create_text)
        private val contentText: TextView =
            itemView.findViewById(R.id.review_comment_item_content_text)
        private val reportText: TextView =
            itemView.findViewById(R.id.review_comment_item_report_text)

        fun bind(comment: Comment, listener: StringCallback?) {
            contentText.setText(comment.comment)
            // %.0f prints the score with no decimals, so a score of 3.6 shows as 4, while the
            // stars are drawn from the full value.
            starText.text = String.format("%.0f", comment.score)
            createText.text = String.format(
                "%s（%s）", comment.reviewerInfoLabel, comment.postedAtLabel
            )
            // Setting the click listener on each bind replaces the one from the row's previous
            // comment, so a report always carries the comment now shown.
            reportText.setOnClickListener { onReportClick(listener, comment, it) }
            SearchViewHelper.showReviewStars(
                context, comment.score.toString(), starIconView
            )
        }

        private fun onReportClick(listener: StringCallback?, comment: Comment, view: View?) {
            // With no listener the tap does nothing; a null id is passed on through orEmpty
            // instead of as null.
            listener?.accept(comment.id.orEmpty())
        }
    }

    companion object
}
