/*
 * Encodes audio in a single pass through an AudioEncoder created with "flac" and the sample rate's
 * value. The codec property is delegated to a private companion factory that always reports
 * AudioCodec.Flac. release must be called to free the wrapped encoder.
 */
package audio.encode

import audio.codec.AudioCodec
import audio.codec.SampleBit
import audio.codec.SampleRate
import jp.co.weltalin.android.yjvoice.audiocodec.AudioEncoder
import java.nio.ByteBuffer

class FlacEncoder(private val encoder:AudioEncoder):AudioEncoderStage
{
    override val codec:AudioCodec
        get() = factory.codec

    constructor(sampleRate:SampleRate, sampleBit:SampleBit):this(
        AudioEncoder("flac", sampleRate.value))

    override fun encode(src:ByteBuffer):ByteBuffer {
        // The output is a direct buffer with the same size as src.limit(). The encoder writes into
        // it and the buffer is returned.
        return ByteBuffer.allocateDirect(src.limit()).also {
            encoder.encode(it, src)
        }
    }

    override fun release(){
        encoder.release()
    }

    companion object
    {
        // This factory stays private. Here it serves only as the source of the codec property.
        private val factory:EncoderFactory = object:EncoderFactory
        {
            override val codec:AudioCodec
                get() = AudioCodec.Flac

            override fun create(sampleRate:SampleRate, sampleBit:SampleBit, frameSize:Int):FlacEncoder {
                return FlacEncoder(sampleRate, sampleBit)
            }
        }
    }
}
