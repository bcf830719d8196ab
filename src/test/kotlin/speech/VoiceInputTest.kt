/*
 * Tests VoiceInput with fakes for the recorder and the recognizer service. SilentRecorder answers
 * every read in full. Service returns what its answer function gives for the n-th fed frame.
 * Outcome records which VoiceCallback ended the run. run wires these together with an executor
 * that runs tasks on the calling thread, then waits for a callback. The last tests check
 * AudioConfig's capture values and how SpeexEncoder splits and encodes a sine tone.
 */
package speech

import android.media.AudioFormat
import app.speech.RecognizerConfig
import audio.codec.AudioCodec
import audio.codec.SampleBit
import audio.codec.SampleRate
import audio.encode.SpeexEncoder
import jp.co.weltalin.android.yjvoice2.recognizer.RecognizerException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import voice.capture.AudioConfig
import voice.capture.Recorder
import voice.capture.RecorderFactory
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoiceInputTest {

    /** A silent 16 kHz 16-bit source that hands out as many bytes as asked for. */
    private class SilentRecorder : Recorder {
        override val format = Recorder.Format(SampleRate.SampleRate16000, SampleBit.SampleBit16)
        override val onOpened: () -> Unit = {}
        override val onClosed: () -> Unit = {}
        val readLengths = mutableListOf<Int>()
        override fun read(dist: ByteBuffer, offset: Int, readLength: Int): Int {
            readLengths.add(readLength)
            return readLength
        }
        override fun ensurePermission() {}
    }

    private class Service(val answer: (Int) -> RecognitionResult?) : RecognizerService {
        override val recognizerConfig = RecognizerConfig()
        var frameSize = 0
        override fun startSession(sampleRate: SampleRate, sampleBit: SampleBit, frameSize: Int): RecognizerService.Session {
            this.frameSize = frameSize
            return object : RecognizerService.Session {
                var fed = 0
                /**
                 * fed counts frames from 1, so answer(2) sees the second frame fed.
                 */
                override fun feed(buff: ByteBuffer) = answer(++fed)
                /**
                 * terminate always gives a final result whose text is null.
                 */
                override fun terminate() = RecognitionResult(null, null, isFinal = true)
                override fun close() {}
            }
        }
    }

    private class Outcome : VoiceCallback {
        /**
         * Each of the three callbacks counts this down, so run's await returns after whichever
         * comes first.
         */
        val done = CountDownLatch(1)
        var result: RecognitionResult? = null
        var error: RecognizerException? = null
        var timedOut = false
        override fun onFinish() { timedOut = true; done.countDown() }
        override fun onResult(result: RecognitionResult) { this.result = result; done.countDown() }
        override fun onError(e: RecognizerException) { error = e; done.countDown() }
    }

    private fun run(recorder: Recorder, service: Service): Outcome {
        val outcome = Outcome()
        VoiceInput(object : RecorderFactory { override fun create() = recorder }, service, Executor { it.run() })
            .apply { listener = outcome }
            .start()
        assertTrue(outcome.done.await(5, TimeUnit.SECONDS))
        return outcome
    }

    @Test
    fun finalResultReachesTheListenerAndAudioIsReadIn3200msChunks() {
        val recorder = SilentRecorder()
        // Only the second fed frame returns a final result; the first gives null.
        val service = Service { fed -> if (fed == 2) RecognitionResult("渋谷", "しぶや", isFinal = true) else null }
        val outcome = run(recorder, service)
        assertEquals("渋谷", outcome.result?.text)
        // 16 kHz, 16 bit mono: 3200 ms is 102400 bytes a read, 80 ms is 2560 bytes a frame
        assertEquals(102400, recorder.readLengths.first())
        assertEquals(2560, service.frameSize)
    }

    @Test
    fun audioPastTheTimeoutEndsWithoutAResult() {
        // No frame is ever answered and the recorder never runs dry, so the run must end through
        // onFinish.
        val outcome = run(SilentRecorder(), Service { null })
        assertTrue(outcome.timedOut)
    }

    @Test
    fun recognizerFailureIsReportedAsRecognizerException() {
        // An IllegalStateException thrown from feed is expected to reach onError as a
        // ServerException.
        val outcome = run(SilentRecorder(), Service { throw IllegalStateException("server") })
        assertTrue(outcome.error is RecognizerException.ServerException)
    }

    @Test
    fun captureFormatIs16kHz16BitWith100msFrames() {
        val config = AudioConfig()
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, config.sampleSize)
        // 16000 samples a second × 2 bytes × 0.1 s gives 3200 bytes, that is 100 ms of 16-bit mono
        // audio.
        assertEquals(3200, config.minBufferSize)
    }

    @Test
    fun recognitionUsesSpeexAndSplitsAToneIntoWholeFrames() {
        assertEquals(AudioCodec.Speex, SpeexEncoder.factory.codec)
        val tone = ByteBuffer.allocate(1000)
        // 500 shorts fill the 1000 bytes; flip then sets the limit to 1000 and the position to 0.
        for (i in 0 until 500) tone.putShort((sin(i * 0.1) * 8000).toInt().toShort())
        tone.flip()
        val frames = SpeexEncoder.chunk(tone, 320)
        // 1000 bytes in 320-byte frames make three whole frames and a 40-byte tail.
        assertEquals(listOf(320, 320, 320, 40), frames.map { it.limit() })
        // Frame 2 starts at byte 640 of the tone, so its first short is the tone's short there.
        assertEquals(tone.getShort(640), frames[2].getShort(0))
        assertEquals(0, tone.position())
    }

    /** Two 80 ms frames of a tone and 100 bytes more: the rest waits, the frames come out as 20 ms Speex packets that decode to the tone. */
    @Test
    fun speexEncodesWholeFramesOfAToneThatDecodeBack() {
        val tone = ByteBuffer.allocateDirect(2 * 2560 + 100).order(ByteOrder.LITTLE_ENDIAN)
        // The phase uses the byte position, which steps by 2 for each sample, so this tone has
        // twice the frequency of the one in the test above.
        while (tone.hasRemaining()) tone.putShort((sin(tone.position() * 0.1) * 8000).toInt().toShort())
        tone.flip()
        val out = SpeexEncoder.factory.create(SampleRate.SampleRate16000, SampleBit.SampleBit16, 2560).encode(tone)
        // Two 2560-byte frames hold 2560 samples, that is 8 packets of 320 samples (20 ms at 16
        // kHz), all of equal length, so the total must divide evenly by 8.
        val packet = out.remaining() / 8
        assertEquals(0, out.remaining() % 8)
        // Mode 1 (wideband), 16000 Hz, one channel, with the perceptual enhancer off.
        val decoder = org.xiph.speex.SpeexDecoder().apply { init(1, 16000, 1, false) }
        val pcm = ShortArray(8 * 320)
        for (i in 0 until 8) {
            val bytes = ByteArray(packet).also { out.get(it) }
            decoder.processData(bytes, 0, packet)
            decoder.getProcessedData(pcm, i * 320)
        }
        val rms = sqrt(pcm.drop(640).sumOf { it.toDouble() * it } / (pcm.size - 640))
        // A sine of amplitude 8000 has an RMS of 8000/√2 ≈ 5657; the check accepts half to double
        // that, about 2828 to 11314.
        assertTrue("decoded rms $rms", rms > 8000 / sqrt(2.0) / 2 && rms < 8000 / sqrt(2.0) * 2)
    }
}
