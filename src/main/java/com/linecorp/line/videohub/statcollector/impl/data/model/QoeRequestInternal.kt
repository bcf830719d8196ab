/*
 * Serializable QoE request body with short keys, wrapping a log data set with its transfer time
 * and a log version defaulting to 1.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class QoeRequestInternal(
    @SerialName("tt") val transferTime: Long,
    @SerialName("lv") val logVersion: Int = LOG_VERSION,
    @SerialName("d") val dataSet: LogDataSetInternal
) {
    /**
     * Reports only the tracking id and videoHubId, not the whole data set.
     */
    override fun toString(): String {
        val trackingId = dataSet.trackingData.trackingId
        val videoHubId = dataSet.mediaData.videoHubId
        return "QoeRequestInternal trackingId:${trackingId}, videoHubId:${videoHubId}"
    }

    companion object {
        private const val LOG_VERSION = 1
    }
}
