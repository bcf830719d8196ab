/*
 * Records one media log segment for serialization under short keys: a sequence number with start
 * and end times.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * All three fields are non-null with no default, so each key is required.
 */
@Serializable
internal data class MediaLogDataInternal(
    @SerialName("msq") val mediaLogSequence: Int,
    @SerialName("mst") val mediaStartTime: Long,
    @SerialName("met") val mediaEndTime: Long,
)
