/*
 * Gson-mapped sub-area with a processed code, a raw code, a name and a count.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.google.gson.annotations.SerializedName

data class OazasEntity(
    @SerializedName(value = "GovernmentCode") var governmentCode: String = "",
    @SerializedName(value = "RawGovernmentCode") var rawGovernmentCode: String = "",
    @SerializedName(value = "Name") var name: String = "",
    @SerializedName(value = "Count") var count: String = "0"
    ) {

    /**
     * Creates a new instance and copies all four string fields into it. Strings are immutable, so
     * the result is fully independent of the original. `GeoEntity.deepCopy` calls this for each
     * element of its list.
     */
    fun deepCopy(): OazasEntity {
        val resultEntity: OazasEntity = OazasEntity()
        resultEntity.apply {
            governmentCode = this@OazasEntity.governmentCode
            rawGovernmentCode = this@OazasEntity.rawGovernmentCode
            name = this@OazasEntity.name
            count = this@OazasEntity.count
        }
        return resultEntity
    }
}
