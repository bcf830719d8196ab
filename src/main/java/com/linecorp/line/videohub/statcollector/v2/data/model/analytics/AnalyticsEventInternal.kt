/*
 * Pairs the shared common piece with one event's info in a single kotlinx.serialization record,
 * encoded under the short keys cm and ei.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics

import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsCommon
import com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece.AnalyticsEventInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Its internal visibility limits it to use within its own module.
 */
@Serializable
internal data class AnalyticsEventInternal(
    @SerialName("cm")
    val analyticsCommon: AnalyticsCommon,
    @SerialName("ei")
    val analyticsEventInfo: AnalyticsEventInfo
)
