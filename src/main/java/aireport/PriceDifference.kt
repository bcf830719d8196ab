/*
 * Holds a building price difference, its rate and an elapsed-time label.
 */
package aireport

data class PriceDifference(
    val buildingPriceDifference: Double,
    val buildingPriceDifferenceRate: Double,
    val elapsedDateLabel: String
)
