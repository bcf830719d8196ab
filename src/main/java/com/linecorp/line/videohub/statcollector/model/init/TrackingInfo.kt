package com.linecorp.line.videohub.statcollector.model.init

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tracking 정보
 *
 * @property trackingId 트래킹을 위한 ID
 * @property trackingIdTimeStamp trackingId 의 타임스탬프
 * @property videoHubId VIDEO HUB ID
 */
@Serializable
public data class TrackingInfo(
    @SerialName("tid")
    public val trackingId: String,
    @SerialName("tidts")
    public val trackingIdTimeStamp: Long,
    @SerialName("vhid")
    public val videoHubId: String,
)
