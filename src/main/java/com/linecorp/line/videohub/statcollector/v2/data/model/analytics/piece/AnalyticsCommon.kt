/*
 * Holds the fields shared by every analytics log record, such as event type, timings, tracking
 * ids, service codes and player details. These are gathered into one serializable value, and each
 * nullable property still has to be passed to the constructor.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import player.EventType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import player.PlayerType

@Serializable
internal data class AnalyticsCommon(
    @SerialName("lv")
    val logVersion: Int,
    @SerialName("et")
    val eventType: EventType,
    @SerialName("eot")
    val eventOccurTime: Long,
    @SerialName("emt")
    val eventMediaTime: Long,
    @SerialName("ctid")
    val clientTrackingId: String,
    @SerialName("stid")
    val serverTrackingId: String?,
    @SerialName("sc")
    val serviceCode: String,
    @SerialName("tsc")
    val tenantServiceCode: String?,
    @SerialName("pt")
    val playerType: PlayerType,
    @SerialName("pv")
    val playerVersion: String?,
    @SerialName("caid")
    val contentAnalyticsId: String,
    @SerialName("sd")
    val sessionDuration: Long,
    @SerialName("msti")
    val mediaStartTimestamp: Long,
    @SerialName("si")
    val serviceContentId: String,
    @SerialName("dcmt")
    val dataCollectorModuleType: String?,
    @SerialName("dcmv")
    val dataCollectorModuleVersion: String?,
)
