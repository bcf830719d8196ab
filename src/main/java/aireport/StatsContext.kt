/*
 * Bundles optional report statistics; each part defaults to null when absent.
 */
package aireport

data class StatsContext(
    val lnStatsContext: LineRentalValueObject? = null,
    val transitionContext: TransitionContextValueObject? = null,
    val roomLayoutStatsContext: List<AIReportRoomLayoutValueObject>? = null,
)
