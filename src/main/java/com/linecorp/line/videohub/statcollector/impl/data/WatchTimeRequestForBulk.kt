/*
 * Pairs a service code with one watch-time payload as a single bulk entry.
 */
package com.linecorp.line.videohub.statcollector.impl.data

import com.linecorp.line.videohub.statcollector.impl.data.model.WatchTimeRequestInternal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WatchTimeRequestForBulk(
    val serviceCode: String,

    @SerialName(value = "data")
    val playViewRequestInternal: WatchTimeRequestInternal
)
