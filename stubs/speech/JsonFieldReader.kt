// Stand-in for the speech SDK's recognition service (absent from the tree, served by no registry).
// Speech recognition is not rebuilt: the session takes the audio and answers "no result".
package speech

import app.prefs.term.TermIdStore
import app.speech.RecognizerConfig
import audio.codec.SampleBit
import audio.codec.SampleRate
import audio.encode.EncoderFactory
import feedback.SpeechFeedbackClient
import util.AudioSource
import voicerecog.SpeechClientFactory
import java.nio.ByteBuffer

class JsonFieldReader(
    val applicationData: AppData,
    override val recognizerConfig: RecognizerConfig,
    val encoderFactory: EncoderFactory,
    val speechClientFactory: SpeechClientFactory,
    val termIdStore: TermIdStore,
    val statFeedbackClient: SpeechFeedbackClient,
    val userDevice: AudioSource
) : RecognizerService {
    override fun startSession(sampleRate: SampleRate, sampleBit: SampleBit, frameSize: Int): RecognizerService.Session =
        object : RecognizerService.Session {
            override fun feed(buff: ByteBuffer): RecognitionResult? = null

            override fun terminate(): RecognitionResult = RecognitionResult(null, null, isFinal = true)

            override fun close() {}
        }
}
