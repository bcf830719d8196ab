/*
 * Finds the child views of one estate list row once, from the row's inflated view, and keeps them
 * as fields so binding code can set text and visibility without searching again. Fields cast with
 * as? or as View? are null when the layout lacks that id (as? also when the view has another
 * type), so one holder serves several row layouts and subclasses can add views for their own
 * layout. The setters write straight into the cached views.
 */
package app.estate.ui

import jp.co.weltalin.android.realestate.R

open class EstateItemViewHolder2(
    inflateView: android.view.View
) : java.io.Serializable {
    val groupNameLayout = inflateView.findViewById(R.id.group_name) as? android.widget.RelativeLayout

    /**
     * This field, ratingTextView and newBorderText are the only required views here. A layout
     * missing any of them makes construction throw, which is why setEstateName needs no null
     * check.
     */
    val nameTextView = inflateView.findViewById(R.id.nameTextView) as android.widget.TextView

    val ratingLayout = inflateView.findViewById(R.id.rating_layout) as android.view.View?

    val ratingTextView = inflateView.findViewById(R.id.ratingTextView) as android.widget.TextView

    val newBorder = inflateView.findViewById(R.id.estate_list_new_border) as android.view.View?

    val newBorderText = inflateView.findViewById(R.id.estate_list_new_border_text) as android.widget.TextView

    val groupImageLayout = inflateView.findViewById(R.id.group_image) as? android.widget.RelativeLayout

    val imageSlider = inflateView.findViewById(R.id.list_slide_image_view) as? androidx.viewpager.widget.ViewPager

    val pagerCount = inflateView.findViewById(R.id.list_pager_count) as? android.widget.TextView

    val leftArrow = inflateView.findViewById(R.id.list_image_left_arrow) as? android.widget.ImageView

    val rightArrow = inflateView.findViewById(R.id.list_image_right_arrow) as? android.widget.ImageView

    val pagerBlock = inflateView.findViewById(R.id.pager_block) as android.view.View?

    val groupAddress = inflateView.findViewById(R.id.group_address) as? android.widget.LinearLayout

    val addressTextViewArea = inflateView.findViewById(R.id.addressTextViewArea) as android.view.View?

    val addressTextView = inflateView.findViewById(R.id.addressTextView) as? android.widget.TextView

    val addressArea = inflateView.findViewById(R.id.addressArea) as android.view.View?

    val transportTextView1 = inflateView.findViewById(R.id.transportTextView1) as? android.widget.TextView

    val kuchikomiArea = inflateView.findViewById(R.id.kuchikomi_area) as android.view.View?

    val priceLabel = inflateView.findViewById(R.id.priceTextView) as? android.widget.TextView

    val priceDetailText = inflateView.findViewById(R.id.price_detail_text) as? android.widget.TextView

    val commuteArea = inflateView.findViewById(R.id.commute_area) as android.view.View?

    val commuteText = inflateView.findViewById(R.id.commute_text) as? android.widget.TextView

    val lastSearchNoticeArea = inflateView.findViewById(R.id.last_search_notice_area) as android.view.View?

    val lastSearchNoticeText = inflateView.findViewById(R.id.last_search_notice_text) as? android.widget.TextView

    fun setEstateName(name: String?) {
        nameTextView.text = name
    }

    /**
     * Does nothing when the layout has no priceTextView. The subclasses look up the same id as
     * priceTextView, so both fields point to one view.
     */
    fun setPrice(price: String?) {
        priceLabel?.text = price
    }

    fun setPriceDetail(detail: String?) {
        priceDetailText?.text = detail
    }

    /**
     * These three are plain holders for strings, and setting one does not change any view.
     */
    var noteText: String? = null

    var dateText: String? = null

    var bannerText: String? = null
}
