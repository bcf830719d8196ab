package app.estate.ui

import app.endpoints.CommentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.helpers.NewArrivalHelper
import app.listing2.ArticleContent
import app.listing2.KeyValueEntry
import app.listing2.PropertyListing
import app.listing2.TrackInfo
import app.util2.DateUtils
import java.text.ParseException
import java.util.Date

class RoomDetail : EstateInfoBase() {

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
    var favorite: Boolean                = false
    var detailText: String               = ""
    var checked: Boolean                 = false
    var shareText: String                = ""
    var reservationText: String          = ""
    var memo2: String                    = ""
    var detailItems: List<KeyValueEntry> = ArrayList()

    var commentType: CommentType = CommentType.NO_COMMENT
    /** 日付 YYYYMMDD */
    var publishDate: String = ""
    var options: List<TrackInfo> = ArrayList()
    var sourceName: String          = ""

    var reviews: List<ArticleContent> = ArrayList()

    var layoutInfo: PropertyListing? = null

    /**
     * With more than one image the station name is shown, otherwise subtitle. A null value becomes
     * "".
     */
    fun getDisplayTitle(): String = if (imageUrls.size > 1) (stationName ?: "") else (subtitle ?: "")

    /**
     * Only rental listings with more than one image use stationName. Every other case falls back
     * to name, with null as "".
     */
    override fun getCategory(): String =
        if (layout == EstateType.RENTAL.code && imageUrls.size > 1)
            stationName ?: ""
        else
            name ?: ""

    /**
     * 物件種別に応じた新着判定
     */
    fun hasRequiredValue(): Boolean {
        // Rentals are judged by openDate and the sale types by price2. Any other type is never
        // treated as new.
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

    fun isValidDate(): Boolean {
        // An empty or unparsable publishDate returns false without consulting NewArrivalHelper.
        // Only ParseException is caught.
        if (publishDate.isEmpty()) return false

        val rentalDate: Date? = try {
            DateUtils.parseDate(publishDate, "yyyyMMdd")
        } catch (e: ParseException) {
            null
        }
        // The window is chosen by the EstateCategory of layout, not by EstateType as in
        // hasRequiredValue.
        return rentalDate != null &&
            NewArrivalHelper.isOpenedWithin(EstateCategory.fromCode(layout), rentalDate)
    }

    fun getBodyText(): String = name ?: ""
}
