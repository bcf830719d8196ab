/*
 * Lists review scores as rows, each with a label, a percentage and a bar whose filled part matches
 * that percentage. setScores swaps in the whole list and redraws every row. Each holder's bind
 * writes the texts and then waits for layout. It has to wait because the fill width comes from the
 * measured width of the background bar, which is only known after layout has run.
 */
package app.estate.ui

import aireport.ReviewContextValueObject
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R

class ReviewScorePercentAdapter(private val context: Context) :
    RecyclerView.Adapter<ReviewScorePercentAdapter.ScoreViewHolder>() {

    private var scores: List<ReviewContextValueObject.AreaScore.EachScore> = emptyList()

    override fun onBindViewHolder(holder: ScoreViewHolder, position: Int) {
        val score = scores.getOrNull(position)
        if (score != null) holder.bind(score, context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScoreViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.ai_report_review_score_percent_item_view, parent, false)
        return ScoreViewHolder(itemView)
    }

    /**
     * Replaces the list reference and refreshes every row, without computing any difference
     * between the old and new lists.
     */
    fun setScores(scores: List<ReviewContextValueObject.AreaScore.EachScore>) {
        this.scores = scores
        notifyDataSetChanged()
    }

    override fun getItemCount() = scores.size

    class ScoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val scoreNumberText: TextView = itemView.findViewById(R.id.review_score_percent_item_number_text)
        private val scorePercentText: TextView = itemView.findViewById(R.id.review_score_percent_item_percent_text)
        private val PercentView: View = itemView.findViewById(R.id.review_score_percent_item_percent_view)
        private val BackgroundPercentView: View =
            itemView.findViewById(R.id.review_score_percent_item_background_percent_view)

        fun bind(score: ReviewContextValueObject.AreaScore.EachScore, context: Context) {
            scoreNumberText.text = String.format("%s", score.label)
            // rate is shown as an integer followed by %, so 45 gives "45%".
            scorePercentText.text = String.format("%d%s", score.rate, "%")

            itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself first, so each bind resizes the bar once rather
                    // than on every later layout pass.
                    itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    val params = PercentView.layoutParams
                    // Rates of 100 or more fill the whole background with the full-fill drawable,
                    // so values above 100 never make the bar wider than its background.
                    if (score.rate >= 100) {
                        PercentView.background =
                            ContextCompat.getDrawable(context, R.drawable.background_ai_report_review_score_fill_full)
                        params.width = BackgroundPercentView.measuredWidth
                    } else {
                        PercentView.background =
                            ContextCompat.getDrawable(context, R.drawable.background_ai_report_review_score_fill)
                        // Uses integer math, so a 300 px background and a rate of 45 give 300 * 45
                        // / 100 = 135 px, rounded down.
                        params.width = (BackgroundPercentView.measuredWidth * score.rate) / 100
                    }
                    PercentView.layoutParams = params
                }
            })
        }
    }
}
