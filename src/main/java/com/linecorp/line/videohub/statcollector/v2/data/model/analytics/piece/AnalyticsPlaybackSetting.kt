/*
 * Records the player settings for an analytics payload, such as play mode, speed, autoplay and
 * player size, with short JSON keys.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import player.AdPlaybackArchitecture
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import player.PlayMode

/**
 * Every field is nullable except adPlaybackArchitecture, which must always be given; PlayMode and
 * AdPlaybackArchitecture need their own serializers for this class to compile.
 */
@Serializable
public data class AnalyticsPlaybackSetting(
    @SerialName("pm")
    val playMode: PlayMode?,
    @SerialName("ps")
    val playbackSpeed: Float?,
    @SerialName("ap")
    val autoPlay: Boolean?,
    @SerialName("pw")
    val playerWidth: Int?,
    @SerialName("ph")
    val playerHeight: Int?,
    @SerialName("apa")
    val adPlaybackArchitecture: AdPlaybackArchitecture,
)
