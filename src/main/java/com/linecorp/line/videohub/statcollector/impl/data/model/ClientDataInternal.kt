/*
 * Client identity for serialization: uuid keeps its own name as its key, the rest use short
 * SerialName keys, and only deviceModel may be null.
 */
package com.linecorp.line.videohub.statcollector.impl.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ClientDataInternal(
    val uuid: String,
    @SerialName(value = "ai") val appId: String,
    /**
     * 서비스 버전
     */
    @SerialName(value = "av") val appVersion: String,
    @SerialName(value = "dm") val deviceModel: String?,
)
