/*
 * Looks up the child views of one estate list row once, when the holder is built from the inflated
 * layout, so binding code can fill them without repeated lookups. setPrVisible switches the row
 * between showing the PR text and showing the estate-kind color view, never both.
 */
package app.estate.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.weltalin.android.realestate.R

class EstateItemViewHolder(inflateView: View) : EstateItemViewHolder2(inflateView) {

    private val itemsByIndex = HashMap<Int, RoomViewHolder>()
    /**
     * Non-null casts: building the holder fails if the layout lacks any of these ids.
     */
    val allBlocksText = inflateView.findViewById<View>(R.id.allBlocksTextView) as TextView
    val yearsText = inflateView.findViewById<View>(R.id.yearsTextView) as TextView
    /**
     * Nullable cast, so a layout without this view yields null instead of failing.
     */
    val landmarkText = inflateView.findViewById<View>(R.id.landmark_text) as TextView?
    val firstLinkArea: View? = inflateView.findViewById(R.id.first_link_area)
    val secondLinkArea: View? = inflateView.findViewById(R.id.second_link_area)
    val priceGroup = inflateView.findViewById<View>(R.id.group_price) as LinearLayout
    val priceOtherGroup = inflateView.findViewById<View>(R.id.group_price_other) as LinearLayout
    val priceOtherOpener = inflateView.findViewById<View>(R.id.group_price_other_opener) as ViewGroup
    val openerText = inflateView.findViewById<View>(R.id.estate_item_opener_text) as TextView
    private val openerImage = inflateView.findViewById<View>(R.id.estate_item_opener_image) as ImageView

    private val prView = inflateView.findViewById<View>(R.id.pr_text_view)
    private val estateColorView = inflateView.findViewById<View>(R.id.estate_kind_color)

    val prLinkArea = inflateView.findViewById<View>(R.id.pr_link_area)
    val prLinkText = inflateView.findViewById<TextView>(R.id.pr_link_text)
    val prCommentArea = inflateView.findViewById<View>(R.id.pr_comment_area)
    val prCommentText = inflateView.findViewById<TextView>(R.id.pr_comment_text)

    /**
     * Exactly one of the two views is visible after each call, and the hidden one is GONE, so it
     * takes no space.
     */
    fun setPrVisible(isVisible: Boolean) {
        prView.visibility = if (isVisible) View.VISIBLE else View.GONE
        estateColorView.visibility = if (isVisible) View.GONE else View.VISIBLE

    }
}
