/*
 * Gson-mapped model of area scores: a list of groups, each holding rated perspectives with an
 * average, counts and a per-score breakdown. Every field is nullable, so callers must handle keys
 * missing from the payload.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

data class AreaScoreListEntity (
    @SerializedName("scores")
    val scores: List<AreaScore>?
) {
    data class AreaScore (
        @SerializedName("perspective_group")
        val perspectiveGroup: String?,
        @SerializedName("perspectives")
        val perspectives: List<AreaScorePerspective>?
    )

    /**
     * One rated perspective. averageScore and scoreCount are taken from the payload as given and
     * are not derived from scoreFacet here.
     */
    data class AreaScorePerspective(
        @SerializedName("average_score")
        val averageScore: Float?,
        @SerializedName("comment_count")
        val commentCount: Int?,
        @SerializedName("score_count")
        val scoreCount: Int?,
        @SerializedName("perspective_div")
        val perspectiveDiv: String?,
        @SerializedName("perspective_label")
        val perspectiveLabel: String?,
        @SerializedName("score_facet")
        val scoreFacet: AreaScoreFacet?
    )

    /**
     * Number of ratings at each score from 1 to 5, read from the score1_count to score5_count
     * keys.
     */
    data class AreaScoreFacet(
        @SerializedName("score1_count")
        val score1Count: Int?,
        @SerializedName("score2_count")
        val score2Count: Int?,
        @SerializedName("score3_count")
        val score3Count: Int?,
        @SerializedName("score4_count")
        val score4Count: Int?,
        @SerializedName("score5_count")
        val score5Count: Int?
    )
}
