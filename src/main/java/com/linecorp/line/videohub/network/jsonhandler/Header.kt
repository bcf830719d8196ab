/*
 * Serializable response header; missing JSON fields default to code 1 and an empty message.
 */
package com.linecorp.line.videohub.network.jsonhandler

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Header(private val code: Int = 1, private val message: String = "", @SerialName("stid") private val serverTrackingId: String? = null)
