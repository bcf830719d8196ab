/*
 * Bundles three report contexts, each defaulting to null so any may be omitted.
 */
package aireport

data class AIReportValueObject(
    val statsContext: StatsContext? = null,
    val surroundingContext: SurroundingContext? = null,
    val propertySummaryContext: AIReportSummaryContextValueObject? = null,
)
