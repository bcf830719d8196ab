/*
 * Groups play-view bulk entries into one serializable list.
 */
package com.linecorp.line.videohub.statcollector.impl.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlayViewRequestForBulkList(
    @SerialName(value = "pvs") val result: List<PlayViewRequestForBulk>,
)
