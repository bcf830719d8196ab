/*
 * Pages through a property's image URLs in a ViewPager and makes them look endless by reporting
 * far more pages than images, then mapping each page back with a modulo. Builder supplies the
 * activity, the item and the click listener. init reads the URLs from the item and picks an
 * analytics screen code from its selected and pending flags. Each page loads one image, or the
 * no_image drawable when there are no URLs, and a tap sends a screen log for the screen code
 * before calling the listener. updateData swaps in another item's images and forces every page to
 * be rebuilt.
 */
package app.estate.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.facebook.drawee.view.SimpleDraweeView
import app.endpoints.ListType
import app.endpoints.PageScreen
import app.listing.ActionCallback
import app.util2.AnalyticsLogger
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.SearchKind

/**
 * The constructor is private, so instances come only from Builder.build().
 */
class ImagePagerAdapter2 private constructor(builder: Builder) : PagerAdapter() {

    companion object {
        private val TAG = ImagePagerAdapter2::class.java.simpleName
    }

    private var activity: TopActivity
    private val inflater: LayoutInflater
    private val intentManager: IntentManager
    private val parentContainer: ViewGroup?

    private var screenCode: String = ListType.ESTATE_LIST.code
    private var optionLabel: String = ""

    private var totalCount: Int
    private var imageUrls: List<String>

    private var listener: ActionCallback?

    init {
        this.activity = builder.activity
        this.inflater = LayoutInflater.from(activity)
        // The application context is cast to IntentManager, and searchKind is read from it as each
        // page is created.
        this.intentManager = activity.getApplicationContext() as IntentManager
        this.parentContainer = builder.parentContainer

        this.totalCount = builder.item.tagLine
        this.imageUrls = builder.item.tags

        // isSelectedState is checked first, so an item with both flags set gets the PICKUP code
        // rather than OP.
        this.screenCode = when {
            builder.item.isSelectedState -> ListType.ESTATE_LIST_PICKUP.code
            builder.item.isPendingState -> ListType.ESTATE_LIST_OP.code
            else -> ListType.ESTATE_LIST.code
        }
        // optionLabel is filled only for pending items, with a null priceUnit becoming empty, and
        // only the OP branch of the click log uses it.
        this.optionLabel = if (builder.item.isPendingState) builder.item.priceUnit ?: "" else ""

        this.listener = builder.listener
    }

    /**
     * リストで実際に表示する画像のポジションを算出する
     * @param position 画像のポジション
     */
    private fun toRealPosition(position: Int): Int {
        var result = 0

        // Position 0, or a list of 0 or 1 URLs, maps to 0; otherwise the page wraps by modulo, so
        // with 3 URLs position 7 maps to 1 and position 299 maps to 2.
        if (position == 0 || imageUrls.size <= 1) {
            result = 0
        } else {
            val offset = position % imageUrls.size
            result = offset
        }

        return result
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        (view as? View)?.let {
            container.removeView(it)
        }
    }

    override fun getCount(): Int {
        val urlSize = imageUrls.size
        // With 0 or 1 URL there is exactly one page; otherwise there are size × 100 pages, so 3
        // URLs give 300 pages, each mapped back by toRealPosition.
        return if (urlSize == 0 || urlSize == 1) {
            1
        } else {
            imageUrls.size * 50 * 2
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = inflater.inflate(R.layout.estate_list_list_item_imageview_pager_item, container, false)
        val viewHolder = view.findViewById<SimpleDraweeView>(R.id.list_pager_image)

        val pos = toRealPosition(position)
        // With no URLs the bundled no_image drawable is shown and pos is not used.
        if (imageUrls.isEmpty()) {
            viewHolder.setActualImageResource(R.drawable.no_image)
        } else {
            viewHolder.setImageURI(imageUrls[pos])
        }

        // searchKind is read once, when the page is built, so a later tap logs the value from that
        // moment.
        val searchKind: SearchKind? = intentManager.searchKind
        val pageScreen = PageScreen.findBySearchKind(searchKind?.code)
        view.setOnClickListener {
            // Each screen code sends its own label pair, and only ESTATE_LIST_OP sends
            // optionLabel; the listener runs after logging whichever branch ran.
            if (screenCode == ListType.ESTATE_LIST.code) {
                AnalyticsLogger.getInstance().sendScreenLog(activity, pageScreen, "estlist", "img", "0", null)

            } else if (screenCode == ListType.ESTATE_LIST_PICKUP.code) {
                AnalyticsLogger.getInstance().sendScreenLog(activity, pageScreen, "estlstop", "img", "0", null)

            } else if (screenCode == ListType.ESTATE_LIST_OP.code) {
                AnalyticsLogger.getInstance().sendScreenLog(activity, pageScreen, "option", optionLabel, "0", null)
            }
            listener?.onAction()
        }

        // The inflated view is both added to the container and returned as the page key;
        // isViewFromObject compares it by identity and destroyItem removes it.
        container.addView(view)
        return view
    }

    fun updateData(item: PropertyItem, listener: ActionCallback?) {
        // Only the images, count and listener change; the screen code and option label from
        // construction stay as they were.
        totalCount = item.tagLine
        imageUrls = item.tags
        screenCode = screenCode
        optionLabel = optionLabel
        this.listener = listener
        notifyDataSetChanged()
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager treat every page as gone after notifyDataSetChanged, so
        // updateData rebuilds all pages from the new URLs.
        return POSITION_NONE
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    class Builder(
        val activity: TopActivity,
        val item: PropertyItem,
        val parentContainer: ViewGroup?,
        val listener: ActionCallback?
    ) {

        fun build(): ImagePagerAdapter2 {
            val pagerAdapter = ImagePagerAdapter2(this)

            return pagerAdapter
        }

    }
}
