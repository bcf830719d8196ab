/*
 * Gson-mapped model of a paged price history response: paging metadata kept as strings, plus dated
 * items that each carry per-unit stats and an optional average. Gson fills fields by reflection,
 * so the non-null Kotlin types here can still hold null if a key is missing.
 */
package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName
import app.util2.DateUtils
import java.util.Date

/**
 * The paging fields are strings, so they must be converted before any arithmetic on them.
 */
data class HistoryBuildingPriceEntity(
        @SerializedName("total_results")
        val totalResults: String,

        @SerializedName("items_per_page")
        val itemsPerPage: String,

        @SerializedName("start_index")
        val startIndex: String,

        @SerializedName("type")
        val type: String,

        @SerializedName("id")
        val id: String,

        @SerializedName("items")
        val items: List<Item>
) {
    data class Item(
            @SerializedName("fetched_on")
            val fetchedOn: String,

            @SerializedName("stats")
            val stats: List<Stats>,

            @SerializedName("average")
            val average: Average?
    ) {
        /**
         * Recomputed on every read by parsing fetchedOn with the yyyy-MM-dd pattern. Having no
         * backing field, it is left out of Gson mapping and data class equality.
         */
        val fetchedDate: Date
            get() = DateUtils.parseDate(fetchedOn, "yyyy-MM-dd")
    }

    /**
     * All fields default to null, so Kotlin code can build a partial Stats, and any value may be
     * absent in parsed data.
     */
    data class Stats(
            @SerializedName("layout_type")
            val layoutType: String? = null,

            @SerializedName("room_count")
            val roomCount: Int? = null,

            @SerializedName("on_floor")
            val onFloor: Int? = null,

            @SerializedName("rent")
            val rent: Double? = null,

            @SerializedName("price")
            val price: Double? = null
    )

    /**
     * Optional summary of the item; either rent or price may be null independently.
     */
    data class Average(
            @SerializedName("rent")
            val rent: Double? = null,

            @SerializedName("price")
            val price: Double? = null
    )
}
