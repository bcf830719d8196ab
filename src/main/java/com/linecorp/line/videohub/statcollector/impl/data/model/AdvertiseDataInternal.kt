/*
 * Advertising type and platform, serialized under the short keys at and ap; editing a SerialName
 * changes the JSON written and read.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdvertiseDataInternal(
    @SerialName(value = "at") val advertiseType: String,
    @SerialName(value = "ap") val advertisePlatform: String,
)
