/*
 * Gson wrapper for the "Geos" array, defaulting to an empty list.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.google.gson.annotations.SerializedName

data class GroupEntity(
    @SerializedName(value = "Geos") val geos: List<GeoEntity> = emptyList()
) {

}
