/*
 * Response status header, where absent keys decode to code 1, an empty message and a null tracking
 * id.
 */
package com.linecorp.line.videohub.statcollector.v2.data.remote.jsonhandler

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Header(
    @SerialName("code") val code: Int = 1,
    @SerialName("message") val message: String = "",
    @SerialName("stid") val serverTrackingId: String? = null
)
