/*
 * Bundles the sections of one log entry into a single serializable record keyed by short codes;
 * the first six sections are required, while status, event list, advertising and campaign data may
 * be null.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The nullable fields have no default values, so with the default JSON settings decoding still
 * expects each key to be present, even when its value is null.
 */
@Serializable
internal data class LogDataSetInternal(
    @SerialName("ld") val logData: LogDataInternal,
    @SerialName("td") val trackingData: TrackingDataInternal,
    @SerialName("mld") val mediaLogData: MediaLogDataInternal,
    @SerialName("md") val mediaData: MediaDataInternal,
    @SerialName("pd") val playerData: PlayerDataInternal,
    @SerialName("cd") val clientData: ClientDataInternal,
    @SerialName("sd") val statusData: StatusDataInternal?,
    @SerialName("ed") val eventDataList: List<EventDataInternal>?,
    @SerialName("ad") val advertiseData: AdvertiseDataInternal?,
    @SerialName("mcd") val marketingCampaignsData: MarketingAndCampaignsDataInternal?
) {
    companion object;
}
