package app.listing2

/**
 * As a data class, two conditions are equal only when both code and applicable match.
 */
data class ApplicableCondition(
    val code: String,          // Condition code
    val applicable: Boolean    // Whether this condition applies
)
