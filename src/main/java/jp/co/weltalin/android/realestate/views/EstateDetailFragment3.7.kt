package jp.co.weltalin.android.realestate.views

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import app.endpoints.PageScreen
import extensions.toPixels
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import helpers.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.utils.UriUtils
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing2.PropertyDetail
import app.listing2.SearchResultItem

/**
 * Fragment that builds the two-cell rows for similar and recently viewed estates;
 * needOpenKuchikomi is fixed at construction and create() passes it through unchanged.
 */
open class EstateDetailFragment3(private val needOpenKuchikomi: Boolean = false): BaseFragment(), EstateDetailListener, EstateDetailCallback, BaseFragment.BaseFragmentListener
{
    companion object Factory
    {
        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3
        {
            return EstateDetailFragment3(needOpenKuchikomi)
        }
    }

    // Builds one row from up to two results: index 0 fills the left cell and index 1 the right.
    // The list must not be empty, since index 0 is read unconditionally. Returns null when
    // topActivity is not available.
    private fun createSimilarEstateItem(listItem: List<SearchResultItem>, indexKey: Int): View?
    {
        val topActivity = topActivity ?: return null
        val container = topActivity.layoutInflater.inflate(R.layout.estate_details_item_match, null)

        // 左側の処理
        val leftImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image1)
        // An item with no images, or whose first image URL has zero length, shows the no_image
        // drawable instead.
        if (listItem.get(0).images.isNotEmpty() && StringUtils.length(listItem.get(0).images.get(0).url) > 0)
        {
            leftImage.setImageURI(Uri.parse(listItem.get(0).images.get(0).url), topActivity)
        }
        else
        {
            leftImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
        }

        val leftName = container.findViewById<TextView>(R.id.details_estate_recent_name1)
        leftName.text = listItem.get(0).name

        val leftPrice = container.findViewById<TextView>(R.id.details_estate_recent_price1)
        leftPrice.text = listItem.get(0).price

        val leftNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest1)
        // Without stations the nearest-station line shows "-" rather than the floor text.
        if(listItem.get(0).stations.isNotEmpty())
        {
            leftNearest.text = buildFloorText(listItem.get(0))
        }
        else
        {
            leftNearest.text = "-"
        }

        val leftLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_left)
        leftLabel.setOnClickListener {
            // A true result from tryLock ends the click without navigating or logging.
            if (FragmentNavigator.tryLock())
            {
                return@setOnClickListener
            }
            val ft = topActivity.supportFragmentManager.beginTransaction()
            val crossId = listItem.get(0).crossId
            val kind = listItem.get(0).kind
            val estateId = listItem.get(0).estateId
            val name = listItem.get(0).name
            val selectedfragment = BaseFragment.newInstance(crossId, kind, estateId, name)

            // Replacing the container and adding to the back stack lets Back return to this
            // screen.
            ft.replace(R.id.container, selectedfragment)
            ft.addToBackStack(null)
            topActivity.getPendingFragmentManager().commitTransaction(ft)

            // Positions are numbered across rows, left then right: for indexKey 3 the left cell
            // logs 7 and the right cell logs 8.
            AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 1).toString(), estateId)
        }

        val leftIcon = container.findViewById<ImageView>(R.id.new_read_icon1)
        val lmanager = dataManager
        val lstore = lmanager?.getRecentListingStore()
        // The item counts as read only when the data manager, the recent-listing store and a
        // matching crossId all exist. Any missing piece leaves the cell unread with the icon
        // hidden.
        val lappliedmentItem = lmanager?.let { if (lstore == null) null else lstore.findByCrossId(listItem.getOrNull(0)?.crossId) }
        if(lappliedmentItem == null)
        {
            leftIcon.visibility = View.GONE
        }
        else
        {
            // Read items get the read background color as well as the visible icon.
            leftLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
            leftIcon.visibility = View.VISIBLE
        }
        // The tag holds the crossId, or an empty string when there is none.
        leftIcon.tag = listItem.getOrNull(0)?.crossId ?: ""

        // 右側の処理
        if (listItem.size > 1)
        {
            // The right cell is filled only when a second item exists. It repeats the left-cell
            // steps with index 1 and views suffixed 2.
            val rightImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image2)
            if (listItem.get(1).images.isNotEmpty() && StringUtils.length(listItem.get(1).images.get(0).url) > 0) {
                rightImage.setImageURI(Uri.parse(listItem.get(1).images.get(0).url), topActivity)
            } else {
                rightImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
            }

            val rightName = container.findViewById<TextView>(R.id.details_estate_recent_name2)
            rightName.text = listItem.get(1).name

            val rightPrice = container.findViewById<TextView>(R.id.details_estate_recent_price2)
            rightPrice.text = listItem.get(1).price

            val rightNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest2)
            if(listItem.get(1).stations.isNotEmpty())
            {
                rightNearest.text = buildFloorText(listItem.get(1))
            }
            else
            {
                rightNearest.text = "-"
            }

            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            rightLabel.setOnClickListener {
                if (FragmentNavigator.tryLock())
                {
                    return@setOnClickListener
                }
                val ft = topActivity.supportFragmentManager.beginTransaction()
                val crossId = listItem.get(1).crossId
                val kind = listItem.get(1).kind
                val estateId = listItem.get(1).estateId
                val name = listItem.get(1).name
                val selectedfragment = BaseFragment.newInstance(crossId, kind, estateId, name)

                ft.replace(R.id.container, selectedfragment)
                ft.addToBackStack(null)
                topActivity.getPendingFragmentManager().commitTransaction(ft)

                // indexKey * 2 + 2 keeps the right cell one position after the left cell of the
                // same row.
                AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 2).toString(), estateId)
            }

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            val rmanager = dataManager
            val rstore = rmanager?.getRecentListingStore()
            val rappliedmentItem = rmanager?.let { if (rstore == null) null else rstore.findByCrossId(listItem.getOrNull(1)?.crossId) }
            if(rappliedmentItem == null)
            {
                rightIcon.visibility = View.GONE
            }
            else
            {
                rightLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
                rightIcon.visibility = View.VISIBLE
            }
            rightIcon.tag = listItem.getOrNull(1)?.crossId ?: ""
        }
        else
        {
            // 右側にデータがない場合
            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            // INVISIBLE rather than GONE keeps the empty right cell's space in the layout.
            rightLabel.visibility = View.INVISIBLE

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            // An empty tag marks the right cell as having no item.
            rightIcon.tag = ""
        }

        return container
    }

    // Same two-cell row for recently viewed PropertyDetail items. Unlike the similar-estate row,
    // it fixes the cell height, binds floor-plan text in the price slot, shows the first station
    // as-is and shows the move-in date. The list must not be empty.
    private fun createRecentEstateItem(listItem: List<PropertyDetail>, indexKey: Int): View?
    {
        val topActivity = topActivity ?: return null
        val container = topActivity.layoutInflater.inflate(R.layout.estate_details_item_match, null)

        // 左側の処理
        val leftLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_left)
        val recentLeftLabelLayoutParams = leftLabel.layoutParams
        // 290 is converted with toPixels before being set as the cell height. The right cell uses
        // the same value so both cells match.
        recentLeftLabelLayoutParams.height = 290.toPixels()
        leftLabel.layoutParams = recentLeftLabelLayoutParams

        val leftImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image1)
        if (listItem.get(0).images.isNotEmpty() && StringUtils.length(listItem.get(0).images.get(0).url) > 0) {
            leftImage.setImageURI(Uri.parse(listItem.get(0).images.get(0).url), topActivity)
        } else {
            leftImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
        }

        val leftName = container.findViewById<TextView>(R.id.details_estate_recent_name1)
        leftName.text = listItem.get(0).name

        val leftPrice = container.findViewById<TextView>(R.id.details_estate_recent_price1)
        // The price view here receives floor-plan text through bindMadoriText, not the item's
        // price.
        bindMadoriText(leftPrice, listItem.get(0))

        val leftNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest1)
        if(listItem.get(0).stations.isNotEmpty())
        {
            leftNearest.text = listItem.get(0).stations.get(0)
        }
        else
        {
            leftNearest.text = "-"
        }

        val leftMovable = container.findViewById<TextView>(R.id.details_estate_recent_movable1)
        // A blank move-in date falls back to "未定". The view is made visible only in this row type;
        // the similar-estate row never touches it.
        leftMovable.text = blankToDefault(listItem.get(0).moveInDate, "未定")
        leftMovable.visibility = View.VISIBLE

        leftLabel.setOnClickListener {
            if (FragmentNavigator.tryLock())
            {
                return@setOnClickListener
            }
            val ft = topActivity.supportFragmentManager.beginTransaction()
            val crossId = listItem.get(0).crossId
            val kind = listItem.get(0).kind
            val estateId = listItem.get(0).estateId
            val name = listItem.get(0).name
            val selectedfragment = BaseFragment.newInstance(crossId, kind, estateId, name)
            ft.replace(R.id.container, selectedfragment)
            ft.addToBackStack(null)
            topActivity.getPendingFragmentManager().commitTransaction(ft)

            // Uses the same position numbering as the similar-estate row: indexKey * 2 + 1 for the
            // left cell.
            AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 1).toString(), estateId)
        }

        val leftIcon = container.findViewById<ImageView>(R.id.new_read_icon1)
        val lmanager = dataManager
        val lstore = lmanager?.getRecentListingStore()
        // Here crossId is read with get(0) directly, because index 0 is already required to exist.
        val lappliedmentItem = lmanager?.let { if (lstore == null) null else lstore.findByCrossId(listItem.get(0).crossId) }
        if(lappliedmentItem == null)
        {
            leftIcon.visibility = View.GONE
        }
        else
        {
            leftLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
            leftIcon.visibility = View.VISIBLE
        }
        leftIcon.tag = listItem.get(0).crossId

        // 右側の処理
        if (listItem.size > 1)
        {
            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            val recentRightLabelLayoutParams = rightLabel.layoutParams
            // Sized before binding so it matches the left cell's height.
            recentRightLabelLayoutParams.height = 290.toPixels()
            rightLabel.layoutParams = recentRightLabelLayoutParams

            val rightImage = container.findViewById<SimpleDraweeView>(R.id.details_estate_recent_image2)
            if (listItem.get(1).images.isNotEmpty() && StringUtils.length(listItem.get(1).images.get(0).url) > 0) {
                rightImage.setImageURI(Uri.parse(listItem.get(1).images.get(0).url), topActivity)
            } else {
                rightImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, requireContext()), topActivity)
            }

            val rightName = container.findViewById<TextView>(R.id.details_estate_recent_name2)
            rightName.text = listItem.get(1).name

            val rightPrice = container.findViewById<TextView>(R.id.details_estate_recent_price2)
            bindMadoriText(rightPrice, listItem.get(1))

            val rightNearest = container.findViewById<TextView>(R.id.details_estate_recent_nearest2)
            if(listItem.get(1).stations.isNotEmpty())
            {
                rightNearest.text = listItem.get(1).stations.get(0)
            }
            else
            {
                rightNearest.text = "-"
            }

            val rightMovable = container.findViewById<TextView>(R.id.details_estate_recent_movable2)
            rightMovable.text = blankToDefault(listItem.get(1).moveInDate, "未定")
            rightMovable.visibility = View.VISIBLE

            rightLabel.setOnClickListener {
                if (FragmentNavigator.tryLock())
                {
                    return@setOnClickListener
                }
                val ft = topActivity.supportFragmentManager.beginTransaction()
                val crossId = listItem.get(1).crossId
                val kind = listItem.get(1).kind
                val estateId = listItem.get(1).estateId
                val name = listItem.get(1).name
                val selectedfragment = BaseFragment.newInstance(crossId, kind, estateId, name)
                ft.replace(R.id.container, selectedfragment)
                ft.addToBackStack(null)
                topActivity.getPendingFragmentManager().commitTransaction(ft)

                // The right cell logs position indexKey * 2 + 2.
                AnalyticsLogger.sendScreenLog(requireContext(), PageScreen.ESTATE_DETAIL, "d_sim", "img", ((indexKey * 2) + 2).toString(), estateId)
            }

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            val rmanager = dataManager
            val rstore = rmanager?.getRecentListingStore()
            val rappliedmentItem = rmanager?.let { if (rstore == null) null else rstore.findByCrossId(listItem.get(1).crossId) }
            if(rappliedmentItem == null)
            {
                rightIcon.visibility = View.GONE
            }
            else
            {
                rightLabel.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.details_recent_bg_color_read))
                rightIcon.visibility = View.VISIBLE
            }
            rightIcon.tag = listItem.get(1).crossId
        }
        else
        {
            // 右側にデータがない場合
            val rightLabel = container.findViewById<LinearLayout>(R.id.details_estate_recent_right)
            rightLabel.visibility = View.INVISIBLE

            val rightIcon = container.findViewById<ImageView>(R.id.new_read_icon2)
            rightIcon.tag = 400.toPixels()
        }

        return container
    }

}
