/*
 * Defines one encoding step: its codec, a buffer-to-buffer encode, and release.
 */
package audio.encode

import audio.codec.AudioCodec
import java.nio.ByteBuffer

interface AudioEncoderStage {
    val codec: AudioCodec
    fun encode(src: ByteBuffer):ByteBuffer
    fun release()
}
