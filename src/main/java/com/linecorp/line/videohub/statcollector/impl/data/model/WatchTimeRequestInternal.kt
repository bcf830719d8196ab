/*
 * Holds one watch-time report as a kotlinx.serialization payload, where each constructor property
 * is encoded under the short JSON key in its SerialName. If the input omits "lv" or "vft",
 * decoding uses the defaults 1 and null. The two Transient fields are never encoded and take their
 * initial values on decode. They still take part in equals and hashCode together with every
 * constructor property. toString prints only four identifiers instead of the whole record.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import player.PlayMode
import player.VideoFeatureType
import player.VideoHubContentType
import player.PlayerType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * 視聴時間リクエストの内部用データクラス
 *
 * @param logVersion ログ仕様バージョン（省略時は1）
 * @param trackingId トラッキングID
 * @param playerType プレイヤータイプ
 * @param playerVersion プレイヤーバージョン
 * @param videoHubId ビデオハブID
 * @param uuid UUID
 * @param deviceModel デバイスモデル
 * @param os OSの種類
 * @param osVersion OSのバージョン
 * @param playMode 再生モード
 * @param duration 再生時間
 * @param timestamp タイムスタンプ
 * @param videoHubContentType ビデオの種別
 * @param mobileCountryCode モバイル国コード
 * @param mobileNetworkCode モバイルネットワークコード
 * @param deviceNetwork 接続タイプ
 * @param cellularGeneration セルラー世代
 * @param cdnDomain CDNドメイン
 * @param isVpn VPN利用有無
 * @param playDataList 再生データのリスト
 * @param serviceParam サービスパラメータ
 * @param serviceArea サービスエリア
 * @param serviceContentId コンテンツID
 * @param obsId OBS ID
 * @param marketingCampaignsData マーケティング・キャンペーンデータ
 * @param statCollectorVersion Stat Collector のバージョン
 * @param videoFeatureType ビデオハブの提供機能種別
 */
@Serializable
internal class WatchTimeRequestInternal(
    @SerialName("lv") val logVersion: Int = 1,
    @SerialName("tid") val trackingId: String?,
    @SerialName("pt") val playerType: PlayerType,
    @SerialName("pv") val playerVersion: String?,
    @SerialName("vhid") val videoHubId: String?,
    @SerialName("uuid") val uuid: String,
    @SerialName("dm") val deviceModel: String?,
    @SerialName("os") val os: String?,
    @SerialName("osv") val osVersion: String?,
    @SerialName("pm") val playMode: PlayMode,
    @SerialName("du") val duration: Long,
    @SerialName("ti") val timestamp: Long,
    @SerialName("vt") val videoHubContentType: VideoHubContentType,
    @SerialName("mcc") val mobileCountryCode: String?,
    @SerialName("mnc") val mobileNetworkCode: String?,
    @SerialName("dn") val deviceNetwork: String?,
    @SerialName("cg") val cellularGeneration: String?,
    @SerialName("cdnd") val cdnDomain: String?,
    @SerialName("vp") val isVpn: Boolean?,
    @SerialName("pd") val playDataList: List<PlayDataInternal>,
    @SerialName("sp") val serviceParam: String?,
    @SerialName("sa") val serviceArea: String?,
    @SerialName("si") val serviceContentId: String?,
    @SerialName("ooid") val obsId: String?,
    @SerialName("mcd") val marketingCampaignsData: MarketingAndCampaignsDataInternal?,
    @SerialName("sv") val statCollectorVersion: String,
    @SerialName("vft") val videoFeatureType: VideoFeatureType? = null,
) {
    /** シリアライズ対象外のID */
    @Transient
    private var id: Long = 0L

    /**
     * Like id, this is not serialized, so it is always null after decoding, yet it is still
     * compared in equals and hashed in hashCode.
     */
    @Transient
    private var extraInfo: String? = null


    /**
     * Compares the same set of fields that hashCode folds, which keeps the equals/hashCode
     * contract. A field added to one of them must be added to the other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The class is final, so this check only accepts exact WatchTimeRequestInternal instances.
        if (other !is WatchTimeRequestInternal) return false

        // Two requests decoded from identical JSON can still be unequal if their transient id or
        // extraInfo differ.
        if (id != other.id) return false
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
        if (duration != other.duration) return false
        if (timestamp != other.timestamp) return false
        if (videoHubContentType != other.videoHubContentType) return false
        if (mobileCountryCode != other.mobileCountryCode) return false
        if (mobileNetworkCode != other.mobileNetworkCode) return false
        if (deviceNetwork != other.deviceNetwork) return false
        if (cellularGeneration != other.cellularGeneration) return false
        if (cdnDomain != other.cdnDomain) return false
        if (isVpn != other.isVpn) return false
        // List equality is element-wise and order-sensitive, and it relies on
        // PlayDataInternal.equals for each entry.
        if (playDataList != other.playDataList) return false
        if (serviceParam != other.serviceParam) return false
        if (serviceArea != other.serviceArea) return false
        if (serviceContentId != other.serviceContentId) return false
        if (obsId != other.obsId) return false
        // Both null counts as equal; otherwise MarketingAndCampaignsDataInternal.equals decides.
        if (marketingCampaignsData != other.marketingCampaignsData) return false
        if (extraInfo != other.extraInfo) return false
        if (statCollectorVersion != other.statCollectorVersion) return false
        if (videoFeatureType != other.videoFeatureType) return false

        // Reached only when every field above matched.
        return true
    }

    /**
     * Folds each field as result = 31 * result + fieldHash, with null nullable fields contributing
     * 0. Int overflow wraps silently, which is harmless for hashing.
     */
    override fun hashCode(): Int {
        // Long.hashCode is the two 32-bit halves xored together, so id 0L gives 0. With logVersion
        // 1, the next step gives 31 * 0 + 1 = 1.
        var result = id.hashCode()
        result = 31 * result + logVersion.hashCode()
        result = 31 * result + (trackingId?.hashCode() ?: 0)
        result = 31 * result + playerType.hashCode()
        result = 31 * result + (playerVersion?.hashCode() ?: 0)
        result = 31 * result + (videoHubId?.hashCode() ?: 0)
        result = 31 * result + uuid.hashCode()
        result = 31 * result + (deviceModel?.hashCode() ?: 0)
        result = 31 * result + (os?.hashCode() ?: 0)
        result = 31 * result + (osVersion?.hashCode() ?: 0)
        result = 31 * result + playMode.hashCode()
        result = 31 * result + duration.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + videoHubContentType.hashCode()
        result = 31 * result + (mobileCountryCode?.hashCode() ?: 0)
        result = 31 * result + (mobileNetworkCode?.hashCode() ?: 0)
        result = 31 * result + (deviceNetwork?.hashCode() ?: 0)
        result = 31 * result + (cellularGeneration?.hashCode() ?: 0)
        result = 31 * result + (cdnDomain?.hashCode() ?: 0)
        result = 31 * result + (isVpn?.hashCode() ?: 0)
        // Depends on element order and on each PlayDataInternal.hashCode, matching the list
        // comparison in equals.
        result = 31 * result + playDataList.hashCode()
        result = 31 * result + (serviceParam?.hashCode() ?: 0)
        result = 31 * result + (serviceArea?.hashCode() ?: 0)
        result = 31 * result + (serviceContentId?.hashCode() ?: 0)
        result = 31 * result + (obsId?.hashCode() ?: 0)
        result = 31 * result + (marketingCampaignsData?.hashCode() ?: 0)
        // Hashed in the same position relative to statCollectorVersion as in equals. The order
        // only matters for the value, not for correctness.
        result = 31 * result + (extraInfo?.hashCode() ?: 0)
        result = 31 * result + statCollectorVersion.hashCode()
        result = 31 * result + (videoFeatureType?.hashCode() ?: 0)
        return result
    }

    /**
     * Deliberately short, so device, network, uuid and playback fields never appear in log output.
     * A null id prints as "null", for example "trackingId:null".
     */
    override fun toString(): String {
        // A single space separates the class name from the first label, and later pairs are joined
        // by ", ".
        return "WatchTimeRequestInternal " +
                "trackingId:$trackingId, " +
                "videoHubId:$videoHubId, " +
                "serviceContentId:$serviceContentId, " +
                "obsId:$obsId"
    }

}
