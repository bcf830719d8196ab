/*
 * Shows a list of area review scores, one row per perspective, in a RecyclerView. setScores
 * replaces the backing list and rebinds every row. Each ScoreViewHolder fills in the title, the
 * styled average with the rating count, the comment count and the star row. It then passes the
 * score's per-item breakdown to its own nested ReviewScorePercentAdapter.
 */
package app.estate.ui

import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import aireport.ReviewContextValueObject.AreaScore

import app.util2.SearchViewHelper
import app.util2.StringUtils

import jp.co.weltalin.android.realestate.R

class ReviewScoreAdapter(
    private val context: Context
) : RecyclerView.Adapter<ReviewScoreAdapter.ScoreViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until setScores is first called.
     */
    private var scores = listOf<AreaScore>()

    fun setScores(scores: List<AreaScore>) {
        this.scores = scores
        // No diff is computed, so every visible row is redrawn on each update.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return scores.size
    }

    override fun onBindViewHolder(holder: ScoreViewHolder, position: Int) {
        // getOrNull skips binding when position is out of range, so the holder keeps whatever it
        // showed before.
        scores.getOrNull(position)?.also {
            holder.bind(it)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreViewHolder {
        return ScoreViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.ai_report_review_score_item_view, parent, false),
            context
        )
    }

    inner class ScoreViewHolder(itemView: View, private val context: Context) :
        RecyclerView.ViewHolder(itemView) {

        private val titleText = itemView.findViewById<TextView>(R.id.review_score_item_title_text)
        private val pointText = itemView.findViewById<TextView>(R.id.review_score_item_point_text)
        private val starIconView = itemView.findViewById<LinearLayout>(R.id.review_score_item_start_score_view)
        private val commentText = itemView.findViewById<TextView>(R.id.review_score_item_comment_text)
        private val recyclerView = itemView.findViewById<RecyclerView>(R.id.review_score_item_recycler_view)

        /**
         * Each holder creates one nested adapter and reuses it for every score it is later bound
         * to.
         */
        private val scoreAdapter = ReviewScorePercentAdapter(context)

        fun bind(score: AreaScore) {
            val commentCount = score.commentCount

            titleText.text = score.perspectiveLabel

            // Builds the average as a styled span from formatDecimal, followed by two spaces and
            // the count in full-width parentheses. For example, a count of 12 appends "  （12件）".
            pointText.text = SpannableStringBuilder().apply {
                StringUtils.appendStyled(
                    this,
                    context,
                    StringUtils.formatDecimal(score.average),
                    R.style.text_color_ai_highlight_bold_16dp
                )
                append(
                    String.format("  （%d件）", score.count)
                )
            }

            commentText.text = String.format("%d件のクチコミ", commentCount)

            // The stars come from the raw toString() of the average, not from the formatted text
            // shown in pointText.
            SearchViewHelper.showReviewStars(context, score.average.toString(), starIconView)

            // A new LinearLayoutManager is attached on every bind, and the shared nested adapter
            // is then refilled with this score's eachScores.
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = scoreAdapter
            scoreAdapter.setScores(score.eachScores)

        }
    }
}
