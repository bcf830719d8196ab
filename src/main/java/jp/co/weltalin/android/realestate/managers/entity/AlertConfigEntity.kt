/*
 * Gson fills this alert setting; a field stays null when its JSON key is absent.
 */
package jp.co.weltalin.android.realestate.managers.entity

import com.google.gson.annotations.SerializedName

data class AlertConfigEntity(
    @SerializedName("mailType") val mailType: String? = null,
    @SerializedName("deliveryMask") val deliveryMask: Int? = null
)
