/*
 * Holds one log record's sequence number and its start and end times, serialized under the short
 * keys lseq, lst and let.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class LogDataInternal(
    @SerialName("lseq") val logSequence: Int,
    @SerialName("lst") val logStartTime: Long,
    @SerialName("let") val logEndTime: Long
) {
    companion object;
}
