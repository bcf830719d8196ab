/*
 * Gson maps the "Groups" JSON key onto groups.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.google.gson.annotations.SerializedName

data class PrefectureEntity(
    @SerializedName("Groups")
    val groups: List<GroupEntity> = emptyList()
)
