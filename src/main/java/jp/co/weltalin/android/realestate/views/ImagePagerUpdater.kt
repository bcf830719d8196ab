/*
 * Refreshes the image pager's "position/count" label and its arrow visibility from the adapter and
 * the pager's current item. As a () -> Unit, it can serve as PageSelectedListener's callback so
 * the label follows each page change.
 */
package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import app.estate.ui.ImagePagerAdapter4
import app.listing2.ProfileDetails
import jp.co.weltalin.android.realestate.R

class ImagePagerUpdater(private val adapter: ImagePagerAdapter4, private val pager: ViewPager, private val rootView:View, private val images:List<ProfileDetails>) : () -> Unit {
    override fun invoke() {
        updatePageCount()
    }

    private fun updatePageCount() {
        // The position is the adapter's page index plus one, and the count is pairCount. For
        // example, a page index of 2 with pairCount 5 shows "3/5".
        val position = adapter.toPageIndex(pager.currentItem) + 1
        val count = adapter.pairCount
        val pageCountText = rootView.findViewById<TextView>(R.id.details_estate_other_info_detail_image_view_pager_count)
        pageCountText.text = "$position/$count"
        val leftImageView = rootView.findViewById<ImageView>(R.id.details_estate_other_info_detail_image_view_pager_left_arrow)
        val rightImageView = rootView.findViewById<ImageView>(R.id.details_estate_other_info_detail_image_view_pager_right_arrow)
        // Arrows appear only with more than two images. They use the raw pager item: the left
        // arrow hides on item 0, and the right arrow hides on item adapter.count - 1.
        if (images.size > 2) {
            leftImageView.visibility = if (pager.currentItem > 0) View.VISIBLE else View.GONE
            rightImageView.visibility = if (pager.currentItem < adapter.count - 1) View.VISIBLE else View.GONE
        } else {
            leftImageView.visibility = View.GONE
            rightImageView.visibility = View.GONE
        }
    }
}
