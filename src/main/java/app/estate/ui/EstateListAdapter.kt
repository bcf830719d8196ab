/*
 * Builds the land-listing rows of an estate list on top of EstateListAdapter5. createItemView
 * checks the item's flags and returns the first special view that applies. Otherwise it reuses or
 * inflates a row, keeps a PickupEstateViewHolder in the view tag and binds header, details,
 * notice, PR link, comment and title/price in a fixed order. Details are read from the first child
 * RoomDetail. Favorite checkbox state lives in the fragment's selectedItems map: bindItemDetails
 * reads it to colour the checkbox and onFavoriteToggle changes it. Every click path ends in the
 * base onItemClick with different flag arguments.
 */
package app.estate.ui

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.util2.AnalyticsLogger
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.AppConfig
import app.search4.PropertyCodes
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * The inherited activity, fragment, intentManager, listSettings, inflater and arrow drawables are
 * used without being declared here.
 */
open class EstateListAdapter(activity: TopActivity, listFragment: EstateListFragment, listViewListener: ListViewListener) : EstateListAdapter5(activity, listFragment, listViewListener) {

    override fun isDetailed(): Boolean = false

    /**
     * A null item becomes a fresh enabled PropertyItem, so the checks below never see null.
     * sortOrder is rewritten with the position on every call. The checks run in order and the
     * first match wins, so an item that is both isFavorite and isOpen gets createEmgView.
     */
    override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        setPagerContainer(parent)
        var item = getItem(position)
        if (item == null) {
            item = PropertyItem().apply {
                isEnabled = true
            }
        }
        item.sortOrder = position
        when {
            item.isFavorite -> return createEmgView(parent, convertView)
            item.isOpen -> return createContractView(parent, EstateType.findByCode(intentManager.articleKind?.code))
            item.isExcluded -> return createLoadingView(parent)
            // Chosen when StringUtils.toIntOrZero gives a positive number, so a lineTextValue of
            // "3" routes here while "0" falls through.
            StringUtils.toIntOrZero(item.lineTextValue) > 0 -> return createRegionalMigrationView(parent, item)
            item.hasChildren() -> return createBulkInquiryView(parent, item)
            else -> {
                // A recycled row that carries this holder and is still attached is bound again.
                val rootView: View = if (convertView != null && convertView.tag is PickupEstateViewHolder && convertView.isAttachedToWindow) convertView else this.inflater.inflate(R.layout.estate_list_list_item_buy, parent, false)
                // Storing the holder back in the tag below lets the next recycle of this view find
                // it and skip creating a new holder.
                val holder = rootView.tag as? PickupEstateViewHolder ?: PickupEstateViewHolder(rootView)
                holder.leftArrow?.setImageDrawable(this.leftArrow)
                holder.rightArrow?.setImageDrawable(this.rightArrow)
                rootView.tag = holder
                // Header is bound before details, so the transportTextView1 text set in
                // bindItemHeader is replaced by nearestStation whenever the item has a child.
                this.bindItemHeader(holder, item)
                this.bindItemDetails(holder, item)
                this.bindPreviousSearchNotice(holder, item)
                holder.setPrVisible(item.needsReview())
                // The PR link is bound only for synced items and is hidden otherwise.
                if (item.isSynced) {
                    this.bindLinkText(holder, this.activity.landPrLinkText, this.activity.landPrLinkUrl, EstateCategory.LAND.type)
                } else {
                    holder.prLinkArea.visibility = View.GONE
                }
                this.bindOptionalText(holder, item.commentSummary)
                // The row and holder.rootView get separate listeners: the row passes false as
                // onItemClick's second argument, holder.rootView passes true.
                rootView.setOnClickListener { view -> this.onItemClick(this, item, holder, view) }
                holder.rootView.setOnClickListener { view -> this.onItemButtonClick(this, item, holder, view) }
                this.bindTitleAndPrice(holder, item)
                val returnComponent = rootView
                return returnComponent
            }
        }
    }

    /**
     * Starts with the roadside count mapped from sourceName, then adds one parenthesised group per
     * option holding the mapped direction, mapped road type and the genre and year values, each as
     * "幅員<value>m". Keys missing from the maps are skipped. For example, an option with only genre
     * "4" gives "(幅員4m)", and an option with no values gives "()". With no options and no mapped
     * sourceName the result is empty.
     */
    private fun buildAccessText(roomDetail: RoomDetail): String {
        val sb = StringBuilder()
        PropertyCodes.getRoadSideCounts()[roomDetail.sourceName]?.let { sb.append(it) }
        val access = mutableListOf<String>()
        roomDetail.options.forEach {
            val array = mutableListOf<String>()
            PropertyCodes.getCompassDirections()[it.artist]?.let(array :: add)
            PropertyCodes.getRoadTypes()[it.album]?.let(array :: add)
            if (StringUtils.hasValue(it.genre)) {
                array += "幅員" + it.genre + "m"
            }
            if (StringUtils.hasValue(it.year)) {
                array += "幅員" + it.year + "m"
            }
            access += "(" + TextUtils.join(" ", array) + ")"
        }
        if (!access.isEmpty()) {
            sb.append(TextUtils.join(" ", access))
        }
        return sb.toString()
    }

    /**
     * The view argument is not used; only the true flag differs from the plain row click.
     */
    private fun onItemButtonClick(adapter: EstateListAdapter, parent: PropertyItem, holder: PickupEstateViewHolder, view: View?) {
        adapter.onItemClick(parent, true, holder)
    }

    /**
     * Only the first RoomDetail of parent.items is shown; with no children nothing below runs.
     */
    private fun bindItemDetails(holder: PickupEstateViewHolder, parent: PropertyItem) {
        val item = parent.items.getOrNull(0) ?: return
        val list = item.images
        // The first image URL is used when present and non-empty; otherwise the no_image drawable
        // is converted to a Uri.
        val photo = if (list.isNotEmpty() && !TextUtils.isEmpty(list[0])) {
            Uri.parse(list[0])
        } else {
            UriUtils.resourceIdToUri(R.drawable.no_image, this.activity)
        }
        holder.roomImage.setImageURI(photo, this.activity)
        bindIcons(holder.contractIconDrawer, holder.iconArea, item.shareText, item.isChecked, item.layoutInfo, item.isValidDate())
        // The read state and view count are copied from listSettings onto the item on each bind.
        item.isPhotoAvailable = this.listSettings.existsByCrossId(item.id)
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, item.isPhotoAvailable, parent.isClosedState, item.hasBadge)
        item.viewCount = this.listSettings.getViewCount(item.id)
        // A count of zero hides both the counter and the balloon. Otherwise the counter shows the
        // formatted count and the balloon appears only when isPhotoAvailable is true.
        if (item.viewCount == 0) {
            holder.numberOfViewsArea?.visibility = View.GONE
            holder.balloonSeenView?.visibility = View.GONE
        } else {
            holder.numberOfViewsArea?.visibility = View.VISIBLE
            holder.numberOfViewsArea?.clearEndMargin(item.viewCount)
            holder.numberOfViewsText?.text = EstateFormatter.formatViewCount(item.viewCount)
            holder.balloonSeenView?.visibility = if (item.isPhotoAvailable) View.VISIBLE else View.GONE
        }
        holder.transportTextView1?.text = item.nearestStation
        holder.roomInfoTextView1.text = "土地：" + StringUtils.formatText(item.thumbnail)
        val commentSummary = StringUtils.toDisplayText(item.commentSummary)
        if (commentSummary.length > 0) {
            holder.roomInfoTextView2.text = commentSummary
            holder.roomInfoTextView2.visibility = View.VISIBLE
        } else {
            holder.roomInfoTextView2.visibility = View.GONE
        }
        val accessText = buildAccessText(item)
        if (accessText.length > 0) {
            holder.roomInfoTextView3.text = "接道：$accessText"
            holder.roomInfoTextView3.visibility = View.VISIBLE
        } else {
            holder.roomInfoTextView3.text = ""
            holder.roomInfoTextView3.visibility = View.GONE
        }
        // The online icon shows when the keyword contains either configured code.
        if (item.keyword.contains(AppConfig.defaultPrefix) || item.keyword.contains(AppConfig.screenCodeS0402)) {
            holder.onlineIconArea.visibility = View.VISIBLE
        } else {
            holder.onlineIconArea.visibility = View.GONE
        }
        // The colour follows the same selectedItems map that onFavoriteToggle edits, so a rebind
        // after a toggle shows the same state.
        if (this.fragment.selectedItems.containsKey(item.id)) {
            holder.checkboxText.setTextColor(ContextCompat.getColor(this.activity, R.color.favorite_checkbox_on_color))
        } else {
            holder.checkboxText.setTextColor(ContextCompat.getColor(this.activity, R.color.favorite_checkbox_off_color))
        }
        holder.checkboxText.setOnClickListener { onFavoriteToggle(parent, this, item, it) }
        bindFavoriteButton(item, holder.rootView, "1", parent.isSelectedState)
    }

    /**
     * Acts only on an IconTextView. Comment logs are sent before the toggle. A selected item is
     * removed and logged with "2". An unselected item is added and logged with "1" only while
     * checkMaxSelection allows it. At the limit nothing changes, but updateButtonGroup still runs.
     */
    private fun onFavoriteToggle(parent: PropertyItem, adapter: EstateListAdapter, item: RoomDetail, textView: View) {
        (textView as? IconTextView)?.let {
            if (parent.hasComment()) {
                when (parent.commentType) {
                    CommentType.BROKER_COMMENT -> AnalyticsLogger.sendScreenLog(adapter.activity, PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code), "com_pr_brkr", "chkbx", AnalyticsLogger.brokerCommentLogValue(), null)
                    CommentType.SELLER_COMMENT -> AnalyticsLogger.sendScreenLog(adapter.activity, PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code), "com_pr", "chkbx", AnalyticsLogger.sellerCommentLogValue(), null)
                    else -> {}
                }
            }
            when {
                adapter.fragment.selectedItems.containsKey(item.id) -> {
                    it.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_off_color))
                    val map = adapter.fragment.selectedItems
                    map.remove(item.id)
                    AnalyticsLogger.sendScreenLog(adapter.activity, PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code), "estlist", "check_land", "2", null)
                }
                adapter.fragment.checkMaxSelection() -> {
                    it.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_on_color))
                    val map = adapter.fragment.selectedItems
                    // An item with a null id is stored under the key "".
                    map[item.id ?: ""] = EstateMapper.toEstateInfoFromGroup(item)
                    AnalyticsLogger.sendScreenLog(adapter.activity, PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code), "estlist", "check_land", "1", null)
                }
            }
            adapter.fragment.updateButtonGroup()
        }
    }

    /**
     * Sets the header texts, the pager and the commute line for one PropertyItem. The icon is
     * shown only for type "32" or "34". The kind colour bar always uses EstateKind6_BGColor.
     */
    private fun bindItemHeader(holder: PickupEstateViewHolder, parent: PropertyItem) {
        if (parent.type == "32" || parent.type == "34") {
            holder.joukentsukiIcon.visibility = View.VISIBLE
        } else {
            holder.joukentsukiIcon.visibility = View.GONE
        }
        holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.EstateKind6_BGColor))
        holder.nameTextView.text = parent.label
        holder.nameTextView.setOnClickListener { view -> this.onHeaderClick(this, parent, holder, view) }
        // Actions raised from the pager open the item like a plain row click.
        this.bindPagerAdapter(holder, parent, object : ActionCallback {
            override fun onAction() {
                onItemClick(parent, false, holder)
            }
        })
        // Start in the middle so the pager can be swiped in both directions
        holder.imageSlider?.setCurrentItem(parent.pagerItems.size * 50, false)
        updatePagingDescription(holder, parent)
        // The commute line is shown only in a commute search with a non-empty areaName, as
        // "<station> <areaName>分". For example, stName "X" and areaName "15" give "X 15分". A null
        // commutingTime or stName is printed as the text null by the string template.
        if (SearchKindType.SEARCH_COMMUTE.code == this.intentManager.searchKind?.code && !TextUtils.isEmpty(parent.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE
            val commutingTime = this.intentManager.commutingTime
            holder.commuteText?.text = "${commutingTime?.stName} ${parent.areaName}分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }
        holder.addressTextView?.text = parent.owner
        // The photo source, or "-" without one, stays visible only when bindItemDetails returns
        // early.
        holder.transportTextView1?.text = parent.photos?.firstOrNull()?.source ?: "-"
        holder.addressChild2Layout.visibility = View.GONE
    }

    /**
     * Passes true as a fourth argument, which the row and pager clicks leave out.
     */
    private fun onHeaderClick(adapter: EstateListAdapter, parent: PropertyItem, holder: PickupEstateViewHolder, view: View?) {
        adapter.onItemClick(parent, false, holder, true)
    }

    private fun onItemClick(adapter: EstateListAdapter, parent: PropertyItem, holder: PickupEstateViewHolder, view: View?) {
        adapter.onItemClick(parent, false, holder)
    }
}
