package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

/**
 * ルート
 */
data class AIReportRentRouteEntity(
    /** 座標などの情報 */
    @SerializedName("coordinates") val coordinates: List<CoordinateEntity?>?,
    /** 施設情報 */
    @SerializedName("facilities") val facilities: List<FacilityEntity?>?,
    /** 標高 */
    @SerializedName("altitudes") val altitudes: List<AltitudeEntity?>?
) {
    /** 座標 */
    data class CoordinateEntity (
        @SerializedName("lat") val lat : String?,
        @SerializedName("lon") val lon : String?
    )

    /** 座標を文字列で取得 */
    data class CoordinateStringEntity (
        @SerializedName("coordinates") val coordinates : String?
    )

    /** 施設情報 */
    data class FacilityEntity (
        @SerializedName("coordinate") val coordinate : CoordinateEntity?,
        @SerializedName("distance") val distance : Double?,
        @SerializedName("genre_code") val genreCode: String?,
        @SerializedName("genre_name") val genreName: String?,
        @SerializedName("name") val name : String?,
        @SerializedName("walk_minutes") val walkMinutes : Double?
    )

    /** 標高 */
    data class AltitudeEntity (
        @SerializedName("altitude") val altitude : Double?,
        @SerializedName("coordinate") val coordinate : CoordinateEntity?,
        @SerializedName("distance") val distance : Double?,
        @SerializedName("walk_minutes") val walkMinutes : Double?
    )
}
