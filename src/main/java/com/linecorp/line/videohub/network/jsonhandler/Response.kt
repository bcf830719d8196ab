/*
 * Serializable envelope pairing a required Header with an optional typed body.
 */
package com.linecorp.line.videohub.network.jsonhandler

import kotlinx.serialization.Serializable

@Serializable
data class Response<T>(private val header: Header, private val body: T? = null) {
}
