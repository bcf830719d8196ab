/*
 * Pairs a tracking id with its creation time, serialized under short keys.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so both are required.
 */
@Serializable
internal data class TrackingDataInternal(
    @SerialName("tid")
    val trackingId: String,

    /**
     * Creation(Creation of tid) Time
     */
    @SerialName("tidct")
    val trackingIdCreationTime: Long,
)
