/*
 * Shows a swipeable preview of properties on a map screen, one page per entry of listItemList,
 * each built from the same item layout. With two or more entries the page count is inflated so
 * that paging wraps around: each position is reduced to a map key, and the page is filled from
 * that entry and its first room. The detail button opens a detail fragment in the activity and
 * records the selection on the parent preview. Pages are the inflated views themselves, added in
 * instantiateItem and removed in destroyItem.
 */
package app.estate.ui

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import inquiry.EstateMapPreview
import jp.co.weltalin.android.realestate.R.id as IdRes
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment3
import util.PriceUtils

class MapPreviewPagerAdapter2(private val activity: TopActivity,
                              private val listItemList: Map<Int, PropertyItem>,
                              private val parent: EstateMapPreview,
                              private val dbDetailHistory: DatabaseManager.DetailHistoryStore?) : PagerAdapter() {

    /**
     * A hundred times the entry count, e.g. 3 entries give 300 pages; used only when there are at
     * least two entries.
     */
    private val pageCount = listItemList.size * 50 * 2

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
    /**
     * An empty map still reports one page, which instantiateItem leaves unfilled because key 0 is
     * missing.
     */
    override fun getCount(): Int = when {
        listItemList.size >= 2 -> pageCount
        listItemList.isEmpty() -> 1
        else -> listItemList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) =
            if (obj is View) container.removeView(obj) else Unit

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(activity).inflate(R.layout.map_preview_pager_item_used_apart, container, false)
        var index = position
        //loop
        if (listItemList.size > 1) {
            // For more than one entry this works out to position modulo size; with 3 entries,
            // position 2 gives n = 0 and index 2, and position 3 gives n = 1 and index 0.
            val n = (position + 1) % listItemList.size
            index = if (position == 0) {
                0
            } else if (n == 0) {
                listItemList.size - 1
            } else {
                n - 1
            }
        }
        // The map is looked up by key, so it needs keys 0 to size minus one; a missing key returns
        // the layout with no data bound.
        val data = listItemList[index] ?: return view // item does not find
        // Assumes items has a first entry. An empty list throws
        // here.
        val room = data.items[0]
        //物件名(タイトル)
        val detailsName = view.findViewById<TextView>(R.id.details_estate_name)
        detailsName.text = data.estateName
        //画像
        val roomLayoutImage = view.findViewById<SimpleDraweeView>(R.id.roomLayoutImage)
        if (room.imageUrlList.size > 0 && StringUtils.lengthOf(room.imageUrlList[0]) > 0) {
            //画像あり
            roomLayoutImage.setImageURI(Uri.parse(room.imageUrlList[0]), activity)
        } else {
            roomLayoutImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
        }
        //賃料
        run {
            val viewItem: TextView = view.findViewById(R.id.details_estate_basics_price_value)
            viewItem.text = data.metadata
        }
        //既読
        run {
            // The read marker is only ever made visible; with no history record or no store, its
            // visibility stays as the layout sets it.
            val str = dbDetailHistory?.findByCrossId(room.crossId)
            if (str != null) {
                (view.findViewById<ImageView>(R.id.read_icon)).visibility = View.VISIBLE
            }
        }
        //交通1(ここは最初の駅のみ表示で問題なし)
        val item: TextView = view.findViewById(R.id.details_estate_transport)
        if (data.photos != null) {
            // Takes the source of the first photo entry only.
            item.text = data.photos!![0].source
        }
        //間取り
        val viewItem: TextView = view.findViewById(R.id.details_estate_roomLayout)
        viewItem.text = data.displayLabelValue ?: ""
        //階
        run {
            val viewFloor = view.findViewById<TextView>(R.id.details_estate_floor_name)
            viewFloor.text = room.conditionText //階
        }
        //旧
        run {
            val viewItem: TextView = view.findViewById(R.id.details_estate_old)
            // The text stays as in the layout unless both values are present.
            if (data.externalId != null && data.roomTypeText != null)
                viewItem.text = StringUtils.joinWithSlash(data.externalId, data.roomTypeText)
        }
        //専有面積
        val detailsMono = view.findViewById<TextView>(R.id.details_estate_monopolyArea)
        detailsMono.text = room.floorNumber ?: ""

        //坪単価
        val detailsTsubo = view.findViewById<TextView>(R.id.details_estate_tsubo)
        detailsTsubo.text = PriceUtils.formatPricePerTsubo(room.roomType, room.builtYear)

        //preview
        val detailBtn = view.findViewById<TextView>(R.id.preview_detail_btn)
        detailBtn.setOnClickListener(View.OnClickListener {
            val fragment = EstateDetailFragment3.create()
            fragment.setEstateIds(room.crossId ?: "", room.roomName
                    ?: "", room.roomAddress ?: "", room.roomSubtitle ?: "")
            val fm = activity.supportFragmentManager
            val transaction = fm.beginTransaction()
            // The new fragment replaces the container content and goes on the back stack, and the
            // commit runs through the activity's pending fragment manager rather than directly.
            transaction.replace(IdRes.container, fragment).addToBackStack(null).also { activity.getPendingFragmentManager().commitTransaction(it) }
            activity.dismissOverlay()
            // Sets refreshPending on the parent and stores the chosen room's category code as its
            // selected id.
            parent.refreshPending = true
            parent.selectedId = room.categoryCode
        })

        //ページャークリックイベントが画面下段のONCLICKに伝搬させない
        view.setOnClickListener {}
        // The view itself is the page key returned below, matching the identity check in
        // isViewFromObject and the removal in destroyItem.
        container.addView(view)
        return view
    }

}
