/*
 * Holds one play-view statistics record and maps each property to a short JSON key through
 * kotlinx.serialization. Callers build it with the device, network, service and timing values,
 * then encode it as the request body. Two mutable fields, sequence and note, are marked transient,
 * so they never reach the encoded form and are not read back when decoding. Equality and hashing
 * still include both transient fields, and toString prints only two identifiers.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import player.PlayerType
import player.PlayMode
import player.VideoFeatureType
import player.VideoHubContentType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * The SerialName keys are the wire format, so renaming a Kotlin property is harmless but changing
 * a key changes the output. logVersion and videoFeatureType have defaults, so
 * kotlinx.serialization leaves them out of the output when they equal 1 and null, unless the
 * format is set to encode defaults.
 */
@Serializable
internal class PlayViewRequestInternal(
    @SerialName("lv") val logVersion: Int = 1, // log version; init value is 1
    @SerialName("tid") val trackingId: String?, // tracking id
    @SerialName("pt") val playerType: PlayerType, // player type
    @SerialName("pv") val playerVersion: String?, // player version
    @SerialName("vhid") val videoHubId: String?, // video hub id
    val uuid: String, // unique id
    @SerialName("dm") val deviceModel: String?, // device model
    val os: String?, // operating system
    @SerialName("osv") val osVersion: String?, // operating system version
    @SerialName("pm") val playMode: PlayMode, // play mode
    @SerialName("vt") val videoHubContentType: VideoHubContentType, // video hub content type
    @SerialName("mcc") val mobileCountryCode: String?, // mobile country code
    @SerialName("mnc") val mobileNetworkCode: String?, // mobile network code
    @SerialName("dn") val deviceNetwork: String?, // device network
    @SerialName("cg") val cellularGeneration: String?, // cellular generation
    @SerialName("cdnd") val cdnDomain: String?, // cdn domain
    @SerialName("vp") val isVpn: Boolean?, // vpn
    @SerialName("sp") val serviceParam: String?, // service param
    @SerialName("sa") val serviceArea: String?, // service area
    @SerialName("si") val serviceContentId: String?, // service content Id
    @SerialName("ooid") val obsId: String?, // obs id
    @SerialName("ti") val timestamp: Long, // timestamp
    @SerialName("mcd") val marketingCampaignsData: MarketingAndCampaignsDataInternal?, // marketing and campaigns data
    @SerialName("sv") val statCollectorVersion: String, // version
    @SerialName("vft") val videoFeatureType: VideoFeatureType? = null, // video feature type
) {
    // Not serialized, so a decoded instance always starts at 0 and any ordering must be set again
    // after decoding.
    @Transient
    var sequence: Long = 0

    // Also excluded from the encoded payload, so a note set here stays local to the in-memory
    // object.
    @Transient
    var note: String? = null

    // Compares every constructor property plus both transient fields, so two records with the same
    // payload but different sequence or note values are not equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PlayViewRequestInternal) return false

        // Sequence is checked first even though it is never sent. Two objects decoded from
        // identical JSON both have 0 here and can match, while assigning them different sequences
        // makes them unequal.
        if (sequence != other.sequence) return false
        if (logVersion != other.logVersion) return false
        if (trackingId != other.trackingId) return false
        if (playerType != other.playerType) return false
        if (playerVersion != other.playerVersion) return false
        if (videoHubId != other.videoHubId) return false
        if (uuid != other.uuid) return false
        if (deviceModel != other.deviceModel) return false
        if (os != other.os) return false
        if (osVersion != other.osVersion) return false
        if (playMode != other.playMode) return false
        if (videoHubContentType != other.videoHubContentType) return false
        if (mobileCountryCode != other.mobileCountryCode) return false
        if (mobileNetworkCode != other.mobileNetworkCode) return false
        if (deviceNetwork != other.deviceNetwork) return false
        if (cellularGeneration != other.cellularGeneration) return false
        if (cdnDomain != other.cdnDomain) return false
        if (isVpn != other.isVpn) return false
        if (serviceParam != other.serviceParam) return false
        if (serviceArea != other.serviceArea) return false
        if (serviceContentId != other.serviceContentId) return false
        if (obsId != other.obsId) return false
        if (timestamp != other.timestamp) return false
        // This depends on MarketingAndCampaignsDataInternal's own equals, so that class decides
        // whether two nested values count as the same.
        if (marketingCampaignsData != other.marketingCampaignsData) return false
        if (note != other.note) return false
        if (statCollectorVersion != other.statCollectorVersion) return false
        if (videoFeatureType != other.videoFeatureType) return false

        return true
    }

    // Uses the same fields as equals, which keeps equal objects on equal hashes. Any field added
    // to or removed from equals must change here too.
    override fun hashCode(): Int {
        // Worked example: with sequence 5 and logVersion 1, Long.hashCode gives 5, and the next
        // step gives 31 * 5 + 1 = 156.
        var result = sequence.hashCode()
        result = 31 * result + logVersion.hashCode()
        // A null nullable field adds 0, so a null and an empty string still hash differently.
        result = 31 * result + (trackingId?.hashCode() ?: 0)
        result = 31 * result + playerType.hashCode()
        result = 31 * result + (playerVersion?.hashCode() ?: 0)
        result = 31 * result + (videoHubId?.hashCode() ?: 0)
        result = 31 * result + uuid.hashCode()
        result = 31 * result + (deviceModel?.hashCode() ?: 0)
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + playMode.hashCode()
        result = 31 * result + videoHubContentType.hashCode()
        result = 31 * result + (mobileCountryCode?.hashCode() ?: 0)
        result = 31 * result + (mobileNetworkCode?.hashCode() ?: 0)
        result = 31 * result + (deviceNetwork?.hashCode() ?: 0)
        result = 31 * result + (cellularGeneration?.hashCode() ?: 0)
        result = 31 * result + (cdnDomain?.hashCode() ?: 0)
        result = 31 * result + (isVpn?.hashCode() ?: 0)
        result = 31 * result + (serviceParam?.hashCode() ?: 0)
        result = 31 * result + (serviceArea?.hashCode() ?: 0)
        result = 31 * result + (serviceContentId?.hashCode() ?: 0)
        result = 31 * result + (obsId?.hashCode() ?: 0)
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (marketingCampaignsData?.hashCode() ?: 0)
        result = 31 * result + (note?.hashCode() ?: 0)
        result = 31 * result + statCollectorVersion.hashCode()
        result = 31 * result + (videoFeatureType?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        // Only trackingId and videoHubId are printed, so logs show these two values and never the
        // device, network or service fields.
        return "PlayViewRequestInternal " + "trackingId:$trackingId, videoHubId: $videoHubId"
    }
}
