/*
 * Shows a report's area scores in a two-column grid and its comment perspectives in a vertical
 * list, both inside this frame. bindReport hides everything, copies each comment perspective's
 * comment count onto the score with the same label, then reveals the frame and each list only when
 * that list has data. If neither list has data, the whole frame stays hidden. The child views are
 * looked up by initViews from every constructor, so bindReport and setListener rely on
 * construction having finished.
 */
package jp.co.weltalin.android.realestate.views

import app.estate.ui.ReviewCommentsAdapter
import app.estate.ui.ReviewScoreAdapter
import aireport.ReviewContextValueObject
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import app.telvavia.StringCallback

class AIReportReviewModuleView : FrameLayout {

    private lateinit var scoreRecyclerView: RecyclerView
    private lateinit var commentRecyclerView: RecyclerView
    private lateinit var headerText: TextView

    /**
     * Property initializers run before any secondary constructor body, so both adapters exist by
     * the time initViews attaches them.
     */
    private val scoreAdapter = ReviewScoreAdapter(context)
    private val commentAdapter = ReviewCommentsAdapter(context)

    constructor (context: Context) : super(context) {
        initViews()
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initViews()
    }

    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initViews()
    }

    /**
     * False for an empty list or when every perspective's count is 0; the score grid then stays
     * hidden.
     */
    private fun hasScores(scorePerspectives: List<ReviewContextValueObject.AreaScore>): Boolean {
        return scorePerspectives.any { it.count != 0 }
    }

    private fun initViews() {
        inflate(context, R.layout.ai_report_review_module_view, this).apply {

            scoreRecyclerView = findViewById(R.id.review_module_score_recycler_view)
            commentRecyclerView = findViewById(R.id.review_module_comment_recycler_view)
            headerText = findViewById(R.id.header)

            scoreRecyclerView.apply {
                adapter = scoreAdapter
                // Two score cells per row.
                layoutManager = GridLayoutManager(context, 2)
                setHasFixedSize(false)
                // Keeps the grid out of nested scrolling, so it does not scroll on its own inside
                // an enclosing scroll container.
                isNestedScrollingEnabled = false
            }

            commentRecyclerView.apply {
                adapter = commentAdapter
                layoutManager = LinearLayoutManager(context)
                setHasFixedSize(false)
                isNestedScrollingEnabled = false
            }
        }
    }

    // Stores the number of comments of each perspective on the score with the same label
    private fun updateScoreCounts(k: ReviewContextValueObject) {
        // Each comment perspective updates only the first score whose label is equal. Scores with
        // no matching perspective keep whatever commentCount they already had. Null comments count
        // as 0: a perspective labelled X with 3 comments sets X's score to 3.
        k.commentPerspectives.forEach { comment ->
            k.scorePerspectives.find {
                it.perspectiveLabel.equals(comment.perspectiveLabel)
            }?.commentCount = comment.comments?.size ?: 0
        }
    }

    fun bindReport(k: ReviewContextValueObject?, oazaName: String) {
        // Reset first so a reused view does not keep lists from an earlier report; a null report
        // leaves everything hidden.
        visibility = GONE
        commentRecyclerView.visibility = GONE
        scoreRecyclerView.visibility = GONE
        if (k == null) return

        val title = String.format("%sエリアの評価・クチコミ", oazaName)
        headerText.text = title

        // Must run before setScores, because the counts are written into the same score objects
        // the grid adapter receives.
        updateScoreCounts(k)

        // Either list alone makes the frame visible. For example, no comment perspectives but one
        // score with count 2 shows only the grid.
        if (k.commentPerspectives.isNotEmpty()) {
            commentRecyclerView.visibility = VISIBLE
            visibility = VISIBLE
            commentAdapter.setComments(k.commentPerspectives)
        }
        if (hasScores(k.scorePerspectives)) {
            scoreRecyclerView.visibility = VISIBLE
            visibility = VISIBLE
            scoreAdapter.setScores(k.scorePerspectives)
        }
    }

    /**
     * The callback goes only to the comment list; the score grid gets none.
     */
    fun setListener(listener: StringCallback?) {
        commentAdapter.setListener(listener)
    }
}
