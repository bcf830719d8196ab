/*
 * Converts a Room column holding a list of Longs to and from JSON text through JsonHelper.
 */
package com.linecorp.line.videohub.statcollector.impl.data.local.db.converter

import androidx.room.TypeConverter
import json.JsonHelper
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

internal class LongListTypeConverter {
    @TypeConverter
    fun toLongList(value: String): List<Long> {
        // A null parse result or any thrown exception gives an empty list, so a corrupt value such
        // as "abc" reads the same as a stored empty list.
        return try {
            JsonHelper.fromJson(value, ListSerializer(Long.serializer())) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    @TypeConverter
    fun toValue(type: List<Long>): String = JsonHelper.toJson(type, ListSerializer(Long.serializer()))
}
