/*
 * Gson wrapper for the "Prefectures" array, defaulting to empty.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.google.gson.annotations.SerializedName

data class LocationEntity(
    @SerializedName(value = "Prefectures") val prefectures: List<PrefectureEntity>  = emptyList()
) {

}
