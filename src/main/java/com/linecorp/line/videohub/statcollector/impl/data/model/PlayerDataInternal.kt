/*
 * Serializable player description written under short keys by kotlinx.serialization, with the
 * player type encoded through PlayerTypeSerializer and isAutoPlay falling back to false when
 * decoded input lacks it.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import player.PlayerType
import player.PlayerTypeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlayerDataInternal(
    @SerialName("pt") @Serializable(with = PlayerTypeSerializer::class) val playerType: PlayerType,
    @SerialName("pv") val playerVersion: String?,
    @SerialName("ap") val isAutoPlay: Boolean = false,
    @SerialName("pw") val playerWidth: Int?,
    @SerialName("ph") val playerHeight: Int?,
    @SerialName("sv") val statCollectorVersion: String,
)
