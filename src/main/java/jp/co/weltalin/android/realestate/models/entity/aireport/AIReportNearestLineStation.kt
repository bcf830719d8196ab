/*
 * Pairs a line code with a station code.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

data class AIReportNearestLineStation(
    val lineCode: String,
    val stationCode: String
)
