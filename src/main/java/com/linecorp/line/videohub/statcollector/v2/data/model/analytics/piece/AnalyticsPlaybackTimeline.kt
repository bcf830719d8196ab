/*
 * Describes one watched segment: its watch time, the running total watch time, its start and end
 * media positions, and whether it ends playback.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields are non-null with no defaults, so every key must be present when decoding.
 */
@Serializable
public data class AnalyticsPlaybackTimeline(
    // region watch time
    @SerialName("swt")
    val segmentWatchTime: Long,
    @SerialName("twt")
    val totalWatchTime: Long,
    // endregion
    // region media time
    @SerialName("ssmt")
    val segmentStartMediaTime: Long,
    @SerialName("semt")
    val segmentEndMediaTime: Long,
    // endregion
    // region ending
    @SerialName("end")
    val isEnding: Boolean,
    // endregion
)
