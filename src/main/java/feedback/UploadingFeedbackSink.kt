/*
 * Collects raw audio for one utterance in a fixed-size direct buffer, then encodes and uploads it
 * when finish is called. Callers write any number of chunks and then call finish, which clears the
 * buffer so the sink can collect the next batch. The secondary constructor builds an OkHttp-backed
 * SpeechApiCaller with headers built from the device, plus a 16-bit FLAC encoder at the given
 * rate.
 */
package feedback

import app.network3.OkHttpApiClient
import app.qualanex.QualaNexParams
import audio.encode.AudioEncoderStage
import audio.encode.FlacEncoder
import audio.codec.SampleBit
import audio.codec.SampleRate
import device.BuildTypeProvider
import speechapi.ApiCaller
import speechapi.SpeechApiCaller
import voicerecog.HeaderBuilder
import java.nio.ByteBuffer

class UploadingFeedbackSink(
    private val apiCaller: ApiCaller,
    private val sampleRate: SampleRate,
    private val uttId: String,
    private val encoder: AudioEncoderStage,
    size: Int,
    private val buffer: ByteBuffer = ByteBuffer.allocateDirect(size)) : FeedbackSink {

    constructor(
        url: String,
        sampleRate: SampleRate,
        uttId: String,
        size: Int,
        userDevice: BuildTypeProvider
    ) : this(
        SpeechApiCaller(
            OkHttpApiClient(
                HeaderBuilder.instance.buildHeaders(userDevice)
            ),
            url
        ),
        sampleRate,
        uttId,
        FlacEncoder(sampleRate, SampleBit.SampleBit16),
        size
    )

    override fun finish() {
        // Flip sets the limit to the bytes written and the position to 0, so the encoder reads
        // exactly the collected audio; finishing with nothing written gives an empty buffer.
        buffer.flip()
        val params = QualaNexParams(encoder.encode(buffer), encoder.codec, sampleRate, uttId)
        apiCaller.send(params)
        // Resets the buffer for reuse; if encode or send throws, this line is not reached and the
        // buffer stays flipped.
        buffer.clear()
    }

    override fun write(src: ByteBuffer) {
        // Rewinding copies src from index 0 up to its limit, whatever its position was; put throws
        // BufferOverflowException when the chunk exceeds the remaining capacity of size bytes.
        src.rewind()
        buffer.put(src)
    }
}
