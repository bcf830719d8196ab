/*
 * Holds the server tracking id, which kotlinx.serialization encodes under the short key stid.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TrackingInfo(
    @SerialName("stid")
    val serverTrackingId: String
)
