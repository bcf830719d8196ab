/*
 * Finds the nearest-station entry for the given line, cuts that line's stations to at most
 * maxColumn around it, and maps them to display stations with that one flagged as nearest. A
 * missing entry, a null station list or an unknown station code each give an empty list.
 */
package aireport

import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportNearestLineStation
import jp.co.weltalin.android.realestate.models.entity.aireport.PropertyStatsEntity

// 中間の駅が路線図上の真ん中になるようにデータを作る
internal fun buildStationList(
    line: PropertyStatsEntity.Line,
    nearestStationMap: List<AIReportNearestLineStation>,
    maxColumn: Int
): List<LineRentalValueObject.Station> {
    fun List<PropertyStatsEntity.Station>.paging(
        maxColumn: Int,
        middleIndex: Int
    ): List<PropertyStatsEntity.Station> {
        if (this.size <= maxColumn) return this
        // With maxColumn 5 and 10 stations, leftCount is 2 and rightCount 3: middleIndex 1 takes
        // indices 0-4, 8 takes 5-9, and 5 takes 3-7, placing it third of five.
        val leftCount = maxColumn / 2
        val rightCount = leftCount + (maxColumn % 2)
        return when {
            middleIndex <= leftCount -> this.take(maxColumn)
            this.size - middleIndex <= leftCount -> this.takeLast(maxColumn)
            else -> this.subList(middleIndex - leftCount, middleIndex + rightCount)
        }
    }
    return nearestStationMap
        .firstOrNull { it.lineCode == line.code }
        ?.let { nearestStation ->
            line.stations
                ?.let { stations ->
                    val middleIndex = stations.indexOfFirst { st: PropertyStatsEntity.Station ->
                        st.code == nearestStation.stationCode
                    }
                    // Returning an empty list here rather than null still reaches the map step,
                    // which then yields an empty result.
                    if (middleIndex < 0) {
                        return@let emptyList<PropertyStatsEntity.Station>()
                    }
                    stations.paging(maxColumn, middleIndex)
                }
                ?.map {
                    LineRentalValueObject.Station(
                        stationCode = it.code,
                        stationName = it.name,
                        meanPrice = it.meanPriceAndManagementCost,
                        nearest = it.code == nearestStation.stationCode
                    )
                }
        } ?: emptyList()
}
