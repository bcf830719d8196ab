/*
 * One recorded event, serialized under short keys. Type, name and occurrence time are required,
 * while media time, value and validation time may be null.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EventDataInternal(
    @SerialName(value = "evt") val eventType: String,
    @SerialName(value = "evn") val eventName: String,
    /**
     * 이벤트 발생한 시각
     */
    @SerialName(value = "evot") val eventOccurrenceTime: Long,
    /**
     * 이벤트 발생한 시점의 재생 시간
     */
    @SerialName(value = "evmt") val eventMediaTime: Long?,
    @SerialName(value = "evv") val eventValue: String?,
    @SerialName(value = "evvt") val eventValidationTime: Long?,
)
