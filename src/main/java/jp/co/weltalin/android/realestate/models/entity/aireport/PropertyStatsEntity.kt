/*
 * Models a property price statistics response for Gson to deserialize. A single ResultSet wraps a
 * Result, whose transports each hold lines. Each line carries its locations, its stations and its
 * own price figures, and stations repeat those figures one level further down the tree.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

data class PropertyStatsEntity(
    @SerializedName("ResultSet")
    val resultSet: ResultSet,
) {
    data class ResultSet(
        @SerializedName("Result")
        val result: Result,
    )

    /**
     * Transports is nullable, so callers must handle an absent list as well as an empty one.
     */
    data class Result(
        @SerializedName("Transports")
        val transports: List<Transport>?,
    )

    /**
     * Gson does not enforce Kotlin nullability, so a response missing Code or Name still leaves
     * null in these non-null String fields at runtime.
     */
    data class Transport(
        @SerializedName("Code")
        val code: String,
        @SerializedName("Name")
        val name: String,
        @SerializedName("Lines")
        val lines: List<Line>?,
    )

    /**
     * Max and min prices are whole numbers while the means are Double, and every figure is
     * nullable, so any of them can be absent independently.
     */
    data class Line(
        @SerializedName("Code")
        val code: String,
        @SerializedName("Name")
        val name: String,
        @SerializedName("Locations")
        val locations: List<Location>?,
        @SerializedName("Stations")
        val stations: List<Station>?,
        @SerializedName("MaxPrice")
        val maxPrice: Int?,
        @SerializedName("MaxPriceAndManagementCost")
        val maxPriceAndManagementCost: Int?,
        @SerializedName("MinPrice")
        val minPrice: Int?,
        @SerializedName("MinPriceAndManagementCost")
        val minPriceAndManagementCost: Int?,
        @SerializedName("MeanPrice")
        val meanPrice: Double?,
        @SerializedName("MeanPriceAndManagementCost")
        val meanPriceAndManagementCost: Double?,
        @SerializedName("Count")
        val count: Int?,
    )

    data class Location(
        @SerializedName("GovernmentCode")
        val governmentCode: String,
        @SerializedName("Name")
        val name: String,
        @SerializedName("NameShort")
        val nameShort: String,
    )

    /**
     * Station repeats Line's price fields with the same types and nullability, and adds
     * prefecture, area and government codes plus a geo name.
     */
    data class Station(
        @SerializedName("Code")
        val code: String,
        @SerializedName("Name")
        val name: String,
        @SerializedName("AreaCode")
        val areaCode: String,
        @SerializedName("PrefectureCode")
        val prefectureCode: String,
        @SerializedName("PrefectureName")
        val prefectureName: String,
        @SerializedName("PrefectureNameShort")
        val prefectureNameShort: String,
        @SerializedName("GovernmentCode")
        val governmentCode: String,
        @SerializedName("GeoName")
        val geoName: String,
        @SerializedName("MaxPrice")
        val maxPrice: Int?,
        @SerializedName("MaxPriceAndManagementCost")
        val maxPriceAndManagementCost: Int?,
        @SerializedName("MinPrice")
        val minPrice: Int?,
        @SerializedName("MinPriceAndManagementCost")
        val minPriceAndManagementCost: Int?,
        @SerializedName("MeanPrice")
        val meanPrice: Double?,
        @SerializedName("MeanPriceAndManagementCost")
        val meanPriceAndManagementCost: Double?,
        @SerializedName("Count")
        val count: Int?,
    )
}
