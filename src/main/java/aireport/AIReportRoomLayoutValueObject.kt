/*
 * Data holder for one room layout's label, nullable code, mean price, building count and graph
 * width.
 */
package aireport

data class AIReportRoomLayoutValueObject(
    val roomLayoutLabel: String,
    val roomLayoutCode: Int?,
    val meanPriceLabel: String,
    val meanPrice: Double,
    val buildingCount: Int,
    val graphWidth: Int,
    val looking: Boolean
)
