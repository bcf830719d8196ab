/*
 * Holds the summary context of one property for an AI report as a plain mutable bean. Text fields
 * default to empty strings and numeric fields default to null, so a missing number stays distinct
 * from zero.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

class AIReportSummaryContextEntity {
    var structureId: String = ""

    var price: Double? = null

    var priceLabel: String = ""

    var buildingName: String = ""

    var oazaName: String = ""

    var imageUrl: String = ""

    var coordinates: String = ""

    var isComplementedCoordinates = false

    var geoName: String = ""

    var geoCode: String = ""

    /**
     * Declared val, unlike most neighbours, so Kotlin code can read this value but never reassign
     * it.
     */
    val pfCode: String = ""

    var monopolyAreaLabel: String = ""

    var totalFloorNum: Int? = null

    var managementCost: Int? = null

    var nearestLineName: String = ""

    var nearestStationName: String = ""

    var nearestStationCode: String = ""

    var nearestMinutesFromStation: Int? = null

    var nearestStationMap: List<AIReportNearestLineStation> = listOf()

    var detailRoomLayout: Int? = null

    var firstStationName: String = ""

    var firstStationCode: String = ""

    var minutesFromStation: Int? = null

    val inquiryPath: String = ""

    val detailPath: String = ""
}
