/*
 * Holds review totals that Gson reads from snake_case keys. idList has no SerializedName, so it
 * maps by its field name. Every parameter has a default, so Kotlin emits a no-arg constructor and
 * missing keys keep those defaults.
 */
package review

import com.google.gson.annotations.SerializedName

data class ReviewItemListEntity(
    @SerializedName("total_review_count")
    var totalReviewCount: Int = 0,

    @SerializedName("total_score_count")
    var totalScoreCount: Int = 0,

    @SerializedName("total_average_score")
    var totalAverageScore: Float = 0f,

    var idList: List<String> = emptyList()
) {
    /**
     * Prints the same four fields under the label KuchikomiReviewItemListEntity.
     */
    override fun toString(): String {
        return "KuchikomiReviewItemListEntity(" +
                "totalReviewCount=$totalReviewCount, " +
                "totalScoreCount=$totalScoreCount, " +
                "totalAverageScore=$totalAverageScore, " +
                "idList=$idList" +
                ")"
    }
}
