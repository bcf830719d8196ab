/*
 * Holds the user and device fields of an analytics record, and kotlinx.serialization maps each
 * property to the short JSON key in its SerialName.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnalyticsUserDevice(
    @SerialName("uip") val userIdPlatform: String?,
    @SerialName("uuid") val uuid: String,
    @SerialName("dm") val deviceModel: String?,
    @SerialName("os") val operatingSystem: String?,
    @SerialName("osv") val operatingSystemVersion: String?,
    @SerialName("dw") val deviceWidth: Int?,
    @SerialName("dh") val deviceHeight: Int?,
    @SerialName("ai") val appId: String?,
    @SerialName("av") val appVersion: String?,
    @SerialName("sp") val serviceParam: String?,
    @SerialName("sa") val serviceArea: String?
)
