/*
 * Holds one property listing (rental or sale) as a flat, mutable bag of fields that parsers fill
 * by assignment and screens read back. Most fields start as empty strings or empty lists, so a
 * fresh instance is a blank listing and nothing has to be called first. A few predicate methods
 * derive yes/no answers from stored codes by comparing them with enum values or passing them to
 * helper objects. Several properties are aliases that delegate their get and set to one backing
 * field, so a write through any alias is seen through every other name for that field.
 */
package app.listing2

import android.text.TextUtils
import app.endpoints.BuildingStatus2
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.endpoints.PayPayPlan
import app.endpoints.SaleType
import app.helpers.NewArrivalHelper
import app.search4.PropertyCodes
import app.util2.DateUtils
import app.util2.StringUtils

/**
 * Has no constructor parameters, so every property starts at its declared default. A listing is
 * built by creating an instance and assigning fields one by one. Being open, it can be subclassed,
 * and subclasses inherit every field below.
 */
open class PropertyListing {

    var ownerTitle: String = ""
    var kenFlag: Boolean = false
    /**
     * Nullable, but it starts with a fresh SearchFilter, so it is null only if a caller assigns
     * null. otherCostItem has the same type but starts null.
     */
    var searchFilter: SearchFilter? = SearchFilter()
    var ownerExtra: String = ""
    /**
     * The setter stores the given list reference as is, with no copy. A caller that keeps and
     * mutates its list after assigning it changes what this listing holds.
     */
    var ownerFlags: List<String> = ArrayList()
        set(value) {
            field = value
        }

    var ownerOtherList: List<String> = ArrayList()
        set(value) {
            field = value
        }

    fun hasFormatCode(): Boolean {
        // Looks up formatCode in the sale-format table and treats a missing entry and an empty
        // entry alike, since TextUtils.isEmpty returns true for both null and "". Only a non-empty
        // value for the current formatCode gives true.
        return !TextUtils.isEmpty(PropertyCodes.getSaleFormats()[this.formatCode])
    }

    /**
     * The key hasFormatCode looks up. It has to be set before that check means anything.
     */
    var formatCode: String = ""

    fun isSingleKind(): Boolean {
        // Returns kenFlag only when ownerDraftClosed or ownerDraftLocked holds exactly one entry,
        // and false otherwise. For example, closed with 2 entries and locked with 1 returns
        // kenFlag. Both empty returns false whatever kenFlag holds.
        return  if((!ownerDraftClosed.isNullOrEmpty() && ownerDraftClosed.size ==1)||
            (!ownerDraftLocked.isNullOrEmpty() && ownerDraftLocked.size == 1)) kenFlag else false

    }

    var ownerDraftOpen: List<ApplicationForm?> = ArrayList()
        set(value) {
            field = value
        }

    /**
     * The setter is private, so code outside this class can read this list but cannot replace it.
     * isSingleKind counts its size, so the entry count matters here, not the contents.
     */
    var ownerDraftClosed: List<ApplicationForm?> = ArrayList()
        private set

    /**
     * Assignable only from inside this class, like ownerDraftClosed. isSingleKind also checks it
     * for a single entry.
     */
    var ownerDraftLocked: List<ApplicationForm?> = ArrayList()
        private set

    fun isSaleBuilding(): Boolean {
        // True only when buildingType equals the value of one of the two SaleType entries. Any
        // other string gives false.
        return this.buildingType == SaleType.ONE_BUILDING_CONDOMINIUM.value
                || this.buildingType == SaleType.APARTMENT_FOR_SALE.value
    }

    fun isTypeValid(): Boolean {
        // Maps typeCode to an EstateType and picks the new-arrival test for that kind. Any result
        // not listed falls through to false, including whatever fromCode returns for an unknown
        // code.
        return when(EstateType.fromCode(typeCode)) {
            // Rentals are judged on ownerDraftExtra. Every other kind listed below is judged on
            // answerH instead.
            EstateType.RENTAL -> NewArrivalHelper.isRentalOpenedRecently(ownerDraftExtra)
            // The five sale kinds share the same test on answerH. For example, a LAND listing with
            // answerH at its default "0" returns whatever isNewDivision gives for "0".
            EstateType.USED_APARTMENT -> NewArrivalHelper.isNewDivision(answerH)
            EstateType.NEW_HOUSE -> NewArrivalHelper.isNewDivision(answerH)
            EstateType.USED_HOUSE -> NewArrivalHelper.isNewDivision(answerH)
            EstateType.LAND -> NewArrivalHelper.isNewDivision(answerH)
            EstateType.LAND_SELL -> NewArrivalHelper.isNewDivision(answerH)
            else -> false
        }
    }

    var selected: Boolean = false
    var rankIndex: Int = 0
    var checked: Boolean = false
    var enabled: Boolean = false
    /**
     * Nullable. It is only compared by equality in isSaleBuilding, so null simply fails to match
     * either sale type there.
     */
    var buildingType: String? = null
    var loading = false
    /**
     * Read by isTypeValid through EstateType.fromCode. It is also reachable as kindCode, and
     * writes through either name change this one field.
     */
    var typeCode: String = ""
    var categories: List<String> = ArrayList()
    var facilities: List<String> = ArrayList()
    var title: String = ""
    var address: String = ""
    var equipment: List<String> = ArrayList()
    var primaryConditions: List<ProfileDetails> = ArrayList()
    var sessionId: String? = null
    var sortKey: String? = null
    var extraNote: String? = null
    var groupKey: String? = null
    var pinned: Boolean = false
    var groupLabel: String? = null
    var wasShown: Boolean = false
    var secondaryConditions: List<ProfileDetails> = ArrayList()
        private set
    var tertiaryConditions: List<ProfileDetails> = ArrayList()
        private set
    var generalConditions: List<ProfileDetails> = ArrayList()
        private set
    var detailedConditions: List<ProfileDetails> = ArrayList()
        private set
    var extendedConditions: List<ProfileDetails> = ArrayList()
        private set
    var broadConditions: List<ProfileDetails> = ArrayList()
        private set
    var facilityConditions: List<ProfileDetails> = ArrayList()
        private set
    var summary: String = ""

    var prefecture: String = ""
    var region: String = ""
    var photos: List<ProfileDetails> = ArrayList()
    var location: String = ""
    var city: String = ""
    var ward: String? = ""
    /**
     * The only input to isPriceUpdateRecent. priceUpdateYmd further down is a separate field that
     * this check does not read.
     */
    var priceDate: String = ""
    var phoneNumber: String = ""
    var areaName: String = ""
    var district: String = ""
    var streetName: String = ""
    var stationName: String = ""
    var ownerName: String = ""
    var line: String = ""
    var lineName: String = ""


    var stationLine: String = ""

    var contentType: ContentType? = null
    var stationKana: String = ""
    var stationCode: String = ""
    var stationId: String = ""
    var stationType: String = ""
    var stationTime: String = ""
    var walkTime: String = ""
    var busStop: String = ""
    var busTime: String = ""
    var busFare: String = ""
    var busRoute: String = ""
    var trainLine: String = ""
    var trainStation: String = ""
    var trainTime: String = ""
    var trainFare: String = ""
    var trainCode: String = ""
    var trainId: String = ""
    var trainType: String? = ""
    var trainStationName: String? = ""
    var trainLineName: String? = ""
    var trainCount: String = ""
    var trainPrice: String? = ""
    var trainDuration: String? = ""
    var trainLines: List<String> = ArrayList()
    var trainStops: List<String> = ArrayList()
    var trainName: String = ""
    var trainNote: String = ""
    var trainPlatform: String = ""

    var trainNotes: List<String> = ArrayList()
        private set
    var trainSchedules: List<String> = ArrayList()
        private set
    var trainNumbers: List<String> = ArrayList()
        private set
    var trainAreas: List<String> = ArrayList()
        private set
    var trainArea: String = ""
    var trainAreaCode: String = ""
    var trainAreaName: String = ""
    var trainAreaId: String = ""
    /**
     * Compared by isNotMovedIn. buildingStatusCode is a different field, and filling it does not
     * affect that check.
     */
    var buildingStatus: String = ""
    var buildingName: String = ""
    var buildingCode: String = ""
    var buildingUse: String = ""
    var buildingArea: String = ""
    var buildingAge: String = ""
    var buildingFloors: String = ""
    var buildingRooms: String = ""
    var buildingRoom: String = ""
    var buildingRoomNo: String = ""
    var buildingFloor: String = ""
    var buildingFloorNo: String = ""
    var buildingDirection: String = ""
    var buildingYear: String = ""
    var buildingOwner: String = ""
    var buildingOwnerName: String = ""

    fun isNotMovedIn(): Boolean {
        // True only when buildingStatus equals the code of BuildingStatus2.NOT_MOVED_IN. The
        // default "" is not tested for specially.
        return this.buildingStatus == BuildingStatus2.NOT_MOVED_IN.code
    }

    var ownerId: String = ""
    var ownerType: String = ""
    var ownerDate: String = ""
    var ownerTime: String = ""
    var ownerFee: String = ""
    var ownerRate: String = ""
    var ownerTotal: String = ""
    var ownerCount: String = ""
    var ownerFlag: String = ""
    var ownerNote: String = ""
    var ownerMemo: String = ""


    var ownerSpare: String = ""
    var ownerTag: String = ""
    var ownerLabel: String = ""
    var ownerAddress: String = ""

    var ownerPhone: String = ""

    var ownerEmail: String = ""
    var ownerBirth: String = ""
    var ownerKey: String = ""
    var ownerSeal: String = ""
    var ownerUse: String = ""
    var ownerReg: String = ""
    var ownerRel: String = ""
    var ownerCheck: String = ""
    var ownerGroup: String? = ""
    var ownerSubgroup: String = ""

    var ownerCategory: String = ""
    var ownerBadge: String = ""
    var ownerFlagText: String = ""
    var ownerNickname: String = ""
    var ownerPetName: String = ""
    var ownerHobby: String = ""
    var ownerJob: String = ""
    var ownerDept: String = ""
    var ownerOther: String = ""
     var ownerDraft: String = ""

    var ownerDraftText: String = ""
    var ownerDraftNote: String = ""
    var ownerDraftTag: String = ""
    var ownerDraftList: List<String> = ArrayList()
    var ownerDraftCode: String = ""
    var ownerDraftLabel: String? = ""
    var ownerDraftFlag: String = ""
    var ownerDraftNumber: String = ""
    var ownerDraftSerial: String = ""
    var ownerDraftStatus: String = ""
    var ownerDraftMode: String = ""
    var ownerDraftCount: String = ""
    var ownerDraftItems: List<String> = ArrayList()
    var ownerDraftSummary: String = ""
    var ownerDraftTags: List<String> = ArrayList()
    var ownerDraftTypes: List<String> = ArrayList()
    var ownerDraftValues: List<String> = ArrayList()
    var ownerDraftEntries: List<String> = ArrayList()
    var ownerDraftDate: String? = ""
    var ownerDraftTime: String = ""
    var ownerDraftTitle: String = ""
    var ownerDraftHint: String = ""
    var ownerDraftMemo: String = ""
    var ownerDraftKey: String = ""
    var ownerDraftSecret: String = ""

    /**
     * The value isTypeValid hands to NewArrivalHelper.isRentalOpenedRecently when the listing is a
     * rental.
     */
    var ownerDraftExtra: String = ""

    var ownerDraftOther: String = ""
    var ownerDraftAlt: String = ""
    var ownerDraftSub: String = ""
     var ownerDraftRef: String = ""

    var ownerDraftCopy: String = ""

    /**
     * Starts with a WorkDetails instance, while workDetails further down starts null. The two are
     * independent fields of the same type.
     */
    var journeyDetails: WorkDetails? = WorkDetails()

    var answerA: String = ""

    var answerB: String = ""
    var answerC: String = ""
    var answerD: String = ""
    var answerE: String = ""
    var answerF: String = ""
    var answerG: String = ""
    /**
     * Defaults to "0", not "", unlike the other answer fields. isTypeValid passes it to
     * isNewDivision for every sale kind.
     */
    var answerH: String = "0"
    var answerI: String = ""
    var answerJ: String = ""
    var answerK: String = ""
    /**
     * Each of the four isAnswer checks requires answerD to match "2" and answerA to match one
     * particular digit. For example, answerA "3" with answerD "2" satisfies isAnswerThreeTwo.
     */
    fun isAnswerTwoTwo(): Boolean {
        return StringUtils.isEqual(answerA, "2") && StringUtils.isEqual(answerD, "2")
    }

    /**
     * Same pattern as isAnswerTwoTwo, with answerA compared against "1".
     */
    fun isAnswerOneTwo(): Boolean {
        return StringUtils.isEqual(answerA, "1") && StringUtils.isEqual(answerD, "2")
    }

     /**
      * Same pattern, with answerA compared against "4".
      */
     fun isAnswerFourTwo(): Boolean {
        return StringUtils.isEqual(answerA, "4") && StringUtils.isEqual(answerD, "2")
    }

    /**
     * Same pattern, with answerA compared against "3".
     */
    fun isAnswerThreeTwo(): Boolean {
        return StringUtils.isEqual(answerA, "3") && StringUtils.isEqual(answerD, "2")
    }

    var answerL: String = ""
    var answerM: String = ""
    var answerN: String = ""
    var answerO: String = ""
    var answerP: String = ""
    var answerQ: String = ""
    var answerR: String = ""
    var answerS: String = ""
    var answerT: String = ""
    var answerU: String = ""
    var answerV: String = ""
    var answerW: String = ""
    var answerX: String = ""
    var answerY: String = ""
    var answerZ: String = ""
    var answerAA: String = ""
    var answerAB: String = ""
    var answerAC: String = ""

    /**
     * Assignable only from inside this class. Outside code can read the entries but cannot swap in
     * a new list.
     */
    var notices: List<KeyValueEntry> = ArrayList()
        private set
    /**
     * Nullable Boolean, so it has three states (true, false and null) that callers have to handle
     * separately. It starts as false.
     */
    var otherInfoFlag: Boolean? = false

    var additionalDetails: List<ProfileDetails> = ArrayList()

    /**
     * Starts at PayPayPlan.NONE rather than null, so readers always get an enum value.
     */
    var payPlan: PayPayPlan = PayPayPlan.NONE

    fun isPriceUpdateRecent(): Boolean {
        // Delegates entirely to DateUtils.isPriceUpdateRecent using priceDate. The result
        // therefore depends only on how that string is formatted and filled.
        return DateUtils.isPriceUpdateRecent(priceDate)
    }

    /**
     * Starts true, unlike the other Boolean flags here, which start false.
     */
    var firstRun: Boolean = true

    var submitFlag = false

    // RentalParser (賃貸の物件一覧・詳細) が設定する項目
    var kindName: String = ""
    var kind: String = ""
    var adId: String = ""
    var companyAdId: String = ""
    var listingAdId: String = ""
    var propertyId: String = ""
    var structureId: String = ""
    var structureName: String = ""
    var yShopId: String = ""
    /**
     * The raw price. The aliased priceText reads priceLabel instead, not this field.
     */
    var price: String = ""
    var priceLabel: String = ""
    /**
     * Also read as managementFee. intMonthlyManagementCost is a separate field and is not linked
     * to this one.
     */
    var monthlyManagementCost: String = ""
    var monthlyManagementCostLabel: String = ""
    var securityDeposit: String = ""
    var securityDepositLabel: String = ""
    var keyMoney: String = ""
    var keyMoneyLabel: String = ""
    var cancellationDeduction: String = ""
    var cancellationDeductionLabel: String = ""
    var deposit: String = ""
    var depositLabel: String = ""
    var addressName: String = ""
    var prefectureName: String = ""
    var geoCode: String = ""
    var geoName: String = ""
    /**
     * latitude and longitude are separate from lat and lon further down. No alias connects the two
     * pairs.
     */
    var latitude: String = ""
    var longitude: String = ""
    /**
     * Also reachable as date, and the two names share one stored value.
     */
    var builtOn: String = ""
    var yearsOld: String = ""
    /**
     * Also reachable as addressMain, and writes through either name land here.
     */
    var monopolyArea: String = ""
    var monopolyAreaLabel: String = ""
    var isNewlyBuilt: String = ""
    var detailRoomLayout: String = ""
    var remark: String = ""
    var contractCompanyGroupId: String = ""
    var cpName: String = ""
    var infoOpenDate: String = ""
    var infoUpdate: String = ""
    var buildCondition: String = ""
    var detailBuildingName: String = ""
    var roomLayoutBreakdown: String = ""
    var direction: String = ""
    var parkingAreaLabel: String = ""
    var contractPeriod: String = ""
    var insurance: String = ""
    var detailRemark: String = ""
    var propertyPrComment: String = ""
    var companyBuildingId: String = ""
    var totalFloorNum: String = ""
    var floorNum: String = ""
    var floorNameLabel: String = ""
    var minutesFromStation: String = ""
    var minutesFromBusStop: String = ""
    var busMinutes: String = ""
    /**
     * Also reachable as photoUrl and photo. All three names read and write this single string.
     */
    var externalImageUrl: String = ""
    /**
     * Also reachable as imageUrl and fallbackPhotoUrl, and read-only as imageUrlFallback. All of
     * them resolve to this field.
     */
    var roomLayoutImageUrl: String = ""
    var propertyKey: String = ""
    /**
     * photoUrls and propertyItems return this same list object, not a copy. Adding to either of
     * them adds to imageUrls.
     */
    var imageUrls: MutableList<String> = ArrayList()
    var imageCaptions: MutableList<String> = ArrayList()
    var images: MutableList<String> = ArrayList()
    var transportLabels: MutableList<String> = ArrayList()
    var specialInstructions: MutableList<String> = ArrayList()
    var structureDivs: MutableList<String?> = ArrayList()
    /**
     * pickouts, pickoutList and pickOuts further down are three separate lists. Filling one leaves
     * the other two unchanged.
     */
    var pickouts: MutableList<String> = ArrayList()
    var pickoutList: MutableList<String> = ArrayList()
    var campaigns: MutableList<KeyValueEntry> = ArrayList()
    var adGroups: MutableList<ApplicationForm> = ArrayList()

    // EstateDetailsApiService (物件詳細) が設定する項目
    var advertisementSiteName: String? = null
    var advertisementUrl: String? = null
    /**
     * Also reachable as buildDate, which delegates its get and set here.
     */
    var age: String = ""
    var ageMonths: String = ""
    var ageYears: String = ""
    var agentCompanies: MutableList<ApplicationForm> = ArrayList()
    var aggregationCode: String = ""
    var aggregationId: String = ""
    var agreementCampaignReport: String = ""
    var allBlockLabel: String = ""
    var allBlockNum: String = ""
    var apologyModifySentence: String = ""
    var appearancePhotos: MutableList<ProfileDetails> = ArrayList()
    var buildingAreaLabel: String = ""
    var buildingAreaRemark: String = ""
    var buildingCapacityPerLand: String = ""
    var buildingConditionDiv: String = ""
    var buildingId: String = ""
    var buildingPlanArea: String = ""
    var buildingPlanPrice: String = ""
    var buildingStateDiv: String = ""
    var buildingTestPeriod: String = ""
    var buildingTestPeriodDiv: String = ""
    var buildingTestRemark: String = ""
    var caretakerDiv: String = ""
    var classLandDiv: String = ""
    var companies: MutableList<ApplicationForm> = ArrayList()
    /** 敷金・礼金などの条件 (RentalParser が書く) */
    var applicationForms: MutableList<ApplicationForm> = ArrayList()
    /**
     * Plain mutable list with no de-duplication. Entries appear in the order they are added.
     */
    var completePeriodRemarks: MutableList<String> = ArrayList()
    var completePeriods: MutableList<String> = ArrayList()
    var connectRoadDivs: MutableList<String> = ArrayList()
    var connectRoadStateDiv: String = ""
    var constructCompanyName: String = ""
    var constructConditionRemark: String = ""
    var contractFlg: String? = null
    var crossId: String = ""
    var developArea: String? = null
    var environmentPhotos: MutableList<ProfileDetails> = ArrayList()
    var equipmentPhotos: MutableList<ProfileDetails> = ArrayList()
    var extraPhotos: MutableList<ProfileDetails> = ArrayList()
    var floor: String = ""
    var floorLabel: String = ""
    var group: String = ""
    var groupId: String = ""
    var guaranty: String = ""
    var hasConstructCondition: Boolean = false
    var hasIndustry: Boolean = false
    var houseParkingDiv: String = ""
    var housingHistoryDiv: String = ""
    var industryBuyAndSellDiv: String = ""
    var industryTransferStatus: String = ""
    var industryUseWayDiv: String = ""
    var industryUseWayRemark: String = ""
    var informationOpen: String = ""
    var informationUpdate: String = ""
    /**
     * Independent of monthlyManagementCost, which is the field managementFee reads.
     */
    var intMonthlyManagementCost: String = ""
    var intMonthlyRepairReserveCost: String = ""
    var interiorPhotos: MutableList<ProfileDetails> = ArrayList()
    var investBuyAndSellDiv: String = ""
    var investConditionDiv: String = ""
    var investMonthlyIncomePrice: String = ""
    var investYieldDiv: String = ""
    var investYieldValue: String = ""
    var isInvestment: Boolean = false
    var landAreaLabel: String = ""
    var landHighVoltageWireArea: String = ""
    var landLaneArea: String = ""
    var landSlopeArea: String = ""
    var landStateDiv: String = ""
    var lat: String = ""
    var leasePeriod: String = ""
    var listingAgency: Boolean = false
    var locationLabel: String = ""
    var lon: String = ""
    var manageCompanyName: String = ""
    var manageFormDiv: String = ""
    var manageUnionFlg: String = ""
    var mansionParkingDiv: String = ""
    var modelHouseAddress: String = ""
    var modelHouseCompanyId: String = ""
    var modelHouseDiv: String = ""
    var modelHouseEventEndDates: MutableList<String> = ArrayList()
    var modelHouseEventNames: MutableList<String> = ArrayList()
    var modelHouseEventRemarks: MutableList<String> = ArrayList()
    var modelHouseEventStartDates: MutableList<String> = ArrayList()
    var modelHouseName: String = ""
    var modelHouseOpenDate: String = ""
    var modelHouseOpenStatus: String = ""
    var modelHouseRemark: String = ""
    /**
     * Also reachable as addressSub, paired with monopolyAreaLabel as addressMain.
     */
    var monopolyAreaRemark: String = ""
    var monthlyRent: String = ""
    /**
     * Read back through the repairReserveFund alias.
     */
    var monthlyRepairReserve: String = ""
    var mostPriceRange: String = ""
    var movableIntoPeriodRemarks: String = ""
    var movableIntoPeriods: String = ""
    /**
     * Also reachable as estateName, whose getter and setter forward here.
     */
    var name: String = ""
    /** The detail parser's NewFlg / AddDtlData.NewDivision: the same value as newDivision, which the age text reads. */
    var newFlg: String by this::newDivision
    var newlyCompanies: MutableList<ApplicationForm> = ArrayList()
    var nextUpdate: String = ""
    var openingDirectionDiv: String = ""
    var optimumUseWayDiv: String = ""
    var optionTemplateFeatured: Boolean = false
    /**
     * Starts null, unlike searchFilter, which has the same type but starts with an instance.
     */
    var otherCostItem: SearchFilter? = null
    var otherPhotos: MutableList<ProfileDetails> = ArrayList()
    var parkingRemark: String = ""
    var pickOuts: MutableList<String> = ArrayList()
    var pointDivs: MutableList<String> = ArrayList()
    var priceFrom: String = ""
    var priceRemark: String = ""
    var priceTo: String = ""
    var priceUpdateYmd: String = ""
    var privateRoadBear: String = ""
    var quakeproofPeriod: String = ""
    var quakeproofPeriodDiv: String = ""
    var reformConstructCompany: String = ""
    var reformContent: String = ""
    var reformPeriod: String = ""
    /**
     * Shared backing field for reservation, reserveCode and reserveUrl. Assigning any of the three
     * overwrites what the other two return.
     */
    var reserve: String = ""
    var residenceNumLabel: String? = null
    var rightsCost: String = ""
    var roomLayout: String = ""
    var roomLayoutLabel: String = ""
    var roomLayoutPhotos: MutableList<ProfileDetails> = ArrayList()
    var saleBlockNumFlg: String = ""
    var saleBlockNumName: String = ""
    var saleRemark: String = ""
    var saleStatusCode: String = ""
    var saleStatusLabel: String = ""
    var salesPoint: String = ""
    var siteRightsFormLabel: String = ""
    var specialLand: Boolean = false
    var staffComment: String = ""
    var structures: MutableList<String> = ArrayList()
    var surfDistances: MutableList<String> = ArrayList()
    var tradeCondEffectTerm: String? = null
    var transports: MutableList<String> = ArrayList()
    var tsuboUnitPriceLabel: String = ""
    var useWayArea: String = ""
    var widthDistances: MutableList<String> = ArrayList()
    /**
     * Starts null, so readers need a null check. journeyDetails is a separate, non-null-at-start
     * field of the same type.
     */
    var workDetails: WorkDetails? = null
    var constructionMethods: MutableList<String> = ArrayList()
    /**
     * Appends without checking for duplicates, so adding the same value twice stores it twice.
     */
    fun addConstructionMethod(value: String) { constructionMethods.add(value) }
    var floorNames: MutableList<String> = ArrayList()
    /**
     * Appends in call order. totalFloors joins this list in the same order, so the call order
     * decides the display order.
     */
    fun addFloorName(value: String) { floorNames.add(value) }
    // The occupied area and its remark, as the buy detail parser stores them (formatAddress joins the two).
    var addressMain: String by this::monopolyAreaLabel
    /**
     * Delegates to monopolyAreaRemark. Setting addressSub changes that field directly.
     */
    var addressSub: String by this::monopolyAreaRemark
    var addressText: String = ""
    var agencyCodes: MutableList<String> = ArrayList()
    var agencyName: String = ""
    var agentName: String = ""
    var aggregationType: String = ""
    var agid: String = ""
    var articleId: String = ""
    var bid: String = ""
    var blockCode: String = ""
    var blockNames: String = ""
    var blockNote: String = ""
    var blockNumber: String = ""
    /**
     * Delegates get and set to age. Writing a build date here replaces the age value and the other
     * way round.
     */
    var buildDate: String by this::age
    var buildYearTexts: MutableList<String> = ArrayList()
    var buildingAreaUnit: String = ""
    var buildingAreaValue: String = ""
    var buildingStatusCode: String = ""
    var buildingSuffix: String = ""
    var builtDate: String = ""
    var campaignFlag: String = ""
    var campaignPoint: String = ""
    var commentNote: String = ""
    var compositionCode: String = ""
    var conditions: MutableList<String> = ArrayList()
    // 予告広告・今後の販売対象・注記 (ListingText.buildSaleNotice / buildFootnote)
    var preliminaryAdFlag: String = ""
    var futureSalesFlag: String = ""
    var noticeText: String = ""
    var constructCompany: String = ""
    var contactCaption: String = ""
    var contactName: String = ""
    var coordinatesResolved: Boolean = false
    var cpId: String = ""
    var criteriaCode: MutableList<String> = ArrayList()
    // The compare reads a rental's built month (BuiltOn, yyyyMM) as date.
    var date: String by this::builtOn
    var dealType: String = ""
    var description: String = ""
    var directions: MutableList<String> = ArrayList()
    var earthquakeCode: String = ""
    var earthquakePeriod: String = ""
    var estateCode: String = ""
    var estateId: String = ""
    var estateNo: String = ""
    var externalRef: MutableList<String> = ArrayList()
    var facilityCodes: MutableList<String> = ArrayList()
    var facilityTypeCode: String = ""
    var featured: String = ""
    var features: MutableList<String> = ArrayList()
    var floorPlan: String = ""
    var frontages: MutableList<String> = ArrayList()
    var geo: String = ""
    var grid: String = ""
    var groupCode: String = ""
    var groupType: String = ""
    var hasMarker: Boolean = false
    var id: String = ""
    var inspectionCode: String = ""
    var inspectionPeriod: String = ""
    var inspectionRemark: String = ""
    var isIndustry: Boolean = false
    var isPinVisible: Boolean = false
    var isPriceUpdated: Boolean = false
    var isVisible: Boolean = false
    var itemCode: String = ""
    var itemId: String = ""
    var keywordText: String = ""
    var landArea: String = ""
    var landCode: String = ""
    var landNote: String = ""
    var landRemark: String = ""
    var landRight: String = ""
    var landUse: String = ""
    var layout: String = ""
    var linkTarget: String = ""
    var linkText: String = ""
    var loanPrice: String = ""
    var managedPrice: String = ""
    var managementCode: String = ""
    var managementFlag: String = ""
    var managerCode: String = ""
    var managerCompany: String = ""
    var mapMode: String = ""
    var maxPrice: String = ""
    var memo: String = ""
    /**
     * Int fields, unlike the string-based price fields around them. They start at 0, not "".
     */
    var monthlyLoan: Int = 0
    var monthlyPayment: Int = 0
    var nayoseKey: String = ""
    var nearestStations: MutableList<String> = ArrayList()
    /**
     * Also reached as newFlg. A write through either name lands in this single field.
     */
    var newDivision: String = ""
    var nextUpdateDate: String = ""
    var occupancyCode: String = ""
    var openedAt: String = ""
    var otherCriteriaCodes: String = ""
    var otherStations: MutableList<String> = ArrayList()
    var parkingCode: String = ""
    var photoUrlSource: String = ""
    var priceValue: String = ""
    var primaryCompanies: MutableList<ApplicationForm> = ArrayList()
    var propertyKind: String = ""
    var publicationType: String = ""
    var published: String = ""
    var rawPrice: String = ""
    var recommendationPoint: String = ""
    var reformDate: String = ""
    var reformRemark: String = ""
    var relatedEstates: MutableList<String> = ArrayList()
    var rent: String = ""
    /**
     * reservation, reserveCode and reserveUrl all delegate to reserve. After reserveUrl = "x",
     * both reservation and reserveCode also return "x".
     */
    var reservation: String by this::reserve
    var reserveCode: String by this::reserve
    var reserveUrl: String by this::reserve
    var residenceHistoryCode: String = ""
    var rl: String = ""
    var roadTypeCodes: MutableList<String> = ArrayList()
    var roadWidths: MutableList<String> = ArrayList()
    var rooms: MutableList<String> = ArrayList()
    var roomsCode: String = ""
    var roomsRemark: String = ""
    var saleStatus: String = ""
    var secondaryCompanies: MutableList<ApplicationForm> = ArrayList()
    var station: String = ""
    var statusCode: String = ""
    var structure: String = ""
    var structureCode: String = ""
    var subCompanies: MutableList<ApplicationForm> = ArrayList()
    var subtitle: String = ""
    var summaryText: String = ""
    var thumbnail: String = ""
    /**
     * Computed on every read, never stored. For example, floorNames ["1F", "2F"] gives "1F、2F",
     * and an empty list gives "".
     */
    val totalFloors: String get() = floorNames.joinToString("、")
    var updatedDate: String = ""
    var urlPath: String = ""
    var usageZone: String = ""
    var visitTypeCode: String = ""

    // 他の画面が別名で読む項目 (パーサーが書く項目と同じもの)
    var estateName: String
        get() = name
        set(value) { name = value }
    /**
     * Read-only view of monthlyManagementCost. It changes whenever that field is reassigned.
     */
    val managementFee: String get() = monthlyManagementCost
    /**
     * Read-only view of monthlyRepairReserve with no separate storage.
     */
    val repairReserveFund: String get() = monthlyRepairReserve
    /**
     * Forwards both get and set to typeCode. Assigning kindCode therefore changes what isTypeValid
     * sees.
     */
    var kindCode: String
        get() = typeCode
        set(value) { typeCode = value }
    /**
     * Returns priceLabel, the display label, not the raw price field.
     */
    val priceText: String get() = priceLabel
    /**
     * Returns the imageUrls list itself, so mutations through photoUrls affect imageUrls.
     */
    val photoUrls: MutableList<String> get() = imageUrls
    // 画像: 一覧 imageUrls、外観 externalImageUrl、間取り roomLayoutImageUrl (RentalParser が書く)
    val propertyItems: MutableList<String> get() = imageUrls
    /**
     * Forwards to externalImageUrl, the same field that photo uses.
     */
    var photoUrl: String
        get() = externalImageUrl
        set(value) { externalImageUrl = value }
    /**
     * A second name for externalImageUrl. Setting photo also changes photoUrl.
     */
    var photo: String
        get() = externalImageUrl
        set(value) { externalImageUrl = value }
    /**
     * Forwards to roomLayoutImageUrl, which fallbackPhotoUrl shares.
     */
    var imageUrl: String
        get() = roomLayoutImageUrl
        set(value) { roomLayoutImageUrl = value }
    /**
     * Another alias of roomLayoutImageUrl. Setting it also changes imageUrl.
     */
    var fallbackPhotoUrl: String
        get() = roomLayoutImageUrl
        set(value) { roomLayoutImageUrl = value }
    /**
     * Read-only and resolves through fallbackPhotoUrl to roomLayoutImageUrl. All four image-URL
     * aliases for that field return the same string.
     */
    val imageUrlFallback: String get() = fallbackPhotoUrl
}
