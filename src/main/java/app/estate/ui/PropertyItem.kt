package app.estate.ui

import android.text.TextUtils
import app.endpoints.CommentType
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PayPayPlan
import app.endpoints.RowKind
import app.helpers.NewArrivalHelper
import app.listing2.ArticleContent
import app.listing2.Catalog
import app.listing2.KeyValueEntry
import app.listing2.ProfileDetails
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.util2.StringUtils
import app.util2.trimBlankLines

class PropertyItem: EstateInfoBase() {
    var featured = false
    var hidden = false
    var statusCode = 0
    var registered = false
    var priceInfo: PropertyListing? = null
    var dealInfo: SearchResultItem? = null
    var contactInfo: PropertyDetail? = null
    var verified = false
    var excluded = false
    var draft = false
    var pinned = false
    var enabled = false
    var areaInfo: RowKind? = null
    var published = false
    var closed = false
    var synced = false
    var deleted = false
    var commentCount = 0
    var selected = false
    var photos: List<ArticleContent>? = null
    var subCount = 0
    var visible = false
    var feeInfo: Catalog? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var userSession: ContentType? = null
    var pending = false
    var isComplete = false
    var isMerged = false
    var isFavoriteSelected = false
    var hasChildrenFlag = false

    var vendorName: String = ""
    var regionName: String? = ""
    var roomType: String? = ""
    var roomCount: String? = ""
    var priceText: String? = ""
    var latLng: String? = ""
    var items: List<RoomDetail> = java.util.ArrayList()
    var thumbnails: List<ProfileDetails> = java.util.ArrayList()
    var otherThumbnails: List<ProfileDetails> = java.util.ArrayList()
    var contactNumber: String? = ""
    var agencyName: String? = ""
    var owner: String? = ""
    var url: String? = ""
    var contactName: String? = ""
    var district: String? = ""
    var displayText: String? = ""
    var headline: String? = ""
    var summaryText: String? = ""

    // true when the item counts as newly available or has a room with the required value
    val availabilityChecker: () -> Boolean = { isAvailable() || hasActiveChildren() }

    var createdDate: String? = ""
    var trackingId: String? = ""
    var extraText: String? = ""
    var metadata: String? = ""
    var addressDetail: String? = ""
    var floor: String? = ""
    var parkingAmount: String? = ""
    var parkingStatus: String? = ""
    var buildingName: String? = ""
    var photoUrl2: String? = ""
    var photoUrl1: String? = ""
    var priceUnit: String? = ""
    var nearbyInfo: String? = ""
    var parkingInfo: String? = ""
    var registeredDate: String? = ""
    var tagLine: String? = ""
    var tags: List<String> = java.util.ArrayList()
    var sourceCode: String? = ""
    var extraInfo: String? = ""
    var mainImage: String? = ""
    var landmark: String? = ""
    var sellerComment: String? = ""
    var brokerComment: String? = ""
    var features: List<String> = java.util.ArrayList()
    var viewUrl: String? = ""
    var sizeText: String? = ""
    var floorInfo: String? = ""
    var siteCode: String? = ""
    var subtypeName: String? = ""
    var photoUrl: String? = ""
    var rentalPrice: String? = ""
    var keywords: String = ""
    var agentName: String? = ""
    var bookingUrl: String? = ""
    var thumbUrl: String? = ""
    var mapUrl: String? = ""
    var sourceName: String? = ""
    var ratingText: String? = ""
    var salePrice: String? = ""
    var areaName: String? = ""
    var cityName: String? = ""
    var statusText: String? = ""
    private var deposit: String? = ""
    var summary: String? = ""
    var details: String? = ""
    var notice: String? = ""
    var externalId: String? = ""
    var sourceUrl: String? = ""
    var memo3: String? = ""
    var keyword: String? = ""
    var sortKey: String? = ""
    var noteText: String? = ""
    var detailText: String? = ""
    var imageUrlFallback: String? = ""
    var displayLabel: String? = ""
    var schedule: String? = ""
    var rentFee: String? = ""
    var subCategories: List<String> = emptyList()
    var extraMemo: String? = ""
    var hashtags: List<String> = java.util.ArrayList()
    var viewCount: String? = ""
    var typeInfo: String? = ""
    var detailUrl: String? = ""
    var lineText: String? = ""
    var commentType: CommentType = CommentType.NO_COMMENT
    var typeLabel: String? = ""
    var selectedLabel: String? = ""
    var children: List<PropertyItem> = java.util.ArrayList()
    var childrenByKey: MutableMap<String, PropertyItem> = java.util.HashMap()
    var visibility: PayPayPlan = PayPayPlan.NONE
    var shortText: String? = ""
    var isPublic = true
    var pageInfo: String = ""
    var memo: String = ""
    var propertyType: String = ""
    var sellerName: String = ""
    var areaValue: String = ""
    var pageNumber: Int = 1
    var addressValueA: String = ""
    var addressValueB: String = ""
    var reviews: List<KeyValueEntry> = java.util.ArrayList()
    var extraTags: List<String> = java.util.ArrayList()
    var imageUrls: List<String> = emptyList()
    val groupedItems: ArrayList<PropertyItem> = java.util.ArrayList()

    private fun hasActiveChildren(): Boolean {
        // A used apartment with no items has a unit count of 0, so it never qualifies here.
        return hasUnits() && items.any(RoomDetail::hasRequiredValue)
    }

    fun hasFee(): Boolean {
        // A waived fee reports no fee even when the amounts are non-zero.
        if (feeInfo?.isWaived() == true) {
            return false
        }
        // A missing or non-numeric amount counts as 0.
        val amount = feeInfo?.getAmount()?.toIntOrNull() ?: 0
        val extraAmount = feeInfo?.getExtraAmount()?.toIntOrNull() ?: 0
        return amount != 0 || extraAmount != 0
    }

    // rental item whose image urls point at the placeholder image, or that has images
    fun hasRentalImageInfo(): Boolean {
        val type = layout
        if (!type.isNullOrEmpty() && layout == EstateType.RENTAL.code) {
            if (StringUtils.length(photoUrl1) > 0 && photoUrl1?.contains("/noimage") == true) {
                return true
            }
            if (StringUtils.length(photoUrl2) > 0 && photoUrl2?.contains("/noimage") == true) {
                return true
            }
            if (images.size > 0) {
                return true
            }
        }
        return false
    }

    val specialDeal: Boolean
        get() {
            // An empty or null memo3 counts as a special deal; otherwise only the exact texts "1"
            // and "2" do.
            if (TextUtils.isEmpty(memo3)) {
                return true
            }else
                return StringUtils.equalsText(memo3, "1") || StringUtils.equalsText(memo3, "2")
        }

    fun hasComment(): Boolean {
        // The when has no else branch, so adding a CommentType value will not compile until it is
        // handled here.
        return when (commentType) {
            CommentType.NO_COMMENT -> false
            CommentType.SELLER_COMMENT,
            CommentType.BROKER_COMMENT -> true
        }
    }

    fun isAvailable(): Boolean {
       return when (EstateType.fromCode(layout)) {
           EstateType.RENTAL -> NewArrivalHelper.isRentalOpenedRecently(sourceCode)
           EstateType.NEW_APARTMENT -> contactInfo?.isSaved()?:false
           // For sale types, a blank mainImage falls back to the deal's mainImage, and if that is
           // null, to the first item's price2.
           EstateType.USED_APARTMENT,
           EstateType.NEW_HOUSE,
           EstateType.USED_HOUSE,
           EstateType.LAND,
           EstateType.LAND_SELL-> NewArrivalHelper.isNewDivision(
               if (mainImage.isNullOrBlank())
                   dealInfo?.mainImage ?: items.firstOrNull()?.price2
               else mainImage)

           else -> false

       }

    }

    override fun getCategory():String {

        // Rentals with more than one photo URL use station. Otherwise the first item's description
        // is used, then name. A null in the chosen source returns "" and does not fall through to
        // the next one.
        val desc=if (layout==EstateType.RENTAL.code){
         if (photoUrls.size > 1)
             station ?:return ""
         else if (items.isNotEmpty())
             items[0].getRoomDesc() ?: return ""
         else
             name ?: return ""
        } else if (items.isNotEmpty()) {
            items[0].getRoomDesc() ?: return ""
        }
        else
            name ?: return ""

        return desc
    }

    // comment text for the comment type, cut to 140 characters with an ellipsis
    val commentSummary: String?
        get() {
            // Null for any type but seller or broker; the getter then returns null, since both cmm
            // and ss are null and compare equal.
            val comment: String?
              when (commentType) {
               CommentType.SELLER_COMMENT -> {
                  comment= sellerComment
               }
               CommentType.BROKER_COMMENT -> {
                  comment= brokerComment
              }
                else->{
                   comment =null
                }
            }

            val cmm = if (comment != null) trimBlankLines(comment) else null
            val ss = cmm?.take(140)
            // Text of 140 characters or fewer comes back unchanged; a 200-character comment
            // becomes its first 140 characters plus "...", 143 in all.
            val result = if (cmm == ss) cmm else ss + "..."

            return result
        }

    /**
     * Rentals take the count from typeLabel. Two or more items give the item count. A used
     * apartment with fewer items gives 0 or 1. Any other layout gives 1.
     */
    fun getUnitCount(): Int {
        return if (StringUtils.equalsText(layout, EstateCategory.RENTAL.type))
            StringUtils.parseInt(typeLabel)
        else if (items.size >= 2)
            items.size
        else if (StringUtils.equalsText(layout, EstateCategory.USED_APARTMENT.type))
            items.size
        else
            1
    }

    fun getFirstFeatures(): List<String> {
           return if (items.isNotEmpty() ) items[0].getRoomFeatures()
              else
                photoUrls
    }

    /**
     * With no items, these getters read a field of this item instead, and a null becomes "".
     */
    fun getPrimaryName():String{
        return if (items.isNotEmpty() ) items[0].getRoomTitle()?:""
        else return subtitle?:""
    }
    fun getPrimaryAddress():String{
        return if (items.isNotEmpty() ) items[0].getRoomDesc()?:""
        else return name?:""
    }
    fun getPrimaryArea():String{
        return if (items.isNotEmpty() ) items[0].thumbnail?:""
        else return salePrice?:""
    }
    fun getPrimaryFloor():String{
        return if (items.isNotEmpty() ) items[0].floorNumber?:""
        else return rentalPrice?:""
    }

    private fun hasUnits(): Boolean {
        return getUnitCount() > 0
    }

    fun hasChildren() : Boolean{
        return children.isNotEmpty()
    }

    fun needsReview(): Boolean {
        return pending || hasComment()
    }

    val isNewApartmentAvailable: Boolean
        get() {
            // Because specialDeal is true for an empty memo3, a new apartment without memo3 is
            // never counted here.
            return layout == EstateType.NEW_APARTMENT.code && !specialDeal
        }
}
