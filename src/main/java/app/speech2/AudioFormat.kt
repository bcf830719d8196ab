/*
 * Serializes the audio format to JSON. Codec and sample rate are written through their value
 * properties with put, while channels uses putOpt and is omitted when null.
 */
package app.speech2

import audio.codec.AudioCodec
import audio.codec.SampleRate

import org.json.JSONObject

class AudioFormat(private val codec: AudioCodec,
                  private val sampleRate: SampleRate,
                  private val channels: Int? = null) {

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("codec", codec.value)
            put("sampleRate", sampleRate.value)
            putOpt("channels", channels)
        }
    }
}
