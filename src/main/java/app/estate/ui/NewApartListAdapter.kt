/*
 * Builds the rows of an estate list for new apartments on top of EstateListAdapter5.
 * createItemView first checks the item's flags and hands special items to other row builders.
 * Otherwise it reuses or inflates a PoorPropertyViewHolder and fills it through
 * bindNewApartFields, bindItemDetails and the inherited binders. Checkbox taps go through
 * onFavoriteToggle, which edits the fragment's selectedItems map shared by all rows and then
 * refreshes the fragment's buttons. The isFid flag is written into intentManager.otherCriteria
 * whenever isContractChecked is read.
 */
package app.estate.ui

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.extensions.pixels
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.mathutil.roundFloatToInt
import app.search.NewManPresentIcon
import app.util2.AnalyticsLogger
import app.util2.EstateFormatter
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView

open class NewApartListAdapter(activity: TopActivity, fragment: EstateListFragment, listViewListener: ListViewListener, isFid: Boolean): EstateListAdapter5(activity, fragment, listViewListener) {

    /**
     * Set from the constructor in init; isContractChecked pushes it into otherCriteria on every
     * read.
     */
    private val isFid: Boolean
    override fun isDetailed() = false

    init {
        this.isFid = isFid
    }

    public override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        setPagerContainer(parent)
        // A missing item is replaced by a new enabled PropertyItem, so the binding below still has
        // an object to fill.
        val propertyItem: PropertyItem = getItem(position) ?: PropertyItem().also { it.isEnabled = true }

        // Stores the row position on the item each time the row is bound.
        propertyItem.sortOrder = position

        // The flag checks run in this order, so an item with several flags gets the first matching
        // special view; e.g. an item both isFavorite and isReserved gets createEmgView.
        if (propertyItem.isFavorite) return createEmgView(parent, convertView)
        if (propertyItem.isReserved) {
            val kind = intentManager.articleKind
            // The estate type comes from the article kind held by intentManager, not from the
            // item.
            return createContractView(parent, EstateType.findByCode(kind?.code))
        }
        if (propertyItem.isExcluded) return createLoadingView(parent)

        // Items with a line text get the regional migration row and items with children get the
        // bulk inquiry row; only the remaining items use the holder below.
        if (StringUtils.lengthOf(propertyItem.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, propertyItem)
        } else if (propertyItem.hasChildren()) {
            return createBulkInquiryView(parent, propertyItem)
        } else {
            val propertyView: View
            var holder: PoorPropertyViewHolder
            // A recycled view is reused only if it carries this holder type and is still attached
            // to a window; otherwise a new row is inflated.
            if (convertView == null || convertView.tag !is PoorPropertyViewHolder || !convertView.isAttachedToWindow()) {
                propertyView = inflater.inflate(R.layout.estate_list_list_item_newapart, parent, false)
                holder = PoorPropertyViewHolder(propertyView)

                // Arrow drawables are set only on inflation, because a reused holder already has
                // them.
                holder.leftArrow?.setImageDrawable(leftArrow)
                holder.rightArrow?.setImageDrawable(rightArrow)
                propertyView.tag = holder
            } else {
                propertyView = convertView
                holder = propertyView.tag as PoorPropertyViewHolder
            }

            bindNewApartFields(holder, propertyItem)

            holder.setMovableState(propertyItem)

            bindItemDetails(holder, propertyItem)
            bindPreviousSearchNotice(holder, propertyItem)

            // The pager annotation shows only when the item has images and a non-empty landmark.
            if (propertyItem.imageUrls.size <= 0 || propertyItem.landmark.isNullOrEmpty()) {
                holder.pagerAnnotation?.visibility = View.GONE
            } else {
                holder.pagerAnnotation?.visibility = View.VISIBLE
            }

            // The new icon appears only while the fragment is busy and the item is a draft; the
            // pickup icon follows isSelectedState.
            addIcons(holder.nameIconArea, fragment.isBusy() && propertyItem.isDraft, propertyItem.isSelectedState)

            // SELECTED 対応

            if (propertyItem.isSelectedState) {
                holder.pickupHeader?.visibility = View.VISIBLE
                holder.pickupFooter?.visibility = View.VISIBLE
                holder.groupName?.setBackgroundColor(ContextCompat.getColor(activity, R.color.EstateKind10_BGColor))
            } else {
                holder.pickupHeader?.visibility = View.GONE
                holder.pickupFooter?.visibility = View.GONE
                holder.groupName?.setBackgroundColor(ContextCompat.getColor(activity, R.color.EstateKind1_BGColor))
            }

            // The row and holder.rootView pass different second arguments to onItemClick: false
            // for the row and true for rootView.
            propertyView.setOnClickListener { view -> onItemClick(propertyItem, false, holder) }
            holder.rootView.setOnClickListener { view -> onItemClick(propertyItem, true, holder) }

            bindTitleAndPrice(holder, propertyItem)

            return propertyView
        }
    }

    private fun bindNewApartFields(holder: PoorPropertyViewHolder, item: PropertyItem) {
        holder.nameTextView.text = item.name
        holder.nameTextView.setOnClickListener { view -> onHolderClick(this, item, holder, view) }

        bindPagerAdapter(holder, item, object : ActionCallback {
            override fun onAction() { onItemClick(item, false, holder) }
        })

        // Jumps the image slider to imageUrls.size * 50 without animation; e.g. 4 images start at
        // page 200, and no images start at page 0.
        holder.imageSlider?.setCurrentItem(item.imageUrls.size * 50, false)

        updatePagingDescription(holder, item)

        val kind = intentManager.searchKind
        // The commute line appears only for commute searches whose item has an area name, and
        // shows the station name, then the area name followed by 分.
        if (SearchKindType.SEARCH_COMMUTE.code == kind?.code && !TextUtils.isEmpty(item.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE

            val time = intentManager.commutingTime
            holder.commuteText?.text = "${time?.stName} ${item.areaName}分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        holder.addressTextView?.text = item.owner

        holder.transportTextView1?.run {
            // Shows the first article content's source, or "-" when the list is null or empty or
            // its first source is null.
            item.articleContents?.let {
                text = it.firstOrNull()?.source ?: "-"
            } ?: run {
                text = "-"
            }
        }

        holder.movableIntoPeriodsTextView.text = item.sellerMemoText
    }

    private fun bindItemDetails(holder: PoorPropertyViewHolder, propertyItem: PropertyItem) {
        // A null icon from NewManPresentIcon hides the contract area; otherwise the icon's URL and
        // aspect ratio are applied.
        val jsonNode = NewManPresentIcon(propertyItem.isFeatured).selectIcon()

        if (jsonNode != null) {

            holder.contractAreaIcon?.setImageURI(Uri.parse(jsonNode.iconUrl), activity)
            holder.contractArea?.visibility = View.VISIBLE
            holder.contractAreaIcon?.aspectRatio = jsonNode.ratio
        } else {
            holder.contractArea?.visibility = View.GONE
        }

        // Reads list state on every bind, without writing it back into the item's favorite flag.
        val isListed = listSettings.existsByCrossId(propertyItem.id)

        // N 画像。
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, isListed, propertyItem.isClosedState, propertyItem.isAvailable())

        // ランキング。
        propertyItem.rank = listSettings.getViewCount(propertyItem.id)

        // 閲覧数。
        if (propertyItem.viewCount != 0 && !propertyItem.isNewApartmentAvailable) {
            // The view-count area shows only for a non-zero count on items not flagged
            // isNewApartmentAvailable, and the balloon inside it follows isDisplayed.
            holder.numberOfViewsArea?.visibility = View.VISIBLE
            holder.numberOfViewsArea?.let { it.clearEndMargin(propertyItem.viewCount) }
            holder.numberOfViewsText?.text = EstateFormatter.formatViewCount(propertyItem.viewCount)
            holder.balloonSeenView?.visibility = if (propertyItem.isDisplayed) View.VISIBLE else View.GONE
        } else {
            holder.numberOfViewsArea?.visibility = View.GONE
            holder.balloonSeenView?.visibility = View.GONE
        }

        holder.priceTextView.text = propertyItem.extraText
        holder.roomInfoTextView1.text = "専有面積：" + propertyItem.memo2

        holder.roomInfoTextView2.text = "間取り：" + propertyItem.displayLabelValue


        // The checkbox colour mirrors whether the fragment's selectedItems already holds this id,
        // so a reused row shows the current selection.
        if (fragment.selectedItems.containsKey(propertyItem.id)) {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
        } else {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
        }
        // Taps go through onFavoriteToggle, which updates both the colour and selectedItems.
        holder.checkboxText.setOnClickListener { view -> onFavoriteToggle(this, propertyItem, view) }

        // お気に入りボタン
        bindFavoriteButton(propertyItem, holder.rootView, "1", propertyItem.isSelectedState)
    }

    /**
     * Writes isFid into intentManager.otherCriteria and reads it back. The result is isFid when
     * otherCriteria is non-null and false when it is null, and every read changes the shared
     * criteria.
     */
    override val isContractChecked: Boolean get() {
        var items = intentManager.otherCriteria
        items?.isFid = isFid
        items = intentManager.otherCriteria

        return items?.isFid == true
    }

    override fun updateSavedTag(isFid: Boolean) {
        val items = intentManager.otherCriteria
        // Stores the opposite of the argument: passing true leaves isFid false.
        items?.isFid = !isFid
    }

    protected fun addIcons(iconArea: LinearLayout, isNewItem: Boolean, isSelected: Boolean) {
        // Clears the icons left from an earlier bind of a reused row before adding new ones.
        if (iconArea.childCount > 0) {
            iconArea.removeAllViews()
        }

        val leftMargin = roundFloatToInt(activity.resources.getDimension(R.dimen.icon_margin))

        if (isNewItem) {
            // Widths of 85.0 and 53.0 go through the pixels extension, and the new icon is added
            // before the pickup icon.
            val width   =       ( 85.0).pixels.toInt()
            val view =
                SearchViewHelper.createIconView(activity, width, ViewGroup.LayoutParams.MATCH_PARENT, leftMargin = leftMargin, resId = R.drawable.new_boc)

            // When createIconView returns null, no icon is added.
            if (view != null) { iconArea.addView(view) }
        }

        if (isSelected) {
            val width   =       ( 53.0).pixels.toInt()
            val view =
                SearchViewHelper.createIconView(activity, width, ViewGroup.LayoutParams.MATCH_PARENT, leftMargin = leftMargin, resId = R.drawable.icon_pickup)

            if (view != null) { iconArea.addView(view) }
        }
    }

    companion object {

        private fun onFavoriteToggle(
            adapter: NewApartListAdapter,
            item: PropertyItem,
            view: View
        ) {
            // Only IconTextView taps are handled; any other view leaves the selection and the
            // buttons unchanged.
            if (view is IconTextView) {
                val checkboxText = view as IconTextView

                val selectedItems = adapter.fragment.selectedItems
                // An item that is already selected is removed, and the removal is logged with "2".
                if (selectedItems.containsKey(item.id)) {
                    checkboxText.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_off_color))
                    selectedItems.remove(item.id)
                    AnalyticsLogger.sendScreenLog(
                        adapter.activity,
                        PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                        "estlist",
                        "check_new_apartment",
                        "2",
                        null
                    )
                } else {
                    // A new selection is made only when checkMaxSelection returns true; otherwise
                    // the colour and the map stay as they were, but updateButtonGroup still runs.
                    if (adapter.fragment.checkMaxSelection()) {
                        checkboxText.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_on_color))
                        selectedItems.put(item.id ?: "", item)

                        AnalyticsLogger.sendScreenLog(
                            adapter.activity,
                            PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                            "estlist",
                            "check_new_apartment",
                            "1",
                            null
                        )
                    }
                }

                // Runs after either branch so the fragment's buttons reflect the updated
                // selectedItems.
                adapter.fragment.updateButtonGroup()
            }
        }

        private fun onHolderClick(
            adapter: NewApartListAdapter,
            item: PropertyItem,
            holder: PoorPropertyViewHolder,
            view: View
        ) {
            // Name taps call onItemClick with a fourth argument of true, unlike row taps.
            adapter.onItemClick(item, false, holder, true)
        }
    }
}
