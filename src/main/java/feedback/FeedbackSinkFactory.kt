/*
 * Builds a FeedbackSink for one utterance from its sample rate, its id and a buffer size in bytes.
 */
package feedback

import audio.codec.SampleRate

interface FeedbackSinkFactory {
    fun create(sampleRate: SampleRate, uttId: String, size: Int): FeedbackSink
}
