// Stand-in for the LINE videohub player SDK's type codes (PlayerType, PlayMode, content and feature
// types, analytics event and ad kinds), which are absent from the tree and served by no registry.
// Each code is written as its short string by asString() and read back by fromString().
package player

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PlayerTypeSerializer::class)
enum class PlayerType(private val value: String) {
    EXO_PLAYER("exo"), CUSTOM("custom");

    fun asString(): String = value

    companion object {
        fun fromString(value: String?): PlayerType = entries.firstOrNull { it.value == value } ?: CUSTOM
    }
}

object PlayerTypeSerializer : KSerializer<PlayerType> {
    override val descriptor = PrimitiveSerialDescriptor("player.PlayerType", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: PlayerType) = encoder.encodeString(value.asString())
    override fun deserialize(decoder: Decoder): PlayerType = PlayerType.fromString(decoder.decodeString())
}

@Serializable(with = PlayModeSerializer::class)
enum class PlayMode(private val value: String) {
    NORMAL("normal"), FULLSCREEN("fullscreen"), VR("vr");

    fun asString(): String = value

    companion object {
        fun fromString(value: String?): PlayMode = entries.firstOrNull { it.value == value } ?: NORMAL
    }
}

object PlayModeSerializer : KSerializer<PlayMode> {
    override val descriptor = PrimitiveSerialDescriptor("player.PlayMode", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: PlayMode) = encoder.encodeString(value.asString())
    override fun deserialize(decoder: Decoder): PlayMode = PlayMode.fromString(decoder.decodeString())
}

@Serializable(with = VideoHubContentTypeSerializer::class)
enum class VideoHubContentType(private val value: String) {
    VOD("vod"), LIVE("live");

    fun asString(): String = value

    companion object {
        fun fromString(value: String?): VideoHubContentType = entries.firstOrNull { it.value == value } ?: VOD
    }
}

object VideoHubContentTypeSerializer : KSerializer<VideoHubContentType> {
    override val descriptor = PrimitiveSerialDescriptor("player.VideoHubContentType", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: VideoHubContentType) = encoder.encodeString(value.asString())
    override fun deserialize(decoder: Decoder): VideoHubContentType =
        VideoHubContentType.fromString(decoder.decodeString())
}

/** A feature type that is absent or unknown reads as null. */
@Serializable(with = VideoFeatureTypeSerializer::class)
enum class VideoFeatureType(private val value: String) {
    SHORT("short"), VR("vr");

    fun asString(): String = value

    companion object {
        fun fromString(value: String?): VideoFeatureType? = entries.firstOrNull { it.value == value }
    }
}

object VideoFeatureTypeSerializer : KSerializer<VideoFeatureType?> {
    override val descriptor = PrimitiveSerialDescriptor("player.VideoFeatureType", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: VideoFeatureType?) = encoder.encodeString(value?.asString() ?: "")
    override fun deserialize(decoder: Decoder): VideoFeatureType? = VideoFeatureType.fromString(decoder.decodeString())
}

@Serializable
enum class EventType { START, WATCHING, EVENT }

@Serializable
enum class AdPlaybackArchitecture { NONE, CLIENT_SIDE }

@Serializable
enum class AdInsertionType { LINEAR, NON_LINEAR }

@Serializable
enum class AdInsertionPosition { PRE, MID, POST }
