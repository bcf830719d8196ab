/*
 * Holds the data of one property listing as mutable fields that other code fills in and reads.
 * Most text fields start empty or as "-" rather than null, and list fields start as new empty
 * lists, so readers can use them without null checks. Only a few fields, such as detailText,
 * primaryBlock and availability, are nullable. The one derived value, isAvailable, is worked out
 * from availability on every read.
 */
package app.listing2

import android.text.TextUtils
import app.endpoints.PlanType
import app.util2.StringUtils

class PropertyDetail {

    var detailText: String? = null
    var primaryBlock: ProfileDetails? = null
    var isMapAvailable = false
    var videoUrl: String? = null
    var shareUrl: String? = null
    var isPrintable = false
    var photos: List<ShippingAddress>? = null
    var isSaved = false
    var isShared = false
    var isVideo = false
    var availability: String? = null
    var isEmphasized = false
    var isSold = false
    var count = 0
    var isHidden = false
    var title = ""
    var subtitle = ""
    var price = ""
    var rent = ""
    var layout = ""
    var area = ""
    var floors: List<PropertyDetails> = ArrayList()
    /**
     * Starts as "-", like direction, deposit, keyMoney and managementFee, so an unset value reads
     * as a dash instead of a blank.
     */
    var buildingYear = "-"
    var buildingType = ""
    var direction = "-"
    var features: MutableList<String> = ArrayList()
    var station = ""
    var city = ""
    var region = ""
    var tags: List<String> = ArrayList()
    var rooms: List<ArticleContent> = ArrayList()
    var deposit = "-"
    var keyMoney = "-"
    var managementFee = "-"
    var footnote = ""
    var subHeading = ""
    var legalNote = ""
    var contact = ""
    var routes: List<AddressFields> = ArrayList()
    var phone = ""
    var fax = ""
    var mailAddress = ""
    var agency = ""
    var company = ""
    var openingHours = ""
    var remarks = ""
    var openHouses: List<MediaInfo> = ArrayList()
    var moveInDate = ""
    var updatedDate = ""
    var landmark = ""
    var zone = ""
    var tables: List<Array<String>> = ArrayList()
    var extraInfo: Map<String, String> = HashMap()
    var ageInfo = ""
    var structure = ""
    var hallInfo = ""
    var parkingInfo = ""
    var blockList: List<ProfileDetails> = ArrayList()
    var altBlocks: List<ProfileDetails> = ArrayList()
    var detailBlocks: List<ProfileDetails> = ArrayList()
    var summaryBlocks: List<ProfileDetails> = ArrayList()
    var isVisible = true
    var summaryText = ""
    var headline = ""
    var rightsNote = ""
    var statusNote = ""
    var images: MutableList<String> = ArrayList()
    var caption = ""
    var zipCode = ""
    var memo: String = ""
    var amenities: List<String> = ArrayList()
    var notes: List<String> = ArrayList()
    var facilities: List<String> = ArrayList()
    var nearbyItems: List<String> = ArrayList()
    var schools: List<String> = ArrayList()
    var transportLines: List<String> = ArrayList()
    var comments: List<SectionGroup> = ArrayList()
    var statusType: PlanType = PlanType.NONE
    var routeGuides: List<CaptionedImage> = ArrayList()

    /**
     * True when availability is null or empty (TextUtils.isEmpty), or when StringUtils.isSame
     * matches it against code "1" or "2". For example, null, "" and "1" give true, and "3" gives
     * false.
     */
    private val isEmptyOrCodeOneOrTwo: Boolean
        get() = (TextUtils.isEmpty(availability)
                || StringUtils.isSame(availability, "1")
                || StringUtils.isSame(availability, "2"))

    /**
     * Negation of the private check, so availability "3" counts as available while null, "", "1"
     * and "2" do not. It is never stored, so it follows any later change to availability.
     */
    val isAvailable: Boolean
        get() = !isEmptyOrCodeOneOrTwo

    // MansionParser.parseMansions が設定する項目
    var estateId: String = ""
    var buildingName: String = ""
    var fullAddress: String = ""
    var latitude: String = ""
    var longitude: String = ""
    var geoCode: String = ""
    var locations: List<ShippingAddress> = ArrayList()
    var roomLayoutImages: List<ProfileDetails> = ArrayList()
    var salesPoint: String = ""
    var isNew: Boolean = false
    var isUpdated: Boolean = false
    var isNewAppearance: Boolean = false
}
