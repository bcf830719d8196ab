/*
 * Shows a mutable list of SearchQueryBuilder items in a RecyclerView. It inflates kuchikomi_item
 * rows and hands each item, its position and the optional listener to the view holder's bind.
 */
package app.estate.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import jp.co.weltalin.android.realestate.R
import app.listing2.SearchQueryBuilder

class CommentListAdapter(private val context: Context, private val listener: ReviewViewHolder.ReviewActionListener?) : RecyclerView.Adapter<ReviewViewHolder>() {
    private var comments: MutableList<SearchQueryBuilder> = ArrayList()

    fun clearComments() {
        comments.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        // Out-of-range positions are skipped instead of throwing.
        comments.getOrNull(position)?.let { c -> holder.bind(c, position, listener) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder = ReviewViewHolder(
        LayoutInflater.from(context).inflate(R.layout.kuchikomi_item, parent, false), context
    )

    /**
     * Replaces an item only when the index exists, then refreshes just that row; other indexes are
     * ignored.
     */
    fun replaceComment(i: Int, newComment: SearchQueryBuilder) {
        if (comments.getOrNull(i) == null) return

        comments[i] = newComment
        notifyItemChanged(i)
    }

    fun addComments(comments: List<SearchQueryBuilder>) {
        // Appends the new items after the current ones and refreshes the whole list.
        this.comments.addAll(comments)
        notifyDataSetChanged()
    }

    fun getComment(position: Int): SearchQueryBuilder? = comments.getOrNull(position)

    override fun getItemCount(): Int = comments.size
}
