/*
 * Feeds image URLs to a ViewPager as a long run of repeated pages, so the images appear to loop.
 * Each page position is folded back onto an index into the URL list. With no URLs, a single
 * placeholder page is shown.
 */
package app.estate.ui

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils

class ImagePagerAdapter3(
    private var activity: TopActivity,
    private val imageUrls: MutableList<String>,
    private val mLayoutInflater: LayoutInflater,
    private val mContext: Context
) : PagerAdapter() {

    /**
     * The page count is size × 100. For example, 3 URLs give 300 pages. It is recomputed only in
     * notifyDataSetChanged.
     */
    private var pageCount: Int = (imageUrls.size * 50) * 2

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View?)
    }

    override fun startUpdate(container: ViewGroup) {
        super.startUpdate(container)
    }

    override fun getCount(): Int {
        // With two or more URLs the pager uses the large repeated count. No URLs give 1
        // placeholder page, and one URL gives 1 page.
        if (imageUrls.size >= 2) {
            return pageCount
        }
        if (imageUrls.isEmpty()) {
            return 1
        }
        return imageUrls.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = mLayoutInflater.inflate(R.layout.estate_bookmark_over_list_imageview_pager_item, container, false)
        val mapView = view.findViewById<SimpleDraweeView>(R.id.list_pager_image)
        var pos = position
        // This works out to position modulo size. With 3 URLs: position 1 gives temp 2, so index
        // 1. Position 2 gives temp 0, so index 2. Position 3 gives temp 1, so index 0.
        if (imageUrls.size > 1) {
            val tempPosition = (pos + 1) % imageUrls.size
            pos = if (pos == 0) {
                0
            } else if (tempPosition == 0) {
                imageUrls.size - 1
            } else {
                tempPosition - 1
            }
        }
        if (imageUrls.isEmpty()) {
            mapView.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, mContext), activity)
        } else {
            mapView.setImageURI(Uri.parse(imageUrls[pos]), activity)
        }
        container.addView(view)
        return view
    }

    override fun notifyDataSetChanged() {
        // getCount reads pageCount, so it must be refreshed before the base class notifies the
        // pager.
        pageCount = (imageUrls.size * 50) * 2
        super.notifyDataSetChanged()
    }

    override fun getItemPosition(item: Any): Int {
        // Returning POSITION_NONE makes the pager discard and rebuild every page after each
        // notifyDataSetChanged.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
