/*
 * A factory that gives every create call a new UploadingFeedbackSink, so no buffer is shared
 * between utterances; all sinks share the configured url and device.
 */
package feedback

import audio.codec.SampleRate
import device.BuildTypeProvider

class SpeechFeedbackClient(
    private val url: String = "https://voice-upload.example/SpeechService/v3/feedback",
    private val userDevice: BuildTypeProvider
) : FeedbackSinkFactory {

    companion object {}

    override fun create(sampleRate: SampleRate, uttId: String, size: Int): FeedbackSink {
        return UploadingFeedbackSink(url, sampleRate, uttId, size, userDevice)
    }
}
