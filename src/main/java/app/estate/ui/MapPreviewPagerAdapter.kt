/*
 * Builds the swipeable property cards shown over the map, reusing the same looping scheme as the
 * image pager: the page count is inflated and each position is folded back into an Int-keyed map
 * of items. Each card fills price, fee, deposit, cancellation, transport, layout, area and age
 * fields, and marks the card read when the detail-history store has an access date for the item.
 * Tapping the detail button opens the estate detail fragment through the activity's pending
 * transaction manager. It also records state on the map preview parent.
 */
package app.estate.ui

import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.EstateMapPreview
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4

internal class MapPreviewPagerAdapter(private val activity: TopActivity, private val listItemList: Map<Int, PropertyItem>, private val parent: EstateMapPreview, private val dbDetailHistory: DatabaseManager.DetailHistoryStore?) :
    PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.map_preview_pager_item_rental, container, false)
        // Same folding as position % size, so with 4 items page 5 reads key 1. The map is looked
        // up by that index, so its keys are expected to run 0 until size.
        val tmpPosition = if (listItemList.size > 1) {
            ((position + 1) % listItemList.size).let { if (position == (0)) 0 else if(it==0)listItemList.size- 1 else it-1 }
        } else {
            position
        }
        // When the map has no entry for the folded index, the inflated layout is returned unbound
        // and is not added to the container.
        val listItem = listItemList[tmpPosition] ?: return rootView
        rootView.findViewById<TextView>(R.id.details_estate_name).text = listItem.estateName
        rootView.findViewById<SimpleDraweeView>(R.id.roomLayoutImage)?.let { image ->
            if (!TextUtils.isEmpty(listItem.imageUrl)) {
                image.setImageURI(Uri.parse(listItem.imageUrl), activity)
            } else {
                image.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
            }
        }


        rootView.findViewById<TextView>(R.id.details_estate_basics_price_value).text = listItem.metadata


        //管理費の表示
        val priceManagement = rootView.findViewById<TextView>(R.id.details_estate_basics_price_management_value)
        // The label turns white when it contains なし and orange otherwise. The deposit and
        // cancellation fields below use the same colour rule.
        priceManagement.text = listItem.displayLabel
        if(listItem.displayLabel!!.contains("なし")){
            priceManagement.setTextColor(ContextCompat.getColor(activity, R.color.white))
        }else{
            priceManagement.setTextColor(ContextCompat.getColor(activity, R.color.orange))
        }

        // The secondaryId record is looked up only when titleText has none. A viewedAt on either
        // record shows the read icon.
        val historyCross = dbDetailHistory?.findByCrossId(listItem.titleText)
        val historyMaster = if(historyCross != null) null else dbDetailHistory?.findByCrossId(listItem.secondaryId)
        if(historyCross?.accessDate != null || historyMaster?.accessDate != null){
            rootView.findViewById<ImageView>(R.id.read_icon).let {
                it.visibility = View.VISIBLE
            }
        }

        //敷金の表示
        val priceDeposit = rootView.findViewById<TextView>(R.id.details_estate_basics_price_deposit_value)
        priceDeposit.text = listItem?.roomType?.replace("※","") ?: ""
        // A null roomType counts as not containing "なし". The colour test uses the text before "※" is stripped.
        if(listItem.roomType?.contains("なし") == true){
            priceDeposit.setTextColor(ContextCompat.getColor(activity, R.color.white))
        }else{
            priceDeposit.setTextColor(ContextCompat.getColor(activity, R.color.orange))
        }

        //解約違約
        val priceCancel = rootView.findViewById<TextView>(R.id.details_estate_basics_cancellation_deduction_value)
        // A null notice leaves the text null, and the colour falls through to orange.
        priceCancel.text = listItem.notice?.replace("※","")
        if(listItem.notice?.contains("なし") == true){
            priceCancel.setTextColor(ContextCompat.getColor(activity, R.color.white))
        }else{
            priceCancel.setTextColor(ContextCompat.getColor(activity, R.color.orange))
        }

        //交通
        val transportation = rootView.findViewById<TextView>(R.id.details_estate_transport)
        // Only the source of the first photo entry is used as the transport line.
        if (listItem.photos != null) {
            transportation.text = listItem.photos!![0].source
        }
        //間取り
        val floorPlan = rootView.findViewById<TextView>(R.id.details_estate_roomLayout)
        // Null layout and area values become empty strings, so a recycled card shows no stale
        // text.
        floorPlan.text = if (listItem.displayLabelValue != null) listItem.displayLabelValue else ""

        //専有面積
        val floorArea = rootView.findViewById<TextView>(R.id.details_estate_monopolyArea)
        floorArea.text = if(listItem.memo2 != null) listItem.memo2 else ""

        //築年数と初年月
        val buildAge = rootView.findViewById<TextView>(R.id.details_estate_old)
        buildAge.let {
            val timeZone = listItem.timeZone
            val roomTypeText = listItem.roomTypeText
            // Age text is set only when both parts exist. Otherwise the view keeps whatever text
            // the layout defines.
            if(timeZone != null && roomTypeText != null){
                it.text = StringUtils.Formatter.formatPair(timeZone,roomTypeText)
            }
        }

        rootView.findViewById<TextView>(R.id.preview_detail_btn).setOnClickListener {
            onPreviewButtonClick(listItem)
        }

        rootView.setOnClickListener {
            onPageClick()
        }

        container.addView(rootView)
        return rootView
    }

    private fun onPreviewButtonClick(listItem: PropertyItem) {
        // secondaryId is used when photoList has more than one entry, otherwise primaryName. A
        // null id becomes "".
        val urlId = if (listItem.photoList.size>1) listItem.secondaryId ?: "" else listItem.primaryName ?: ""
        val fragment = EstateDetailFragment4.newInstance(
            listItem.titleText ?: "",
            urlId,
            listItem.subtitleText ?: "",
            listItem.estateName ?: "",
            false,
            false,
            true,
            AnalyticsLogger.DisplayMode.MAP
        )

        // The transaction is handed to the activity's pending manager rather than committed
        // directly. The overlay is then dismissed, and the parent is told to refresh and to
        // remember the item's category as its selection.
        val frag = activity.supportFragmentManager.beginTransaction()
        frag.replace(R.id.container, fragment).addToBackStack(null)
            .apply {
                activity.getPendingFragmentManager().commitTransaction(this)
                activity.dismissOverlay()
                parent.refreshPending = true
                parent.selectedId = listItem.category
            }

    }

    private fun onPageClick() {
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        if (`object` is View) {
            container.removeView(`object`)
        }
    }

    /**
     * As in the image pager, the items repeat 100 times, so 4 items give 400 pages.
     */
    private val pageCount: Int = listItemList.size * 50 * 2

    /**
     * Fewer than two items disables looping, and an empty map still yields one page.
     */
    override fun getCount(): Int {
        return if(listItemList.size >= 2) pageCount else if(listItemList.isEmpty()) 1 else listItemList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }
}
