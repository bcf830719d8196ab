/*
 * Describes the played media: its video length and content type, under short serialized keys.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import player.ContentType

/**
 * Declared public, unlike the internal AnalyticsCommon and AnalyticsEventInfo, so it is visible
 * outside its module.
 */
@Serializable
data class AnalyticsMedia(
    @SerialName("vl")
    val videoLength: Long,
    @SerialName("vt")
    val contentType: ContentType,
)
