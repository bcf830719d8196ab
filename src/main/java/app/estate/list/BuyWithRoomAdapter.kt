/*
 * Binds one used-house list row that has room details. getItemView reuses or creates a
 * PickupEstateViewHolder stored in the row's tag and sets the slider arrows. It then runs
 * bindDetails and bindBasicInfo, followed by PR, notice, click and estate-info binding.
 * bindDetails fills in the first room's image, icons and text, and wires the checkbox to
 * onFavoriteToggle, which adds or removes the room in the shared itemMap keyed by room name. The
 * same itemMap sets the checkbox colour on every later bind, so a recycled row still shows the
 * toggled state.
 */
package app.estate.list

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.listing.ActionCallback
import app.listing.ListViewListener
import app.listing2.SearchCondition
import app.search4.AppConfig
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.TopChildFragment
import app.estate.ui.PickupEstateViewHolder
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * 中古 (ROOM詳細あり) 用

 */
class BuyWithRoomAdapter(fragment: TopChildFragment, configuration: ListConfig, listViewListener: ListViewListener?, executeNotifyDataSetChanged: Function0<Unit>?, logger: EstateListEventListener?, groupFooterView: View?) : EstateListRenderer(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView = groupFooterView) {

    /**
     * Uses only the first entry of item.items; with no activity or an empty list it returns before
     * touching the holder, so a recycled view keeps its old content.
     */
    private fun bindDetails(holder: PickupEstateViewHolder, item: PropertyItem) {
        val activity = topActivity ?: return
        val detail = item.items.getOrNull(0) ?: return
        // Takes the first image URL when the list is non-empty and its first string is non-empty;
        // otherwise it uses the no_image drawable as a resource URI.
        val imageUri = if (detail.images.size > 0 && !TextUtils.isEmpty(detail.images[0])) Uri.parse(detail.images[0]) else UriUtils.resourceIdToUri(R.drawable.no_image, activity)
        holder.roomImage.setImageURI(imageUri, activity)
        setContractIcons(holder.contractIconDrawer, holder.iconArea, detail.shareText, detail.isChecked, detail.reservationText, detail.isValidDate())
        // isFavorite must be refreshed from searchManager before the badge call below, which reads
        // it.
        detail.isFavorite = searchManager.existsByCrossId(detail.name)
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, detail.isFavorite, item.isClosedState, detail.hasRequiredValue())
        holder.transportTextView1?.text = detail.nearestStation
        holder.roomInfoTextView1.setText("建物：" + StringUtils.Formatter.formatValue(detail.stationLine))
        holder.roomInfoTextView2.setText("土地：" + StringUtils.Formatter.formatValue(detail.thumbnail))
        // With a non-empty conditionText the line reads subtitle2 + " / " + conditionText, e.g. "A
        // / B"; otherwise it shows subtitle2 alone.
        if (StringUtils.Formatter.lengthOf(detail.conditionText) > 0) {
            holder.roomInfoTextView3.setText(detail.subtitle2 + " / " + detail.conditionText)
        } else {
            holder.roomInfoTextView3.setText(detail.subtitle2)
        }
        // The online icon shows when imageUrls holds either of the two AppConfig screen codes, and
        // is set to GONE otherwise so a reused row does not keep it.
        if (detail.imageUrls.contains(AppConfig.screenCodeS0401) || detail.imageUrls.contains(AppConfig.screenCodeS0402)) {
            holder.onlineIconArea.setVisibility(View.VISIBLE)
        } else {
            holder.onlineIconArea.setVisibility(View.GONE)
        }
        // The colour follows membership in itemMap, the same map onFavoriteToggle edits, so the
        // checkbox state survives row reuse.
        if (itemMap.containsKey(detail.name)) {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
        } else {
            holder.checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
        }
        // The listener captures this row's item and detail, so each rebind replaces the previous
        // row's handler.
        holder.checkboxText.setOnClickListener { onFavoriteToggle(item, this, detail, activity, it) }
        bindFavoriteButton(item, detail, holder.rootView, "1", item.isSelectedState)
    }

    /**
     * Acts only when the clicked view is an IconTextView. If the parent item has a broker comment,
     * it logs that click first. A room already in itemMap is then removed and logged with "2". A
     * new room is added and logged with "1" only when checkRequestLimit() returns true; otherwise
     * nothing changes. Button-group visibility is refreshed in every IconTextView case.
     */
    private fun onFavoriteToggle(parentItem: PropertyItem, adapter: BuyWithRoomAdapter, item: RoomDetail, topActivity: TopActivity, view: View) {
        if (view is IconTextView) {
            val textView = view as TextView
            if (parentItem.hasComment()) {
                val type = parentItem.commentType
                when (type) {
                    CommentType.BROKER_COMMENT -> {
                        logger?.onBrokerCommentClick(PageScreen.findBySearchKind(contract?.code))
                    }
                    else -> {
                    }
                }
            }
            if (adapter.itemMap.containsKey(item.name)) {
                textView.setTextColor(ContextCompat.getColor(topActivity, R.color.favorite_checkbox_off_color))
                adapter.itemMap.remove(item.name);
                adapter.logger?.onFavoriteChanged(PageScreen.findBySearchKind(contract?.code), "2", EstateCategory.USED_HOUSE)
            } else {
                if (adapter.checkRequestLimit() == true) {
                    textView.setTextColor(ContextCompat.getColor(topActivity, R.color.favorite_checkbox_on_color))
                    // A null room name is stored under the empty-string key.
                    adapter.itemMap.put(item.name ?: "", EstateMapper.toEstateInfoFromGroup(item));
                    adapter.logger?.onFavoriteChanged(PageScreen.findBySearchKind(contract?.code), "1", EstateCategory.USED_HOUSE)
                }
            }
            adapter.updateButtonGroupVisibility();
        }
    }

    /**
     * Fills the header, kind icons, slider, commute, address, transport and years fields from the
     * PropertyItem itself rather than from its room detail.
     */
    private fun bindBasicInfo(holder: PickupEstateViewHolder, item: PropertyItem) {
        val activity = topActivity ?: return
        if (showFavorite) {
            holder.nameIconArea.setVisibility(View.VISIBLE)
            // Exactly one kind icon shows for USED_HOUSE or NEW_HOUSE; any other kind hides both.
            if (item.kind == EstateCategory.USED_HOUSE.type) {
                holder.newHouseIcon.setVisibility(View.GONE)
                holder.usedHouseIcon.setVisibility(View.VISIBLE)
            } else if (item.kind == EstateCategory.NEW_HOUSE.type) {
                holder.newHouseIcon.setVisibility(View.VISIBLE)
                holder.usedHouseIcon.setVisibility(View.GONE)
            } else {
                holder.newHouseIcon.setVisibility(View.GONE)
                holder.usedHouseIcon.setVisibility(View.GONE)
            }
        } else {
            // With showFavorite off, the name icon area is hidden only when joukentsukiIcon is
            // already gone, so a visible joukentsukiIcon keeps the area shown.
            if (holder.joukentsukiIcon.getVisibility() == View.GONE) {
                holder.nameIconArea.setVisibility(View.GONE)
            }
            holder.newHouseIcon.setVisibility(View.GONE)
            holder.usedHouseIcon.setVisibility(View.GONE)
        }
        // Uses the Kind2 colour only when showFavorite is on and the kind matches NEW_HOUSE; every
        // other case, a used house included, gets Kind5.
        holder.estateKindColor.setBackgroundColor(ContextCompat.getColor(activity, if (showFavorite && StringUtils.Formatter.matches(EstateCategory.NEW_HOUSE.type, item.kind)) R.color.EstateKind2_BGColor else R.color.EstateKind5_BGColor))
        holder.nameTextView.setText(item.displayName)
        bindItemView(holder, item, object : ActionCallback {
            override fun onAction() {
                onItemClick(item, false, holder)
            }
        })
        if (holder.imageSlider != null) {
            // Starts the slider at photoList.size × 50; for example, 4 photos give item 200, an
            // exact multiple of the count, and no photos give 0.
            val centerPosition = item.photoList.size * 50
            holder.imageSlider?.setCurrentItem(centerPosition, false)
        }
        bindImageArrows(holder, item)
        // The commute line appears only for SEARCH_COMMUTE searches with a non-empty areaName, and
        // it joins the station name, areaName and a unit suffix.
        if (SearchKindType.SEARCH_COMMUTE.code == contract?.code && !TextUtils.isEmpty(item.areaName)) {
            holder.commuteArea?.setVisibility(View.VISIBLE)
            holder.commuteText?.setText((if (commutingTime != null) commutingTime?.stName else null) + " " + item.areaName + "分")
        } else {
            holder.commuteArea?.setVisibility(View.GONE)
        }
        if (holder.addressTextView != null) {
            holder.addressTextView.setText(item.owner)
        }
        if (holder.transportTextView1 != null) {
            val photos = item.photos
            val firstPhotoInfo = photos?.firstOrNull()
            // Shows "-" when photos is null or empty, or when the first photo has no source.
            val transport1 = if (photos == null || firstPhotoInfo == null || firstPhotoInfo.source == null) "-" else firstPhotoInfo.source
            holder.transportTextView1.setText(transport1)
        }
        holder.yearsTextView.setText(StringUtils.Formatter.formatPair(item.name, item.roomTypeText))
    }

    /**
     * Returns null without binding when there is no activity or isSelectable rejects the item;
     * otherwise it returns the same itemView after binding it.
     */
    override fun getItemView(searchCondition: SearchCondition?, item: PropertyItem, position: Int, itemView: View, parenView: ViewGroup, showCheckbox: Boolean): View? {
        val activity = topActivity ?: return null
        if (!isSelectable(item)) {
            return null
        }

        pagerContainer = parenView
        // Reuses a holder stored in the tag by an earlier bind, or creates one and stores it
        // there.
        val holder = (itemView.tag as? PickupEstateViewHolder) ?: PickupEstateViewHolder(itemView).also { itemView.tag = it }
        holder.apply {
            hideView(itemView.findViewById(R.id.group_checkbox), showCheckbox)
            setPaddingIfHidden(itemView.findViewById<View>(R.id.group_room_layout_img), showCheckbox)
        }

        // The right arrow is the left arrow image mirrored horizontally
        val matrix = Matrix().apply {
            preScale(-1f, 1f)
        }
        val bitmapLeft = BitmapFactory.decodeResource(activity.resources, R.drawable.img_arrow_left)
        val leftArrowDrawable = BitmapDrawable(activity.resources, bitmapLeft)
        // Copies the whole left arrow through the mirroring matrix into a new bitmap of the same
        // size, with filtering off.
        val bitmapRight = Bitmap.createBitmap(bitmapLeft, 0, 0, bitmapLeft.width, bitmapLeft.height, matrix, false)
        val rightArrowDrawable = BitmapDrawable(activity.resources, bitmapRight)
        holder.leftArrow?.setImageDrawable(leftArrowDrawable)
        holder.rightArrow?.setImageDrawable(rightArrowDrawable)
        itemView.setTag(holder)
        val viewHolder = itemView.getTag() as PickupEstateViewHolder
        // bindDetails must run before bindBasicInfo, because the latter writes transportTextView1
        // last, so the photo source replaces nearestStation.
        bindDetails(viewHolder, item)
        bindBasicInfo(viewHolder, item)
        viewHolder.setPrVisible(item.needsReview())
        // Synced items get a PR link built from the activity's used-house text and URL; all other
        // items hide the link area.
        if (item.isSynced) {
            bindLink(viewHolder, activity.usedHousePrLinkText, activity.usedHousePrLinkUrl, EstateCategory.USED_HOUSE.type)
        } else {
            viewHolder.prLinkArea.setVisibility(View.GONE)
        }
        bindNoticeText(viewHolder, item.commentSummary)
        // A tap on the whole row passes false to onItemClick, while a tap on rootView passes true.
        itemView.setOnClickListener{ onItemClick(item, false, viewHolder) }
        viewHolder.rootView.setOnClickListener { onItemClick(item, true, viewHolder) }
        bindEstateInfo(viewHolder, item)
        return itemView
    }

    override fun inflateItemView(viewGroup: ViewGroup): View {
        val context = viewGroup.context
        // With a null root, the layout_* attributes on the layout's root element are not applied
        // at inflation time.
        return LayoutInflater.from(context).inflate(R.layout.estate_list_list_item_buy, null, false)
    }

}
