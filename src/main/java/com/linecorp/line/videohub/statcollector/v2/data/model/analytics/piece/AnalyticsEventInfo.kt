/*
 * Carries the optional per-event details of an analytics record.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both fields are nullable with no default, so callers must pass them, even as null.
 */
@Serializable
internal data class AnalyticsEventInfo(
    @SerialName("eps")
    val eventParameters: String?,
    @SerialName("etid")
    val eventTransactionId: String?,
)
