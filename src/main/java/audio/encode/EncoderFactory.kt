/*
 * Creates an encoder stage from sample rate, sample bit and frame size, and reports its codec.
 */
package audio.encode

import audio.codec.AudioCodec
import audio.codec.SampleBit
import audio.codec.SampleRate

interface EncoderFactory
{
    val codec:AudioCodec
    fun create(sampleRate: SampleRate, sampleBit: SampleBit, frameSize:Int):AudioEncoderStage
}
