/*
 * Holds one room's values as strings and lists, and build maps them onto a new RoomDetail;
 * OrderDraft.build calls it for each entry of its items. Several sources fill two or more targets.
 * Some targets are filled only on a non-empty source or a known floor-plan code. The alias stands
 * in for an empty code, the address is split into two texts, and the image list is extended by
 * tagline and url.
 */
package app.listing2

import android.text.TextUtils
import app.endpoints.EstateType
import app.estate.ui.RoomDetail
import app.search4.PropertyCodes
import app.util2.ConditionJsonParser
import app.util2.StringUtils

class OrderItemDraft {
    var title = ""
    var brand = ""
    var categories = mutableListOf<String>()
    var code = ""
    var description = ""
    var deposit = ""
    var image = ""
    var externalId = ""
    var sku: String? = ""
    var serial = ""
    var label = ""
    var group = ""
    var note = ""
    var extra = ""
    var keywords = mutableListOf<String>()
    var amount = "0"
    var currency = ""
    var address = ""
    var region = ""
    var period = ""
    var duration = ""
    var status = ""
    var color = ""
    var size = ""
    var weight = ""
    var model = ""
    var reference = ""
    var version = ""
    var comment = ""
    var hint = ""
    var alias = ""
    var extraInfo = ""
    var url = ""
    var tagline = ""
    var schedules = mutableListOf<KeyValueEntry>()
    var promotions = mutableListOf<ArticleContent>()
    var tags: List<String> = emptyList()

    fun build(): RoomDetail {
        val r = RoomDetail()
        // The first category becomes both name and label only when the list is non-empty.
        if (!ConditionJsonParser.isNullOrEmptyList(categories)) {
            r.categoryName = categories[0]
            r.categoryLabel = categories[0]
        }
        r.code = code
        r.estateType = EstateType.RENTAL.code
        r.currency = currency
        r.price2 = amount
        r.detailTitle = title
        r.brand = brand
        // FavoriteHelper.addFromGroup keys a rental room by its property id (name, subtitle, station), names it by its
        // building (updatedAt) and keeps the building id (address); isGroupFavorite looks it up by groupId.
        r.groupId = brand
        r.name = brand
        r.subtitle = brand
        r.station = brand
        r.updatedAt = code
        r.address = title
        r.categories = categories
        r.description = description

        if (!TextUtils.isEmpty(description)) {
            r.shortTitle = StringUtils.formatAddress(description)
        }
        r.conditionText = deposit
        r.floorNumber = StringUtils.formatFloorNumber(image)
        // address2 is declared below build but is an initialized property, so it is empty here
        // unless set before build runs.
        r.direction = address2
        r.updateDate = serial
        // updateDate always gets the raw serial; subtitle2 is set only when serial is a key of the
        // floor-plan map.
        if (!TextUtils.isEmpty(serial)) {
            if (PropertyCodes.getFloorPlanTypes().containsKey(serial)) {
                r.subtitle2 = PropertyCodes.getFloorPlanTypes()[serial]
            }
        }
        r.rentText = label
        r.roomLayout = duration
        r.nearestStation = period
        r.roomType = region
        r.moveInDate = period
        r.buildingName = color
        r.stationName = size
        r.areaName = reference
        r.stationLine = hint
        // Fall back to the alias when no code was set.
        if (r.code.isNullOrEmpty()) {
            r.code = alias
        }
        if (!TextUtils.isEmpty(address)) {
            // Like the extra split in OrderDraft, this reads parts 0 and 1, so splitPair must
            // return at least two parts for a non-empty address.
            val nameValue = StringUtils.splitPair(address)
            r.statusText = nameValue[0]
            r.updateText = nameValue[1]
        }
        r.address3 = group
        r.url = extra
        r.roomId = note
        // The images start as keywords; url also becomes the title below.
        r.imageUrls = keywords
        r.title = url
        // The exterior image (tagline) is added to the images before the layout image (url), each skipped when empty.
        if (!TextUtils.isEmpty(tagline)) {
            // List plus returns a new list rather than adding to keywords; keywords ["k"], tagline
            // "t" and url "u" give ["k","t","u"].
            r.imageUrls = r.imageUrls + tagline
        }
        if (!TextUtils.isEmpty(url)) {
            r.imageUrls = r.imageUrls + url
        }
        r.detailItems = schedules
        r.reviews = promotions
        r.memo2 = tagline
        // sku is the only nullable field here, so contractType can be null.
        r.contractType = sku
        r.catchCopy = externalId
        return r
    }
    /**
     * Read by build as the room's direction.
     */
    var address2: String = ""
    var depositTo: String = ""
}
