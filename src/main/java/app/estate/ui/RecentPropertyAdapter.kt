/*
 * Shows recently viewed properties as cards in a RecyclerView and routes taps on a card to the
 * property detail screen, the inquiry screen or the favourite toggle. onBindViewHolder reads the
 * item's category code and hands the holder to per-category helpers for the image, price, detail
 * line, inquiry label and favourite state; rows whose code maps to no EstateCategory are skipped.
 * The favourite state lives in the intent manager's project store and is copied into
 * item.isFavorite on each bind, so the click handler can toggle it without asking the store again.
 * On its first bind the adapter also reports a container height once through setHeightCallback.
 */
package app.estate.ui

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.listing.ListViewListener
import app.extensions.isNoImageUrl
import app.extensions.nullToEmpty
import app.extensions.toPixels
import app.extensions.wrapIfNotEmpty
import app.util2.AnalyticsLogger
import app.util2.ConditionJsonParser
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ImageLoader
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import app.search4.Symbol
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.DataRequestFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.SearchStyleSelectFragment
import jp.co.weltalin.android.realestate.views.getRootView

class RecentPropertyAdapter(
        activity: TopActivity,
        mContext: Context,
        mIntent: IntentManager,
        fragment: SearchStyleSelectFragment,
        private val setHeightCallback: (Int) -> Unit) :
        ListAdapter<PropertyItem, RecentPropertyAdapter.ViewHolder>(DiffCallback) {
    /**
     * The fields are assigned in init from the constructor parameters; keep init before any bind,
     * because every helper reads them.
     */
    private val activity : TopActivity
    private val context : Context
    private val fragment : SearchStyleSelectFragment
    private val intentManager : IntentManager
    /**
     * Built once in init from the activity and the fragment's root view; it runs the "favourited"
     * animation and is told of every favourite change.
     */
    private val favoriteController : ListViewListener
    /**
     * Set after the first height report and never cleared, so later list submissions do not report
     * a new height.
     */
    private var heightMeasured: Boolean = false

    /**
     * Items are matched only by crossId, for both identity and contents. Two items with equal
     * crossId count as the same and unchanged, so changes to other fields will not rebind a row on
     * their own. Two null crossIds also compare equal.
     */
    companion object DiffCallback : DiffUtil.ItemCallback<PropertyItem>() {
        override fun areContentsTheSame(oldItem : PropertyItem,
                newItem  : PropertyItem) : Boolean {
            return oldItem.crossId == newItem.crossId
        }

        override fun areItemsTheSame(oldItem  : PropertyItem,
                newItem  : PropertyItem
        ) : Boolean {
            return areContentsTheSame(oldItem, newItem)
        }
    }

    /**
     * Looks up the card's child views once per holder so binding does not repeat findViewById for
     * them.
     */
    class ViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
        val priceView : TextView = rootView.findViewById(
                R.id.recent_property_price)
        val roomLayoutView : TextView = rootView.findViewById(
                R.id.recent_property_room_layout)
        val architectureYearView : TextView = rootView.findViewById(
                R.id.recent_property_architecture_year)
        val areaLandView : TextView = rootView.findViewById(
                R.id.recent_property_area_land)
        val addressView : TextView = rootView.findViewById(
                R.id.recent_property_address)
        /**
         * The holder is built right after inflation with attachToRoot false, so the view has no
         * parent yet and rootView.rootView resolves to the item view itself.
         */
        val requestButton : View = rootView.rootView.findViewById(R.id.recent_property_request_button)
        val requestButtonText : TextView = rootView.rootView.findViewById(R.id.recent_property_request_button_text)
    }

    init {
        this.activity = activity
        this.context = mContext
        this.intentManager = mIntent
        this.fragment = fragment
        // The controller is built here, so the fragment's root view must be reachable when the
        // adapter is constructed.
        this.favoriteController = FavoriteHelper.createAnimationCallback(this.activity, getRootView(this.fragment))
    }

    /**
     * When a favourite is turned on, the controller's animation reveals the "on" state. When it is
     * turned off, any running animation on the "on" area is cleared first, so it cannot make that
     * area reappear after the views are swapped. In both cases the controller is then told the new
     * state.
     */
    private fun updateFavoriteView(rootView: View, isFavorite: Boolean) {
        if (isFavorite) {
            this.favoriteController.startFavoriteAnimation(rootView)
        } else {
            val onButtonArea = rootView.findViewById<View>(R.id.favorite_item_on)
            val offButtonArea = rootView.findViewById<View>(R.id.favorite_item_off)
            if (onButtonArea.animation != null) {
                onButtonArea.clearAnimation()
            }
            onButtonArea.visibility = View.INVISIBLE
            offButtonArea.visibility = View.VISIBLE
        }
        this.favoriteController.onFavoriteChanged(isFavorite)
    }

    /**
     * The screen log is sent before any checks, so every tap is logged. Null fields become empty
     * strings. For PROPERTY content with no children or exactly one child, address3 replaces both
     * the cross id and the title passed to the detail fragment. For example, childItems of size 1
     * and address3 "X" open the detail with id "X" and name "X".
     */
    private fun openPropertyDetail(item : PropertyItem) {
        AnalyticsLogger.sendScreenLog(this.context,
                this.fragment.page,
                "looklist",
                "info_est",
                "0",
                item.categoryCode)
        var crossId = item.crossId ?: ""
        var name = item.subtitle ?: ""
        val categoryCode = item.categoryCode ?: ""
        val payload = item.memo ?: ""
        if (item.contentType == ContentType.PROPERTY) {
            if (ConditionJsonParser.isNullOrEmptyList(item.childItems) || item.childItems.size <= 1) {
                crossId = item.address3 ?: ""
                name = item.address3 ?: ""
            }
        }
        val f = EstateDetailFragment4.newInstance(crossId,
                name,
                categoryCode,
                payload,
                false,
                true)
        FragmentNavigator.replaceFragment(this.activity, f, null, true)
    }

    /**
     * The log is sent first, so taps are logged even when a missing subtitle, category code or
     * cross id ends the method without navigating.
     */
    private fun openInquiry(item : PropertyItem) {
        AnalyticsLogger.sendScreenLog(this.context,
                this.fragment.page,
                "looklist",
                "inquiry",
                "0",
                item.categoryCode)
        val subtitle = item.subtitle ?: return
        val categoryCode = item.categoryCode ?: return
        val crossId = item.crossId ?: return
        // The same map instance goes to buildSearchUrl and then to DataRequestFragment.create, so
        // anything the builder puts into it reaches the fragment.
        val params = HashMap<String, Set<String>>()
        val url = InquiryUrlBuilder.buildSearchUrl(
                categoryCode,
                subtitle,
                crossId,
                params)
        val f = DataRequestFragment.create(params, url)
        FragmentNavigator.replaceFragment(this.activity, f, null, true)
    }

    /**
     * Posted so the height is read after the row is laid out. With two or fewer items the reported
     * height is one row plus the padding. With more items it is twice that. For example, a 300 px
     * row with 8.toPixels() = 16 reports 316 for two items and 632 for five. The list size is read
     * on the first bind only.
     */
    private fun postHeightCallback(rootView: View) {
        if (!this.heightMeasured) {
            if (this.currentList.size <= 2) {
                rootView.post { this.setHeightCallback.invoke(rootView.height + 8.toPixels()) }
            } else {
                rootView.post { this.setHeightCallback.invoke((rootView.height + 8.toPixels()) * 2) }
            }
            this.heightMeasured = true
        }
    }

    /**
     * Returns with no view change when imageUrl is null, even if imageList has entries. The
     * recycled image and its click listener stay as they were. A null photoUrl counts as no photo.
     */
    private fun bindImage(item: PropertyItem, rootView: View) {
        // Candidate sources are tried in order: photoUrlValue, then imageUrl, then the first
        // imageList entry. The first one that is not a no-image URL wins.
        val photoUrl = item.photoUrlValue.nullToEmpty
        val imageUrl = item.imageUrl ?: return
        val imageView = rootView.findViewById<View>(R.id.recent_property_image) as SimpleDraweeView
        var uri : Uri?
        when {
            !photoUrl.isNoImageUrl -> uri = Uri.parse(photoUrl)
            !imageUrl.isNoImageUrl -> uri = Uri.parse(imageUrl)
            item.imageList.size > 0 -> uri = Uri.parse(item.imageList[0])
            else -> uri = null
        }
        if (uri != null) {
            try {
                // If the image controller classes cannot be loaded, the URI is set directly and
                // the image's tap listener is removed. The row's own listener still opens the
                // detail.
                imageView.controller = ImageLoader.buildSizedController(uri)
                imageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        openPropertyDetail(item)
                    }
                })
            } catch (e : NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(RecentPropertyAdapter::class.java.name,
                        " NoClassDefFoundError:" + e.message)
                imageView.setImageURI(uri, this.activity)
                imageView.setOnClickListener(null)
            }
        } else {
            // With no usable source, the bundled no_image drawable is shown, and tapping it still
            // opens the detail screen.
            imageView.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, this.context), this.activity)
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openPropertyDetail(item)
                }
            })
        }
    }

    /**
     * Rental cards take their photos from priceInfo: photoUrl first, then fallbackPhotoUrl, then
     * the first photoUrls entry. A null priceInfo leaves the recycled image and listener
     * unchanged.
     */
    private fun bindRentalImage(item: PropertyItem, rootView: View) {
        val priceInfo = item.priceInfo ?: return
        val imageView = rootView.findViewById<View>(R.id.recent_property_image) as SimpleDraweeView
        // The listener is cleared before choosing a source, so a controller that fails to load
        // leaves the image without a tap handler.
        imageView.setOnClickListener(null)
        var uri : Uri? = null
        when {
            !priceInfo.photoUrl.isNoImageUrl -> uri = Uri.parse(priceInfo.photoUrl)
            !priceInfo.fallbackPhotoUrl.isNoImageUrl -> uri = Uri.parse(priceInfo.fallbackPhotoUrl)
            priceInfo.photoUrls.size > 0 -> uri = Uri.parse(priceInfo.photoUrls[0])
            else -> uri = null
        }

        if (uri != null) {
            try {
                imageView.controller = ImageLoader.buildSizedController(uri)
                imageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        openPropertyDetail(item)
                    }
                })
            } catch (e : NoClassDefFoundError) {
                AnalyticsLogger.traceMethodMessage(RecentPropertyAdapter::class.java.name,
                        " NoClassDefFoundError:" + e.message)
                imageView.setImageURI(uri, this.activity)
            }
        } else {
            imageView.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, this.context), this.activity)
            imageView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    openPropertyDetail(item)
                }
            })
        }
    }

    /**
     * Categories other than the six listed leave the image view as the previous bind left it.
     */
    private fun bindImageByCategory(holder : ViewHolder, category : EstateCategory, item: PropertyItem) {
        when (category) {
            EstateCategory.RENTAL -> bindRentalImage(item, holder.rootView)
            EstateCategory.NEW_APARTMENT,
            EstateCategory.USED_APARTMENT,
            EstateCategory.NEW_HOUSE,
            EstateCategory.USED_HOUSE,
            EstateCategory.LAND -> bindImage(item, holder.rootView)
            else -> {}
        }
    }

    /**
     * Rental cards get the rent inquiry label and the five sale categories share the other label.
     * Any other category keeps the recycled text.
     */
    private fun bindInquiryText(holder : ViewHolder, category : EstateCategory) {
        when ( category) {
            EstateCategory.RENTAL -> {
                holder.requestButtonText.text = context.getString(R.string.recent_property_prefecture_top_rent_inquiry)
            }
            EstateCategory.NEW_APARTMENT,
            EstateCategory.USED_APARTMENT,
            EstateCategory.NEW_HOUSE,
            EstateCategory.USED_HOUSE,
            EstateCategory.LAND -> {
                holder.requestButtonText.text = context.getString(R.string.recent_property_prefecture_top_other_than_rent_inquiry)
            }
            else -> {}
        }
    }

    /**
     * Both branches build an HTML string with the same highlight colour and render it in compact
     * mode. Rental also passes displayLabel into formatHighlight. Whether the view shows is
     * decided by setOptionalText from a non-empty result.
     */
    private fun bindPrice(holder : ViewHolder, category : EstateCategory, item: PropertyItem) {
        when (category) {
            EstateCategory.RENTAL -> {
                val price = StringUtils.formatHighlight("#D64545",
                        true,
                        item.metadata,
                        item.displayLabel)
                SearchViewHelper
                        .setOptionalText((holder.priceView),
                                (price.length > 0),
                                HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_COMPACT, null, null))
            }
            EstateCategory.NEW_APARTMENT,
            EstateCategory.USED_APARTMENT,
            EstateCategory.NEW_HOUSE,
            EstateCategory.USED_HOUSE,
            EstateCategory.LAND -> {
                val price = StringUtils.formatHighlight("#D64545",
                        false,
                        item.metadata)
                SearchViewHelper
                        .setOptionalText((holder.priceView),
                                (price.length > 0),
                                HtmlCompat.fromHtml(price, HtmlCompat.FROM_HTML_MODE_COMPACT, null, null))
            }
            else -> {}
        }
    }

    /**
     * Each branch sets the visibility of the area and year views itself, because holders are
     * recycled across categories and a view shown for one card would otherwise stay visible on the
     * next.
     */
    private fun bindDetails(holder : ViewHolder,
            category : EstateCategory,
            item: PropertyItem) {
        val details = ArrayList<String>()
        when (category) {
            EstateCategory.RENTAL -> {
                holder.areaLandView.visibility = View.GONE
                holder.architectureYearView.visibility = View.GONE
                details.add(item.displayLabelValue.nullToEmpty)
                details.add(item.memo2.nullToEmpty)
                // Empty parts are dropped before joining. Label "2LDK" with an empty memo2 gives
                // "2LDK". Both non-empty give "2LDK | memo" with the PIPE symbol between spaces.
                val joined = details.filter(
                        { v: String -> (v.length) > 0 })
                        .joinToString(" " + Symbol.PIPE.value + " ")
                SearchViewHelper
                        .setOptionalText((holder.roomLayoutView),
                                (joined.length > 0),
                                joined)
            }
            EstateCategory.NEW_APARTMENT,
            EstateCategory.USED_APARTMENT,
            EstateCategory.NEW_HOUSE,
            EstateCategory.USED_HOUSE,
            EstateCategory.LAND -> {
                when (category) {
                    EstateCategory.NEW_APARTMENT -> {
                        holder.areaLandView.visibility = View.GONE
                        holder.architectureYearView.visibility = View.GONE
                        details.add(item.displayLabelValue.nullToEmpty)
                        details.add(item.memo2.nullToEmpty)
                        val joined = details.filter(
                                { v: String ->
                                    (v.length) > 0
                                })
                                .joinToString(" " + Symbol.SLASH.value + " ")
                        SearchViewHelper
                                .setOptionalText((holder.roomLayoutView),
                                        (joined.length > 0),
                                        joined)
                    }
                    EstateCategory.USED_APARTMENT -> {
                        holder.areaLandView.visibility = View.GONE
                        details.add(item.displayLabelValue.nullToEmpty)
                        details.add(item.memo2.nullToEmpty)
                        details.filter { v: String -> (v.length) > 0 }
                        val joined = details.filter(
                                        { v: String ->
                                            (v.length) > 0
                                        }
                                )
                                .joinToString(" " + Symbol.PIPE.value + " ")
                        SearchViewHelper
                                .setOptionalText((holder.roomLayoutView),
                                        (joined.length > 0),
                                        joined)
                        // Here the year view's visibility is left to setOptionalText: it is shown
                        // with externalId when that is not blank.
                        SearchViewHelper
                                .setOptionalText((holder.architectureYearView),
                                        (!item.externalId.isNullOrBlank()),
                                        (item.externalId.toString()))
                    }
                    EstateCategory.NEW_HOUSE,
                    EstateCategory.USED_HOUSE -> {
                        holder.areaLandView.visibility = View.GONE
                        holder.architectureYearView.visibility = View.GONE
                        // The nearby info gets a fixed suffix through wrapIfNotEmpty only when it
                        // is non-empty, so an empty value is still dropped by the filter below.
                        details.add(item.nearbyInfo.nullToEmpty.wrapIfNotEmpty(suffix = "階建"))
                        details.add(item.displayLabelValue.nullToEmpty)
                        details.filter { v: String -> (v.length) > 0 }
                        val joined = details.filter(
                                        { v: String ->
                                            (v.length) > 0
                                        }
                                )
                                .joinToString(" " + Symbol.SLASH.value + " ")
                        SearchViewHelper
                                .setOptionalText((holder.roomLayoutView),
                                        (joined.length > 0),
                                        joined)
                    }
                    EstateCategory.LAND -> {
                        // Land shows only the area line, filled from salePrice through a format
                        // string resource. The room layout view is not set in this branch.
                        holder.areaLandView.visibility = View.VISIBLE
                        holder.architectureYearView.visibility = View.GONE
                        SearchViewHelper
                                .setOptionalText((holder.areaLandView),
                                        (!item.salePrice.isNullOrBlank()),
                                        (context.getString(R.string.recent_property_prefecture_top_land_area,
                                                item.salePrice)))
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }

    /**
     * A missing real estate manager or cross id returns before the icons and listener are set, so
     * the recycled row keeps its previous favourite state and click handler.
     */
    private fun bindFavorite(item: PropertyItem, rootView: View) {
        val realEstateManager = this.intentManager.realEstateManager ?: return
        val favoriteStore = realEstateManager.projectStore
        val crossId = item.crossId ?: return
        val favoriteArea : View = rootView.findViewById(R.id.favorite_image_button_area)
        val onButtonArea: View = favoriteArea.findViewById(R.id.favorite_item_on)
        val offButtonArea: View = favoriteArea.findViewById(R.id.favorite_item_off)
        // The store lookup decides which icon shows and records the result on the item. The click
        // handler below reads that flag instead of querying the store.
        if (favoriteStore.findByCrossId(crossId) != null) {
            onButtonArea.visibility = View.VISIBLE
            offButtonArea.visibility = View.INVISIBLE
            item.isFavorite = true
        } else {
            onButtonArea.visibility = View.INVISIBLE
            offButtonArea.visibility = View.VISIBLE
            item.isFavorite = false
        }

        favoriteArea.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Clicks do nothing unless fragment.voiceInput is true.
                if (!fragment.voiceInput) {
                    return
                }
                AnalyticsLogger.sendScreenLog(context, fragment.page,
                        "looklist",
                        "favreg",
                        "0",
                        item.categoryCode)
                if (!item.isFavorite) {
                    // When the store is full, the login dialog is shown and the item is not added;
                    // the early return also skips updateFavoriteView, so the icons stay unchanged.
                    if (favoriteStore.isFull()) {
                        FavoriteHelper.showLoginDialog(activity)
                        return
                    } else {
                        FavoriteHelper.addFromItemWithFlags(activity, item, false, true)
                        item.isFavorite = true
                        SearchViewHelper.updateReviewCounter(activity)
                        SearchViewHelper.playFooterAnimation(getRootView(fragment))
                    }
                } else {
                    FavoriteHelper.removeGroup(activity, item)
                    item.isFavorite = false
                }
                // Runs after both the add and the remove path, so the icons and the controller
                // follow the new flag.
                updateFavoriteView(rootView, item.isFavorite)
            }
        })
    }

    override fun onBindViewHolder(holder: RecentPropertyAdapter.ViewHolder, position: Int) {
        val item = getItem(position)
        // An unknown category code returns before anything is bound or the height is posted, so a
        // recycled holder keeps the previous item's content and listeners.
        val category = EstateCategory.fromCode(item.categoryCode) ?: return
        // Clips the card's children to the view's outline.
        holder.rootView.setClipToOutline(true)
        holder.addressView.setText(item.owner)
        holder.rootView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openPropertyDetail(item)
            }
        })
        holder.requestButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openInquiry(item)
            }
        })
        bindImageByCategory(holder, category, item)
        bindPrice(holder, category, item)
        bindDetails(holder, category, item)
        bindInquiryText(holder, category)
        bindFavorite(item, holder.rootView)
        // Runs last, after all text and images are set, so the posted measurement sees a fully
        // bound row.
        postHeightCallback(holder.rootView)
     }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentPropertyAdapter.ViewHolder {
        // The parent is passed for layout params with attachToRoot false, because RecyclerView
        // attaches the view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.recent_property_in_prefecture_top_item, parent, false)
        return RecentPropertyAdapter.ViewHolder(itemView)
    }

}
