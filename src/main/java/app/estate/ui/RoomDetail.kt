/*
 * Holds one room or property listing for display as a flat set of mutable fields, on top of state
 * inherited from EstateInfoBase. The inherited layout code is the hub of the class. categoryCode,
 * estateType and typeCode all read and write it. It also chooses the category text and the
 * new-arrival rule that hasRequiredValue and isValidDate apply through NewArrivalHelper. imageUrls
 * is likewise shared by several read-only aliases, and its size switches displayTitle and category
 * between station-based and name-based text.
 */
package app.estate.ui

import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.helpers.NewArrivalHelper
import app.listing2.ArticleContent
import app.listing2.KeyValueEntry
import app.listing2.TrackInfo
import app.util2.DateUtils
import java.text.ParseException
import java.util.Date

/**
 * layout, name, subtitle, station and isFavorite are not declared in this class; they are used as
 * inherited members.
 */
class RoomDetail : EstateInfoBase() {

    /**
     * Some fields start as empty strings and others as null, so a caller that checks only for null
     * treats unset empty-string fields as present.
     */
    var url: String?             = ""
    var labels: List<String>     = ArrayList()
    var imageUrl: String?        = null
    var mapUrl: String?          = ""
    var photoCount: String       = ""
    var photoDesc: String?       = ""

    var title: String?           = null
    var subtitle2: String?       = null
    var address3: String?        = null
    var stationLine: String?     = null
    var conditionText: String?   = null
    var buildingName: String?    = null
    var floorNumber: String?     = null
    var price2: String?          = null
    var builtYear: String?       = null
    var equipment: String?       = null
    var direction: String?       = null
    var contractType: String?    = null
    var updateDate: String?      = null
    var areaName: String?        = null
    var moveInDate: String?      = null
    var comment: String?         = null
    var deadline: String?        = null
    var openDate: String?        = null
    var nearestStation: String?  = null
    var roomType: String?        = null
    var roomLayout: String?      = null
    var agencyName: String?      = null
    var shortTitle: String?      = null
    var rentText: String?        = null
    var statusText: String?      = ""
    var updateText: String?      = ""
    var bookingUrl: String?      = ""
    var notice: String?          = ""

    var roomId: String?                  = ""
    var catchCopy: String?               = ""
    var tags2: String?                   = ""
    var thumbnail: String?               = ""
    var campaignText: String?            = ""
    var badgeText: String?               = ""
    var detailText: String               = ""
    var isChecked: Boolean               = false
    var shareText: String                = ""
    var reservationText: String          = ""
    var memo2: String                    = ""
    var detailItems: List<KeyValueEntry> = ArrayList()

    var commentType: CommentType = CommentType.NO_COMMENT
    /** 日付 YYYYMMDD */
    var publishDate: String = ""
    var options: MutableList<TrackInfo> = ArrayList()
    var sourceName: String          = ""

    var reviews: List<ArticleContent> = ArrayList()

    var layoutInfo: String? = null

    /**
     * With more than one image station is used, otherwise subtitle (a rental room's property id in both). A null value becomes
     * "".
     */
    val displayTitle: String get() = if (imageUrls.size > 1) (station ?: "") else (subtitle ?: "")

    /**
     * Uses stationName, not the station that displayTitle uses. Example: a rental layout with two
     * image URLs yields stationName, while one URL or any other layout yields name. A null result
     * becomes "".
     */
    override val category: String get() =
        if (layout == EstateType.RENTAL.code && imageUrls.size > 1)
            stationName ?: ""
        else
            name ?: ""

    /**
     * 物件種別に応じた新着判定
     */
    fun hasRequiredValue(): Boolean {
        // A layout that maps to rental is judged by openDate, and the five sale types are judged
        // by price2. Any other result of fromCode counts as not new.
        return when (EstateType.fromCode(layout)) {
            EstateType.RENTAL -> NewArrivalHelper.isRentalOpenedRecently(openDate)
            EstateType.USED_APARTMENT,
            EstateType.NEW_HOUSE,
            EstateType.USED_HOUSE,
            EstateType.LAND,
            EstateType.LAND_SELL -> NewArrivalHelper.isNewDivision(price2)
            else -> false
        }
    }

    /**
     * Returns true only when publishDate parses as yyyyMMdd and NewArrivalHelper finds that date
     * within the window for the category of layout.
     */
    fun isValidDate(): Boolean {
        // publishDate defaults to "", so an unset date returns false here without parsing.
        if (publishDate.isEmpty()) return false

        val rentalDate: Date? = try {
            DateUtils.parseDate(publishDate, "yyyyMMdd")
        } catch (e: ParseException) {
            null
        }
        // layout is mapped through EstateCategory here, whereas hasRequiredValue maps it through
        // EstateType.
        return rentalDate != null &&
            NewArrivalHelper.isOpenedWithin(EstateCategory.fromCode(layout), rentalDate)
    }

    var address2: String? = null
    var addressText: String? = null
    var bid: String? = null
    var brand: String? = null
    var buildingType: String? = null
    var categories: MutableList<String> = ArrayList()
    /**
     * categoryCode, estateType and typeCode have no storage of their own and each forwards to
     * layout. Setting any one of them changes the other two, category, and both new-arrival
     * checks.
     */
    var categoryCode: String?
        get() = layout
        set(value) { layout = value }
    var categoryLabel: String? = null
    var categoryName: String? = null
    var childKey: String? = null
    var childRooms: MutableList<String> = ArrayList()
    var children: MutableList<String> = ArrayList()
    var code: String? = null
    var commentSummary: String? = null
    var count: String? = null
    var currency: String? = null
    var deposit: String? = null
    var description: String? = null
    var detailTitle: String? = null
    var displayKey: String? = null
    var estateId: String? = null
    /**
     * Another view of layout, identical to categoryCode.
     */
    var estateType: String?
        get() = layout
        set(value) { layout = value }
    var extraInfo: String? = null
    var favoriteText: String? = null
    var featureCodes: MutableList<String> = ArrayList()
    var floor: String? = null
    var floorPlanPath: String? = null
    var groupId: String? = null
    var groupKey: String? = null
    var groupType: String? = null
    var hasBadge: Boolean = false
    var hasNewMark: Boolean = false
    var iconInfo: Boolean = false
    /** 部屋 ID (roomId) */
    var id: String?
        get() = roomId
        set(value) { roomId = value }
    var imageCount: Int = 0
    var imagePath: String? = null
    var isBalloonShown: Boolean = false
    var isDetailShown: Boolean = false
    var isHighlighted: Boolean = false
    var isNew: Boolean = false
    var isNewBadge: Boolean = false
    var isNewRoom: Boolean = false
    var isPhotoAvailable: Boolean = false
    var isSeen: Boolean = false
    var key: String? = null
    var keyMoney: String? = null
    var label: String? = null
    var listingId: String? = null
    var managementFee: String? = null
    var memo3: String? = null
    var newBadge: String? = null
    var newFlag: String? = null
    var newLabel: String? = null
    var priceList: MutableList<String> = ArrayList()
    var priceSummary: String? = null
    var primaryLabel: String? = null
    var propertyId: String? = null
    var rankValue: String? = null
    var rent: String? = null
    var rentRange: String? = null
    var rentSummary: String? = null
    var rentalKeyword: String? = null
    var roomAddress: String? = null
    var roomCode: String? = null
    var roomCount: Int = 0
    var roomInfo: String? = null
    var roomKey: String? = null
    var roomName: String? = null
    var roomSize: String? = null
    var roomSubtitle: String? = null
    var roomTags: String? = null
    var roomUrl: String? = null
    var secondaryLabel: String? = null
    var selectedState: String? = null
    var sortOrder: Int = 0
    var stationName: String? = null
    var subtext: String? = null
    var typeCode: String?
        get() = layout
        set(value) { layout = value }
    var viewCount: Int = 0

    // 新着判定の結果 (NewArrivalHelper.applyNewArrivalFlag)
    fun changeFavoriteFlg(flag: Boolean) { isFavorite = flag }

    /**
     * imageUrls is the only storage. images, imageList, photoList, imageUrlList and thumbnailUrls
     * return this same list, so reassigning imageUrls changes what all of them return.
     */
    var imageUrls: List<String> = ArrayList()
    val images: List<String> get() = imageUrls
    val imageList: List<String> get() = imageUrls
    val photoList: List<String> get() = imageUrls
    val imageUrlList: List<String> get() = imageUrls
    val thumbnailUrls: List<String> get() = imageUrls
    var keyword: String = ""

    /**
     * Returns the inherited name with null turned into ""; category gives this same text outside
     * its rental-with-several-images case.
     */
    fun getBodyText(): String = name ?: ""
}
