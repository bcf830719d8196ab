/*
 * Converts three listing shapes (search result item, property detail, list item) into
 * ListingRecord by filling the same nine setters: key, xid, name, price, line/station text, joined
 * detail text, kind code, kind group name and image URL. Each mapper picks its values from
 * different fields and applies its own fallbacks. collectFavoritesAndHistory reads the favorite
 * and recent stores from DatabaseManager and fills two caller-owned queues, filtered by kind and
 * capped by a limit. The object keeps no state between calls.
 */
package inquiry

import android.text.TextUtils
import app.endpoints.EstateCategory
import app.estate.ui.PropertyItem
import app.listing2.ArticleContent
import app.listing2.ListingRecord
import app.listing2.PropertyDetail
import app.listing2.PropertyDetails
import app.listing2.SearchResultItem
import app.search.ApiItem
import app.search.Favorite
import app.util2.EstateTextFormatter
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import java.util.Queue
import jp.co.weltalin.android.realestate.managers.DatabaseManager

object EstateMapper {

    /**
     * Builds a record from a search result. The name falls back to the first location's line1, the
     * line/station text comes from the first transport, and the detail text depends on the
     * category. Because fromCode is force-unwrapped, a kind code that fromCode cannot resolve
     * throws instead of mapping.
     */
    fun mapBuildingSummary(buildingValueObject: SearchResultItem): ListingRecord {
        val estateCategoryCode =
            buildingValueObject.kind
        var propertyName =
            buildingValueObject.name
        val priceLabel =
            buildingValueObject.priceLabel
        val identifier =
            buildingValueObject.buildingId
        val xid =
            buildingValueObject.crossId
        val estateCategory =
            EstateCategory.fromCode(estateCategoryCode)!!
        val estateCategoryName =
            estateCategory.textLabel
        val stringTextUtils =
            StringUtils
        // Only replaces the name when its safe length is not positive; if locations is also empty,
        // the empty name is kept.
        if (stringTextUtils.safeLength(propertyName) <= 0) {
            if (!ConditionJsonParser.isNullOrEmptyList(buildingValueObject.locations)) {
                propertyName = buildingValueObject.locations.get(0).line1
            }
        }
        var formattedLinePathUrl: String? = null
        if (!ConditionJsonParser.isNullOrEmptyList(buildingValueObject.transports)) {
            val value: ArticleContent = buildingValueObject.transports.get(0)
            formattedLinePathUrl =
                EstateTextFormatter.formatTransport(value)
        }
        val combinedPropertyDetailsBuilder: MutableList<String?> =
            ArrayList<String?>()
        if (EstateCategory.USED_APARTMENT == estateCategory) {
            if (!TextUtils.isEmpty(buildingValueObject.floor)) {
                combinedPropertyDetailsBuilder.add(buildingValueObject.floor + "階")
            }
            if (stringTextUtils.nonBlankOrNull(buildingValueObject.roomLayoutLabel) != null) {
                combinedPropertyDetailsBuilder.add(
                    stringTextUtils.nonBlankOrNull(buildingValueObject.roomLayoutLabel)!!
                )
            }
            // The exclusive area label is added without a blank check, unlike the floor and layout
            // before it.
            combinedPropertyDetailsBuilder.add(buildingValueObject.monopolyAreaLabel)
        } else if ((EstateCategory.NEW_HOUSE == estateCategory)
            || (EstateCategory.USED_HOUSE == estateCategory)
        ) {
            // The land area label is likewise added without a blank check; the building area label
            // is only added when nonBlankOrNull returns a value.
            combinedPropertyDetailsBuilder.add(buildingValueObject.landAreaLabel)
            if (stringTextUtils.nonBlankOrNull(buildingValueObject.buildingAreaLabel) != null) {
                combinedPropertyDetailsBuilder.add(
                    stringTextUtils.nonBlankOrNull(buildingValueObject.buildingAreaLabel)!!
                )
            }
        } else if ((EstateCategory.LAND == estateCategory)
            || (EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND == estateCategory)
        ) {
            if (stringTextUtils.nonBlankOrNull(buildingValueObject.remark) != null) {
                combinedPropertyDetailsBuilder.add(
                    stringTextUtils.nonBlankOrNull(buildingValueObject.remark)!!
                )
            }
        }
        // Parts are joined with a full-width space; an empty list yields an empty string.
        val combinedPropertyDetails: String? =
            TextUtils.join(
                "　",
                combinedPropertyDetailsBuilder
            )
        var url: String? = null
        // Only the alternate profile image is used, and only when the first profile has none
        if (ConditionJsonParser.isNullOrEmptyList(buildingValueObject.images)
            || TextUtils.isEmpty(buildingValueObject.images.get(0).thirdValue)
        ) {
            if (!ConditionJsonParser.isNullOrEmptyList(buildingValueObject.roomLayoutImages)) {
                url = buildingValueObject.roomLayoutImages.get(0).thirdValue
            }
        }
        val recentListingItem = ListingRecord()
        recentListingItem.setKeyValue(identifier)
        recentListingItem.assignXid(xid)
        recentListingItem.setNameValue(propertyName)
        recentListingItem.setPriceValue(priceLabel)
        recentListingItem.setLineStationValue(formattedLinePathUrl)
        recentListingItem.setOtherValue(combinedPropertyDetails)
        recentListingItem.setKindValue(estateCategoryCode)
        recentListingItem.setKindGroupNameValue(estateCategoryName)
        recentListingItem.setUrlValue(url)
        return recentListingItem
    }

    /**
     * Builds a record from a detail object, reading the kind code from title, the xid from
     * subtitle, the name from rent and the key from price. Unlike the other mappers, an unknown
     * kind code gives the group name "-" instead of throwing.
     */
    fun mapBuildingDetail(buildingValueObject: PropertyDetail): ListingRecord {
        val estateCategoryCode =
            buildingValueObject.title
        val xid =
            buildingValueObject.subtitle
        val propertyName =
            buildingValueObject.rent
        val estateCategory =
            EstateCategory.fromCode(estateCategoryCode)
        val estateCategoryName = estateCategory?.textLabel ?: "-"
        val priceLabel =
            buildingValueObject.price
        val stringTextUtils =
            StringUtils
        // The suffix is the last two characters of price when price is longer than two characters,
        // otherwise "01"; for example, price "AB12" gives suffix "12".
        var durationSuffix = "01"
        if (stringTextUtils.safeLength(priceLabel) > 2) {
            durationSuffix =
                priceLabel.substring(priceLabel.length - 2)
        }
        var durationFallback: PropertyDetails? = null
        // Takes the first floor entry whose title contains the suffix; the break keeps later
        // matches from overriding it.
        for (detailItem: PropertyDetails in buildingValueObject.floors) {
            if (stringTextUtils.contains(
                    detailItem.title,
                    durationSuffix
                )
            ) {
                durationFallback = detailItem
                break
            }
        }
        // When no title matches, the first floor entry is used, if any.
        if (durationFallback == null && !buildingValueObject.floors.isEmpty()) {
            durationFallback = buildingValueObject.floors.get(0)
        }
        // The chosen entry's address becomes the record's price value; with no floors, or a null
        // address, it is "未定".
        val durationLabel = durationFallback?.address ?: "未定"
        var formattedLinePathUrl: String? = null
        // The first tag is used as the line/station text as it is, without going through
        // formatTransport.
        if (!ConditionJsonParser.isNullOrEmptyList(buildingValueObject.tags)) {
            formattedLinePathUrl = buildingValueObject.tags.get(0)
        }
        val itemCollection = buildingValueObject.floors
        // All floor values are joined with " / ", so floors "1F" and "2F" give "1F / 2F"; an empty
        // floor list gives an empty string.
        val attr = itemCollection.map { it.floor }
        val joinedFloors = TextUtils.join(" / ", attr)
        var mainImg: String? = null
        // Only the first block entry is considered, and only when its thirdValue has positive
        // length; otherwise the URL stays null.
        if (!buildingValueObject.blockList.isEmpty()
            && stringTextUtils.safeLength(buildingValueObject.blockList.get(0).thirdValue) > 0
        ) {
            mainImg = buildingValueObject.blockList.get(0).thirdValue
        }
        val recentListingItem = ListingRecord()
        recentListingItem.setKeyValue(priceLabel)
        recentListingItem.assignXid(xid)
        recentListingItem.setNameValue(propertyName)
        recentListingItem.setPriceValue(durationLabel)
        recentListingItem.setLineStationValue(formattedLinePathUrl)
        recentListingItem.setOtherValue(joinedFloors)
        recentListingItem.setKindValue(estateCategoryCode)
        recentListingItem.setKindGroupNameValue(estateCategoryName)
        recentListingItem.setUrlValue(mainImg)
        return recentListingItem
    }

    /**
     * Builds a record from a list item, using crossId for both the key and the xid. The group name
     * gets a suffix for type codes "1", "2" and "3"; any other code, or null, leaves the label
     * unchanged.
     */
    fun mapListItem(listItem: PropertyItem): ListingRecord {
        val estateCategoryCode = listItem.categoryCode
        val propertyName = listItem.name
        val identifier = listItem.crossId
        val xid = listItem.crossId
        val estateCategory = EstateCategory.fromCode(estateCategoryCode)!!
        var estateCategoryName = estateCategory.textLabel
        val propertyTypeCode = listItem.typeCode
        if (propertyTypeCode != null) {
            when (propertyTypeCode) {
                "1" -> estateCategoryName = estateCategoryName + "マンション"
                "2" -> estateCategoryName = estateCategoryName + "戸建て"
                "3" -> estateCategoryName = estateCategoryName + "アパート"
            }
        }
        val priceLabel =
            listItem.displayLabel
        // The displayed price is derived from both the item's metadata and its display label.
        val formattedPrice =
            EstateTextFormatter.formatPriceWithManage(listItem.metadata, priceLabel)
        var formattedLinePathUrl: String? = null
        // The line/station text is built from the first photos entry, using the same formatter as
        // the transport in mapBuildingSummary.
        if (!ConditionJsonParser.isNullOrEmptyList(listItem.photos)) {
            val value: ArticleContent = listItem.photos!!.get(0)
            formattedLinePathUrl =
                EstateTextFormatter.formatTransport(value)
        }
        val combinedPropertyDetailsBuilder: MutableList<String?> = ArrayList<String?>()
        // tagValue is only added when non-empty, while memo2 and displayLabelValue are added
        // whenever they are non-null, with no emptiness check.
        if (!TextUtils.isEmpty(listItem.tagValue)) {
            combinedPropertyDetailsBuilder.add(listItem.tagValue!!)
        }
        if (listItem.memo2 != null) {
            combinedPropertyDetailsBuilder.add(listItem.memo2!!)
        }
        if (listItem.displayLabelValue != null) {
            combinedPropertyDetailsBuilder.add(listItem.displayLabelValue!!)
        }
        val combinedPropertyDetails =
            TextUtils.join("　", combinedPropertyDetailsBuilder)
        var url: String? = null
        // imageUrl is preferred, then the first photoUrls entry; with neither, the URL stays null.
        if (!TextUtils.isEmpty(listItem.imageUrl)) {
            url = listItem.imageUrl
        } else if (!ConditionJsonParser.isNullOrEmptyList(listItem.photoUrls)) {
            url = listItem.photoUrls.get(0)
        }
        val recentListingItem = ListingRecord()
        recentListingItem.setKeyValue(identifier)
        recentListingItem.assignXid(xid)
        recentListingItem.setNameValue(propertyName)
        recentListingItem.setPriceValue(formattedPrice)
        recentListingItem.setLineStationValue(formattedLinePathUrl)
        recentListingItem.setOtherValue(combinedPropertyDetails)
        recentListingItem.setKindValue(estateCategoryCode)
        recentListingItem.setKindGroupNameValue(estateCategoryName)
        recentListingItem.setUrlValue(url)
        return recentListingItem
    }

    /**
     * Loads all favorites and all history entries, then offers the ones matching kind into favList
     * and histList in store order. Each loop stops once its queue's size reaches limit. Because
     * the check runs after offering, at least one matching item is offered even when limit is 0 or
     * the queue already holds limit items. The boolean returned by offer is ignored.
     */
    fun collectFavoritesAndHistory(
        dbManager: DatabaseManager,
        favList: Queue<Favorite?>,
        histList: Queue<ApiItem?>,
        limit: Int,
        kind: String?
    ) {
        val favorites = dbManager.projectStore.all
        val histories = dbManager.recentListingStore.findAll()

        for (favorite in favorites) {

            if (!matchesKind(favorite.kind, kind)) continue
            favList.offer(favorite)
            if (favList.size >= limit) break
        }

        for (history in histories) {

            if (!matchesKind(history.estateKind, kind)) continue
            histList.offer(history)
            if (histList.size >= limit) break
        }
    }

    /**
     * Callers pass the item's kind first and the filter second, so inside this function estateKind
     * is the filter. A null filter matches every item; otherwise the result is
     * StringUtils.contains(item kind, filter).
     */
    private fun matchesKind(kind: String?, estateKind: String?): Boolean {
        return estateKind == null || StringUtils.contains(kind, estateKind)
    }

}
