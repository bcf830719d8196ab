/*
 * Holds the referrer and UTM campaign values as a kotlinx-serializable record, encoded under short
 * key names.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Every field is nullable but has no default, so decoding with default settings expects each key
 * to be present.
 */
@Serializable
internal data class MarketingAndCampaignsDataInternal(
    @SerialName("r") val referer: String?,
    @SerialName("utms") val utmSource: String?,
    @SerialName("utmm") val utmMedium: String?,
    @SerialName("utmca") val utmCampaign: String?,
    @SerialName("utmt") val utmTerm: String?,
    @SerialName("utmc") val utmContent: String?
)
