/*
 * Lists review areas, each row titled by its perspective label and holding a nested list of that
 * area's comments drawn by ReviewCommentAdapter. Each view holder owns one nested adapter for its
 * whole life. Every bind refills that nested adapter with the new area's comments and passes down
 * the listener given to this adapter.
 */
package app.estate.ui

import aireport.ReviewContextValueObject.AreaComment
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.StringCallback
import app.estate.ui2.DividerItemDecoration
import jp.co.weltalin.android.realestate.R

class ReviewCommentsAdapter(
    private val context: Context
) : RecyclerView.Adapter<ReviewCommentsAdapter.ReviewCommentsViewHolder>() {
    private var comments: List<AreaComment> = emptyList()
    private var listener: StringCallback? = null

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: ReviewCommentsViewHolder, position: Int) {
        val comment = comments.getOrNull(
            position
        ) ?: return
        // The outer listener is passed on each bind, so a listener set later reaches a row's
        // nested comments only when that row binds again.
        holder.bind(comment, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewCommentsViewHolder {
        return ReviewCommentsViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.ai_report_review_comments_item_view,
                parent,
                false
            ),
            context
        )
    }

    fun setComments(comments: List<AreaComment>) {
        this.comments = comments
        notifyDataSetChanged()
    }

    fun setListener(listener: StringCallback?) {
        this.listener = listener
    }

    inner class ReviewCommentsViewHolder(
        itemView: View,
        context: Context
    ) : RecyclerView.ViewHolder(itemView) {
        private val titleText: TextView = itemView.findViewById(R.id.review_comments_item_title_text)
        private val recyclerView: RecyclerView = itemView.findViewById(R.id.review_comments_item_recycler_view)
        /**
         * One nested adapter per holder means a recycled row reuses its adapter instead of
         * building a new one on each bind.
         */
        private val commentAdapter: ReviewCommentAdapter = ReviewCommentAdapter(context)

        fun bind(comment: AreaComment, listener: StringCallback?) {
            titleText.text = comment.perspectiveLabel
            // The listener is handed down before setComments, because its notifyDataSetChanged
            // triggers the nested binds that read it.
            commentAdapter.setListener(listener)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            recyclerView.adapter = commentAdapter
            // Binding runs again for every recycled row, and without this check a new divider
            // would be stacked on each bind.
            if (recyclerView.itemDecorationCount == 0) {
                recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context))
            }
            // Null comments clear the nested list so it does not keep what it held before.
            commentAdapter.setComments(comment.comments ?: emptyList())
        }
    }
}
