/*
 * Defines a speech recognizer contract: the service opens a session for one sample rate, bit depth
 * and frame size, which is then fed buffers, terminated for a final result and closed.
 */
package speech

import org.json.JSONException
import audio.codec.SampleBit
import audio.codec.SampleRate
import app.speech.RecognizerConfig
import java.nio.ByteBuffer

interface RecognizerService {
    val recognizerConfig: RecognizerConfig

    @Throws(JSONException::class)
    fun startSession(sampleRate: SampleRate, sampleBit: SampleBit, frameSize: Int): Session

    interface Session {
        @Throws(JSONException::class)
        fun feed(buff: ByteBuffer): RecognitionResult?

        @Throws(JSONException::class)
        fun terminate(): RecognitionResult

        @Throws(JSONException::class)
        fun close()
    }
}
