/*
 * Lets Room store four player-related types as text. Each fromValue overload writes the value's
 * asString form, and the matching to-function rebuilds it with that type's fromString, so each
 * pair must stay inverse.
 */
package com.linecorp.line.videohub.statcollector.impl.data.local.db.converter

import androidx.room.TypeConverter
import player.PlayerType
import player.PlayMode
import player.VideoFeatureType
import player.VideoHubContentType

internal class SealedClassTypeConverter {
    @TypeConverter
    fun fromValue(type: PlayerType): String = type.asString()

    @TypeConverter
    fun fromValue(mode: PlayMode): String = mode.asString()

    @TypeConverter
    fun fromValue(type: VideoHubContentType): String = type.asString()

    /**
     * Room picks among the fromValue overloads by parameter type; this nullable one keeps a
     * missing feature type as a null column.
     */
    @TypeConverter
    fun fromValue(type: VideoFeatureType?): String? = type?.asString()

    @TypeConverter
    fun toVideoHubContentType(value: String): VideoHubContentType {
        return VideoHubContentType.fromString(value)
    }

    @TypeConverter
    fun toPlayMode(value: String): PlayMode {
        return PlayMode.fromString(value)
    }

    @TypeConverter
    fun toPlayerType(value: String): PlayerType {
        return PlayerType.fromString(value)
    }

    @TypeConverter
    fun toVideoFeatureType(value: String?): VideoFeatureType? {
        return VideoFeatureType.fromString(value)
    }
}
