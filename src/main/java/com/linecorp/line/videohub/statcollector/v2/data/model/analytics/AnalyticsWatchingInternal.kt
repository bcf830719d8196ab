/*
 * Holds one watching-analytics record made of seven analytics pieces, each written under a short
 * serial name such as cm or pbtl.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics

import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsCommon
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsMedia
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsNetwork
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsPlaybackSetting
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsPlaybackTimeline
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsStreaming
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsUserDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer for this class. Every property is non-null and
 * has no default, so decoding fails if any of the seven keys is missing. Renaming a SerialName
 * changes the field name in the encoded output, not just in Kotlin.
 */
@Serializable
internal data class AnalyticsWatchingInternal(
    @SerialName("cm")
    val analyticsCommon: AnalyticsCommon,
    @SerialName("ud")
    val analyticsUserDevice: AnalyticsUserDevice,
    @SerialName("pbst")
    val analyticsPlaybackSetting: AnalyticsPlaybackSetting,
    @SerialName("ntw")
    val analyticsNetwork: AnalyticsNetwork,
    @SerialName("mda")
    val analyticsMedia: AnalyticsMedia,
    @SerialName("strm")
    val analyticsStreaming: AnalyticsStreaming,
    @SerialName("pbtl")
    val analyticsPlaybackTimeline: AnalyticsPlaybackTimeline
)
