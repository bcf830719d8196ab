package audio.codec

/**
 * 音声コーデック。value は API に送る名前
 */
enum class AudioCodec(val value: String) {
    Flac("flac"),
    Speex("speex");

    val typeName: String
        get() = value
}
