/*
 * Holds the network context for one analytics payload: mobile country and network codes, network
 * type, cellular generation, CDN domain and a VPN flag, each written under a short JSON key.
 */
package com.linecorp.line.videohub.statcollector.v2.data.model.analytics.piece

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only isVpn has a default, so callers and decoded payloads may omit "vp" and get false; the other
 * fields are nullable but have no default and must be passed when constructing.
 */
@Serializable
public data class AnalyticsNetwork(
    // region MNO
    @SerialName("mcc")
    val mobileCountryCode: String?,
    @SerialName("mnc")
    val mobileNetworkCode: String?,
    // endregion
    @SerialName("nt")
    val networkType: String?,
    @SerialName("cg")
    val cellularGeneration: String?,
    // region CDN
    @SerialName("cdnd")
    val cdnDomain: String?,
    // endregion
    // region VPN
    @SerialName("vp")
    val isVpn: Boolean = false,
    // endregion
)
