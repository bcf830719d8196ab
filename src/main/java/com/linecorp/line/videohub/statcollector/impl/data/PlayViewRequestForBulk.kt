/*
 * Pairs a service code with one play-view payload as a single bulk entry.
 */
package com.linecorp.line.videohub.statcollector.impl.data

import com.linecorp.line.videohub.statcollector.impl.data.model.PlayViewRequestInternal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PlayViewRequestForBulk(
    val serviceCode: String,

    @SerialName(value = "data")
    val playViewRequestInternal: PlayViewRequestInternal
)
