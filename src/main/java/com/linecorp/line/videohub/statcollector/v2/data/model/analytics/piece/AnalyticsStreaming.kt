/*
 * Holds streaming details for video analytics in a kotlinx.serialization model with short
 * serialized keys such as "vb" or "sds". It pairs playback settings (protocol, codecs, bitrates,
 * DRM, DVR) with segment download counters and speed.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the two bitrates have defaults (0 when absent). The nullable properties have no default, so
 * decoding needs their keys present unless the format treats missing nullable fields as null.
 */
@Serializable
public data class AnalyticsStreaming(
    @SerialName("vb") public val videoBitrate: Long = 0,
    @SerialName("vsp") public val videoStreamingProtocol: String,
    @SerialName("shls") public val secureHls: Boolean?,
    @SerialName("vmt") public val videoMimeType: String?,
    @SerialName("vr") public val videoResolution: String?,
    @SerialName("abr") public val adaptiveBitrate: Boolean?,
    @SerialName("ab") public val audioBitrate: Long = 0,
    @SerialName("amt") public val audioMimeType: String?,
    @SerialName("sdc") public val segmentDownloadCount: Int?,
    @SerialName("sds") public val segmentDownloadSize: Long?,
    @SerialName("sdt") public val segmentDownloadTime: Long?,
    @SerialName("ads") public val avgDownloadSpeed: Double?,
    @SerialName("pbs") public val playbackStatus: String?,
    @SerialName("ss") public val streamStatus: String?,
    @SerialName("dr") public val drm: Boolean?,
    @SerialName("dvr") public val dvr: Boolean?,
    @SerialName("vcd") public val videoCodec: String?,
    @SerialName("acd") public val audioCodec: String?,
    @SerialName("ach") public val audioChannel: Int?,
)
