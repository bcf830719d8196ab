/*
 * Carries an audio buffer with its codec details and turns that metadata into a feedback event.
 */
package app.qualanex

import java.nio.ByteBuffer

import audio.codec.AudioCodec
import audio.codec.SampleRate

data class QualaNexParams(
    val buffer: ByteBuffer,
    private val codec: AudioCodec,
    private val sampleRate: SampleRate?,
    private val uttId: String?,
) {
    fun toFeedback(): FeedbackEvent {
        // A null uttId or sampleRate stays in the map but is dropped when FeedbackEvent formats
        // it. mapOf keeps utt_id ahead of r.
        return FeedbackEvent(
            type = "feedback",
            subtype = codec.typeName,
            args = mapOf(
                "utt_id" to uttId,
                "r" to sampleRate?.hertz
            )
        )
    }
}
