/*
 * Fills a bookmark row's image pager once the property groups for item arrive. Only the first
 * group is used: its alternateImages are appended to item.alternates, or, when it has none, its
 * primary and secondary URLs if they are non-empty. With at least one image, the pager is
 * refreshed through updateImagePager and the previous/next buttons are wired to step it and
 * refresh again. With more than one image, the pager jumps far from page 0 and the arrows are
 * shown. Failure and cancel leave the views untouched.
 */
package app.estate.ui

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.listing.ResultCallback2
import app.listing2.OrderDraft
import app.listing2.PropertyGroup
import app.util2.ConditionJsonParser
import app.util2.StringUtils

internal class GroupImageLoadCallback(
    private val item: OrderDraft,
    private val layout: RelativeLayout,
    private val pager: ViewPager,
    private val bookmarkListAdapter: BookmarkListAdapter,
    private val countView: TextView,
    private val prevButton: ImageView,
    private val nextButton: ImageView,
    private val prevDrawable: BitmapDrawable,
    private val nextDrawable: BitmapDrawable
) : ResultCallback2 {

    /**
     * Always returns false: a failed load is left to onCancel, which does nothing.
     */
    override fun onFailure(): Boolean {
        return false
    }

    override fun onCancel() {}

    override fun onResult(list: List<PropertyGroup>?) {
        // A null or empty result skips everything, leaving the layout's visibility as it was.
        if (list != null && !ConditionJsonParser.instance
                .isNullOrEmptyList(list) && list.isNotEmpty()
        ) {
            // Use the group's alternate images, else its single images
            if (ConditionJsonParser.instance.isNullOrEmptyList(list[0].alternateImages)
                == false && list[0].alternateImages.size > 0
            ) {
                item.alternates.addAll(list[0].alternateImages)
            } else {
                // Each URL is added only when its length is above zero, so with both empty,
                // alternates may stay empty and the pager setup below is skipped.
                if (StringUtils.Formatter.lengthOf(list[0]
                        .primaryImageUrl) > 0
                ) {
                    item.alternates.add(list[0].primaryImageUrl)
                }
                if (StringUtils.Formatter.lengthOf(list[0]
                        .secondaryImageUrl) > 0
                ) {
                    item.alternates.add(list[0].secondaryImageUrl)
                }
            }

            if (item.alternates.size >= 1) {
                // The layout is hidden while the adapter and pager refresh, and is made visible
                // again at the end of this method, even when no image was found.
                layout.visibility = View.INVISIBLE

                val adapter = pager.adapter
                if (adapter != null) {
                    adapter.notifyDataSetChanged()
                }
                bookmarkListAdapter.updateImagePager(pager, layout, item)
                countView.visibility = View.VISIBLE
                // Previous stops at page 0, while next increments with no upper check; both
                // refresh through updateImagePager after moving.
                prevButton.setOnClickListener {
                    if (pager.currentItem > 0) {
                        pager.currentItem = pager.currentItem - 1
                    }
                    bookmarkListAdapter.updateImagePager(pager, layout, item)
                }
                nextButton.setOnClickListener(View.OnClickListener {
                    pager.currentItem = pager.currentItem + 1
                    bookmarkListAdapter.updateImagePager(pager, layout, item)
                })
            }

            if (item.alternates.size > 1) {
                // The start page is 50 times the image count, for example page 150 for three
                // images, set without animation. The previous arrow appears only if the pager
                // really left page 0.
                pager.setCurrentItem(item.alternates.size * 50, false)
                prevButton.setImageDrawable(prevDrawable)
                if (pager.currentItem != 0) {
                    prevButton.visibility = View.VISIBLE
                }
                nextButton.setImageDrawable(nextDrawable)
                nextButton.visibility = View.VISIBLE
            } else {
                // A single image hides both arrows, but the click listeners set above stay
                // attached.
                prevButton.visibility = View.GONE
                nextButton.visibility = View.GONE
            }

            layout.visibility = View.VISIBLE
        }
    }
}
