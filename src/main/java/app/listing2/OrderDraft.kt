/*
 * Collects a rental listing's values as mutable strings and lists, then build maps them onto a new
 * PropertyItem on each call. Many source fields are copied into two or more targets at once. Some
 * targets are set only when their source is non-empty or is a known floor-plan code. build also
 * turns each OrderItemDraft in items into a RoomDetail, keeping the order, and gathers every
 * item's tags into the result.
 */
package app.listing2

import android.text.TextUtils
import app.estate.ui.PropertyItem
import app.estate.ui.RoomDetail
import app.endpoints.EstateType
import app.search4.PropertyCodes
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import java.text.ParseException

class OrderDraft {
    var orderId = ""
    var productCodes = mutableListOf<String>()
    var sourceCode = ""
    var priority = "0"
    var customerName = ""
    var barcode = ""
    var floorName = ""
    var pickupCode = ""
    var note = ""
    var endTime = ""
    var tagList = mutableListOf<String>()
    var owner = ""
    var startTime = "0"
    var offset = "0"
    var slot = "0"
    var rate = ""
    var endDate = ""
    var startDate = ""
    var zone = ""
    var mode = ""
    var channel = ""
    var gate = ""
    var planCode = ""
    var limit = ""
    var description = ""
    var region = ""
    var zoneCode = ""
    var timestamp = ""
    var reason = ""
    var extra = ""
    var subtitle = ""
    var remark = ""
    var events = mutableListOf<ArticleContent>()
    var alternates = mutableListOf<String>()
    var reference = ""
    var items = mutableListOf<OrderItemDraft>()
    var status = "0"
    var category = ""
    var lines = mutableListOf<String>()
    var schedules = mutableListOf<KeyValueEntry>()
    var label = ""

    /**
     * Only stores the label; build copies it to keywordText and tagValue when it is non-empty.
     */
    fun applyFloorNameLabel(floorNameLabel: String) {
        floorName = floorNameLabel
    }

    fun build(): PropertyItem {
        val i = PropertyItem()
        // The first product code becomes name2 and title only when the list has entries; with an
        // empty list those fields keep PropertyItem's defaults.
        val empty = ConditionJsonParser.isNullOrEmptyList(productCodes)
        if (!empty) {
            i.name2 = productCodes[0]
            i.title = productCodes[0]
        }
        i.propertyId = category
        // 同じ建物の他の部屋 (SameBuildingAdapter) keeps a room as a favourite by its property id and building id.
        i.estateId = category
        // The rent row's map button and its visited mark read the property id as address.
        i.address = category
        // The map card opens and fetches the room by it (xid and bid alike).
        i.itemCode = category
        i.code = category
        i.sortKey = label
        i.memo2 = label
        i.headline = owner
        // The estate type is always the rental code, whatever the fields hold.
        i.estateType = EstateType.RENTAL.code
        // This value is replaced at the extra split below whenever extra is non-empty.
        i.sellerMemo = customerName
        i.mainImage = priority
        i.phone = orderId
        i.structureId = orderId
        i.buildingId = orderId
        i.productCodes = productCodes
        i.nearbyInfo = barcode

        // nearbyInfo always gets the raw barcode, but parkingInfo is set only when the barcode is
        // non-empty.
        if (!TextUtils.isEmpty(barcode)) {
            i.parkingInfo = StringUtils.formatAddress(barcode)
        }
        if (!TextUtils.isEmpty(floorName)) {
            i.keywordText = floorName
            i.tagValue = floorName
        }
        // When formatYearMonth throws, externalId, roomTypeText and ownerText all stay unset, and the
        // build goes on.
        try {
            i.externalId = DateUtils.formatYearMonth(zoneCode)
            i.roomTypeText = timestamp
            i.ownerText = zoneCode
        } catch (ignored: ParseException) {
        }
        i.sourceCode = sourceCode
        i.subCategoryText = reason
        i.photos = events
        i.areaName = reference
        i.rentalPrice = StringUtils.formatFloorNumber(description)
        if (!TextUtils.isEmpty(this.region)) {
            // An unknown or empty region leaves both display label fields unset; only a key found
            // in the floor-plan map fills them.
            if (PropertyCodes.getFloorPlanTypes().containsKey(this.region)) {
                i.displayLabelText = PropertyCodes.getFloorPlanTypes()[this.region]
                i.displayLabelValue = i.displayLabelText
            }
        }
        i.typeText = status
        if (!TextUtils.isEmpty(extra)) {
            // Indexes 0 and 1 of the split result are read, so this relies on splitPair returning
            // at least two parts for any non-empty extra.
            val nameValue = StringUtils.splitPair(extra)
            i.agentName = nameValue[0]
            i.sellerMemo = nameValue[1]
        }
        i.linkValue = startTime
        i.statusText = slot
        i.metadata = slot
        i.publishedValue = offset
        i.summaryText = startTime
        i.floorInfo = endDate
        i.addressDetail = startDate
        i.displayLabel = startDate

        // Empty or non-numeric text becomes 0, so "1700" gives 1700 and "" gives 0; floorInfo
        // above still keeps endDate as text.
        i.startTime = rate.toLongOrNull() ?: 0
        i.endTime = endDate.toLongOrNull() ?: 0

        i.roomType = channel
        i.buildingName = limit
        i.notice = limit

        val list = mutableListOf<RoomDetail>()
        // One RoomDetail per item, in the same order; empty items give an empty list.
        for (data in items) {
            val r = data.build()
            list.add(r)
        }
        i.items = list
        i.viewCountText = pickupCode
        i.metadataText = endTime
        i.agencyName = note
        i.hashtags = tagList
        // The address (reason) goes into owner.
        if (i.owner.isNullOrEmpty()) {
            i.owner = reason
        }
        i.imageUrl = subtitle
        i.photoUrlValue = remark

        // At most one of the two goes into the tag list, and remark wins: remark "A" with subtitle
        // "B" adds only "A", while an empty remark with subtitle "B" adds "B".
        if (!TextUtils.isEmpty(remark)) {
            i.extraTagList.add(remark)
        } else if (!TextUtils.isEmpty(subtitle)) {
            i.extraTagList.add(subtitle)
        }

        // extraTags takes lines as a whole and is separate from extraTagList filled just above.
        i.extraTags = lines

        // Tags are concatenated in item order with duplicates kept; items tagged ["a"], [] and
        // ["b","c"] give ["a","b","c"].
        val tags = items.flatMap { it.tags }
        i.subCategories = tags

        return i
    }
}
