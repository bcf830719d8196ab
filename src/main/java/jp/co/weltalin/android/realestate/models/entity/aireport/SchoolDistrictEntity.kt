package jp.co.weltalin.android.realestate.models.entity.aireport

import com.google.gson.annotations.SerializedName

/**
 * 学区
 */
data class SchoolDistrictEntity(
        @SerializedName("elementary_school_id")
        val elementarySchoolId: String?,
        @SerializedName("elementary_school_name")
        val elementarySchoolName: String?,
        @SerializedName("junior_high_school_id")
        val juniorHighSchoolId: String?,
        @SerializedName("junior_high_school_name")
        val juniorHighSchoolName: String?
)
