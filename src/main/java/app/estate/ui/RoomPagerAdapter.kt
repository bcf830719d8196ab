/*
 * Shows a property's room layouts in a ViewPager as a long, repeating run of pages, one card per
 * room. A card has an image, a title, a layout, an area, a balcony and a price. A missing price
 * becomes a link-styled request that triggers the fragment's share action. Tapping a card takes a
 * navigation lock and opens a PreviewController on the same rooms. RoomPagerCallback releases that
 * lock when the preview reports a selected page.
 */
package app.estate.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.viewpager.widget.PagerAdapter
import app.endpoints.PageScreen
import app.extensions.color
import app.listing2.ProfileDetails
import app.listing2.PropertyDetail
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.PreviewController
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4

class RoomPagerAdapter(
    private val activity: TopActivity,
    private val estateDetailValueObject: PropertyDetail,
    private val fragment: EstateDetailFragment4
) : PagerAdapter() {

    private var rooms: List<ProfileDetails> = estateDetailValueObject.altBlocks
    
    /**
     * The page count is size × 100, set once here. For example, 3 rooms give 300 pages.
     */
    private var pageCount: Int = (rooms.size * 50) * 2

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View?)
    }

    override fun startUpdate(container: ViewGroup) {
        super.startUpdate(container)
    }

    override fun getCount(): Int {
        // Two or more rooms use the repeated count. No rooms give one empty card, and one room
        // gives one page.
        if (rooms.size >= 2) {
            return this.pageCount
        }
        if (rooms.isEmpty()) {
            return 1
        }
        return rooms.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var pos = position
        val view = LayoutInflater.from(activity).inflate(R.layout.estate_details_room_layout_type_pager, container, false)
        // With no rooms, the bare layout is shown unfilled.
        if (rooms.isEmpty()) {
            container.addView(view)
            return view
        }
        if (rooms.size > 1) {
            // This folds the position onto a room index, equal to position modulo size. With 2
            // rooms, position 5 gives temp 0, so index 1.
            val tempPosition = (pos + 1) % rooms.size
            pos = if (pos == 0) {
                0
            } else if (tempPosition == 0) {
                rooms.size - 1
            } else {
                tempPosition - 1
            }
        }
        
        val imgView = view.findViewById<SimpleDraweeView>(R.id.estate_details_room_layout_image)
        // An empty image URL falls back to the bundled no_image drawable.
        if (StringUtils.lengthOf(rooms[pos].thirdValue) == 0) {
            imgView.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
        } else {
            imgView.setImageURI(Uri.parse(rooms[pos].thirdValue), activity)
        }
        
        val titleView = view.findViewById<TextView>(R.id.estate_details_room_layout_title)
        titleView.text = rooms[pos].fourteenthValue + rooms[pos].ninthValue
        
        val roomLayoutView = view.findViewById<TextView>(R.id.estate_details_room_layout_roomlayout)
        roomLayoutView.text = rooms[pos].tenthValue
        
        val areaView = view.findViewById<TextView>(R.id.estate_details_room_layout_area)
        areaView.text = StringUtils.formatSize(rooms[pos].eleventhValue)
        
        val balconyView = view.findViewById<TextView>(R.id.estate_details_room_layout_balcony)
        balconyView.text = StringUtils.formatSize(rooms[pos].twelfthValue)
        
        val priceView = view.findViewById<TextView>(R.id.estate_details_room_layout_price)
        // An empty price, or one containing "-", is replaced by a free-brochure link. Tapping it
        // logs the event and calls shareEstate.
        if (StringUtils.lengthOf(rooms[pos].thirteenthValue) == 0 || StringUtils.contains(rooms[pos].thirteenthValue, "-")) {
             // Drops the first two hex digits, the alpha byte, of the color. For example, ff1a73e8
             // becomes 1a73e8, which fits an HTML font color.
             val linkColor = Integer.toHexString(activity.color(R.color.link_color)).substring(2)
             val htmlText = "<font color=\"#${linkColor}\"><u>資料をもらう<small>(無料)</small></u></font>"
             priceView.text = HtmlCompat.fromHtml(htmlText, HtmlCompat.FROM_HTML_MODE_COMPACT, null,null)
             priceView.background = ResourcesCompat.getDrawable(activity.resources, R.drawable.background_text_view_push, null)
             
             priceView.setOnClickListener {
                 AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL,"brochure","roomlayout", "0", estateDetailValueObject.title)
                 fragment.shareEstate()
             }
        } else {
             priceView.text = rooms[pos].thirteenthValue
             // A white background clears any link background left on a reused card.
             priceView.background = ResourcesCompat.getDrawable(activity.resources, R.color.white, null)
        }
        
        val layoutContainer = view.findViewById<LinearLayout>(R.id.estate_details_room)
        layoutContainer.setOnClickListener {
            // When tryLock returns true, the tap is ignored.
            if(FragmentNavigator.tryLock()) return@setOnClickListener 
            // The room index is logged 1-based.
            AnalyticsLogger.sendScreenLog(activity, PageScreen.ESTATE_DETAIL, "layout", "_", (pos+1).toString(), estateDetailValueObject.title)
            // Offsets the start by size × 50. For example, 3 rooms and index 1 give 151.
            val startIndex = pos + (estateDetailValueObject.altBlocks.size * 50)
            val controller = PreviewController(estateDetailValueObject.altBlocks, startIndex, estateDetailValueObject, activity, null)
            controller.show()
            // The callback is what releases the navigation lock taken above.
            controller.setPageSelectedListener(RoomPagerCallback(this@RoomPagerAdapter))
        }
        
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    interface RoomPagerListener
}
