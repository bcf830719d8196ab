/*
 * Renders the rows of a property search list. Each row is either a special row, chosen from the
 * entry's flags, or a compact card that createItemView fills through a fixed chain of bind
 * helpers. Each room inside a card is drawn by bindGroupItem, which also wires the favorite,
 * checkbox, image and row clicks to handlers in the companion object. Those handlers share state
 * with the fragment: its busy flag, its wait dialog and its selectedItems map, keyed by groupKey
 * or roomKey. Two network paths run from a card. openRoomImage fetches photos once per entry, and
 * the "more" opener loads every room into a top overlay whose dismissal refreshes the list.
 */
package app.estate.ui

import android.app.AlertDialog
import android.graphics.Typeface
import android.net.Uri
import android.text.Spannable
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.search3.ListingApiService
import app.api.RentAdsApiService
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.SearchKindType
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.EstateListFragment
import app.listing.CompletionListener
import app.listing.ConditionListener
import app.listing.ListViewListener
import app.listing.ResultCallback2
import app.listing2.PropertyGroup
import app.listing2.OrderDraft
import org.json.JSONException
import org.json.JSONObject
import app.alert.json.RentalParser
import app.util2.AnalyticsLogger
import app.util2.ConditionJsonParser
import app.util2.EstateFormatter
import app.util2.EstateMapper
import app.util2.toEstateInfoFromGroup
import app.util2.toGroupFromEstateInfo
import app.util2.EstateTextFormatter
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.telvavia.KuchikomiAreaHolder

/**
 * Open so subclasses can extend it; bindPriceText is protected for the same reason.
 */
open class EstateListAdapter3(
    activity: TopActivity,
    fragment: EstateListFragment,
    listViewListener: ListViewListener
) : RentListAdapter(activity, fragment, listViewListener) {

    /**
     * The flag checks run in a fixed order, and the first one that matches decides the row type,
     * so an entry with several flags set gets only the earliest view.
     */
    override fun createItemView(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        // Runs before any branch, so every row type, special rows included, gets the pager
        // container set.
        setPagerContainer(parent)
        // A null item becomes a fresh enabled PropertyItem, which falls through to the compact
        // card unless one of its flags is set.
        val property = getItem(position) ?: PropertyItem().apply { isEnabled = true }
        property.sortOrder = position
        if (property.isFavorite) {
            return createEmgView(parent, convertView)
        }
        if (property.isExcluded) {
            return createLoadingView(parent)
        }
        if (property.footerItem) {
            return createFooterView()
        }
        // A non-empty lineTextValue takes priority over children, so such an entry never shows the
        // bulk-inquiry row.
        if (StringUtils.countOf(property.lineTextValue) > 0) {
            return createRegionalMigrationView(parent, property)
        }
        if (property.hasChildren()) {
            return createBulkInquiryView(parent, property)
        }
        // A recycled view is reused only if it carries this holder type and is still attached.
        // Special rows use other tags and fall back to a fresh inflate, so a cast failure on the
        // next line is avoided.
        val view = if (convertView == null || convertView.tag !is EstateItemViewHolder3 || !convertView.isAttachedToWindow) {
            val v = inflater.inflate(MINI_LAYOUT, parent, false)
            v.tag = EstateItemViewHolder3(v)
            v
        } else convertView
        val holder = view.tag as EstateItemViewHolder3
        // The binds overwrite separate parts of the holder, so a reused view is fully refreshed
        // for the new entry.
        bindMiniItem(holder, property)
        bindPriceRooms(holder, property)
        bindPreviousSearchNotice(holder, property)
        bindPriceText(holder, property)
        return view
    }

    /**
     * Fills the header part of the card: name, first photo, commute line, multi-line detail text,
     * note asterisk and the kuchikomi area.
     */
    private fun bindMiniItem(holder: EstateItemViewHolder3, property: PropertyItem) {
        holder.nameTextView.text = property.displayName
        val images = property.photoUrls
        if (ConditionJsonParser.isNullOrEmptyList(images)) {
            // A null or empty photo list shows the no_image drawable, converted to a Uri so the
            // same setter can be used.
            holder.mainImage.setImageURI(UriUtils.resourceIdToUri(R.drawable.no_image, activity), activity)
        } else {
            holder.mainImage.setImageURI(Uri.parse(images[0]), activity)
        }
        // The commute line appears only for commute searches with a non-empty areaName; for
        // example station "A" and areaName "15" give "A 15分".
        if (SearchKindType.SEARCH_COMMUTE.code == intentManager.searchKind?.code && !TextUtils.isEmpty(property.areaName)) {
            holder.commuteArea?.visibility = View.VISIBLE
            holder.commuteText?.text = intentManager.commutingTime?.stName + " " + property.areaName + "分"
        } else {
            holder.commuteArea?.visibility = View.GONE
        }
        // Collected lines are joined with newlines into mainInfo at the end of the method.
        val detailLines = mutableListOf<String>()
        if (!TextUtils.isEmpty(property.owner)) {
            val location = property.owner!!
            detailLines.add("所在地: $location")
        }
        // Added on every bind; the structure label is looked up in the structure-type map using
        // agencyName as the key.
        detailLines.add("構造: ${PropertyCodes.getStructureTypes()[property.agencyName]}")
        if (!ConditionJsonParser.isNullOrEmptyList(property.photos)) {
            val transportList = mutableListOf<String>()
            // At most three transport lines are shown
            for (idx in property.photos!!.indices) {
                if (idx >= 3) break
                val st = property.photos!![idx]
                if (!TextUtils.isEmpty(st.source)) {
                    var text = st.source
                    // The line name (summary) is moved to the front. It is matched as plain
                    // text. For example, text "東口/A駅" with summary "A" splits into "東口/" and "駅"
                    // and becomes "A/東口駅".
                    if (text.contains(st.summary) && text.contains("/")) {
                        val parts = Regex(Regex.escape(st.summary)).split(text, 0).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // When summary ends the text, the trailing empty part is dropped and the
                        // station part is left blank.
                        val station = if (parts.size >= 2) parts[1] else ""
                        val dir = parts[0].replace("/", "")
                        text = st.summary + "/" + dir + station
                    }
                    transportList.add(text)
                }
            }
            // Each transport entry goes on its own line after a one-space indent, for example "交通:
            // \n A/東口駅\n B駅".
            detailLines.add("交通: \n " + TextUtils.join("\n ", transportList))
        }
        if (!TextUtils.isEmpty(property.timeZone)) {
            // The build-age line is added only when timeZone is non-empty, and roomTypeText is
            // passed along to the formatter.
            detailLines.add("築年数: ${StringUtils.formatYearsOld(property.timeZone, property.roomTypeText)}")
        }

        // The asterisk is shown if any room has a note mark in its layout, station, area or line
        // text; this is the same test the preview overlay uses.
        val hasNote = property.items.any {
            EstateTextFormatter.containsNoteMark(it.roomLayout) ||
                    EstateTextFormatter.containsNoteMark(it.stationName) ||
                    EstateTextFormatter.containsNoteMark(it.areaName) ||
                    EstateTextFormatter.containsNoteMark(it.stationLine)
        }
        holder.asterisk.visibility = if (hasNote) View.VISIBLE else View.GONE

        holder.mainInfo.text = TextUtils.join("\n", detailLines)
        // A holder without a kuchikomi area returns here; this is the last step, so nothing else
        // is skipped.
        KuchikomiAreaHolder(activity, holder.kuchikomiArea ?: return).bind(property, null)
    }

    /**
     * Shows the first two rooms inline, hiding the second slot when there are fewer than two, and
     * sets up the "more" opener when roomCountText parses above 2.
     */
    private fun bindPriceRooms(holder: EstateItemViewHolder3, property: PropertyItem) {
        if (property.items.size >= 1) {
            bindGroupItem(holder.room1Group, property.items[0])
        }
        if (property.items.size >= 2) {
            bindGroupItem(holder.room2Group, property.items[1])
            holder.room2.visibility = View.VISIBLE
        } else {
            holder.room2.visibility = View.GONE
        }
        if (StringUtils.toIntOrDefault(property.roomCountText) <= 2) {
            holder.otherPriceOpener.visibility = View.GONE
            return
        }
        holder.otherPriceOpener.visibility = View.VISIBLE
        val manyText = holder.openerText
        val sb = StringBuilder().append("もっと見る")
        // Rooms beyond the two shown inline, rounded down to tens
        val remaining = StringUtils.toIntOrDefault(property.roomCountText) - 2
        // With remaining from 1 to 4 no count is added; 7 gives "(5+件)", and 25 gives 25 - 5 =
        // "(20+件)".
        if (remaining in 5..9) sb.append("(5+件)") else if (remaining >= 10) {
            sb.append("(${remaining - remaining % 10}+件)")
        }
        var checkedCount = 0
        // Only rooms from index 2 onward are counted, because those are the ones hidden behind
        // "more". They are matched by the same key the checkbox stores.
        for (i in 2 until property.items.size) {
            val r = property.items[i]
            if (fragment.selectedItems.containsKey((if (r.photoUrls.size > 1) r.groupKey else r.roomKey) ?: "")) checkedCount++
        }
        // The checked suffix appears only when at least one hidden room is selected, for example
        // "もっと見る(20+件)(内、2件チェック中)".
        if (checkedCount >= 1) sb.append("(内、${checkedCount}件チェック中)")
        val text = sb.toString()
        // The whole label, counts included, is underlined so it reads as a link.
        val spannableString = Spannable.Factory.getInstance().newSpannable(text)
        val underlineSpan = UnderlineSpan()
        spannableString.setSpan(underlineSpan, 0, text.length,
            spannableString.getSpanFlags(underlineSpan)
        )
        manyText.setText(spannableString, TextView.BufferType.SPANNABLE)
        // Tapping the opener loads the full room list into an overlay through onRentalItemClick.
        holder.otherPriceOpener.setOnClickListener { v -> onRentalItemClick(this, property, v) }
    }

    /**
     * Sets the holder's banner, date and note texts; the note depends on the property category.
     */
    protected fun bindPriceText(holder: EstateItemViewHolder3, property: PropertyItem) {
        holder.bannerText = property.displayName
        holder.dateText = property.lineText
        if (property.type == EstateCategory.NEW_APARTMENT.type) {
            holder.noteText = EstateTextFormatter.formatDateOr(property.newApartmentSummary, "")
        } else if (property.type == EstateCategory.RENTAL.type) {
            // For rentals the first room's rentText is used, or detailUrl when there are no rooms;
            // a null result becomes an empty string.
            val text = (if (property.items.isNotEmpty()) property.items.first().rentText else property.detailUrl) ?: ""
            holder.noteText = if (property.items.isNotEmpty()) {
                // A single room gets a leading space, while two or more get "～" to mark a range
                // starting from the first room's rent.
                if (property.items.size <= 1) " " + StringUtils.format(text) else "～" + StringUtils.format(text)
            } else {
                " " + StringUtils.format(text)
            }
        } else {
            holder.noteText = EstateTextFormatter.formatDateOr(property.detailUrl, "")
        }
    }

    /**
     * Binds one room row. It returns without changes if the holder lacks normalItem or customItem.
     * It is called both for inline rooms and for every row in the preview overlay.
     */
    private fun bindGroupItem(grp: RoomViewHolder, rm: RoomDetail) {
        val normalItem = grp.normalItem ?: return
        val customItem = grp.customItem ?: return
        normalItem.visibility = View.VISIBLE
        customItem.visibility = View.GONE
        grp.infoLabel?.let { infoLabel ->
            val sb = ArrayList<CharSequence>()
            // Null or empty parts are skipped before joining with spaces, so shortTitle "A", floor
            // null and subtitle "B" give "A B".
            listOf(rm.shortTitle, rm.floorNumber, rm.subtitle2).forEach {
                if (it != null && it.isNotEmpty()) sb.add(it)
            }
            infoLabel.text = TextUtils.join(" ", sb)
        }
        // isChecked is recomputed from listSettings on every bind, and the new badge uses it
        // together with the favorite and required-value states.
        rm.isChecked = listSettings.hasEntry(rm.groupKey, rm.photoUrls)
        SearchViewHelper.setNewBadgeIcon(grp.newReadIcon, rm.isChecked, rm.isFavorite, rm.hasRequiredValue())
        // The view-count key is groupKey when the room has more than one photo, otherwise roomId;
        // the checkbox uses roomKey in that second case instead.
        val groupKey = if (rm.photoUrls.size > 1) rm.groupKey else rm.roomId
        rm.sortOrder = listSettings.getViewCount(groupKey)
        // An imageCount of 0 hides both the count area and the seen balloon; any other value shows
        // the formatted count.
        when (rm.imageCount) {
            0 -> {
                grp.viewCountArea?.visibility = View.GONE
                grp.seenBalloon?.visibility = View.GONE
            }
            else -> {
                grp.viewCountArea?.visibility = View.VISIBLE
                grp.viewCountArea?.let {
                    it.clearEndMargin(rm.imageCount)
                }
                grp.viewCountText?.text = EstateFormatter.formatViewCount(rm.imageCount)
                grp.seenBalloon?.visibility = if (rm.isHighlighted) View.VISIBLE else View.GONE
            }
        }
        if (rm.imageUrls.contains("lo")) grp.onlineIcon?.visibility = View.VISIBLE else grp.onlineIcon?.visibility = View.GONE
        // Reset to GONE first so a recycled row does not keep a stale icon; it turns visible on
        // the first detail key matching "co", "pv" or "in".
        grp.newReadIcon?.visibility = View.GONE
        for (detail in rm.detailItems) {
            if (StringUtils.isIn(detail.key, "co") || StringUtils.isIn(detail.key, "pv") || StringUtils.isIn(detail.key, "in")) {
                grp.newReadIcon?.visibility = View.VISIBLE
                break
            }
        }
        // If newReadIcon is null, its visibility compares unequal to GONE, so the icon area is
        // shown.
        if (grp.newReadIcon?.visibility == View.GONE) grp.roomIconArea?.visibility = View.GONE else grp.roomIconArea?.visibility = View.VISIBLE
        grp.priceLabel?.text = rm.roomLayout
        grp.keyLabel?.let {
            val text = rm.stationName ?: ""
            it.text = text
            // Non-empty text without "なし" gets the highlight color, while empty text or text
            // containing "なし" stays black; the deposit and management labels follow the same rule.
            it.setTextColor(ContextCompat.getColor(activity, if (text.isNotEmpty() && !text.contains("なし")) R.color.count_back_ground_color else R.color.text_black_color))
        }
        grp.depositLabel?.let {
            val text = rm.areaName ?: ""
            it.text = text
            it.setTextColor(ContextCompat.getColor(activity, if (text.isNotEmpty() && !text.contains("なし")) R.color.count_back_ground_color else R.color.text_black_color))
        }
        grp.manageLabel?.let {
            val text = rm.stationLine ?: ""
            it.text = text
            it.setTextColor(ContextCompat.getColor(activity, if (text.isNotEmpty() && !text.contains("なし")) R.color.count_back_ground_color else R.color.text_black_color))
        }
        grp.layoutImage?.apply {
            // rm.title is used as the floor-plan image source, with no_image when it is empty.
            if (!TextUtils.isEmpty(rm.title)) setImageURI(rm.title) else setActualImageResource(R.drawable.no_image)
            setOnClickListener { v -> onRoomImageClick(this@EstateListAdapter3, rm, v) }
        }
        bindFavoriteState(grp, rm)
        bindSelectCheckbox(grp, rm)
        // Tapping anywhere else on the row opens the room detail through onCostClick.
        grp.rootView.setOnClickListener { v -> onCostClick(this@EstateListAdapter3, rm, v) }
        grp.rootView.visibility = View.VISIBLE
    }

    /**
     * The key is groupKey for multi-photo rooms, otherwise roomKey, and an empty string when null.
     * onCheckboxClick ignores empty keys, and bindPriceRooms counts hidden selections with the
     * same key.
     */
    private fun bindSelectCheckbox(holder: RoomViewHolder, room: RoomDetail) {
        val key = (if (room.photoUrls.size > 1) room.groupKey else room.roomKey) ?: ""
        val color = if (fragment.selectedItems.containsKey(key)) R.color.favorite_checkbox_on_color else R.color.favorite_checkbox_off_color
        holder.checkboxText?.setTextColor(ContextCompat.getColor(activity, color))
        holder.checkboxText?.setOnClickListener { v -> onCheckboxClick(key, this, holder, room, v) }
    }

    /**
     * Re-reads the stored favorite state on every bind and copies it into room.isFavorite, so
     * onFavoriteClick toggles from the stored value. INVISIBLE keeps the unused icon's space in
     * the layout.
     */
    private fun bindFavoriteState(holder: RoomViewHolder, room: RoomDetail) {
        val favoriteOn = holder.favoriteOn
        val favoriteOff = holder.favoriteOff
        if (FavoriteHelper.isGroupFavorite(activity, room)) {
            favoriteOn?.visibility = View.VISIBLE
            favoriteOff?.visibility = View.INVISIBLE
            room.isFavorite = true
        } else {
            favoriteOn?.visibility = View.INVISIBLE
            favoriteOff?.visibility = View.VISIBLE
            room.isFavorite = false
        }
        holder.favoriteButtonArea?.setOnClickListener { v -> onFavoriteClick(this, room, v) }
    }

    /**
     * Logs the event, closes any overlay, maps the entry to a group and opens the detail screen in
     * image mode; null keys are passed as empty strings.
     */
    private fun showImageDetail(property: PropertyItem) {
        AnalyticsLogger.sendScreenLog(activity, listKind, "estlist", "img_dtl", "0", null)
        activity.dismissOverlay()
        val group = EstateMapper.toGroupFromEstateInfo(property)
        FragmentNavigator.replaceFragment(
            activity,
            EstateDetailFragment4.newInstance(
                group.roomKey ?: "",
                group.displayTitle,
                group.code ?: "",
                group.subtext ?: "",
                false, false, true,
                AnalyticsLogger.DisplayMode.IMG
            ),
            null, true
        )
    }

    /**
     * The first tap sets isCallRequested and starts the photo fetch, and the callback then shows
     * the preview. Later taps show the preview directly from the stored photos. The flag is set
     * before the request, so repeat taps do not start a second fetch while one is pending.
     */
    private fun openRoomImage(property: PropertyItem) {
        if (property.isCallRequested) {
            SearchViewHelper.showImagePreview(activity, property) { showImageDetail(property) }
        } else {
            property.isCallRequested = true
            RentAdsApiService(activity, EstateSearchCallback(property, this))
                .fetchAds(listOf(property.idText ?: ""), if (StringUtils.isAd(property.idText ?: "")) ContentType.AD else ContentType.PROPERTY, true)
        }
    }

    /**
     * Holds the entry and adapter so the fetch result can fill the entry's photos and open the
     * preview.
     */
    private class EstateSearchCallback(
        private val property: PropertyItem,
        private val adapter: EstateListAdapter3
    ) : ResultCallback2 {
        /**
         * A null result clears the flag so the next tap retries. Otherwise the first group's photo
         * list replaces the entry's photos. If that leaves none, roomLayout and imageUrl are added
         * when non-empty before the preview opens.
         */
        override fun onResult(groups: List<PropertyGroup>?) {
            if (groups == null) {
                property.isCallRequested = false
                return
            }
            property.isCallRequested = true
            groups.firstOrNull()?.let {
                property.photoUrls.clear()
                property.photoUrls.addAll(it.photoList)
            }
            if (property.photoUrls.isEmpty()) {
                val room = property.roomLayout
                if (!room.isNullOrEmpty()) property.photoUrls.add(room)
                val image = property.imageUrl
                if (!image.isNullOrEmpty()) property.photoUrls.add(image)
            }
            groups.firstOrNull()?.let {
                property.photoUrlValue = it.groupCode
                property.primaryImageUrl = it.primaryImage
            }
            SearchViewHelper.showImagePreview(adapter.activity, property) { adapter.showImageDetail(property) }
        }

        /**
         * Failure and cancel both clear the flag so a later tap fetches again.
         */
        override fun onFailure(): Boolean {
            property.isCallRequested = false
            return false
        }

        override fun onCancel() {
            property.isCallRequested = false
        }
    }

    /**
     * Turns the room-list response into a full-screen overlay showing every room of the first
     * summary, then replaces the entry's rooms with them.
     */
    private class PreviewLoadCallback(
        private val adapter: EstateListAdapter3,
        private val property: PropertyItem
    ) : ConditionListener {
        override fun onSuccess(response: JSONObject?) {
            // A null response or a JSONException leaves cards empty, which only dismisses the wait
            // dialog.
            var cards: List<OrderDraft>? = ArrayList()
            try {
                if (response != null) cards = RentalParser.parseSummaries(response)
            } catch (e: JSONException) { }
            if (!cards.isNullOrEmpty()) {
                val card = cards[0].build()
                val preview = adapter.inflater.inflate(MINI_LAYOUT_MANY, null)
                preview.setBackgroundColor(ContextCompat.getColor(adapter.activity, R.color.image_viewer_background_color))
                preview.setOnClickListener { v -> onPreviewItemClick(v) }
                val cardView = preview.findViewById<View>(R.id.preview_estate)
                val header = preview.findViewById<View>(R.id.preview_header_close) as TextView
                header.setOnClickListener { v -> onPreviewCloseClick(adapter, v) }
                (cardView.findViewById<View>(R.id.nameTextView) as TextView).apply {
                    setTypeface(Typeface.DEFAULT, Typeface.BOLD)
                    text = card.title
                }
                (cardView.findViewById<View>(R.id.rating_layout) as LinearLayout).visibility = View.GONE
                cardView.findViewById<View>(R.id.group_address).visibility = View.GONE
                cardView.findViewById<View>(R.id.group_image).visibility = View.GONE

                val note = cardView.findViewById<View>(R.id.estate_list_asterisk) as TextView
                var hasNote = false
                for (room in card.items) {
                    val roomLine = EstateTextFormatter.containsNoteMark(room.roomLayout)
                    val stationLine = EstateTextFormatter.containsNoteMark(room.stationName)
                    val areaLine = EstateTextFormatter.containsNoteMark(room.areaName)
                    val manageLine = EstateTextFormatter.containsNoteMark(room.stationLine)
                    if (roomLine || stationLine || areaLine || manageLine) {
                        hasNote = true
                        break
                    }
                }
                note.visibility = if (hasNote) View.VISIBLE else View.GONE

                val priceList = cardView.findViewById<View>(R.id.group_price) as LinearLayout
                // Old rows and the entry's room list are cleared first, so the overlay and the
                // entry both end up with exactly the card's rooms.
                priceList.removeAllViews()
                property.items.clear()
                for (room in card.items) {
                    val row = adapter.inflater.inflate(R.layout.estate_list_list_item_rental_room, null)
                    priceList.addView(row)
                    property.items.add(room)
                    // Each row gets the same binding and click handlers as an inline room.
                    adapter.bindGroupItem(RoomViewHolder(row), room)
                }
                // When the overlay closes, the list is redrawn so the row reflects the replaced
                // room list and any checkbox or favorite changes made in the overlay.
                adapter.activity.setOverlayDismissListener(object : CompletionListener {
                    override fun onComplete() {
                        adapter.notifyDataSetChanged()
                    }
                })
                adapter.activity.showTopOverlay(preview, -1, -1, 0, 0)
                // The wait dialog is dismissed on success, on an empty result and on failure.
                adapter.fragment.dismissWaitDialog()
            } else {
                adapter.fragment.dismissWaitDialog()
            }
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            adapter.fragment.dismissWaitDialog()
        }

        companion object {
            private fun onPreviewItemClick(v: View) {}
            private fun onPreviewCloseClick(adapter: EstateListAdapter3, v: View) = adapter.activity.dismissOverlay()
        }
    }

    /**
     * Click handlers live here and take the adapter explicitly, so the listeners can call them
     * without holding other state.
     */
    companion object {
        private val MINI_LAYOUT = R.layout.estate_list_list_item_rental_mini
        private val MINI_LAYOUT_MANY = R.layout.estate_list_list_item_rental_mini_more

        @JvmStatic
        private fun onFavoriteClick(adapter: EstateListAdapter3, room: RoomDetail, v: View) {
            if (adapter.fragment.isBusy()) return
            if (!room.isFavorite) {
                if (adapter.favoriteTable.isFull()) {
                    val builder = AlertDialog.Builder(adapter.activity)
                    builder.setTitle("お気に入り登録")
                    builder.setMessage(NoticeTexts.favoriteLimit)
                    builder.setPositiveButton("閉じる") { _, _ -> }
                    val dialog = builder.show()
                    adapter.activity.loginSessionManager.register(dialog)
                    return
                } else {
                    AnalyticsLogger.sendScreenLog(adapter.activity, adapter.listKind, "estlist", "favreg", "1", room.code)
                    FavoriteHelper.addFromGroup(adapter.activity, room)
                    room.isFavorite = true
                    SearchViewHelper.updateReviewCounter(adapter.activity)
                    adapter.fragment.startFooterAnimation()
                }
            } else {
                FavoriteHelper.removeGroup(adapter.activity, room)
                room.isFavorite = false
            }
            adapter.updateFavoriteView(v, room.isFavorite)
        }

        /**
         * Ignored while busy; the room is mapped to a property entry so it follows the same
         * fetch-once path as openRoomImage.
         */
        private fun onRoomImageClick(adapter: EstateListAdapter3, room: RoomDetail, v: View) {
            if (adapter.fragment.isBusy()) return
            AnalyticsLogger.sendScreenLog(adapter.activity, adapter.listKind, "estlist", "room_img", "0", null)
            adapter.openRoomImage(EstateMapper.toEstateInfoFromGroup(room))
        }

        /**
         * Unlike the other handlers, there is no busy check here, so the detail screen opens even
         * while the fragment is busy.
         */
        private fun onCostClick(adapter: EstateListAdapter3, room: RoomDetail, v: View) {
            AnalyticsLogger.sendScreenLog(adapter.activity, adapter.listKind, "estlist", "cost", "1", null)
            adapter.activity.dismissOverlay()
            FragmentNavigator.replaceFragment(
                adapter.activity,
                EstateDetailFragment4.newInstance(
                    room.roomKey ?: "",
                    room.displayTitle, room.code ?: "",
                    room.subtext ?: "", false, false, true,
                    AnalyticsLogger.DisplayMode.LIST
                ),
                null, true
            )
        }

        @JvmStatic
        private fun onCheckboxClick(key: String, adapter: EstateListAdapter3, holder: RoomViewHolder, room: RoomDetail, v: View) {
            if (key.isEmpty()) return
            if (adapter.fragment.selectedItems.containsKey(key)) {
                holder.checkboxText?.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_off_color))
                adapter.fragment.selectedItems.remove(key)
                AnalyticsLogger.sendScreenLog(adapter.activity, adapter.listKind, "estlist", "check_rent", "2", null)
            } else {
                if (adapter.fragment.checkMaxSelection()) {
                    holder.checkboxText?.setTextColor(ContextCompat.getColor(adapter.activity, R.color.favorite_checkbox_on_color))
                    adapter.fragment.selectedItems[key] = EstateMapper.toEstateInfoFromGroup(room)
                    AnalyticsLogger.sendScreenLog(adapter.activity, adapter.listKind, "estlist", "check_rent", "1", null)
                }
            }
            adapter.fragment.updateButtonGroup()
        }

        /**
         * Ignored while busy. Only rental entries request the room list; other types close the
         * wait dialog right away.
         */
        private fun onRentalItemClick(adapter: EstateListAdapter3, property: PropertyItem, v: View) {
            if (adapter.fragment.isBusy()) return
            adapter.fragment.showWaitDialog()
            val cb = PreviewLoadCallback(adapter, property)
            if (EstateCategory.RENTAL.type == property.type) ListingApiService(adapter.activity).requestByStructure(property, null, cb)
            else adapter.fragment.dismissWaitDialog()
        }
    }
}
