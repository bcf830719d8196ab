/*
 * Holds one snapshot of playback statistics as an immutable value that kotlinx.serialization
 * encodes under short keys. It covers video and audio stream details, screen size, network, the
 * CDN domain, segment download counters and playback state. The video feature type is written
 * through its own custom serializer.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import player.VideoFeatureType
import player.VideoFeatureTypeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Bitrates, protocol and CDN domain are non-null and have no defaults, so they must always be
 * supplied. Only feature type, the HLS template flag, stream status and the secure HLS flag
 * default to null, so they may be omitted when building and, under default settings, when
 * decoding.
 */
@Serializable
internal data class StatusDataInternal(
    @SerialName("vb")
    val videoBitrate: Int,

    @SerialName("vsp")
    val videoStreamingProtocol: String,

    @SerialName("vft")
    @Serializable(with = VideoFeatureTypeSerializer::class)
    val videoFeatureType: VideoFeatureType? = null,

    @SerialName("vmt")
    val videoMimeType: String?,

    @SerialName("ht")
    val isHlsTemplate: Boolean? = null,

    @SerialName("vr")
    val videoResolution: String?,

    @SerialName("ab")
    val audioBitrate: Int,

    @SerialName("amt")
    val audioMimeType: String?,

    /**
     * Screen Resolution - Width
     */
    @SerialName("dw")
    val deviceWidth: Int?,

    /**
     * Screen Resolution - Height
     */
    @SerialName("dh")
    val deviceHeight: Int?,

    /**
     * 현재 네트워크 연결 정보
     */
    @SerialName("dn")
    val deviceNetwork: String?,

    @SerialName("vp")
    val isVpn: Boolean?,

    @SerialName("cdnd")
    val cdnDomain: String,

    @SerialName("sdc")
    val segmentDownloadCount: Long?,

    @SerialName("sds")
    val segmentDownloadSize: Long?,

    @SerialName("sdt")
    val segmentDownloadTime: Long?,

    @SerialName("ads")
    val avgDownloadSpeed: Double?,

    @SerialName("sdv")
    val segmentDataValidation: Boolean?,

    @SerialName("pbs")
    val playbackStatus: String?,

    @SerialName("ss")
    val streamStatus: String? = null,

    @SerialName("shls")
    val isSecureHls: Boolean? = null
)
