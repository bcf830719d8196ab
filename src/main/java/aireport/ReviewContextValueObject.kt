/*
 * Holds area review data as per-perspective comment entries, with reviewer details and nested
 * Comments, and per-perspective score summaries with EachScore breakdowns.
 */
package aireport

import java.util.Date

data class ReviewContextValueObject(
    val commentPerspectives: List<AreaComment>,
    val scorePerspectives: List<AreaScore>,
) {
    /**
     * Every field defaults to null, so callers may set only the known parts; postedAt is a Date,
     * unlike Comment's preformatted postedAtLabel.
     */
    data class AreaComment(
        val score: Float? = null,
        val commentId: String? = null,
        val perspectiveDiv: String? = null,
        val perspectiveLabel: String? = null,
        val usefulCount: Int? = null,
        val postedAt: Date? = null,
        val comment: String? = null,
        val comments: List<Comment>? = null,
        val reviewerInfo: ReviewerInfo? = null,
    ) {
        data class Comment(
            val id: String?,
            val score: Float?,
            val usefulCount: Int?,
            val comment: String?,
            val reviewerInfoLabel: String?,
            val postedAtLabel: String?,
            val inflowSource: String? = null,
        )

        data class ReviewerInfo(
            val relationWithBuildingLabel: String?,
            val userAgeRangeLabel: String?,
            val userGenderLabel: String?,
            val userFamilyStructureLabel: String?,
        )
    }

    /**
     * commentCount alone is var, so it can be reassigned after construction, which also changes
     * this object's equals and hashCode.
     */
    data class AreaScore(
        val perspectiveDiv: String?,
        val perspectiveLabel: String?,
        val average: Float,
        val count: Int,
        var commentCount: Int,
        val eachScores: List<EachScore>,
    ) {
        /**
         * Unlike most fields above, none of these is nullable.
         */
        data class EachScore(
            val label: String,
            val count: Int,
            val rate: Int,
        )
    }
}
