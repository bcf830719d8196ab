/*
 * Gson-mapped geographic entry holding its code, names, count and a list of sub-areas.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.google.gson.annotations.SerializedName

data class GeoEntity(
    @SerializedName(value = "GovernmentCode") var governmentCode: String = "",
    @SerializedName(value = "Name") var name: String = "",
    @SerializedName(value = "PrefixName") var prefixName: String = "",
    @SerializedName(value = "Count") var count: String = "0",
    @SerializedName(value = "Oazas") var oazas: List<OazasEntity> = emptyList()
) {
    /**
     * Builds a new entity whose `oazas` list holds fresh copies of each element. Editing the
     * copy's list or its elements leaves the original untouched, which a data-class `copy()` would
     * not guarantee since it shares the list.
     */
    fun deepCopy(): GeoEntity {
        val resultEntity: GeoEntity = GeoEntity()
        resultEntity.apply {
            governmentCode = this@GeoEntity.governmentCode
            name = this@GeoEntity.name
            prefixName = this@GeoEntity.prefixName
            count = this@GeoEntity.count
            // The copied list is mutable even though the field is typed `List`.
            oazas = this@GeoEntity.oazas.map { oaza -> oaza.deepCopy() }.toMutableList()
        }
        return resultEntity
    }

}
