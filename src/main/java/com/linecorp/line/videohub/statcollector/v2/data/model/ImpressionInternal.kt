package com.linecorp.line.videohub.statcollector.v2.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import player.ContentType
import player.PlayerType

/**
 * 노출(impression) 로그 데이터.
 * - 직렬화 시 각 필드 이름은 약어를 사용한다.
 * - null 을 허용하는 필드는 선택 값이다.
 */
@Serializable
public data class ImpressionInternal(
    @SerialName("lv") val logVersion: Int,
    @SerialName("eot") val eventOccurTime: Long,
    @SerialName("ctid") val clientTrackingId: String,
    @SerialName("sc") val serviceCode: String,
    @SerialName("tsc") val tenantServiceCode: String?,
    @SerialName("vt") val contentType: ContentType,
    @SerialName("pt") val playerType: PlayerType,
    @SerialName("pv") val playerVersion: String?,
    @SerialName("caid") val contentAnalyticsId: String,
    @SerialName("si") val serviceContentId: String,
    @SerialName("uuid") val uuid: String,
    @SerialName("dm") val deviceModel: String?,
    @SerialName("dcmt") val dataCollectorModuleType: String?,
    @SerialName("dcmv") val dataCollectorModuleVersion: String?,
    @SerialName("sa") val serviceArea: String?,
    @SerialName("r") val referer: String?,
    @SerialName("utms") val utmSource: String?,
    @SerialName("utmm") val utmMedium: String?,
    @SerialName("utmca") val utmCampaign: String?,
    @SerialName("utmt") val utmTerm: String?,
    @SerialName("utmc") val utmContent: String?,
)
