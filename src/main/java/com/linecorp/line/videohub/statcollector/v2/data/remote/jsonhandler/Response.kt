/*
 * Wraps a required Header and an optional body, which is null when absent.
 */
package com.linecorp.line.videohub.statcollector.v2.data.remote.jsonhandler

import kotlinx.serialization.Serializable

@Serializable
data class Response<T>(
    val header: Header,
    val body: T? = null
)
