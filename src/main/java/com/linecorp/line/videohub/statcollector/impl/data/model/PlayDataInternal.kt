/*
 * Holds one playback's buffering, resolution, watch-time and seek statistics for serialization,
 * with value equality over all five fields.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class PlayDataInternal(
    @SerialName("bc")
    var bufferingCount: Int = 0,
    
    @SerialName("bt")
    var bufferingTime: Long = 0L,
    
    @SerialName("r")
    var resolution: String = "abr",
    
    @SerialName("wt")
    var watchTime: Long = 0L,
    
    @SerialName("sp")
    var seekingPositions: List<Long> = ArrayList()
) {
    /**
     * seekingPositions compares by List equality, so element order counts but the list class does
     * not.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayDataInternal) return false

        if (bufferingCount != other.bufferingCount) return false
        if (bufferingTime != other.bufferingTime) return false
        if (resolution != other.resolution) return false
        if (watchTime != other.watchTime) return false
        if (seekingPositions != other.seekingPositions) return false

        return true
    }

    /**
     * Every field is var, so mutating an instance held as a hash key changes its hash.
     */
    override fun hashCode(): Int {
        var result = bufferingCount
        result = 31 * result + bufferingTime.hashCode()
        result = 31 * result + resolution.hashCode()
        result = 31 * result + watchTime.hashCode()
        result = 31 * result + seekingPositions.hashCode()
        return result
    }

    /**
     * Prints properties in declaration order.
     */
    override fun toString(): String =
        "PlayDataInternal(bufferingCount=" + bufferingCount + ", bufferingTime=" + bufferingTime +
            ", resolution=" + resolution + ", watchTime=" + watchTime +
            ", seekingPositions=" + seekingPositions + ")"
}
