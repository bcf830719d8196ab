/*
 * Holds one property listing for the estate UI as a large set of mutable fields, many of which are
 * aliases that read and write a few shared backing fields. The inherited `layout` holds the type
 * code, `updatedAt` holds the name, and `items` holds the room list. Derived getters take their
 * value from the first room in `items` when there is one, and otherwise from the item's own
 * fields. `isAvailable` branches on the `EstateType` decoded from `layout`. `checker` combines
 * `isAvailable` with a room check that depends on `unitCount`, so changing the type code,
 * `typeLabel` or `items` changes what it reports.
 */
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
    /**
     * Backing field for `isFeatured`, so writing either property changes both.
     */
    var featured = false
    var isHidden = false
    var statusCode = 0
    var registered = false
    /**
     * Exposed read-only as `detail`.
     */
    var priceInfo: PropertyListing? = null
    var searchResultItem: SearchResultItem? = null
    /**
     * Exposed as `newApartmentInfo`; `isAvailable` reads its `isSaved` for new apartments and
     * treats a null value as not available.
     */
    var contactInfo: PropertyDetail? = null
    var verified = false
    var isExcluded = false
    var isDraft = false
    var pinned = false
    var isEnabled = false
    var rowKind: RowKind? = null
    var isPublished = false
    /** 新着 (NewArrivalHelper.applyNewArrivalFlag) */
    var isClosedState = false
    var isSynced = false
    var deleted = false
    var commentCount = 0
    var photos: List<ArticleContent>? = null
    var subCount = 0
    /**
     * Read only by `hasFees`; when null, both numbers count as 0, so `hasFees` is false.
     */
    var feeInfo: Catalog? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var contentType: ContentType? = null
    var isPendingState = false
    var isComplete = false
    var isMerged = false
    var hasChildrenFlag = false

    var vendorName: String = ""
    var regionName: String? = ""
    var roomType: String? = ""
    var roomCount: String? = ""
    var priceText: String? = ""
    var latLng: String? = ""
    /**
     * Rooms of this item. `rooms`, `childItems` and `childList` return this same list. The
     * `primary*` getters, `category` and `firstFeatures` read its first entry.
     */
    var items: MutableList<RoomDetail> = java.util.ArrayList()
    var thumbnails: List<ProfileDetails> = java.util.ArrayList()
    var otherThumbnails: List<ProfileDetails> = java.util.ArrayList()
    var contactNumber: String? = ""
    var agencyName: String? = ""
    var owner: String? = ""
    var url: String? = ""
    var contactName: String? = ""
    var district: String? = ""
    var displayText: String? = ""
    /** 物件名: 一覧は updatedAt / headline / displayName / estateName の名で読む */
    var headline: String?
        get() = updatedAt
        set(value) { updatedAt = value }
    var summaryText: String? = ""

    // true when the item counts as newly available or has a room with the required value
    val checker: () -> Boolean = { isAvailable() || hasActiveChildren() }

    var createdDate: String? = ""
    var trackingId: String? = ""
    var extraText: String? = ""
    var metadata: String? = ""
    var addressDetail: String? = ""
    var floor: String? = ""
    var parkingAmount: String? = ""
    var parkingStatus: String? = ""
    var buildingName: String? = ""
    /**
     * `hasRentalImageInfo` checks this URL and `photoUrl1` for a "/noimage" path.
     */
    var photoUrl2: String? = ""
    var photoUrl1: String? = ""
    var priceUnit: String? = ""
    var nearbyInfo: String? = ""
    var parkingInfo: String? = ""
    var registeredDate: String? = ""
    /** 画像ページャーの表示位置 */
    var tagLine: Int = 0
    /**
     * Passed to `NewArrivalHelper.isRentalOpenedRecently` when the item is a rental.
     */
    var sourceCode: String? = ""
    var extraInfo: String? = ""
    /**
     * First choice of input for the new-division check in `isAvailable`; it is used only when it
     * is not blank.
     */
    var mainImage: String? = ""
    var landmark: String? = ""
    /**
     * `commentSummary` uses this text when `commentType` is `SELLER_COMMENT`, and `brokerComment`
     * when it is `BROKER_COMMENT`.
     */
    var sellerComment: String? = ""
    var brokerComment: String? = ""
    var features: List<String> = java.util.ArrayList()
    var viewUrl: String? = ""
    var sizeText: String? = ""
    var floorInfo: String? = ""
    /** 経度 (緯度は agentName: GeoCoderApiService が書く) */
    var sellerMemo: String? = ""
    var subtypeName: String? = ""
    var imageUrl: String? = ""
    /**
     * Fallback for `getPrimaryFloor` when `items` is empty; `salePrice` plays the same role for
     * `getPrimaryArea`.
     */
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
    var deposit: String? = ""
    var summary: String? = ""
    var details: String? = ""
    var notice: String? = ""
    var externalId: String? = ""
    var sourceUrl: String? = ""
    /**
     * Drives `isSpecialDeal`: empty, "1" or "2" make it true.
     */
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
    var viewCount: Int = 0
    var typeInfo: String? = ""
    var detailUrl: String? = ""
    var lineText: String? = ""
    /**
     * With the default `NO_COMMENT`, `hasComment` is false and `commentSummary` is null.
     */
    var commentType: CommentType = CommentType.NO_COMMENT
    /**
     * For rentals, `unitCount` parses this text as the room count; `typeText` reads and writes
     * this same field.
     */
    var typeLabel: String? = ""
    var selectedLabel: String? = ""
    /**
     * Checked by `hasChildren`. This is separate from the rooms in `items`, which
     * `hasActiveChildren` uses.
     */
    var children: List<PropertyItem> = java.util.ArrayList()
    var childrenByKey: MutableMap<String, PropertyItem> = java.util.HashMap()
    var visibility: PayPayPlan = PayPayPlan.NONE
    var shortText: String? = ""
    /**
     * Unlike the other flags, this one starts as true.
     */
    var isPublic = true
    var pageInfo: String = ""
    var propertyType: String = ""
    var sellerName: String = ""
    var areaValue: String = ""
    var pageNumber: Int = 1
    var addressValueA: String = ""
    var addressValueB: String = ""
    var reviews: List<KeyValueEntry> = java.util.ArrayList()
    var extraTags: List<String> = java.util.ArrayList()
    /**
     * Every image-list getter below returns this same instance, and `images` exposes it as
     * mutable, so changes made through any of them show up in all.
     */
    var imageUrls: MutableList<String> = ArrayList()
    val groupItems: ArrayList<PropertyItem> = java.util.ArrayList()

    var address3: String? = null
    var addressText: String? = null
    var agid: String? = null
    var allBlock: String? = null
    var alternateId: String? = null
    var areaFrom: String? = null
    var areaText: String? = null
    var areaTo: String? = null
    var articleContents: List<ArticleContent> = ArrayList()
    var bid: String? = null
    var bk: String? = null
    var buildingAgeText: String? = null
    var buildingArea: String? = null
    var buildingAreaFrom: String? = null
    var buildingAreaText: String? = null
    var buildingAreaTo: String? = null
    var buildingDate: String? = null
    var buildingId: String? = null
    var buildingMonth: String? = null
    var buildingYear: String? = null
    var builtMonth: String? = null
    var builtYear: String? = null
    var captionValue: String? = null
    var cid: String? = null
    var code: String? = null
    var commentText: String? = null
    var completionText: String? = null
    var constructionConditionDiv: String? = null
    var countLabel: String? = null
    var direction: String? = null
    var displayKey: String? = null
    var displayLabelText: String? = null
    var displayLabelValue: String? = null
    /**
     * Shares the inherited `updatedAt` with `headline` and `estateName`, so assigning any one of
     * the three replaces the value the others return.
     */
    var displayName: String?
        get() = updatedAt
        set(value) { updatedAt = value }
    var endNumber: Int = 0
    var estateId: String = ""
    var estateName: String?
        get() = updatedAt
        set(value) { updatedAt = value }
    var externalCode: String? = null
    var externalUrl: String? = null
    var extraTagList: MutableList<String> = ArrayList()
    var fallbackName: String? = null
    var featureList: MutableList<String> = ArrayList()
    var featureTags: MutableList<String> = ArrayList()
    var floorArea: String? = null
    var floorInfoText: String? = null
    var floorPlanPath: String? = null
    var floorText: String? = null
    var footerItem: Boolean = false
    var group: String? = null
    var groupId: String? = null
    var groupKey: String? = null
    var guaranty: String? = null
    var hasCaption: Boolean = false
    var hasCaptionText: Boolean = false
    var hasHomepageLink: Boolean = false
    var hasPrice: Boolean = false
    var historyCount: Int = 0
    var homepageUrl: String? = null
    var houseInfo: String? = null
    var id: String? = null
    var idText: String? = null
    var imagePath: String? = null
    var isAdItem: Boolean = false
    var isBookmarked: Boolean = false
    var isBulkInquiry: Boolean = false
    var isCallRequested: Boolean = false
    var isCaptionOnly: Boolean = false
    var isCommentPr: Boolean = false
    var isCompactLayout: Boolean = false
    var isContractRow: Boolean = false
    var isContracted: Boolean = false
    var isDepositItem: Boolean = false
    var isDisplayed: Boolean = false
    var isEmgRow: Boolean = false
    var isEnabledState: Boolean = false
    var isEnded: Boolean = false
    var isExternalLink: Boolean = false
    var isFeatureItem: Boolean = false
    /**
     * Kotlin would give both this property and `featured` the JVM setter name `setFeatured`; the
     * explicit name keeps the two declarations from clashing.
     */
    @set:JvmName("setIsFeatured")
    var isFeatured: Boolean
        get() = featured
        set(value) { featured = value }
    var isHighlighted: Boolean = false
    var isLastSearchBoundary: Boolean = false
    var isNewApartmentContractRow: Boolean = false
    var isNewBadgeHidden: Boolean = false
    var isOpen: Boolean = false
    var isPlaceholderImage: Boolean = false
    var isPr: Boolean = false
    var isReserved: Boolean = false
    var isReviewed: Boolean = false
    var isSelectedState: Boolean = false
    var isSubsidyItem: Boolean = false
    var isTemporary: Boolean = false
    var isTopItem: Boolean = false
    var isUnlisted: Boolean = false
    var isVerified: String? = null
    var isVisible2: Boolean = false
    var isWebLinkItem: Boolean = false
    var itemCode: String? = null
    var key: String? = null
    var key1: String? = null
    var key2: String? = null
    var key3: String? = null
    var key4: String? = null
    var keyMoney: String? = null
    var keywordText: String? = null
    var label: String? = null
    var labelVisible: Boolean = false
    var landArea: String? = null
    var landAreaFrom: String? = null
    var landAreaText: String? = null
    var landAreaTo: String? = null
    var landInfo: String? = null
    var layoutText: String? = null
    var lineTextValue: String? = null
    var linkValue: String? = null
    var listIndex: Int = 0
    var listingId: String? = null
    var location: String? = null
    var managementFee: String? = null
    var memo2: String? = null
    var memo4: String? = null
    var metadataText: String? = null
    var movableIntoPeriods: String? = null
    var moveInDate: String? = null
    var name2: String? = null
    var nameText: String? = null
    var newApartmentSummary: String? = null
    var originalBid: String? = null
    var ownerName: String? = null
    var ownerNameText: String? = null
    /** 築年月 (OrderDraft.build) */
    var ownerText: String?
        get() = timeZone
        set(value) { timeZone = value }
    /**
     * Starts as an empty string, whereas the nullable fields around it start as null.
     */
    var pagingSuffix: String? = ""
    var parentId: String? = null
    var phone: String? = null
    var photoUrlValue: String? = null
    var prPosition: String? = null
    var price3: String? = null
    var priceLabel: String? = null
    var priceSubText: String? = null
    var primaryId: String? = null
    var primaryImageUrl: String? = null
    var primaryLabel: String? = null
    var primaryPhone: String? = null
    var productCodes: List<String> = ArrayList()
    var propertyId: String? = null
    var propertyIds: MutableList<String> = ArrayList()
    var publishedValue: String? = null
    var read: Boolean = false
    var rent: String? = null
    var rentRange: String? = null
    var rentText: String? = null
    var rentalKeyword: String? = null
    var roomCountText: String? = null
    var roomId: String? = null
    var roomIds: MutableList<String> = ArrayList()
    var roomLayout: String? = null
    var roomLayoutImageUrl: String? = null
    var roomLayoutImages: MutableList<String> = ArrayList()
    var roomPropertyId: String? = null
    var roomTypeText: String? = null
    var roomTypeValue: String? = null
    var roomUrl: String? = null
    var rvdId: String = ""
    var saleBlock: String? = null
    var savedOrder: Int = 0
    var secondaryId: String? = null
    var secondaryPhone: String? = null
    var securityDeposit: String? = null
    var sellerMemoAlt: String? = null
    var sellerMemoText: String? = null
    var sellerMemoValue: String? = null
    var similarCount: String? = null
    var siteCodeText: String? = null
    var siteRightsForm: String? = null
    var sortOrder: Int = 0
    var startNumber: Int = 0
    var structureCode: String? = null
    var structureId: String? = null
    var structureKey: String? = null
    var structureName: String? = null
    var structureUrl: String? = null
    var subCategoryText: String? = null
    var subtitleText: String? = null
    var summary2: String? = null
    var tagValue: String? = null
    /**
     * Also written through `ownerText`, which has no storage of its own.
     */
    var timeZone: String? = null
    var title: String? = null
    var titleText: String? = null
    var transports: String? = null
    var typeSubName: String? = null
    /** 部屋数 (一覧は typeLabel を読む) */
    var typeText: String?
        get() = typeLabel
        set(value) { typeLabel = value }
    var viewCountText: String? = null
    var walkMinutesText: String? = null

    // 座標: 緯度 = agentName, 経度 = sellerMemo
    val latitudeText: String? get() = agentName
    val catchImg: String? get() = agentName
    val propertyName: String? get() = sellerMemo

    // 物件種別コードは layout に入っている (EstateType.code / EstateCategory.type)
    var kind: String?
        get() = layout
        set(value) { layout = value }
    var categoryCode: String?
        get() = layout
        set(value) { layout = value }
    var typeCode: String?
        get() = layout
        set(value) { layout = value }
    var estateType: String?
        get() = layout
        set(value) { layout = value }
    var estateCode: String?
        get() = layout
        set(value) { layout = value }
    var type: String?
        get() = layout
        set(value) { layout = value }
    var kindName: String?
        get() = layout
        set(value) { layout = value }

    var kindWord: String?
        get() = layout
        set(value) { layout = value }
    var isSeen: Boolean = false
    /**
     * Stored in `tagLine`, so the pager position and `tagLine` never differ.
     */
    var imagePosition: Int
        get() = tagLine
        set(value) { tagLine = value }
    // お気に入り一覧の詳細: 新築マンションは contactInfo、それ以外は priceInfo
    val newApartmentInfo: PropertyDetail? get() = contactInfo
    val detail: PropertyListing? get() = priceInfo

    // 画像一覧 (画像ページャー)
    val images: MutableList<String> get() = imageUrls
    val imageList: List<String> get() = imageUrls
    val photoList: List<String> get() = imageUrls
    val thumbnailList: List<String> get() = imageUrls
    val pagerItems: List<String> get() = imageUrls
    val imageUris: List<String> get() = imageUrls

    // 部屋一覧
    val rooms: MutableList<RoomDetail> get() = items
    val childItems: List<RoomDetail> get() = items
    val childList: List<RoomDetail> get() = items

    /**
     * Requires `unitCount` > 0 and at least one room for which `hasRequiredValue` holds. For
     * example, a used apartment with no rooms has `unitCount` 0, so this returns false. A new
     * house with no rooms has `unitCount` 1, but `any` over the empty list is still false.
     */
    private fun hasActiveChildren(): Boolean {
        return hasUnits() && items.any(RoomDetail::hasRequiredValue)
    }

    /**
     * Example: first "3" and second null give 3 and 0, so the result is true. First "abc" and
     * second "" give 0 and 0, so the result is false.
     */
    fun hasFees(): Boolean {
        // feeInfo holds the review scores (first = average score, second = comment count); a
        // not-found answer (active) shows no reviews even when the numbers are non-zero.
        if (feeInfo?.active == true) {
            return false
        }
        // A missing or non-numeric number counts as 0.
        val amount = feeInfo?.first?.toIntOrNull() ?: 0
        val extraAmount = feeInfo?.second?.toIntOrNull() ?: 0
        return amount != 0 || extraAmount != 0
    }

    // rental item whose image urls point at the placeholder image, or that has images
    fun hasRentalImageInfo(): Boolean {
        val type = layout
        // `layout` must be non-empty and equal to the rental code; every other type returns false
        // without looking at the images.
        if (!type.isNullOrEmpty() && layout == EstateType.RENTAL.code) {
            // The `?.` call makes a null URL count as not matching, so the length check adds no
            // further case.
            if (StringUtils.length(photoUrl1) > 0 && photoUrl1?.contains("/noimage") == true) {
                return true
            }
            if (StringUtils.length(photoUrl2) > 0 && photoUrl2?.contains("/noimage") == true) {
                return true
            }
            // Any entry in `imageUrls` is enough, even when neither photo URL is a placeholder.
            if (images.size > 0) {
                return true
            }
        }
        return false
    }

    /**
     * Example: memo3 null or "" gives true, "2" gives true, and "3" gives false.
     */
    val isSpecialDeal: Boolean
        get() {
            if (TextUtils.isEmpty(memo3)) {
                return true
            }else
                return StringUtils.equalsText(memo3, "1") || StringUtils.equalsText(memo3, "2")
        }

    /**
     * Because `when` is used as an expression over the enum, it must cover every `CommentType`;
     * adding a new constant will not compile until it is handled here.
     */
    fun hasComment(): Boolean {
        return when (commentType) {
            CommentType.NO_COMMENT -> false
            CommentType.SELLER_COMMENT,
            CommentType.BROKER_COMMENT -> true
        }
    }

    /**
     * The branch is chosen by the type code in `layout`, and any code not listed falls to `else`
     * and yields false.
     */
    fun isAvailable(): Boolean {
       return when (EstateType.fromCode(layout)) {
           EstateType.RENTAL -> NewArrivalHelper.isRentalOpenedRecently(sourceCode)
           EstateType.NEW_APARTMENT -> contactInfo?.isSaved ?: false
           EstateType.USED_APARTMENT,
           EstateType.NEW_HOUSE,
           EstateType.USED_HOUSE,
           EstateType.LAND,
           EstateType.LAND_SELL-> NewArrivalHelper.isNewDivision(
               if (mainImage.isNullOrBlank())
                   searchResultItem?.newDivision ?: items.firstOrNull()?.price2
               else mainImage)

           else -> false

       }

    }

    /**
     * For a rental with more than one `photoUrl`, the result is `station`. Otherwise it is the
     * first room's category, and with no rooms it is `name`. A null at the chosen source returns
     * "" at once rather than trying the next source. For example, a rental with two photo URLs and
     * a null `station` gives "" even when rooms exist.
     */
    override val category: String get() {

        val desc=if (layout==EstateType.RENTAL.code){
         if (photoUrls.size > 1)
             station ?:return ""
         else if (items.isNotEmpty())
             items[0].category ?: return ""
         else
             name ?: return ""
        } else if (items.isNotEmpty()) {
            items[0].category ?: return ""
        }
        else
            name ?: return ""

        return desc
    }

    // comment text for the comment type, cut to 140 characters with an ellipsis
    val commentSummary: String?
        get() {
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

            // A null comment stays null through `take`. Then `cmm == ss` holds and the getter
            // returns null, not "null...".
            val cmm = if (comment != null) comment.trimBlankLines() else null
            val ss = cmm?.take(140)
            // A text of 140 characters or fewer is returned whole. A 141-character text becomes
            // its first 140 characters plus "...".
            val result = if (cmm == ss) cmm else ss + "..."

            return result
        }

    /**
     * Example: a rental with `typeLabel` "3" gives 3, and any item with two rooms gives 2. A used
     * apartment with zero or one room gives that count, and any other type with fewer than two
     * rooms gives 1. The rental test uses `EstateCategory.RENTAL.type`, while `category` compares
     * against `EstateType.RENTAL.code`.
     */
    val unitCount: Int get() {
        return if (StringUtils.equalsText(layout, EstateCategory.RENTAL.type))
            StringUtils.parseInt(typeLabel)
        else if (items.size >= 2)
            items.size
        else if (StringUtils.equalsText(layout, EstateCategory.USED_APARTMENT.type))
            items.size
        else
            1
    }

    /**
     * Returns the first room's `photoUrls` list itself, not a copy, when rooms exist.
     */
    val firstFeatures: List<String> get() {
           return if (items.isNotEmpty() ) items[0].photoUrls
              else
                photoUrls
    }

    val primaryName: String get() {
        return if (items.isNotEmpty() ) items[0].displayTitle?:""
        else return subtitle?:""
    }
    /**
     * For non-rentals this yields the same value as `category`.
     */
    val primaryAddress: String get() {
        return if (items.isNotEmpty() ) items[0].category?:""
        else return name?:""
    }
    /**
     * Uses the first room's `thumbnail` when there is a room, and otherwise falls back to
     * `salePrice`; a null at either source gives "".
     */
    fun getPrimaryArea():String{
        return if (items.isNotEmpty() ) items[0].thumbnail?:""
        else return salePrice?:""
    }
    fun getPrimaryFloor():String{
        return if (items.isNotEmpty() ) items[0].floorNumber?:""
        else return rentalPrice?:""
    }

    /**
     * True whenever `unitCount` is positive; for rentals that depends on how `typeLabel` parses.
     */
    private fun hasUnits(): Boolean {
        return unitCount > 0
    }

    /**
     * Looks only at `children`, so an item with rooms in `items` but no `children` returns false.
     */
    fun hasChildren() : Boolean{
        return children.isNotEmpty()
    }

    /**
     * True when the item is pending or when its `commentType` is a seller or broker comment.
     */
    fun needsReview(): Boolean {
        return isPendingState || hasComment()
    }

    /**
     * Example: a new apartment with memo3 "3" is available. With memo3 empty, "1" or "2",
     * `isSpecialDeal` is true, so the result is false.
     */
    val isNewApartmentAvailable: Boolean
        get() {
            return layout == EstateType.NEW_APARTMENT.code && !isSpecialDeal
        }
}
