/*
 * Binds rental-property rows of an estate list. Each building row shows an image pager, an address
 * link that opens a map preview, structure, transport and age lines, and its first room rows, plus
 * an opener that expands to the remaining rooms. createItemView picks a view per item; for a plain
 * row it calls bindGroupItem, bindMoreButton and two inherited binders in that order, and room
 * rows are filled by bindRoomItem. Room selections live in fragment.selectedItems, and most taps
 * are gated by fragment.checkMaxSelection. Images, extra rooms and coordinates are fetched
 * asynchronously, and the PropertyItem flags isCallRequested, isPublished and isVisible2 record
 * what has already been requested, expanded or loaded, so a rebind does not repeat the work.
 */
package app.estate.ui

import android.app.AlertDialog
import android.text.Spannable
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import app.telvavia.KuchikomiAreaHolder
import app.camera.MarkerHelper
import app.endpoints.ContentType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing.ActionCallback
import app.listing.AddressListener
import app.listing.ConditionListener
import app.listing.ListViewListener
import app.listing.ResultCallback2
import app.listing2.OrderDraft
import app.listing2.PropertyGroup
import app.alert.json.RentalParser
import app.search3.GeoCoderAddressApiService
import app.search3.ListingApiService
import app.api.RentAdsApiService
import app.util2.AnalyticsLogger
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.toGroupFromEstateInfo
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.EstateMapFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Adapter for rental listings built on EstateListAdapter5. Its helpers read inherited state such
 * as listKind, listSettings, favoriteTable, intentManager and items, and they report selection
 * changes back to the EstateListFragment passed in.
 */
open class RentListAdapter(
    activity: TopActivity,
    fragment: EstateListFragment,
    listViewListener: ListViewListener
) : EstateListAdapter5(activity, fragment, listViewListener) {

    /**
     * Opens the detail screen in image mode for a room's property. The item is mapped back to a
     * group so that its subtitle, displayTitle, layout and updatedAt become the detail arguments,
     * with null values passed as empty strings.
     */
    private fun showImageDetail(item: PropertyItem) {
        val pageScreen = this.listKind
        AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "img_dtl", "0", null)
        val group = EstateMapper.toGroupFromEstateInfo(item)
        val fragment = EstateDetailFragment4.newInstance(
            group.subtitle ?: "",
            group.displayTitle,
            group.layout ?: "",
            group.updatedAt ?: "",
            false,
            false,
            true,
            AnalyticsLogger.DisplayMode.IMG
        )
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    /**
     * Pushes a map preview for a building onto the back stack, using the fetched group's
     * coordinates. Both callers reach it only after MarkerHelper.hasValidCoordinates has accepted
     * those coordinates.
     */
    private fun showMapPreview(item: PropertyItem, group: PropertyGroup) {
        // When tryLock reports true, no preview is opened, so the tap does nothing.
        if (FragmentNavigator.tryLock()) {
            return
        }
        // The map fragment replaces R.id.container and is added to the back stack, so Back returns
        // to the list.
        val fragmentManager = activity.supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val mapView = EstateMapFragment.create()
        val latitude = group.lat
        val longitude = group.lon
        val roomLayout = group.estateName
        val areaCode = group.kindCode
        val hasMapInfo = group.hasMapInfo
        mapView.setMapParams(
            group,
            latitude,
            longitude,
            roomLayout,
            areaCode,
            hasMapInfo,
            PageScreen.MAP_PREVIEW,
            true,
            true,
            item
        )
        fragmentTransaction.replace(R.id.container, mapView)
        fragmentTransaction.addToBackStack(null)
        // The transaction is committed through the activity's pending fragment manager, not on the
        // transaction itself.
        activity.getPendingFragmentManager().commitTransaction(fragmentTransaction)
    }

    /**
     * Shows the image preview for one room. The first tap fetches the room's images; after that,
     * taps open the preview straight away with the tags already collected.
     */
    private fun openRoomImage(item: PropertyItem) {
        if (item.isCallRequested) {
            SearchViewHelper.showImagePreview(activity, item) {
                showImageDetail(item)
            }
            return
        }
        // The flag is set before the request, so a second tap while the request is in flight takes
        // the preview branch instead of starting another fetch. Failure and cancel clear the flag
        // so that the next tap retries.
        item.isCallRequested = true
        val service = RentAdsApiService(activity, object : ResultCallback2 {
            override fun onResult(result: List<PropertyGroup>?) {
                // A null result returns without showing anything and leaves the flag set.
                if (result == null) return
                item.isCallRequested = true
                val first = result.firstOrNull()
                if (first != null) {
                    // The first group's room images replace the tags; they are not appended.
                    item.tags.clear()
                    item.tags.addAll(first.roomItems)
                }
                // When the response had no room images, the item's own photo URL and then its
                // image URL are used. They must be read here, before the lines below overwrite
                // them.
                if (item.tags.isEmpty()) {
                    val photoUrl = item.photoUrlValue
                    if (!photoUrl.isNullOrEmpty()) {
                        item.tags.add(photoUrl)
                    }
                    val imageUrl = item.imageUrl
                    if (!imageUrl.isNullOrEmpty()) {
                        item.tags.add(imageUrl)
                    }
                }
                // Only after the fallback are the item's thumbnail and image URLs taken from the
                // first group.
                if (first != null) {
                    item.photoUrlValue = first.thumbnailUrl
                    item.imageUrl = first.imageUrl
                }
                SearchViewHelper.showImagePreview(activity, item) {
                    showImageDetail(item)
                }
            }

            override fun onFailure(): Boolean {
                item.isCallRequested = false
                return false
            }

            override fun onCancel() {
                item.isCallRequested = false
            }
        })

        // The room name serves as the request id, and isAdId decides whether it is fetched as ad
        // or property content. A null name is sent as an empty id.
        val name = item.name
        val ids = listOf(name ?: "")
        val isAd = StringUtils.isAdId(name ?: "")
        val contentType = if (isAd) ContentType.AD else ContentType.PROPERTY
        service.fetchAds(ids, contentType, true)
    }

    /**
     * Refreshes a building row's image pager. The image layout stays invisible while the adapter
     * is notified, the page reset and the description updated, and is shown again at the end.
     */
    private fun bindImagePager(holder: EstateItemViewHolder2, item: PropertyItem, notify: Boolean) {
        holder.groupImageLayout?.visibility = View.INVISIBLE
        if (notify) {
            // notify is true only after new tags arrive, so the pager adapter is refreshed just
            // when its data changed.
            holder.imageSlider?.adapter?.notifyDataSetChanged()
        }
        // The starting page is the tag count times 50; for example, 3 tags give page 150 and 0
        // tags give page 0.
        val pageIndex = item.tags.size * 50
        holder.imageSlider?.setCurrentItem(pageIndex, false)
        updatePagingDescription(holder, item)
        // The page counter is hidden when any tag is a no-image URL. updatePagingDescription runs
        // first, so this hiding overrides whatever it set.
        if (!ConditionJsonParser.isNullOrEmptyList(item.tags) && item.tags.any { it.contains("dir=NoImage") }) {
            holder.pagerCount?.visibility = View.GONE
        }
        holder.groupImageLayout?.visibility = View.VISIBLE
    }

    /**
     * Rewrites the group opener as a bulk-check toggle. The label ends in を外す and turns gray only
     * when every room's displayTitle is already in selectedItems; otherwise it is shown in link
     * color. An item with no rooms counts as all selected. The bracketed count is item.typeLabel
     * as it stands, not the number of rooms.
     */
    private fun updateGroupCheckLabel(holder: EstateViewHolder, item: PropertyItem) {
        val items = item.items
        var allSelected = true
        for (roomDetail in items) {
            val displayTitle = roomDetail.displayTitle
            if (!fragment.selectedItems.containsKey(displayTitle)) {
                allSelected = false
                break
            }
        }
        val text = item.typeLabel
        val label = buildString {
            append("まとめてチェック")
            if (allSelected) append("を外す")
            append("(")
            append(text)
            append("件)")
        }
        // A Spannable is needed because the underline is a span laid over the plain label.
        val spannable = Spannable.Factory.getInstance().newSpannable(label)
        val color: Int
        if (allSelected) {
            color = ResourcesCompat.getColor(activity.resources, R.color.gray, null)
        } else {
            color = ResourcesCompat.getColor(activity.resources, R.color.link_color, null)
        }
        val span = UnderlineSpan()
        // A span that is not yet attached reports flags 0, so the underline covers the whole label
        // with default flags.
        spannable.setSpan(span, 0, label.length, spannable.getSpanFlags(span))
        holder.openerText.setText(spannable, TextView.BufferType.SPANNABLE)
        holder.openerText.setTextColor(color)
        holder.openerCheckIcon.setTextColor(color)
    }

    /**
     * Binds the rooms that do not fit in groupPrice into groupPriceOther, inflating rows as
     * needed. j is the room's index in item.items and i is the row index in groupPriceOther. For
     * example, with 2 groupPrice rows and 5 rooms, rooms 0 and 1 are skipped and rooms 2 to 4 go
     * to rows 0 to 2. priceItemViews is keyed by j, which bindGroupCheckbox relies on.
     */
    private fun bindChildRows(holder: EstateViewHolder, item: PropertyItem, animate: Boolean) {
        var i = 0
        var j = 0
        val items = item.items
        val iter = items.iterator()
        while (iter.hasNext()) {
            val roomDetail = iter.next()
            val j2 = j + 1
            // A room that already has a row in groupPrice was bound by bindMoreButton, so it is
            // skipped here.
            if (holder.groupPrice.getChildAt(j) != null) {
                j = j2
                continue
            }
            val mI = i + 1
            var child = holder.groupPriceOther.getChildAt(i)
            if (child == null) {
                child = LayoutInflater.from(activity).inflate(R.layout.estate_list_list_item_rental_room, null)
                holder.groupPriceOther.addView(child)
            }
            if (child != null) {
                val map = holder.priceItemViews
                if (!map.containsKey(j)) {
                    val rvh = RoomViewHolder(child)
                    // A holder is created once per room index and then reused on later expansions
                    // of the same view.
                    holder.priceItemViews[j] = rvh
                }
                val vh = holder.priceItemViews[j]
                if (vh != null) {
                    bindRoomItem(holder, vh, item, roomDetail)
                }
            }
            j = j2
            i = mI
        }
        holder.groupPriceOther.visibility = View.VISIBLE
        // During an animated expansion the opener is hidden while the rows slide in. When the
        // animation ends, the opener reappears as the group-check toggle. fillAfter keeps the rows
        // at their final position.
        if (animate) {
            holder.groupPriceOtherOpener.visibility = View.GONE
            val container = holder.groupPriceOther
            val anim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_top)
            anim.fillAfter = true
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    holder.groupPriceOtherOpener.visibility = View.VISIBLE
                    bindGroupCheckbox(holder, item)
                }
                override fun onAnimationRepeat(animation: Animation) {}
            })
            container.startAnimation(anim)
        } else {
            // Without animation, the opener becomes the group-check toggle at once, replacing the
            // more-rooms click listener.
            bindGroupCheckbox(holder, item)
        }
    }

    /**
     * Wires one room's checkbox. The selection key is the room's station when the room has more
     * than one photo, and its subtitle otherwise; a null value gives an empty key.
     */
    private fun bindRoomCheckbox(
        holder: EstateViewHolder,
        childHolder: RoomViewHolder,
        groupItem: RoomDetail,
        item: PropertyItem
    ) {
        val cbCategory: String
        if (groupItem.photoUrls.size > 1) {
            cbCategory = groupItem.station ?: ""
        } else {
            cbCategory = groupItem.subtitle ?: ""
        }

        val CbColor: Int
        if (!fragment.selectedItems.containsKey(cbCategory)) {
            CbColor = ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color)
        } else {
            CbColor = ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color)
        }
        childHolder.checkboxText?.setTextColor(CbColor)

        childHolder.checkboxText?.setOnClickListener {
            // A room with an empty key can be neither checked nor unchecked.
            if (cbCategory.isEmpty()) return@setOnClickListener
            // Unchecking is always allowed. Checking happens only when checkMaxSelection returns
            // true; otherwise the tap changes nothing except the refreshes below.
            if (fragment.selectedItems.containsKey(cbCategory)) {
                childHolder.checkboxText?.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
                fragment.selectedItems.remove(cbCategory)
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "check_rent", "2", null)
            } else if (fragment.checkMaxSelection()) {
                childHolder.checkboxText?.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
                // The stored value is the room mapped to a PropertyItem, kept under the key chosen
                // above.
                fragment.selectedItems[cbCategory] = EstateMapper.toEstateInfoFromGroup(groupItem)
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "check_rent", "1", null)
            }
            // The group label is refreshed only after the group has been expanded; before that,
            // the opener still carries the more-rooms label.
            if (item.isPublished) {
                updateGroupCheckLabel(holder, item)
            }
            fragment.updateButtonGroup()
        }
    }

    /**
     * Shows a room's favorite state and toggles it on tap. groupItem.isSelected is first synced to
     * whether FavoriteHelper holds the room, and the tap then branches on that field.
     */
    private fun bindFavoriteState(childHolder: RoomViewHolder, groupItem: RoomDetail) {
        val favoriteOn = childHolder.favoriteOn
        val favoriteOff = childHolder.favoriteOff
        val isFavorite = FavoriteHelper.isGroupFavorite(activity, groupItem)
        if (isFavorite) {
            favoriteOn?.visibility = View.VISIBLE
            favoriteOff?.visibility = View.INVISIBLE
            groupItem.isSelected = true
        } else {
            favoriteOn?.visibility = View.INVISIBLE
            favoriteOff?.visibility = View.VISIBLE
            groupItem.isSelected = false
        }
        childHolder.favoriteButtonArea?.setOnClickListener {
            // The checkMaxSelection gate applies to removing a favorite as well as adding one.
            if (!fragment.checkMaxSelection()) {
                return@setOnClickListener
            }
            val selected = groupItem.isSelected
            if (!selected) {
                // When the room is not a favorite and the favorites table is full, the limit
                // notice dialog is shown and the favorite is not added.
                if (favoriteTable.isFull()) {
                    val build = AlertDialog.Builder(activity)
                    build.setTitle("お気に入り登録")
                    build.setMessage(NoticeTexts.favoriteLimit)
                    build.setPositiveButton("閉じる") { _, _ -> }
                    val show = build.show()
                    // The shown dialog is handed to the activity's login session manager through
                    // register.
                    val manager = activity.loginSessionManager
                    manager.register(show)
                    return@setOnClickListener
                }
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "favreg", "1", groupItem.layout)
                // Adding logs the room's layout, stores the favorite and flips isSelected before
                // the counter and footer refreshes.
                FavoriteHelper.addFromGroup(activity, groupItem)
                groupItem.isSelected = true
                SearchViewHelper.updateReviewCounter(activity)
                // Only adding refreshes the review counter and plays the footer animation; removal
                // does neither.
                fragment.startFooterAnimation()
            } else {
                FavoriteHelper.removeGroup(activity, groupItem)
                groupItem.isSelected = false
            }
            // After either branch, updateFavoriteView receives the tapped view and the new state.
            updateFavoriteView(it, groupItem.isSelected)
        }
    }

    /**
     * Turns the group opener into a toggle that checks or unchecks every room of the building at
     * once. Each room's key is its displayTitle, and child checkboxes are found in priceItemViews
     * by the room's index in item.items.
     */
    private fun bindGroupCheckbox(holder: EstateViewHolder, item: PropertyItem) {
        val CbText = StringUtils.toIconText(activity.resources.getString(R.string.icon_check_box))
        val CbColor = ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color)
        val CbColor2 = ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color)
        holder.openerIcon.visibility = View.GONE
        holder.openerCheckIcon.visibility = View.VISIBLE
        updateGroupCheckLabel(holder, item)
        holder.groupPriceOtherOpener.setOnClickListener {
            val items = item.items
            // Whether all rooms are selected is decided once per tap, before any change, so each
            // tap either clears every room or adds the missing ones.
            var allSelected = true
            for (roomDetail in items) {
                val key = roomDetail.displayTitle
                if (!fragment.selectedItems.containsKey(key)) {
                    allSelected = false
                    break
                }
            }
            val iter = item.items.iterator()
            while (iter.hasNext()) {
                val roomDetail = iter.next()
                val key = roomDetail.displayTitle
                // Clearing removes each room and greys its checkbox, with no limit check.
                if (allSelected) {
                    fragment.selectedItems.remove(key)
                    val index = item.items.indexOf(roomDetail)
                    // indexOf gives the room's position in item.items, which matches the
                    // priceItemViews key; rows that were never bound have no holder and are
                    // skipped.
                    val childViewHolder = holder.priceItemViews[index]
                    val childCheck = childViewHolder?.checkboxText
                    childCheck?.text = CbText
                    childCheck?.setTextColor(CbColor2)
                    continue
                }
                // Adding stops at the first room for which checkMaxSelection fails, and the rooms
                // after it stay unselected. The check also runs for rooms that are already
                // selected, and those rooms are left in place.
                if (!fragment.checkMaxSelection()) {
                    break
                }
                val selectedItems = fragment.selectedItems
                if (!selectedItems.containsKey(key)) {
                    fragment.selectedItems[key] = EstateMapper.toEstateInfoFromGroup(roomDetail)
                }
                val index = item.items.indexOf(roomDetail)
                val childViewHolder = holder.priceItemViews[index]
                val childCheck = childViewHolder?.checkboxText
                childCheck?.text = CbText
                childCheck?.setTextColor(CbColor)
            }
            updateGroupCheckLabel(holder, item)
            fragment.updateButtonGroup()
            // The log value is 2 after clearing all rooms and 1 after checking, even when the
            // limit stopped the loop early.
            if (allSelected) {
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "group_check_rent", "2")
            } else {
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "group_check_rent", "1")
            }
        }
    }

    /**
     * Binds one room row: the info line, badges, view count, icons, cost labels, layout image,
     * favorite and checkbox, and a tap that opens the room's detail. If either the normal or the
     * custom sub-layout is missing, it returns early and binds nothing.
     */
    private fun bindRoomItem(
        holder: EstateViewHolder,
        childHolder: RoomViewHolder,
        item: PropertyItem,
        groupItem: RoomDetail
    ) {
        val normalItem = childHolder.normalItem
        if (normalItem == null) return
        val customItem = childHolder.customItem
        if (customItem == null) return

        // The custom sub-layout is always hidden for rental rooms.
        normalItem.visibility = View.VISIBLE
        customItem.visibility = View.GONE
        val deviceIcon = childHolder.infoLabel
        if (deviceIcon != null) {
            // Only non-empty parts are joined, separated by a single space. For example, when
            // roomInfo and subtitle2 are set and floorNumber is empty, the label is roomInfo
            // followed by subtitle2. When all three are empty, the label is empty.
            val texts = ArrayList<CharSequence>()
            val roomInfo = groupItem.roomInfo
            if (roomInfo != null && roomInfo.length > 0) {
                texts.add(roomInfo)
            }
            val floorNumber = groupItem.floorNumber
            if (floorNumber != null && floorNumber.length > 0) {
                texts.add(floorNumber)
            }
            val subtitle2 = groupItem.subtitle2
            if (subtitle2 != null && subtitle2.length > 0) {
                texts.add(subtitle2)
            }
            deviceIcon.text = TextUtils.join(" ", texts)
        }
        // isVisible records whether listSettings already holds an entry for the room, and it feeds
        // the new badge together with isFavorite and hasRequiredValue.
        groupItem.isVisible = this.listSettings.hasEntry(groupItem.station, groupItem.photoUrls)
        SearchViewHelper.setNewBadgeIcon(childHolder.newReadIcon, groupItem.isVisible, groupItem.isFavorite, groupItem.hasRequiredValue())
        val totalText: String?
        if (groupItem.photoUrls.size > 1) {
            totalText = groupItem.station
        } else {
            totalText = groupItem.name
        }
        val countText = this.listSettings.getViewCount(totalText)
        groupItem.rank = countText
        // A count of 0 hides both the count area and the seen balloon. The balloon appears only
        // for rooms with isTopRank set.
        if (groupItem.rank == 0) {
            childHolder.viewCountArea?.visibility = View.GONE
            childHolder.seenBalloon?.visibility = View.GONE
        } else {
            childHolder.viewCountArea?.visibility = View.VISIBLE
            childHolder.viewCountArea?.clearEndMargin(groupItem.rank)
            childHolder.viewCountText?.text = EstateFormatter.formatViewCount(groupItem.rank)
            childHolder.seenBalloon?.visibility = if (groupItem.isTopRank) View.VISIBLE else View.GONE
        }
        val imageUrls = groupItem.imageUrls
        val iconLo = childHolder.forWomanIcon
        // forWomanIcon is shown only when imageUrls contains lo.
        iconLo?.visibility = if (imageUrls.contains("lo")) View.VISIBLE else View.GONE
        val onlineIcon = childHolder.onlineIcon
        // The online icon starts hidden and is shown when any detail key matches co, pv or in
        // through StringUtils.isKeyOf. The icon area is visible exactly when that icon is.
        onlineIcon?.visibility = View.GONE
        val detailItems = groupItem.detailItems
        for (detail in detailItems) {
            val key = detail.key
            if (!StringUtils.isKeyOf(key, "co") && !StringUtils.isKeyOf(key, "pv") && !StringUtils.isKeyOf(key, "in")) {
                continue
            }
            onlineIcon?.visibility = View.VISIBLE
            break
        }
        val roomIconArea = childHolder.roomIconArea
        if (onlineIcon?.visibility == View.GONE) {
            roomIconArea?.visibility = View.GONE
        } else {
            roomIconArea?.visibility = View.VISIBLE
        }
        val priceLabel = childHolder.priceLabel
        priceLabel?.text = groupItem.roomLayout
        val manageLabel = childHolder.manageLabel
        // The cost, deposit and key labels follow one rule. Null becomes empty text. Text that is
        // empty or contains なし is drawn black, and anything else is drawn in
        // count_back_ground_color; for example, なし stays black while 2万円 is highlighted.
        if (manageLabel != null) {
            var costText = groupItem.stationName
            if (costText == null) costText = ""
            manageLabel.text = costText
            var colorRes = R.color.text_black_color
            if (costText.length > 0) {
                val contained = costText.contains("なし")
                if (!contained) {
                    colorRes = R.color.count_back_ground_color
                }
            }
            val costColor = ContextCompat.getColor(activity, colorRes)
            manageLabel.setTextColor(costColor)
        }
        val depositLabel = childHolder.depositLabel
        if (depositLabel != null) {
            var depositText = groupItem.areaName
            if (depositText == null) depositText = ""
            depositLabel.text = depositText
            var colorRes = R.color.text_black_color
            if (depositText.length > 0) {
                val contained = depositText.contains("なし")
                if (!contained) {
                    colorRes = R.color.count_back_ground_color
                }
            }
            val depColor = ContextCompat.getColor(activity, colorRes)
            depositLabel.setTextColor(depColor)
        }
        val keyLabel = childHolder.keyLabel
        if (keyLabel != null) {
            var keyText = groupItem.stationLine
            if (keyText == null) keyText = ""
            keyLabel.text = keyText
            var colorRes = R.color.text_black_color
            if (keyText.length > 0) {
                val contained = keyText.contains("なし")
                if (!contained) {
                    colorRes = R.color.count_back_ground_color
                }
            }
            val keyColor = ContextCompat.getColor(activity, colorRes)
            keyLabel.setTextColor(keyColor)
        }
        val layoutImage = childHolder.layoutImage
        if (layoutImage != null) {
            // An empty title shows the no_image drawable; otherwise the title is loaded as the
            // image URI.
            if (TextUtils.isEmpty(groupItem.title)) {
                layoutImage.setActualImageResource(R.drawable.no_image)
            } else {
                layoutImage.setImageURI(groupItem.title)
            }
            layoutImage.setOnClickListener {
                if (!fragment.checkMaxSelection()) {
                    return@setOnClickListener
                }
                AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "room_img", "0", null)
                // Image taps respect checkMaxSelection and open the preview for the room mapped to
                // a PropertyItem, so the fetch flag lives on that mapped item.
                openRoomImage(EstateMapper.toEstateInfoFromGroup(groupItem))
            }
        }
        // Favorite and checkbox listeners are set again on every bind, so a reused row holder
        // always acts on the room bound last.
        bindFavoriteState(childHolder, groupItem)
        bindRoomCheckbox(holder, childHolder, groupItem, item)
        childHolder.rootView.setOnClickListener {
            AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "cost", "1", null)
            // the room's property id (PropertyId) is what the rental detail is requested by and what the
            // history keeps it under (xid); its name is the building's (StructureView.BuildingName)
            val fragment = EstateDetailFragment4.newInstance(
                groupItem.subtitle ?: "",
                groupItem.brand ?: "",
                groupItem.layout ?: "",
                groupItem.code ?: "",
                false,
                false,
                true,
                AnalyticsLogger.DisplayMode.LIST
            )
            FragmentNavigator.replaceFragment(activity, fragment, null, true)
        }
        // The row is made visible explicitly because bindMoreButton hides rows that had no room on
        // an earlier bind of the reused view.
        childHolder.rootView.visibility = View.VISIBLE
    }

    /**
     * Binds a building's room rows and the more-rooms opener. The rows already in groupPrice get
     * the first rooms in order, and rows without a matching room are hidden.
     */
    private fun bindMoreButton(holder: EstateViewHolder, item: PropertyItem) {
        val groupPrice = holder.groupPrice
        val groupChildCount = groupPrice.childCount
        for (i in 0 until groupChildCount) {
            // The loop stops at the first missing child view.
            val child = holder.groupPrice.getChildAt(i) ?: break
            if (!holder.priceItemViews.containsKey(i)) {
                holder.priceItemViews[i] = RoomViewHolder(child)
            }
            val roomDetail = item.items.getOrNull(i)
            if (roomDetail != null) {
                val vh = holder.priceItemViews[i]
                if (vh != null) {
                    bindRoomItem(holder, vh, item, roomDetail)
                }
            } else {
                child.visibility = View.GONE
            }
        }
        // The total room count comes from typeLabel. With 2 or fewer rooms there is nothing to
        // expand, so the extra area and the opener are both hidden.
        val count = StringUtils.parseCount(item.typeLabel)
        if (count <= 2) {
            holder.groupPriceOther.visibility = View.GONE
            holder.groupPriceOtherOpener.visibility = View.GONE
            return
        }
        val groupPriceOther = holder.groupPriceOther
        val childCount = groupPriceOther.childCount
        // Rows left in groupPriceOther from an earlier binding of the reused view are hidden
        // before anything is shown.
        for (i in 0 until childCount) {
            val group = holder.groupPriceOther
            val child = group.getChildAt(i)
            child?.visibility = View.GONE
        }
        holder.groupPriceOther.visibility = View.VISIBLE
        holder.groupPriceOtherOpener.visibility = View.VISIBLE
        // A building that is already expanded is rebound without animation. That also installs the
        // group-check toggle on the opener, so the more-rooms listener below is never set for it.
        if (item.isPublished) {
            bindChildRows(holder, item, false)
            return
        }
        holder.openerCheckIcon.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.link_color, null))
        holder.openerText.setTextColor(ResourcesCompat.getColor(activity.resources, R.color.link_color, null))
        holder.openerText.let { openerText ->
            val label = buildString {
                append("もっと見る")
                // The suffix counts the rooms beyond the first two, rounded down. k from 5 to 9
                // shows (5+件), and 10 or more is rounded down to tens; for example, a count of 25
                // gives k = 23, mod = 3 and (20+件). k below 5 shows no suffix.
                val k = StringUtils.parseCount(item.typeLabel) - 2
                if (k in 5..9) {
                    append("(5+件)")
                } else if (k >= 10) {
                    val mod = k % 10
                    append("(" + (k - mod) + "+件)")
                }
            }
            val spannable = Spannable.Factory.getInstance().newSpannable(label)
            val span = UnderlineSpan()
            spannable.setSpan(span, 0, label.length, spannable.getSpanFlags(span))
            openerText.setText(spannable, TextView.BufferType.SPANNABLE)
        }
        holder.groupPriceOtherOpener.setOnClickListener {
            if (!fragment.checkMaxSelection()) {
                return@setOnClickListener
            }
            // isPublished is set on the first tap, before any loading, so later rebinds of this
            // row take the expanded branch even while the request is pending.
            if (!item.isPublished) {
                item.isPublished = true
                // isVisible2 means the building's full room list was already loaded, so the rows
                // are expanded without a request.
                if (item.isVisible2) {
                    bindChildRows(holder, item, true)
                } else {
                    val api = ListingApiService(activity)
                    api.requestByItem(item, null, object : ConditionListener {
                        override fun onSuccess(json: JSONObject?) {
                            // A parse error or null JSON yields no summaries. Then nothing is
                            // rebound, and the opener keeps its current listener and label.
                            val orders: List<OrderDraft> = try {
                                RentalParser.parseSummaries(json ?: JSONObject())
                            } catch (e: JSONException) {
                                emptyList()
                            }
                            val first = orders.firstOrNull()
                            // Without a first summary the item keeps isVisible2 false, so a rebind
                            // that reaches this listener again would request again.
                            if (first != null) {
                                item.isVisible2 = true
                                // Rooms from the response are merged into item.items in order,
                                // skipping any whose displayTitle the item already had before the
                                // response.
                                val groupNames = LinkedHashSet<String>()
                                val existingItems = item.items
                                val iter1 = existingItems.iterator()
                                while (iter1.hasNext()) {
                                    val detail = iter1.next()
                                    groupNames.add(detail.displayTitle)
                                }
                                val iter2 = orders.iterator()
                                while (iter2.hasNext()) {
                                    val summary = iter2.next()
                                    val subItems = summary.items
                                    val iter3 = subItems.iterator()
                                    while (iter3.hasNext()) {
                                        val builder = iter3.next()
                                        // Each summary row is built into a room before its
                                        // displayTitle is compared.
                                        val built = builder.build()
                                        val key = built.displayTitle
                                        val contained = groupNames.contains(key)
                                        if (contained) continue
                                        item.items.add(built)
                                    }
                                }
                                bindChildRows(holder, item, true)
                                // The whole adapter is refreshed after the new rows are bound.
                                this@RentListAdapter.notifyDataSetChanged()
                                val summaryStatus = first.status
                                val itemStatus = item.typeLabel
                                // When the summary status differs from typeLabel, it is stored as
                                // typeText, and the fragment receives the adapter's items list.
                                val statusUnchanged = summaryStatus == itemStatus
                                if (!statusUnchanged) {
                                    item.typeText = first.status
                                    fragment.estateInfoList = items
                                }
                            }
                        }

                        // On failure the rooms already known are still expanded, with animation.
                        override fun onFailure(result: OkHttpCommonManager.Result?) {
                            bindChildRows(holder, item, true)
                        }
                    })
                }
            } else {
                // This branch runs only until the group-check listener installed by bindChildRows
                // replaces this one, and it just refreshes the check label.
                updateGroupCheckLabel(holder, item)
            }
        }
    }

    /**
     * Binds the building-level part of a row: title, image pager, commute time, address link with
     * map preview, structure, transport lines, age, note mark and review area.
     */
    private fun bindGroupItem(holder: EstateViewHolder, item: PropertyItem) {
        holder.nameTextView.text = item.updatedAt
        bindPagerAdapter(holder, item, null)
        val code = SearchKindType.SEARCH_COMMUTE.code
        val searchKind = intentManager.searchKind
        val isCommute = code == searchKind?.code
        // The commute line appears only for commute searches with a non-empty areaName. It shows
        // the commute station name, a space, then areaName followed by 分.
        if (!isCommute || TextUtils.isEmpty(item.areaName)) {
            val commuteArea = holder.commuteArea
            commuteArea?.visibility = View.GONE
        } else {
            val commuteArea = holder.commuteArea
            commuteArea?.visibility = View.VISIBLE
            val commuteText = holder.commuteText
            val commutingTime = intentManager.commutingTime
            val malt = commutingTime?.stName + " " + item.areaName + "分"
            commuteText?.text = malt
        }
        val mapLinkText = holder.addressTextView
        mapLinkText?.text = item.owner
        // fragment.stationNames holds the addresses whose map has been opened. Those addresses are
        // drawn purple with the purple icon, and all others green with the green icon.
        val stationNames = fragment.stationNames
        val address = item.address ?: ""
        val contains = stationNames.contains(address)
        if (contains) {
            mapLinkText?.text = HtmlCompat.fromHtml(
                "<font color=\"#B76C99\"><a href=\"\">" + item.owner + "</a></font>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            val addrIcon = holder.addressIcon
            val addrDrawable = ResourcesCompat.getDrawable(
                activity.resources,
                R.drawable.icon_menu_item_map_purple,
                null
            )
            addrIcon.setImageDrawable(addrDrawable)
        } else {
            mapLinkText?.text = HtmlCompat.fromHtml(
                "<font color=\"#008D81\"><a href=\"\">" + item.owner + "</a></font>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            val addrIcon = holder.addressIcon
            val addrDrawable = ResourcesCompat.getDrawable(
                activity.resources,
                R.drawable.icon_menu_item_map_green,
                null
            )
            addrIcon.setImageDrawable(addrDrawable)
        }
        val mapButton = holder.mapButton
        // A map tap marks the address as visited at once, before any lookup. It then fetches the
        // building by its address id and opens the preview.
        mapButton.setOnClickListener {
            AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "de_map", "0", null)
            val linkText = holder.addressTextView
            linkText?.text = HtmlCompat.fromHtml(
                "<font color=\"#B76C99\"><a href=\"\">" + item.owner + "</a></font>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
            val addrIcon = holder.addressIcon
            val addrDrawable = ResourcesCompat.getDrawable(
                activity.resources,
                R.drawable.icon_menu_item_map_purple,
                null
            )
            addrIcon.setImageDrawable(addrDrawable)
            val visitedNames = fragment.stationNames
            val visitedAddress = item.address ?: ""
            // Adding to the fragment's set keeps the purple styling on later binds of this or any
            // row with the same address.
            visitedNames.add(visitedAddress)
            val detailService = RentAdsApiService(activity, object : ResultCallback2 {
                override fun onResult(group: List<PropertyGroup>?) {
                    // A null or empty result does nothing; failures and cancels are ignored.
                    if (group == null || group.isEmpty()) {
                        return
                    }
                    val first = group.first()
                    // Coordinates from the lookup are used when they are valid. Otherwise the
                    // address is geocoded and the result written into the group with hasMapInfo
                    // false, after which either the preview or a location error dialog is shown.
                    val hasCoordinates = MarkerHelper.hasValidCoordinates(first.lat, first.lon)
                    if (hasCoordinates) {
                        showMapPreview(item, first)
                    } else {
                        val addrService = GeoCoderAddressApiService(activity, object : AddressListener {
                            override fun onAddressFound(lat: String, lon: String) {
                                first.lat = lat
                                first.lon = lon
                                first.hasMapInfo = false
                                val valid = MarkerHelper.hasValidCoordinates(first.lat, first.lon)
                                if (valid) {
                                    showMapPreview(item, first)
                                } else {
                                    SearchViewHelper.showLocationErrorDialog(activity)
                                }
                            }

                            // Geocoder errors return false, and nothing more happens here.
                            override fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?): Boolean {
                                return false
                            }
                        })
                        addrService.searchAddress(first.address)
                    }
                }

                override fun onFailure(): Boolean {
                    return false
                }

                override fun onCancel() {
                }
            })
            // The address serves as the request id, and isAdId chooses ad or property content; a
            // null address is sent as an empty id.
            val names = item.address
            val ids = listOf(names ?: "")
            val isAd = StringUtils.isAdId(item.address ?: "")
            val contentType = if (isAd) ContentType.AD else ContentType.PROPERTY
            detailService.fetchAds(ids, contentType, true)
        }
        val structureName = holder.structureName
        // agencyName is the key into the structure type table. An unknown key leaves only the 構造：
        // prefix.
        val structureTypes = PropertyCodes.getStructureTypes()
        val agencyName = item.agencyName
        val structureTypeName = structureTypes[agencyName]
        val malt = "構造：" + (structureTypeName ?: "")
        structureName.text = malt
        val propertyTypes = item.photos
        // The three transport views take photos 0, 1 and 2 in order. A null view still advances
        // idx so positions stay aligned, and missing photos give empty text.
        val texts = listOf(holder.transportTextView1, holder.transportText1, holder.transportText2)
        val iter = texts.iterator()
        var idx = 0
        while (iter.hasNext()) {
            val tv = iter.next()
            if (tv == null) {
                idx = idx + 1
                continue
            }
            val photo = propertyTypes?.getOrNull(idx)
            val source = photo?.source ?: ""
            tv.text = source
            idx = idx + 1
        }
        val yearsText = holder.yearsText
        val timeZone = item.timeZone
        val roomTypeText = item.roomTypeText
        // yearsText combines timeZone and roomTypeText through formatYearsOld.
        val joinText = StringUtils.formatYearsOld(timeZone, roomTypeText)
        yearsText.text = joinText
        // Show the note mark when any room has a marked value
        var hasNote = false
        // The loop stops at the first room whose layout, station name, area name or station line
        // carries a note mark.
        for (roomDetail in item.items) {
            if (EstateTextFormatter.containsNoteMark(roomDetail.roomLayout)) {
                hasNote = true
                break
            }
            if (EstateTextFormatter.containsNoteMark(roomDetail.stationName)) {
                hasNote = true
                break
            }
            if (EstateTextFormatter.containsNoteMark(roomDetail.areaName)) {
                hasNote = true
                break
            }
            if (EstateTextFormatter.containsNoteMark(roomDetail.stationLine)) {
                hasNote = true
                break
            }
        }
        holder.asteriskText.visibility = if (hasNote) View.VISIBLE else View.GONE
        // If the review area is missing, the method returns here, after all other binding is done.
        val kuchikomiHolder = KuchikomiAreaHolder(activity, holder.kuchikomiArea ?: return)
        kuchikomiHolder.bind(item, null)
    }

    /**
     * Chooses the view for a position. The checks run in a fixed order: isFavorite, isExcluded,
     * footer, items with line text, items with children, and only then the plain rental row. A
     * null item is replaced by a new enabled PropertyItem, which falls through to the rental row.
     */
    override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        this.setPagerContainer(parent)
        var item = getItem(position)
        if (item == null) {
            item = PropertyItem()
            item.isEnabled = true
        }
        // sortOrder is set to the current position on every bind.
        item.sortOrder = position
        if (item.isFavorite) {
            return createEmgView(parent, convertView)
        } else if (item.isExcluded) {
            return createLoadingView(parent)
        } else if (item.footerItem) {
            return createFooterView()
        } else if (StringUtils.countLines(item.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, item)
        } else if (item.hasChildren()) {
            return createBulkInquiryView(parent, item)
        } else {
            // A recycled view is reused only if it carries an EstateViewHolder and is still
            // attached to a window. Otherwise a fresh rental row is inflated, its pager arrows are
            // set and the holder is stored as its tag.
            if (convertView == null || convertView.tag !is EstateViewHolder || !convertView.isAttachedToWindow) {
                val inflater = this.inflater
                convertView = inflater.inflate(R.layout.estate_list_list_item_rental, parent, false)
                val newHolder = EstateViewHolder(convertView)
                val leftImage = newHolder.leftArrow
                leftImage?.setImageDrawable(leftArrow)
                val rightImage = newHolder.rightArrow
                rightImage?.setImageDrawable(rightArrow)
                convertView.tag = newHolder
            }
            val holder = convertView.tag as EstateViewHolder
            // bindGroupItem runs before bindMoreButton, and both run before the inherited notice
            // and title binders.
            bindGroupItem(holder, item)
            bindMoreButton(holder, item)
            bindPreviousSearchNotice(holder, item)
            bindTitleAndPrice(holder, item)
            return convertView
        }
    }

    /**
     * This uses the same flag and fallback as openRoomImage, but the tags are appended rather than
     * replaced, and the request goes by structureId as STRUCTURE.
     */
    override fun bindPagerAdapter(holder: EstateItemViewHolder2, item: PropertyItem, mode: ActionCallback?) {
        // The base binding runs first; after that, images are fetched at most once per item while
        // requests succeed.
        super.bindPagerAdapter(holder, item, mode)
        if (item.isCallRequested) {
            bindImagePager(holder, item, false)
        } else {
            item.isCallRequested = true
            val service = RentAdsApiService(activity, object : ResultCallback2 {
                override fun onResult(group: List<PropertyGroup>?) {
                    // A null group returns with the flag still set, so later binds skip the
                    // request and call bindImagePager with the current tags.
                    if (group == null) return
                    item.isCallRequested = true
                    val first = group.firstOrNull()
                    if (first != null) {
                        item.tags.addAll(first.roomItems)
                    }
                    if (item.tags.isEmpty()) {
                        val photoUrl = item.photoUrlValue
                        if (!photoUrl.isNullOrEmpty()) {
                            item.tags.add(photoUrl)
                        }
                        val imageUrl = item.imageUrl
                        if (!imageUrl.isNullOrEmpty()) {
                            item.tags.add(imageUrl)
                        }
                    }
                    // notify is true here because the tags have just changed.
                    bindImagePager(holder, item, true)
                }

                override fun onFailure(): Boolean {
                    item.isCallRequested = false
                    return false
                }

                override fun onCancel() {
                    item.isCallRequested = false
                }
            })
            // Errors from this request are not shown to the user.
            service.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
            // A null structureId (the building id OrderDraft.build keeps) is sent as an empty id.
            val ids = listOf(item.structureId ?: "")
            service.fetchAds(ids, ContentType.STRUCTURE, true)
        }
    }

    /**
     * Returns true on every call for rental lists.
     */
    override fun isDetailed(): Boolean {
        return true
    }
}
