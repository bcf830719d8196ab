/*
 * Serializable record of an error's code and message, with Long values for its occurrence time and
 * media time.
 */
package com.linecorp.line.videohub.statcollector.v2.model.stat.analytics

import kotlinx.serialization.Serializable

@Serializable
data class ErrorEventParameters(
    val errorCode: String,
    val errorOccurrenceTime: Long,
    val errorMediaTime: Long,
    val errorMessage: String
)
