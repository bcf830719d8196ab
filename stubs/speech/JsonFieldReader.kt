// Stand-in for the speech SDK's recognition service (absent from the tree, served by no registry).
// Speech recognition is not rebuilt. A session encodes each chunk of audio with the encoder the code hands
// it (as the SDK does before sending), keeps the raw audio for the feedback upload (sent on close through
// the code's feedback client), and finds speech by its level: once audio louder than SPEECH_RMS has been
// followed by quieter audio, it answers a final result whose words are the system property
// "speech.standin.words" (what the speaker said; unset, the answer has no words).
package speech

import app.prefs.term.TermIdStore
import app.speech.RecognizerConfig
import audio.AudioLevelCalculator
import audio.codec.SampleBit
import audio.codec.SampleRate
import audio.encode.EncoderFactory
import feedback.SpeechFeedbackClient
import util.AudioSource
import voicerecog.SpeechClientFactory
import pcm.AudioMath
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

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
            val encoder = encoderFactory.create(sampleRate, sampleBit, frameSize)
            val feedback = statFeedbackClient.create(sampleRate, UUID.randomUUID().toString(),
                AudioMath.millisToBytes(sampleRate.value, sampleBit.value, recognizerConfig.timeoutMillis))
            var heard = false

            override fun feed(buff: ByteBuffer): RecognitionResult? {
                if (!buff.hasRemaining()) return null
                encoder.encode(buff.duplicate())
                feedback.write(buff.duplicate())
                val loud = AudioLevelCalculator.calculateRms(buff.duplicate().order(ByteOrder.LITTLE_ENDIAN)) > SPEECH_RMS
                if (loud) heard = true
                return if (heard && !loud) words(isFinal = true) else null
            }

            override fun terminate(): RecognitionResult = words(isFinal = true)

            override fun close() {
                encoder.release()
                feedback.finish()
            }

            fun words(isFinal: Boolean): RecognitionResult {
                val text = System.getProperty("speech.standin.words")?.takeIf { heard }
                return RecognitionResult(text, text, isSpeechStart = heard, isSpeechEnd = heard, isFinal = isFinal)
            }
        }

    companion object {
        const val SPEECH_RMS = 500.0
    }
}
