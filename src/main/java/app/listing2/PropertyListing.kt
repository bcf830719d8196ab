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
import app.util2.ConditionJsonParser
import app.util2.StringUtils

open class PropertyListing {

    var ownerTitle: String = ""
    var kenFlag: Boolean = false
    /**
     * This is nullable but starts with an instance, so a new listing has a filter until someone
     * assigns null.
     */
    var searchFilter: SearchFilter? = SearchFilter()
    var ownerExtra: String = ""
    var ownerFlags: List<String> = ArrayList()
        set(value) {
            field = value
        }

    var ownerOtherList: List<String> = ArrayList()
        set(value) {
            field = value
        }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a formatCode missing from saleFormats and one
     * mapped to an empty label both count as having no format.
     */
    fun hasFormatCode(): Boolean {
        return !TextUtils.isEmpty(PropertyCodes.getSaleFormats()[this.formatCode])
    }

    var formatCode: String = ""

    /**
     * Returns kenFlag only when the closed or the locked draft list holds exactly one entry; the
     * two checks are joined by OR, so two closed and one locked still qualifies. Both empty, or
     * every non-empty list at two or more entries, gives false whatever kenFlag is.
     */
    fun isSingleKind(): Boolean {
        return  if((!ConditionJsonParser.isNullOrEmptyList(ownerDraftClosed) && ownerDraftClosed.size ==1)||
            (!ConditionJsonParser.isNullOrEmptyList(ownerDraftLocked) && ownerDraftLocked.size == 1)) kenFlag else false

    }

    var ownerDraftOpen: List<ApplicationForm?> = ArrayList()
        set(value) {
            field = value
        }

    /**
     * The setter is private, so only this class can replace the list. Outside code can read it,
     * and isSingleKind depends on its size.
     */
    var ownerDraftClosed: List<ApplicationForm?> = ArrayList()
        private set

    /**
     * The setter is private, like ownerDraftClosed, and isSingleKind reads its size the same way.
     */
    var ownerDraftLocked: List<ApplicationForm?> = ArrayList()
        private set

    /**
     * Compares against the SaleType labels, not codes, so buildingType must hold the display
     * label. A null buildingType matches neither and gives false.
     */
    fun isSaleBuilding(): Boolean {
        return this.buildingType == SaleType.ONE_BUILDING_CONDOMINIUM.value
                || this.buildingType == SaleType.APARTMENT_FOR_SALE.value
    }

    /**
     * Rentals are judged on ownerDraftExtra, and the five sale types on answerH. Any other type
     * from fromCode yields false.
     */
    fun isTypeValid(): Boolean {
        return when(EstateType.fromCode(typeCode)) {
            EstateType.RENTAL -> NewArrivalHelper.isRentalOpenedRecently(ownerDraftExtra)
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
    var buildingType: String? = null
    var loading = false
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
    var photos: List<String> = ArrayList()
    var location: String = ""
    var city: String = ""
    var ward: String? = ""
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

    /**
     * Unlike isSaleBuilding, this compares against the status code, so buildingStatus must hold
     * the code rather than a label.
     */
    fun isNotMovedIn(): Boolean {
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

    var ownerDraftExtra: String = ""

    var ownerDraftOther: String = ""
    var ownerDraftAlt: String = ""
    var ownerDraftSub: String = ""
     var ownerDraftRef: String = ""

    var ownerDraftCopy: String = ""

    /**
     * This is nullable but starts with an instance, so readers see null only after an explicit
     * assignment.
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
     * This is the only answer that starts at "0" rather than empty. isTypeValid passes it to
     * isNewDivision for every sale type, so changing this default changes that result for listings
     * that never set it.
     */
    var answerH: String = "0"
    var answerI: String = ""
    var answerJ: String = ""
    var answerK: String = ""
    /**
     * The four isAnswer checks share the answerD == "2" condition and differ only in the answerA
     * value: 2, 1, 4 and 3. Keep them in step if that shared condition changes.
     */
    fun isAnswerTwoTwo(): Boolean {
        return StringUtils.isEqual(answerA, "2") && StringUtils.isEqual(answerD, "2")
    }

    fun isAnswerOneTwo(): Boolean {
        return StringUtils.isEqual(answerA, "1") && StringUtils.isEqual(answerD, "2")
    }

     fun isAnswerFourTwo(): Boolean {
        return StringUtils.isEqual(answerA, "4") && StringUtils.isEqual(answerD, "2")
    }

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

    var notices: List<KeyValueEntry> = ArrayList()
        private set
    var otherInfoFlag: Boolean? = false

    var additionalDetails: List<ProfileDetails> = ArrayList()

    var payPlan: PayPayPlan = PayPayPlan.NONE

    /**
     * The recency rule lives in DateUtils, and this passes priceDate to it as stored.
     */
    fun isPriceUpdateRecent(): Boolean {
        return DateUtils.isPriceUpdateRecent(priceDate)
    }

    var firstRun: Boolean = true

    var submitFlag = false

}
