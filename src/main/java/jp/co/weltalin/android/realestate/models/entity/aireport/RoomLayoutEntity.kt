/*
 * Models room layout price figures for Gson: a list of per-layout entries plus one station-level
 * and one geo-level summary, each summary holding only a count and a mean price including
 * management cost.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

data class RoomLayoutEntity(
    @SerializedName("DetailRoomLayouts")
    val detailRoomLayouts: List<DetailRoomLayoutEntity>?,
    val roomLayoutStationEntity: RoomLayoutStationEntity?,
    val roomLayoutGeoEntity: RoomLayoutGeoEntity?,
) {
    /**
     * Keys inside each entry are lower camel case, unlike the capitalized keys of the summaries,
     * and every price here is Double rather than Int.
     */
    data class DetailRoomLayoutEntity(
        @SerializedName("code")
        val code: Int?,
        @SerializedName("maxPrice")
        val maxPrice: Double?,
        @SerializedName("maxPriceAndManagementCost")
        val maxPriceAndManagementCost: Double?,
        @SerializedName("minPrice")
        val minPrice: Double?,
        @SerializedName("minPriceAndManagementCost")
        val minPriceAndManagementCost: Double?,
        @SerializedName("meanPrice")
        val meanPrice: Double?,
        @SerializedName("meanPriceAndManagementCost")
        val meanPriceAndManagementCost: Double?,
        @SerializedName("count")
        val count: Int?,
    )

    data class RoomLayoutStationEntity(
        @SerializedName("Count")
        val count: Int?,
        @SerializedName("MeanPriceAndManagementCost")
        val meanPriceAndManagementCost: Double?,
    )

    data class RoomLayoutGeoEntity(
        @SerializedName("Count")
        val count: Int?,
        @SerializedName("MeanPriceAndManagementCost")
        val meanPriceAndManagementCost: Double?,
    )
}
