/*
 * Bundles five analytics pieces (common, user device, playback setting, network and media) into
 * one serializable record. Each piece is encoded under its short key, so renaming a Kotlin
 * property leaves the encoded format unchanged.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics

import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsCommon
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsMedia
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsNetwork
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsPlaybackSetting
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsUserDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * It uses the same cm key and AnalyticsCommon type as the event record, so both records encode the
 * common piece the same way.
 */
@Serializable
internal data class AnalyticsStartInternal(
    @SerialName("cm")
    val analyticsCommon: AnalyticsCommon,
    @SerialName("ud")
    val analyticsUserDevice: AnalyticsUserDevice,
    @SerialName("pbst")
    val analyticsPlaybackSetting: AnalyticsPlaybackSetting,
    @SerialName("ntw")
    val analyticsNetwork: AnalyticsNetwork,
    @SerialName("mda")
    val analyticsMedia: AnalyticsMedia
)
