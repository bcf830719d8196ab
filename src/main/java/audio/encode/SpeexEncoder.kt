/*
 * Encodes audio with an AudioEncoder created with "speex", one frame at a time. Each input first
 * goes through a FrameBufferRounder, so bytes that do not fill a whole frame are held back and
 * placed in front of the next call's input. The rounded bytes are then split into frameSize pieces
 * by chunk, each piece is encoded into its own direct buffer, and the results are copied into one
 * output buffer that is flipped for reading. Because the rounder keeps leftover bytes between
 * calls, the order of encode calls matters. The companion's public factory builds instances and
 * reports AudioCodec.Speex.
 */
package audio.encode

import audio.codec.AudioCodec
import audio.codec.SampleBit
import audio.codec.SampleRate
import jp.co.weltalin.android.yjvoice.audiocodec.AudioEncoder
import java.nio.ByteBuffer

class SpeexEncoder(private val encoder:AudioEncoder, private val frameSize:Int, private val bufferRounder:FrameBufferRounder):
    AudioEncoderStage
{
    override val codec:AudioCodec
        get() = factory.codec

    constructor(sampleRate:SampleRate, sampleBit:SampleBit, frameSize:Int):this(
        AudioEncoder("speex", sampleRate.value), frameSize, FrameBufferRounder(frameSize))

    override fun encode(src:ByteBuffer):ByteBuffer {
        val buff = bufferRounder.roundToFrames(src)
        // When the rounder is still holding less than one frame, nothing is encoded and its empty
        // buffer is returned as is.
        if (buff.remaining()==0) return buff
        val chunks = chunk(buff, frameSize)
        // The output buffer is sized to the rounded input length. Each chunk gets its own direct
        // buffer of c.limit() bytes to encode into.
        var out = ByteBuffer.allocateDirect(buff.remaining())
        for (c in chunks) {
            out = out.put(ByteBuffer.allocateDirect(c.limit()).apply{
                encoder.encode(this, c)
            })
        }
        // flip sets the limit to the number of bytes written and moves the position back to 0, so
        // the caller reads only the encoded data.
        return out.apply{flip()}
    }

    override fun release(){
        encoder.release()
    }

    companion object
    {
        // Splits data into frameSize pieces; the position of data is restored afterwards.
        fun chunk(data:ByteBuffer, frameSize:Int):List<ByteBuffer>
        {
            val list = mutableListOf<ByteBuffer>()
            // mark records the starting position so that reset can restore it once every piece has
            // been copied.
            data.mark()
            while (data.hasRemaining()) {
                list.add(ByteBuffer.allocateDirect(frameSize).apply{
                    val limit = data.limit()
                    // The limit is capped at one frame, so the last piece can be shorter. For
                    // example, 10 bytes with frameSize 4 give pieces of 4, 4 and 2 bytes. Input
                    // that has been rounded always splits into full frames.
                    data.limit(data.position()+Math.min(frameSize, data.remaining()))
                    // flip makes each piece readable from position 0 up to the number of bytes it
                    // received.
                    put(data).flip()
                    data.limit(limit)
                })
            }
            data.reset()
            return list
        }

        // Unlike FlacEncoder's factory, this one is public. It passes all three creation arguments
        // through to the secondary constructor.
        val factory:EncoderFactory = object:EncoderFactory
        {
            override fun create(sampleRate:SampleRate, sampleBit:SampleBit, frameSize:Int):SpeexEncoder {
                return SpeexEncoder(sampleRate, sampleBit, frameSize)
            }

            override val codec:AudioCodec
                get() = AudioCodec.Speex
        }
    }
}
