/*
 * Builds rows for a buy-property list on top of EstateListAdapter5. createItemView first routes an
 * item to one of several special row builders by its flags. Only when none match does it inflate
 * or reuse a PickupEstateViewHolder row and fill it through bindItemHeader, bindItemInfo and the
 * inherited binders, in that order. The first room of a PropertyItem drives the image, badges,
 * counts and checkbox. The fragment's selectedItems map is shared state: bindItemInfo reads it to
 * colour the checkbox, and onFavoriteCheckChanged adds or removes entries, logs the change and
 * asks the fragment to refresh its buttons.
 */
package app.estate.ui

import android.net.Uri
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import app.search4.AppConfig
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.StringUtils

open class BuyEstateListAdapter(activity: TopActivity, fragment: EstateListFragment, listViewListener: ListViewListener) :
    EstateListAdapter5(activity, fragment, listViewListener) {

    /**
     * Row click handler that passes false as the flag to onItemClick; onItemClickFlagged below is
     * identical except that it passes true.
     */
    private fun onItemClickPlain(self: BuyEstateListAdapter, pr: PropertyItem, holder: PickupEstateViewHolder, view: View) {
        self.onItemClick(pr, false, holder)
    }

    /**
     * Used for taps on holder.rootView, so those clicks reach onItemClick with the flag true.
     */
    private fun onItemClickFlagged(self: BuyEstateListAdapter, pr: PropertyItem, holder: PickupEstateViewHolder, view: View) {
        self.onItemClick(pr, true, holder)
    }

    /**
     * Fills the detail part of a row from pr.items[0] only. With no rooms it returns before
     * touching any view, so the values written by bindItemHeader stay; for example,
     * transportTextView1 keeps the first photo source or "-".
     */
    private fun bindItemInfo(holder: PickupEstateViewHolder, pr: PropertyItem) {
        val rm = pr.items.getOrNull(0)
        if (rm == null) return

        // 画像
        val coverImageUrl = if (rm.photoUrls.size > 0 && !TextUtils.isEmpty(rm.photoUrls[0])) Uri.parse(rm.photoUrls[0]) else UriUtils.resourceIdToUri(R.drawable.no_image, activity)
        // The cover is the first photo URL when it is present and non-empty; otherwise it is the
        // bundled no_image drawable passed as a resource URI.
        holder.roomImage.setImageURI(coverImageUrl, activity)
        bindIcons(holder.contractIconDrawer, holder.iconArea, rm.shareText, rm.isChecked, rm.reservationText, rm.isValidDate())

        // isFavorite is written back into the room from listSettings, and the new-badge call reads
        // it, so this assignment must come first.
        rm.isFavorite = listSettings.existsByCrossId(rm.id)
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, rm.isFavorite, pr.isClosedState, rm.hasRequiredValue())

        rm.rank = listSettings.getViewCount(rm.id)

        // An imageCount of 0 hides both the count area and the balloon. Any other value shows the
        // count formatted by EstateFormatter, and shows the balloon only if the room's detail was
        // shown.
        if (rm.imageCount == 0) {
            holder.numberOfViewsArea?.visibility = View.GONE
            holder.balloonSeenView?.visibility = View.GONE
        } else {
            holder.numberOfViewsArea?.visibility = View.VISIBLE
            holder.numberOfViewsArea?.let { layout -> layout.clearEndMargin(rm.imageCount) }
            holder.numberOfViewsText?.text = EstateFormatter.formatViewCount(rm.imageCount)
            holder.balloonSeenView?.visibility = if (rm.isDetailShown) View.VISIBLE else View.GONE
        }

        // This overwrites the station text set in bindItemHeader whenever a first room exists,
        // because createItemView calls bindItemHeader before this method.
        holder.transportTextView1?.text = rm.nearestStation

        // Missing building and land values are passed through StringUtils.orDash before the labels
        // are prefixed.
        holder.roomInfoTextView1.text = "建物：${StringUtils.orDash(rm.photoDesc)}"
        holder.roomInfoTextView2.text = "土地：${StringUtils.orDash(rm.thumbnail)}"

        // The third line is subtitle2 alone, or subtitle2 and conditionText joined by " / " when
        // conditionText is non-empty; for example, "A" and "B" give "A / B".
        if (StringUtils.lengthOf(rm.conditionText) > 0) holder.roomInfoTextView3.text = "${rm.subtitle2} / ${rm.conditionText}"
        else holder.roomInfoTextView3.text = rm.subtitle2

        // Onlineアイコン
        if (rm.imageUrls.contains(AppConfig.getScreenCodeS0401()) || rm.imageUrls.contains(AppConfig.getScreenCodeS0402())) holder.onlineIconArea.visibility = View.VISIBLE
        else holder.onlineIconArea.visibility = View.GONE

        // The checkbox colour mirrors membership in the fragment's selectedItems, keyed by room id
        // with null mapped to an empty string, which is the same key onFavoriteCheckChanged uses.
        if (fragment.selectedItems.containsKey(rm.id ?: "")) holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
        else holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))

        // The listener is replaced on every bind, so a recycled row always toggles the room it
        // currently shows.
        holder.checkboxText.setOnClickListener { view -> onFavoriteCheckChanged(pr, this, rm, view) }
        bindFavoriteButton(rm, holder.rootView, "1", pr.isSelectedState)
    }

    /**
     * Toggles a room in or out of the fragment's selectedItems when its checkbox is tapped; taps
     * from any view other than an IconTextView return before any logging.
     */
    private fun onFavoriteCheckChanged(parentItem: PropertyItem, self: BuyEstateListAdapter, room: RoomDetail, view: View) {
        if (view !is IconTextView) return

        // Broker-comment items send an extra checkbox analytics event; every other comment type
        // sends nothing here.
        if (parentItem.hasComment()) {
            when (parentItem.commentType) {
                CommentType.BROKER_COMMENT -> AnalyticsLogger.sendScreenLog(
                    self.activity,
                    PageScreen.findBySearchKind(self.intentManager.searchKind?.code),
                    "com_pr_brkr",
                    "chkbx",
                    AnalyticsLogger.modeCode,
                    null
                )
                else -> {}
            }
        }

        // For an already selected room, the entry is removed, the text turns to the off colour and
        // the event is logged with "2".
        if (self.fragment.selectedItems.containsKey(room.id ?: "")) {
            view.setTextColor(ContextCompat.getColor(self.activity, R.color.favorite_checkbox_off_color))

            // お気に入りに入れない
            self.fragment.selectedItems.remove(room.id ?: "")

            AnalyticsLogger.sendScreenLog(
                self.activity,
                PageScreen.findBySearchKind(self.intentManager.searchKind?.code),
                "estlist",
                "check_used_house",
                "2",
                null
            )
        } else if (self.fragment.checkMaxSelection()) {
            // お気に入りに入れる
            view.setTextColor(ContextCompat.getColor(self.activity, R.color.favorite_checkbox_on_color))
            // Adding happens only when checkMaxSelection returns true. Otherwise the colour and
            // the map stay unchanged and no selection event is logged for this tap.
            self.fragment.selectedItems[room.id ?: ""] = EstateMapper.toEstateInfoFromGroup(room)

            AnalyticsLogger.sendScreenLog(
                self.activity,
                PageScreen.findBySearchKind(self.intentManager.searchKind?.code),
                "estlist",
                "check_used_house",
                "1",
                null
            )
        }

        // This runs after every IconTextView tap, including one where checkMaxSelection returned
        // false, so the fragment can update its buttons from the current selection.
        self.fragment.updateButtonGroup()
    }

    /**
     * Fills the row header; the kind icons and kind colour depend on fragment.isRefreshing as well
     * as on pr.kindCode.
     */
    private fun bindItemHeader(holder: PickupEstateViewHolder, pr: PropertyItem) {
        if (fragment.isRefreshing) {
            holder.nameIconArea.visibility = View.VISIBLE

            // Only the used-house and new-house course codes show an icon; any other code hides
            // both.
            when (pr.kindCode) {
                EstateCategory.USED_HOUSE.courseCode -> {
                    holder.newHouseIcon.visibility = View.GONE
                    holder.usedHouseIcon.visibility = View.VISIBLE
                }
                EstateCategory.NEW_HOUSE.courseCode -> {
                    holder.newHouseIcon.visibility = View.VISIBLE
                    holder.usedHouseIcon.visibility = View.GONE
                }
                else -> {
                    holder.newHouseIcon.visibility = View.GONE
                    holder.usedHouseIcon.visibility = View.GONE
                }
            }
        } else {
            // A visible joukentsukiIcon keeps nameIconArea shown.
            if (holder.joukentsukiIcon.visibility == View.GONE) holder.nameIconArea.visibility = View.GONE
            holder.newHouseIcon.visibility = View.GONE
            holder.usedHouseIcon.visibility = View.GONE
        }

        // The new-house background colour is used only while refreshing and when kindCode equals
        // the new-house course code; every other case gets the other colour.
        val color = if (fragment.isRefreshing && StringUtils.isSame(EstateCategory.NEW_HOUSE.courseCode, pr.kindCode)) R.color.EstateKind2_BGColor else R.color.EstateKind5_BGColor

        holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(activity, color))

        // 物件名
        val nameTextView = holder.nameTextView
        nameTextView.text = pr.titleText
        // A title tap calls onItemClick with an extra true argument, which the row and root-view
        // clicks do not pass.
        nameTextView.setOnClickListener { view -> onTitleClick(this, pr, holder, view) }

        // Pager taps open the item the same way as a plain row click, with the flag false.
        bindPagerAdapter(holder, pr, object : ActionCallback {
            override fun onAction() {
                onItemClick(pr, false, holder)
            }
        })

        // Jumps without animation to a position that is a multiple of the thumbnail count; for
        // example, 4 thumbnails give 200, and no thumbnails give 0.
        holder.imageSlider?.setCurrentItem(pr.thumbnailList.size * 50, false)

        bindPreviousSearchNotice(holder, pr)

        // The commute line is shown only for commute searches with a non-empty areaName; for
        // example, station name X and areaName 25 produce "X 25分".
        if (SearchKindType.SEARCH_COMMUTE.code == intentManager.searchKind?.code && !TextUtils.isEmpty(pr.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = "${intentManager.commutingTime?.stName} " + pr.areaName + "分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }

        holder.addressTextView?.text = pr.owner
        // Falls back to "-" when photos is null or empty or the first source is null; bindItemInfo
        // may overwrite this afterwards.
        holder.transportTextView1?.let { v -> v.text = pr.photos?.firstOrNull()?.source ?: "-" }
        holder.yearsTextView.text   = StringUtils.formatYearsOld(pr.externalId, pr.roomTypeText)
    }

    private fun onTitleClick(self: BuyEstateListAdapter, pr: PropertyItem, holder: PickupEstateViewHolder, view: View) {
        self.onItemClick(pr, false, holder, true)
    }

    /**
     * Builds or reuses the view for one row. A missing item is replaced by an enabled, empty
     * PropertyItem, and the item's sortOrder is set to its position on every call.
     */
    override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        setPagerContainer(parent)

        val pr = getItem(position) ?: run {
            val ph = PropertyItem()
            ph.isEnabled = true
            ph
        }

        pr.sortOrder = position

        // Special rows are checked in this order, and the first matching flag wins; for example,
        // an item that is both isOpen and isExcluded gets the contract view.
        if (pr.isFavorite) {
            return createEmgView(parent, convertView)
        } else if (pr.isOpen) {
            return createContractView(parent, EstateType.findByCode(intentManager.articleKind?.code))
        } else if (pr.isExcluded) {
            return createLoadingView(parent)
        } else if (StringUtils.lengthOf(pr.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, pr)
        } else if (pr.hasChildren()) {
            return createBulkInquiryView(parent, pr)
        }

        var view: View? = convertView

        // Special rows above may come back as convertView; only one tagged with PickupEstateViewHolder
        // can be rebound, otherwise a fresh row is inflated.
        if (view == null || view.tag !is PickupEstateViewHolder || !view.isAttachedToWindow) {
            // A new row gets the adapter's arrow drawables and carries its holder in the tag,
            // which is what the reuse check above looks for.
            val inflateView: View = inflater.inflate(R.layout.estate_list_list_item_buy, parent, false)
            val holder = PickupEstateViewHolder(inflateView)
            holder.leftArrow?.setImageDrawable(leftArrow)
            holder.rightArrow?.setImageDrawable(rightArrow)
            inflateView.tag = holder
            view = inflateView
        }

        val holder = view.tag as PickupEstateViewHolder

        bindItemHeader(holder, pr)
        bindItemInfo(holder, pr)
        updatePagingDescription(holder, pr)
        holder.setPrVisible(pr.needsReview())

        // The PR link row uses the activity's used-house link text and URL and is shown only for
        // synced items; otherwise its area is hidden.
        if (pr.isSynced) bindLinkText(holder, activity.usedHousePrLinkText, activity.usedHousePrLinkUrl, EstateCategory.USED_HOUSE.courseCode)
        else holder.prLinkArea.visibility = View.GONE

        bindOptionalText(holder, pr.commentSummary)

        // Listeners are reattached on each bind so recycled rows act on the current item.
        view.setOnClickListener { clickedView -> onItemClickPlain(this, pr, holder, clickedView) }

        holder.rootView.setOnClickListener { rootView -> onItemClickFlagged(this, pr, holder, rootView) }

        bindTitleAndPrice(holder, pr)

        return view
    }

    override fun isDetailed(): Boolean = false
}
