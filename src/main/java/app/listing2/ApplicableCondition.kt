package app.listing2

/**
 * As a data class, two conditions are equal only when both code and applicable match.
 */
data class ApplicableCondition(
    val code: String,          // Condition code
    val applicable: Boolean    // Whether this condition applies
)

/** Codes of the conditions whose applicable flag equals the given one, in list order. */
fun List<ApplicableCondition>.labelsByApplicability(applicable: Boolean): List<String> =
    filter { it.applicable == applicable }.map { it.code }

@JvmName("labelsOf")
fun labelsByApplicability(conditions: List<ApplicableCondition>, applicable: Boolean): List<String> =
    conditions.labelsByApplicability(applicable)

/** The display texts of condition label resources, in map order. */
fun localizeConditionLabels(labels: Map<String, Int>, context: android.content.Context): List<String> =
    labels.values.map { context.getString(it) }
