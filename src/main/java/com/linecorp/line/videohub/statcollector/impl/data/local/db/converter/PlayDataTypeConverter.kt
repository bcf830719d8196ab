/*
 * Maps a list of PlayDataInternal records to one JSON text column and back, so the whole list sits
 * in its owning row.
 */
package com.linecorp.line.videohub.statcollector.impl.data.local.db.converter

import androidx.room.TypeConverter
import com.linecorp.line.videohub.statcollector.impl.data.model.PlayDataInternal
import json.JsonHelper
import kotlinx.serialization.builtins.ListSerializer

internal class PlayDataTypeConverter {
    @TypeConverter
    fun toLongList(value: String): List<PlayDataInternal> {
        // A null result or a thrown exception gives an empty list instead of failing the read.
        return try {
            JsonHelper.fromJson(value, ListSerializer(PlayDataInternal.serializer()))
                ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @TypeConverter
    fun toValue(type: List<PlayDataInternal>): String =
        JsonHelper.toJson(type, ListSerializer(PlayDataInternal.serializer()))
}
