/*
 * Describes played media for serialization under short keys: ids, content type, codecs, audio
 * channel count, duration, DRM and DVR flags, and service values.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import player.VideoHubContentType
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Only isDrm and isDvr have defaults, so only those keys may be absent when decoding.
 * videoHubContentType is the single non-null field.
 */
@Serializable
internal data class MediaDataInternal(
    @SerialName("vhid") val videoHubId: String?,
    @SerialName("oid") val obsHashId: String?,
    @SerialName("vt") val videoHubContentType: VideoHubContentType,
    @SerialName("vcd") val videoCodec: String?,
    @SerialName("acd") val audioCodec: String?,
    @SerialName("ach") val audioChannel: Int?,
    @SerialName("du") val duration: Long?,
    @SerialName("dr") val isDrm: Boolean? = null,
    @SerialName("dvr") val isDvr: Boolean? = null,
    @SerialName("sp") val serviceParam: String?,
    @SerialName("sa") val serviceArea: String?
)
