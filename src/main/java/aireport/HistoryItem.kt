/*
 * Holds one dated price point, with both prices nullable and reassignable.
 */
package aireport

import java.util.Date

data class HistoryItem(
    val fetchOn: Date? = null,
    var meanRentPrice: Double? = null,
    var buildingPrice: Double? = null
)
