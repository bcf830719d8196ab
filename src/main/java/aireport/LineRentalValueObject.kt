/*
 * Holds lines, each holding its stations, whose mean prices may be null.
 */
package aireport

/**
 * 路線
 */
data class LineRentalValueObject(
    val lines: List<Line>
) {

    /**
     * Its meanPriceLabel covers the whole line, not any single station.
     */
    data class Line(
        val lineCode: String,
        val lineName: String,
        val stations: List<Station>,
        val meanPriceLabel: String // meanPriceのラベル（路線全体）
    )

    /**
     * 駅
     */
    data class Station(
        val stationCode: String,
        val stationName: String,
        val meanPrice: Double?,
        val nearest: Boolean
    )
}
