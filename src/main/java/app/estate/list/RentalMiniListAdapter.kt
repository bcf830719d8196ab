/*
 * Binds one row of a compact rental list. The row has a building header (image, optional commute
 * time, a block of labels, a note asterisk, a review area), up to two inline room rows, and an
 * underlined opener that fetches every room and shows them in a full-screen overlay. getItemView
 * drives each bind: bindItemInfo, then bindRoomList, then bindEstateInfo. bindGroupItem binds one
 * room row and wires its favorite button, selection checkbox, image tap and row tap. State shared
 * across rows: itemMap holds checked rooms keyed by display title, showCheckbox comes from the
 * latest getItemView, and MoreRoomsCallback replaces item.items with the full room list before the
 * overlay's dismiss listener refreshes the list.
 */
package app.estate.list

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.alert.json.RentalParser
import app.telvavia.KuchikomiAreaHolder
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import app.estate.ui.EstateItemViewHolder3
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.estate.ui.RoomViewHolder
import app.listing.CompletionListener
import app.listing.ConditionListener
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.api.RentAdsApiService
import app.endpoints.ContentType
import app.listing.ListViewListener
import app.listing2.OrderDraft
import app.listing2.SearchCondition
import app.search3.ListingApiService
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.toGroupFromEstateInfo
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.TopChildFragment
import org.json.JSONException
import org.json.JSONObject

/**
 * Passes every constructor argument unchanged to RentalListItemAdapter. It overrides only the row
 * layout and the row binding, and adds the room-row handlers.
 */
class RentalMiniListAdapter(
    fragment: TopChildFragment,
    configuration: ListConfig,
    listViewListener: ListViewListener?,
    executeNotifyDataSetChanged: (() -> Unit)?,
    logger: EstateListEventListener?,
    listener: ItemActionListener?,
    groupFooterView: View?
) : RentalListItemAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, listener, groupFooterView) {

    /**
     * Overwritten on every getItemView call and read by bindFavoriteCheckbox. Rows bound later by
     * MoreRoomsCallback therefore use the value from the most recent getItemView call.
     */
    private var showCheckbox: Boolean = true


    override fun inflateItemView(viewGroup: ViewGroup): View {
        // With a null root, the layout_* attributes on the inflated root are not resolved against
        // a parent here.
        return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.estate_list_list_item_rental_mini, null, false)
    }

    override fun getItemView(
        searchCondition: SearchCondition?,
        item: PropertyItem,
        position: Int,
        itemView: View,
        parenView: ViewGroup,
        showCheckbox: Boolean
    ): View? {
        // Items that isSelectable rejects produce no view, so the caller must handle a null
        // return.
        if (!this.isSelectable(item)) return null
        this.pagerContainer = parenView
        // A recycled view already carries its holder in the tag, so the views are looked up only
        // once per inflated row.
        val holder = (itemView.tag as? EstateItemViewHolder3) ?: EstateItemViewHolder3(itemView)
        this.showCheckbox = showCheckbox
        itemView.tag = holder
        val tagHolder = itemView.tag as EstateItemViewHolder3
        // Header labels are bound before the room rows, and bindEstateInfo runs last on the same
        // holder.
        this.bindItemInfo(tagHolder, item)
        this.bindRoomList(tagHolder, item)
        this.bindEstateInfo(tagHolder, item)
        return itemView
    }

    private fun bindItemInfo(holder: EstateItemViewHolder3, item: PropertyItem) {
        // Without an activity nothing in the header is bound, including the image and labels.
        val activity = this.topActivity ?: return
        holder.nameTextView.setText(item.displayName)
        // Shows the first image URI when the list has entries; otherwise shows the bundled
        // no_image drawable.
        if (!ConditionJsonParser.isNullOrEmptyList(item.imageUris)) {
            val uri = Uri.parse(item.imageUris.get(0))
            holder.mainImage.setImageURI(uri, activity)
        } else {
            val fallback = UriUtils.resourceIdToUri(R.drawable.no_image, activity)
            holder.mainImage.setImageURI(fallback, activity)
        }
        val commuteCode = SearchKindType.SEARCH_COMMUTE.code
        val contract = this.contract
        // The commute line appears only when the contract code equals SEARCH_COMMUTE and areaName
        // is non-empty. For example, station "Shibuya" and areaName "15" display "Shibuya 15分".
        if (commuteCode == (contract?.code) && !TextUtils.isEmpty(item.areaName)) {
            holder.commuteArea?.setVisibility(View.VISIBLE)
            val stText = holder.commuteText
            val ct = this.commutingTime
            stText?.setText(ct?.stName + " " + item.areaName + "分")
        } else {
            holder.commuteArea?.setVisibility(View.GONE)
        }
        // Labels are collected in display order: address (if present), structure (always),
        // transport (if photos exist), then building age (if timeZone is set).
        val labels = ArrayList<String>()
        if (!TextUtils.isEmpty(item.owner)) {
            labels.add("所在地: " + item.owner)
        }
        // The structure text is looked up in getStructureTypes() using item.agencyName as the key.
        labels.add("構造: " + PropertyCodes.getStructureTypes().get(item.agencyName).toString())
        val photos = item.photos
        if (!ConditionJsonParser.isNullOrEmptyList(photos)) {
            val photoList = ArrayList<String>()
            // At most the first three photos are read, and entries with an empty source add no
            // line.
            for (i in 0 until Math.min(photos!!.size, 3)) {
                val photo = photos.get(i)
                if (!TextUtils.isEmpty(photo.source)) {
                    var src = photo.source
                    if (src.contains(photo.summary) && src.contains("/")) {
                        // The summary is matched as plain text. Kotlin's split keeps trailing
                        // empty strings, which is why they are trimmed below. Example: summary "X"
                        // and source "A/X B" split into ["A/", " B"], giving "X/A B".
                        var parts = Regex(Regex.escape(photo.summary)).split(src, 0)
                        // Trailing empty segments are dropped before use
                        var last = parts.size
                        // Example: summary "X" and source "A/X" split into ["A/", ""]. The empty
                        // tail is trimmed to ["A/"], detail becomes empty, walk becomes "A", and
                        // the result is "X/A".
                        while (last > 0 && parts.get(last - 1).length == 0) {
                            last--
                        }
                        parts = parts.take(last)
                        val arr = parts.toTypedArray()
                        // When only one part remains, nothing follows the walk text. Every slash
                        // is removed from the first part before the summary is put back in front.
                        val detail = if (arr.size >= 2) arr[1] else ""
                        val walk = arr[0].replace("/", "")
                        src = photo.summary + "/" + walk + detail
                    }
                    photoList.add(src)
                }
            }
            // The transport header sits on its own line, and each route follows on a new line
            // indented by one space.
            labels.add("交通: \n " + TextUtils.join("\n ", photoList))
        }
        if (!TextUtils.isEmpty(item.timeZone)) {
            // The age text is built from timeZone together with roomTypeText.
            labels.add("築年数: " + StringUtils.Formatter.formatYearsOld(item.timeZone, item.roomTypeText))
        }
        // The asterisk shows when any room's layout, station, area or line text contains the note
        // mark recognised by EstateTextFormatter.
        val anyHasNote = item.items.any { room ->
            EstateTextFormatter.containsNoteMark(room.roomLayout) ||
                EstateTextFormatter.containsNoteMark(room.stationName) ||
                EstateTextFormatter.containsNoteMark(room.areaName) ||
                EstateTextFormatter.containsNoteMark(room.stationLine)
        }
        if (anyHasNote) {
            holder.asterisk.setVisibility(View.VISIBLE)
        } else {
            holder.asterisk.setVisibility(View.GONE)
        }
        holder.mainInfo.setText(TextUtils.join("\n", labels))
        // The review area is bound last. A holder without kuchikomiArea returns here, after
        // mainInfo has already been set.
        val holderKuchi = KuchikomiAreaHolder(activity, holder.kuchikomiArea ?: return)
        holderKuchi.bind(item, null)
    }

    /**
     * Shows up to two rooms inline. The "more" opener depends on the segment count of typeLabel,
     * not on how many rooms item.items holds.
     */
    private fun bindRoomList(holder: EstateItemViewHolder3, item: PropertyItem) {
        val activity = this.topActivity ?: return
        // Room one is bound only when a room exists. bindGroupItem makes its root visible, while
        // room two's container is shown or hidden explicitly.
        if (item.items.size >= 1) {
            bindGroupItem(holder.room1Group, item.items.get(0), item)
        }
        if (item.items.size >= 2) {
            bindGroupItem(holder.room2Group, item.items.get(1), item)
            holder.room2.setVisibility(View.VISIBLE)
        } else {
            holder.room2.setVisibility(View.GONE)
        }
        val segCount = StringUtils.Formatter.countSegments(item.typeLabel)
        // Two or fewer segments mean every room already fits inline, so the opener is hidden and
        // no click handler is set.
        if (segCount <= 2) {
            holder.otherPriceOpener.setVisibility(View.GONE)
            return
        }
        holder.otherPriceOpener.setVisibility(View.VISIBLE)
        val openerText = holder.openerText
        val sb = StringBuilder()
        sb.append("もっと見る")
        // Rooms beyond the two shown inline; ten or more is rounded down to tens
        val remaining = segCount - 2
        // A remaining count of 1 to 4 adds no suffix, and 5 to 9 shows "(5+件)". For example, 25
        // segments leave 23 remaining, which shows "(20+件)".
        if (remaining in 5..9) {
            sb.append("(5+件)")
        } else if (remaining >= 10) {
            val rounded = remaining - remaining % 10
            sb.append("(" + rounded + "+件)")
        }
        // Counts checked rooms only after the first two entries of item.items. After the full list
        // has loaded, this covers every room not shown inline.
        var checkedCount = 0
        var skip = 0
        for (room in item.items) {
            if (skip < 2) {
                skip++
            } else if (this.itemMap.containsKey(room.displayTitle)) {
                checkedCount++
            }
        }
        if (checkedCount >= 1) {
            sb.append("(内、" + checkedCount + "件チェック中)")
        }
        val text = sb.toString()
        // The whole opener label, including any count suffixes, is underlined.
        val spannable = Spannable.Factory.getInstance().newSpannable(text)
        val underline = UnderlineSpan()
        spannable.setSpan(underline, 0, text.length, spannable.getSpanFlags(underline))
        openerText.setText(spannable, TextView.BufferType.SPANNABLE)
        // The listener is reset on every bind, so it always captures the item currently bound to
        // this row.
        holder.otherPriceOpener.setOnClickListener { view ->
            onMoreRoomsClick(this, activity, item, view)
        }
    }

    companion object {
        internal fun onMoreRoomsClick(adapter: RentalMiniListAdapter, topActivity: TopActivity, item: PropertyItem, view: View) {
            // Clicks that arrive after the fragment has detached are ignored before any log or
            // dialog.
            if (!adapter.fragment.isAdded) return
            AnalyticsLogger.sendScreenLog(topActivity, adapter.listKind, "estlist", "more", "0", null)
            // The request dialog is shown before the request; MoreRoomsCallback dismisses it on
            // success, on an empty result and on failure.
            adapter.showRequestDialog()
            val callback = MoreRoomsCallback(adapter, topActivity, item)
            // The room list is requested only when the item's listingId equals the RENTAL type.
            if (EstateCategory.RENTAL.type == item.listingId) {
                val service = ListingApiService(topActivity)
                service.requestByStructure(item, null, callback)
            }
        }

        internal fun showEstateSummary(adapter: RentalMiniListAdapter, item: PropertyItem, detail: RoomDetail, activity: TopActivity, view: View) {
            var logger = adapter.logger
            logger?.onItemSelected(adapter.listKind, null, item, detail)
            // Dismissing the overlay first lets this handler also serve rows inside the more-rooms
            // overlay before the detail screen replaces the fragment.
            activity.dismissOverlay()
            // Null group, building and room ids become empty strings for newInstance.
            val groupId = detail.secondaryLabel ?: ""
            val title = detail.displayTitle
            val buildingId = detail.listingId ?: ""
            val roomId = detail.roomId ?: ""
            val fragment = EstateDetailFragment4.newInstance(groupId, title, buildingId, roomId, false, false, true, AnalyticsLogger.DisplayMode.LIST)
            FragmentNavigator.replaceFragment(activity, fragment, null, true)
        }

        /**
         * Toggles the room's selection in itemMap, keyed by display title, and recolors the
         * checkbox text directly instead of rebinding. A room is added only when checkRequestLimit
         * returns true. The logger receives "1" on add and "2" on remove. Button visibility is
         * updated after any non-empty-label click, even when the limit blocks an add.
         */
        private fun onFavoriteCheckboxClick(label: String, adapter: RentalMiniListAdapter, holder: RoomViewHolder, topActivity: TopActivity, detail: RoomDetail, view: View) {
            if (label.length == 0) return
            val checkboxText = holder.checkboxText ?: return
            if (adapter.itemMap.containsKey(label)) {
                checkboxText.setTextColor(ContextCompat.getColor(topActivity, R.color.favorite_checkbox_off_color))
                adapter.itemMap.remove(label)
                adapter.logger?.onFavoriteChanged(adapter.listKind, "2", EstateCategory.RENTAL)
            } else if (adapter.checkRequestLimit()) {
                checkboxText.setTextColor(ContextCompat.getColor(topActivity, R.color.favorite_checkbox_on_color))
                adapter.itemMap.put(label, EstateMapper.toEstateInfoFromGroup(detail))
                adapter.logger?.onFavoriteChanged(adapter.listKind, "1", EstateCategory.RENTAL)
            }
            adapter.updateButtonGroupVisibility()
        }

        /**
         * Empty handler; the dialog closes through its own button handling.
         */
        private fun onDialogPositiveClick(dialog: DialogInterface, which: Int) {}

        /**
         * detail.isChecked, synced by bindFavoriteArea from the stored favorites, decides whether
         * this click adds or removes the favorite.
         */
        private fun onFavoriteButtonClick(adapter: RentalMiniListAdapter, detail: RoomDetail, topActivity: TopActivity, item: PropertyItem, view: View) {
            if (!adapter.fragment.isAdded) return
            if (!detail.isChecked) {
                // When the favorites are full, a notice dialog is registered with the session
                // manager and the room stays unchanged.
                if (adapter.favoriteManager.isFull()) {
                    val builder = AlertDialog.Builder(topActivity)
                    builder.setTitle("お気に入り登録")
                    builder.setMessage(NoticeTexts.getFavoriteLimit())
                    builder.setPositiveButton("閉じる", DialogInterface.OnClickListener { dialog, which ->
                        onDialogPositiveClick(dialog, which)
                    })
                    val dialog = builder.show()
                    topActivity.loginSessionManager.register(dialog)
                    return
                }
                val l = adapter.logger
                l?.onCommentRequested(adapter.listKind, null, detail.listingId, item, detail)
                FavoriteHelper.addFromGroup(topActivity, detail)
                detail.isChecked = true
                SearchViewHelper.updateReviewCounter(topActivity)
                // A successful add also refreshes the review counter and plays the footer
                // animation; a removal does neither.
                adapter.showFooterAnimation()
            } else {
                FavoriteHelper.removeGroup(topActivity, detail)
                detail.isChecked = false
            }
            // The button icons follow the final isChecked value in every branch that does not
            // return early.
            adapter.updateFavoriteState(view, detail.isChecked)
        }

        private fun onPriceAreaClick(adapter: RentalMiniListAdapter, item: PropertyItem, detail: RoomDetail, view: View) {
            if (!adapter.fragment.isAdded) return
            adapter.logger?.onItemAction(adapter.listKind, item, detail)
            // The room is converted to an estate record so loadLocation can fill its images and
            // open the preview.
            adapter.loadLocation(EstateMapper.toEstateInfoFromGroup(detail))
        }
    }

    /**
     * Opens the image preview of a room, loading its images once first; the preview's detail
     * button opens the room's detail on its images.
     */
    private fun loadLocation(room: PropertyItem) {
        val activity = this.topActivity ?: return
        // Opens the detail in IMG display mode, mapping the record back to a group to get its ids;
        // null ids become empty strings.
        val onDetail = {
            AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "img_dtl", "0", null)
            val group = EstateMapper.toGroupFromEstateInfo(room)
            val fragment = EstateDetailFragment4.newInstance(group.subtitle ?: "", group.displayTitle, group.layout ?: "", group.updatedAt ?: "", false, false, true, AnalyticsLogger.DisplayMode.IMG)
            FragmentNavigator.replaceFragment(activity, fragment, null, true)
        }
        // Once a request has been sent for this record, later taps show the preview right away
        // without fetching again.
        if (room.isCallRequested) {
            SearchViewHelper.showImagePreview(activity, room, onDetail)
            return
        }
        // The flag is set before the request and cleared on failure or cancel, so a later tap can
        // retry. Fetches by room.name (empty when null), using the AD content type when isAdId
        // accepts the name.
        room.isCallRequested = true
        RentAdsApiService(activity, object : ResultCallback2 {
            override fun onResult(result: List<PropertyGroup>?) {
                // A null or empty result shows no preview and leaves the flag set.
                val first = result?.firstOrNull() ?: return
                room.tags.clear()
                room.tags.addAll(first.roomItems)
                // When the response has no room images, the existing imageUrl becomes the only
                // tag. This check runs before imageUrl is overwritten below.
                if (room.tags.isEmpty() && !room.imageUrl.isNullOrEmpty()) room.tags.add(room.imageUrl!!)
                room.photoUrlValue = first.thumbnailUrl
                room.imageUrl = first.imageUrl
                SearchViewHelper.showImagePreview(activity, room, onDetail)
            }

            override fun onFailure(): Boolean {
                room.isCallRequested = false
                return false
            }

            override fun onCancel() {
                room.isCallRequested = false
            }
        }).fetchAds(listOf(room.name ?: ""), if (StringUtils.isAdId(room.name)) ContentType.AD else ContentType.PROPERTY, true)
    }

    private fun bindGroupItem(holder: RoomViewHolder, detail: RoomDetail, item: PropertyItem) {
        val activity = this.topActivity ?: return
        // A holder missing either the normal or the custom container is left unbound, including
        // its click handlers.
        val normalItem = holder.normalItem ?: return
        val customItem = holder.customItem ?: return
        normalItem.setVisibility(View.VISIBLE)
        customItem.setVisibility(View.GONE)
        holder.infoLabel?.let { label ->
            val parts = ArrayList<String>()
            // Null and empty parts are skipped. For example, "2LDK", "" and "3F" join to "2LDK
            // 3F".
            val candidates = listOf(detail.shortTitle, detail.floorNumber, detail.subtitle2)
            for (s in candidates) {
                if (s != null && s.length > 0) {
                    parts.add(s)
                }
            }
            label.setText(TextUtils.join(" ", parts))
        }
        // Recomputed on every bind from searchManager, and then used by the new-badge icon
        // together with the favorite and required-value flags.
        detail.isVisible = this.searchManager.hasEntry(detail.station, detail.photoUrls)
        SearchViewHelper.setNewBadgeIcon(holder.newReadIcon, detail.isVisible, detail.isFavorite, detail.hasRequiredValue())
        if (detail.imageUrls.contains("lo")) {
            holder.forWomanIcon?.setVisibility(View.VISIBLE)
        } else {
            holder.forWomanIcon?.setVisibility(View.GONE)
        }
        holder.onlineIcon?.setVisibility(View.GONE)
        // The online icon shows when any detail key matches code "co", "pv" or "in", checked
        // through isCode.
        for (kv in detail.detailItems) {
            if (StringUtils.Formatter.isCode(kv.key, "co") || StringUtils.Formatter.isCode(kv.key, "pv") || StringUtils.Formatter.isCode(kv.key, "in")) {
                holder.onlineIcon?.setVisibility(View.VISIBLE)
                break
            }
        }
        // The icon area follows the online icon's visibility. If the holder has no online icon,
        // the comparison is not GONE, so the area is shown.
        if (holder.onlineIcon?.getVisibility() == View.GONE) {
            holder.roomIconArea?.setVisibility(View.GONE)
        } else {
            holder.roomIconArea?.setVisibility(View.VISIBLE)
        }
        holder.priceLabel?.setText(detail.roomLayout)
        val stationName = detail.stationName
        holder.manageLabel?.let { mgmt ->
            val text = stationName ?: ""
            mgmt.setText(text)
            // Non-empty text that lacks "なし" gets the highlight color; empty text or text
            // containing "なし" stays black. The same rule applies to all three labels.
            val textColor = if (text.length > 0 && !text.contains("なし")) R.color.count_back_ground_color else R.color.text_black_color
            mgmt.setTextColor(ContextCompat.getColor(activity, textColor))
        }
        val areaName = detail.areaName
        holder.depositLabel?.let { dep ->
            val text = areaName ?: ""
            dep.setText(text)
            val textColor = if (text.length > 0 && !text.contains("なし")) R.color.count_back_ground_color else R.color.text_black_color
            dep.setTextColor(ContextCompat.getColor(activity, textColor))
        }
        val stationLine = detail.stationLine
        holder.keyLabel?.let { keyLabel ->
            val text = stationLine ?: ""
            keyLabel.setText(text)
            val textColor = if (text.length > 0 && !text.contains("なし")) R.color.count_back_ground_color else R.color.text_black_color
            keyLabel.setTextColor(ContextCompat.getColor(activity, textColor))
        }
        holder.layoutImage?.let { layoutImage ->
            if (!TextUtils.isEmpty(detail.title)) {
                // The layout image loads from detail.title when it is set and falls back to
                // no_image. Tapping it opens the image preview.
                layoutImage.setImageURI(detail.title)
            } else {
                layoutImage.setActualImageResource(R.drawable.no_image)
            }
            layoutImage.setOnClickListener { view ->
                onPriceAreaClick(this, item, detail, view)
            }
        }
        // Favorite icons are synced before the checkbox, and the row tap opens the room's detail
        // screen.
        bindFavoriteArea(holder, detail, item)
        bindFavoriteCheckbox(holder, detail)
        holder.rootView.setOnClickListener { view ->
            showEstateSummary(this, item, detail, activity, view)
        }
        holder.rootView.setVisibility(View.VISIBLE)
    }

    /**
     * Syncs detail.isChecked with the stored favorites on every bind, so the button handler acts
     * on current state. INVISIBLE keeps both icons' space reserved.
     */
    private fun bindFavoriteArea(holder: RoomViewHolder, detail: RoomDetail, item: PropertyItem) {
        val activity = this.topActivity ?: return
        val favoriteOn = holder.favoriteOn ?: return
        val favoriteOff = holder.favoriteOff ?: return
        if (FavoriteHelper.isGroupFavorite(activity, detail)) {
            favoriteOn.setVisibility(View.VISIBLE)
            favoriteOff.setVisibility(View.INVISIBLE)
            detail.isChecked = true
        } else {
            favoriteOn.setVisibility(View.INVISIBLE)
            favoriteOff.setVisibility(View.VISIBLE)
            detail.isChecked = false
        }
        holder.favoriteButtonArea?.setOnClickListener { view ->
            onFavoriteButtonClick(this, detail, activity, item, view)
        }
    }

    private fun bindFavoriteCheckbox(holder: RoomViewHolder, detail: RoomDetail) {
        val activity = this.topActivity ?: return
        // The room's display title key; the click handler ignores an empty one.
        val label = detail.displayTitle
        val checkboxText = holder.checkboxText ?: return
        // The checkbox text's parent layout is passed to hideView along with showCheckbox from the
        // latest getItemView.
        val checkboxLayout = checkboxText.getParent() as? View
        hideView(checkboxLayout, this.showCheckbox)
        // Color reflects whether the display title is in itemMap. The click handler reuses the
        // same label.
        if (this.itemMap.containsKey(label)) {
            checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_on_color))
        } else {
            checkboxText.setTextColor(ContextCompat.getColor(activity, R.color.favorite_checkbox_off_color))
        }
        checkboxText.setOnClickListener { view ->
            onFavoriteCheckboxClick(label, this, holder, activity, detail, view)
        }
    }

    // Shows every room of the building in an overlay once the room list has loaded
    internal class MoreRoomsCallback(
        private val adapter: RentalMiniListAdapter,
        private val activity: TopActivity,
        private val item: PropertyItem
    ) : ConditionListener {
        override fun onSuccess(json: JSONObject?) {
            var summaries: List<OrderDraft>? = ArrayList()
            // A null response is parsed as an empty object. A JSONException leaves the list empty,
            // which dismisses the dialog below.
            try {
                summaries = RentalParser.parseSummaries(json ?: JSONObject())
            } catch (e: JSONException) {}
            if (summaries == null || summaries.isEmpty()) {
                adapter.dismissRequestDialog()
                return
            }
            // Only the first summary is shown.
            val summary = summaries.get(0)
            val layoutView = adapter.layoutInflater.inflate(R.layout.estate_list_list_item_rental_mini_more, null)
            val bgColor = ContextCompat.getColor(activity, R.color.image_viewer_background_color)
            layoutView.setBackgroundColor(bgColor)
            // The no-op listener makes the overlay root clickable, so taps on its background are
            // handled here instead of reaching views behind it.
            layoutView.setOnClickListener { view -> onPreviewClick(view) }
            val preview = layoutView.findViewById<View>(R.id.preview_estate)
            val closeBtn = layoutView.findViewById<TextView>(R.id.preview_header_close)
            closeBtn.setOnClickListener { view ->
                onPreviewClose(activity, view)
            }
            val nameView = preview.findViewById<TextView>(R.id.nameTextView)
            nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            nameView.setText(summary.owner)
            // The rating, address and image groups of the reused header layout are hidden.
            preview.findViewById<LinearLayout>(R.id.rating_layout).setVisibility(View.GONE)
            preview.findViewById<View>(R.id.group_address).setVisibility(View.GONE)
            preview.findViewById<View>(R.id.group_image).setVisibility(View.GONE)
            val asterisk = preview.findViewById<TextView>(R.id.estate_list_asterisk)
            val anyHasNote = summary.items.any { item -> EstateTextFormatter.containsNoteMark(item.duration) || EstateTextFormatter.containsNoteMark(item.size) || EstateTextFormatter.containsNoteMark(item.reference) || EstateTextFormatter.containsNoteMark(item.hint) }
            if (anyHasNote) {
                asterisk.setVisibility(View.VISIBLE)
            } else {
                asterisk.setVisibility(View.GONE)
            }
            val priceGroup = preview.findViewById<LinearLayout>(R.id.group_price)
            // The old child views and item.items are both cleared. Each order item is then built
            // into a room, stored back on the item and bound as a full room row, so item.items
            // ends up holding every room.
            priceGroup.removeAllViews()
            this.item.items.clear()
            val count = summary.items.size
            for (i in 0 until count) {
                val orderItem = summary.items.get(i)
                val childView = adapter.layoutInflater.inflate(R.layout.estate_list_list_item_rental_room, null)
                priceGroup.addView(childView)
                val priceDetail = orderItem.build()
                this.item.items.add(priceDetail)
                val childHolder = RoomViewHolder(childView)
                adapter.bindGroupItem(childHolder, priceDetail, this.item)
            }
            // The dismiss listener is set before the overlay is shown. When the overlay closes it
            // calls notifyDataSetChanged, so the list row rebinds from the updated item.
            activity.setOverlayDismissListener(PreviewRefreshCallback(adapter))
            activity.showTopOverlay(layoutView, -1, -1, 0, 0)
            adapter.dismissRequestDialog()
        }

        /**
         * On failure the dialog is dismissed and item.items is left unchanged.
         */
        override fun onFailure(error: OkHttpCommonManager.Result?) {
            adapter.dismissRequestDialog()
        }

        /**
         * Rebinds the list once the overlay has been dismissed, so the row shows the loaded rooms.
         */
        internal class PreviewRefreshCallback(private val adapter: RentalMiniListAdapter) : CompletionListener {
            override fun onComplete() {
                // Triggers getItemView again, so the row rebinds from the room list loaded into
                // item.items.
                adapter.notifyDataSetChanged()
            }
        }

        companion object {
            /**
             * Deliberately empty; it exists only as the overlay root's click handler.
             */
            fun onPreviewClick(view: View) {}
            fun onPreviewClose(activity: TopActivity, view: View) {
                // Closes the overlay, the same way the row click handler closes it before opening
                // the detail screen.
                activity.dismissOverlay()
            }
        }
    }
}
