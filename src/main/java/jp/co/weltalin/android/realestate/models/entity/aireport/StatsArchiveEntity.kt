/*
 * Holds one area's price statistics as Gson reads them: the highest, lowest and mean price, each
 * also with an "All" variant, plus the area code and type and the fetch day, which is kept as
 * text.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

import app.util2.DateUtils

import java.util.Date

/**
 * 地域の統計情報
 */
data class StatsArchiveEntity(
        @SerializedName("areaCode")
        val areaCode: String,
        @SerializedName("areaType")
        val areaType: String,
        @SerializedName("maxPrice")
        val maxPrice: Double,
        @SerializedName("maxPriceAll")
        val maxPriceAll: Double,
        @SerializedName("minPrice")
        val minPrice: Double,
        @SerializedName("minPriceAll")
        val minPriceAll: Double,
        @SerializedName("meanPrice")
        val meanPrice: Double,
        @SerializedName("meanPriceAll")
        val meanPriceAll: Double,
        @SerializedName("fetchedOn")
        val fetchedOn: String
){

    /**
     * Recomputed on every read by parsing fetchedOn with the day-only pattern yyyy-MM-dd, so it is
     * not stored and a data class copy carries only the string.
     */
    val fetchedOnDate: Date? get() = DateUtils.parseDate(this.fetchedOn, "yyyy-MM-dd")
}
