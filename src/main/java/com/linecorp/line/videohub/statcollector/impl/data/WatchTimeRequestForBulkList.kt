/*
 * Groups watch-time bulk entries into one serializable list.
 */
package com.linecorp.line.videohub.statcollector.impl.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WatchTimeRequestForBulkList(
    @SerialName(value = "wts") val result: List<WatchTimeRequestForBulk>,
)
