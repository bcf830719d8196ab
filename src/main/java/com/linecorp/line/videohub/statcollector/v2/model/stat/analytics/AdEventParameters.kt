/*
 * Serializable value pairing an ad insertion type with an ad insertion position, used as analytics
 * event parameters.
 */
package com.linecorp.line.videohub.statcollector.v2.model.stat.analytics

import kotlinx.serialization.Serializable
import player.AdInsertionPosition
import player.AdInsertionType

@Serializable
data class AdEventParameters(
    val adInsertionType: AdInsertionType,
    val adInsertionPosition: AdInsertionPosition
)
