/*
 * Maps the AI report's nearby-facilities JSON through Gson: genres, each with group and genre
 * names and codes, a count and its facility items. Every field is nullable, so missing keys come
 * back null.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

/**
 * 周辺施設
 */
data class AIReportAroundFacilitiesEntity(
        /** ジャンルごとの施設情報 */
        @SerializedName("genres") val genres: List<AroundGenreEntity>?
) {
    /**
     * itemCount is read from its own key, separate from the items list.
     */
    data class AroundGenreEntity(
            @SerializedName("genre_code") val genreCode: String?,
            @SerializedName("genre_group_code") val genreGroupCode: String?,
            @SerializedName("genre_group_name") val genreGroupName: String?,
            @SerializedName("genre_name") val genreName: String?,
            @SerializedName("item_count") val itemCount: Int?,
            @SerializedName("items") val items: List<AroundItemEntity>?
    ) {
        /**
         * Coordinates stay one unparsed string.
         */
        data class AroundItemEntity(
                @SerializedName("coordinates") val coordinates: String?,
                @SerializedName("distance") val distance: Double?,
                @SerializedName("name") val name: String?,
                @SerializedName("walk_minutes") val walkMinutes: Double?
        )
    }
}
