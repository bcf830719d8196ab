/*
 * Drives VoiceSession under Robolectric with a real Activity and RECORD_AUDIO either granted or
 * denied. The first test uses the session's default recognizer setup and only watches isActive.
 * The second injects a RecognizerFactory that builds VoiceInput from an in-memory recorder and an
 * in-memory recognition service, so recognised text reaches the guard's canAddText with no
 * microphone or network. The last test checks DisplayTexts, which picks the text to show from a
 * RecognitionResult's two strings according to ResultScope.
 */
package app.voice

import android.Manifest
import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.core.content.ContextCompat
import app.speech.RecognizerConfig
import audio.codec.SampleBit
import audio.codec.SampleRate
import speech.RecognitionResult
import speech.RecognizerService
import speech.VoiceInput
import voice.capture.Recorder
import voice.capture.RecorderFactory
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VoiceSessionTest {

    @Test
    fun startOpensTheVoiceScreenAndStopClosesIt() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val session = VoiceSession(activity, "ja", "JP").setExamples(listOf("渋谷駅 徒歩10分"))

        session.start()
        assertTrue(session.isActive)

        // The main looper is idled before isActive is read, so any close work posted to the main
        // thread has run by then.
        session.stopIfActive()
        shadowOf(activity.mainLooper).idle()
        assertFalse(session.isActive)
    }

    @Test
    fun recognisedWordsAreHandedToTheHandler() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recorder = object : Recorder {
            // Uses a 16 kHz, 16-bit format; read reports every requested byte as read without
            // writing any, so the session receives buffers that read has not filled.
            override val format = Recorder.Format(SampleRate.SampleRate16000, SampleBit.SampleBit16)
            override val onOpened: () -> Unit = {}
            override val onClosed: () -> Unit = {}
            override fun read(dist: ByteBuffer, offset: Int, readLength: Int) = readLength
            override fun ensurePermission() {}
        }
        val service = object : RecognizerService {
            override val recognizerConfig = RecognizerConfig()
            override fun startSession(sampleRate: SampleRate, sampleBit: SampleBit, frameSize: Int) =
                object : RecognizerService.Session {
                    // Every fed buffer yields the same final result, with 渋谷駅 as the first string
                    // and its reading as the second.
                    override fun feed(buff: ByteBuffer) = RecognitionResult("渋谷駅", "しぶやえき", isFinal = true)
                    override fun terminate() = RecognitionResult(null, null, isFinal = true)
                    override fun close() {}
                }
        }
        // Ignores the factory's last two arguments and delivers callbacks on the main executor,
        // which is why the loop below idles the main looper.
        val factory = RecognizerFactory { context, _, _ ->
            VoiceInput(object : RecorderFactory { override fun create() = recorder }, service, ContextCompat.getMainExecutor(context))
        }
        var handed: String? = null
        val session = VoiceSession(activity, VoiceRequest("ja", "JP"), 12000, factory)
            .setExamples(listOf("渋谷駅"))
            .setErrorHandler(object : NoOpRecognitionGuard() {
                // Keeps the handed text and calls stopWithRelease from within the callback;
                // returning true accepts the text.
                override fun canAddText(session: VoiceSession, text: String): Boolean {
                    handed = text
                    session.stopWithRelease()
                    return true
                }
            })
        session.start()
        // Waits up to about 2.5 s (50 rounds of 50 ms), idling the main looper each round so that
        // callbacks posted to it run.
        for (i in 0 until 50) {
            shadowOf(activity.mainLooper).idle()
            if (handed != null) break
            Thread.sleep(50)
        }
        // the default mode (NONE) hands on the raw text
        assertEquals("しぶやえき", handed)
    }

    @Test(expected = IllegalStateException::class)
    fun startWithoutTheMicrophonePermissionThrows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // start throws IllegalStateException when RECORD_AUDIO is denied, which the expected
        // attribute of the test requires.
        VoiceSession(activity, "ja", "JP").setExamples(listOf("渋谷駅")).start()
    }

    @Test
    fun resultTextFollowsTheModeAndDotsOnlyCountsAsNoResult() {
        // With only the second string present, SCREEN shows that string as the main text.
        val raw = RecognitionResult(null, "しぶや")
        assertEquals("しぶや", VoiceSession.DisplayTexts(raw, ResultScope.SCREEN).text)
        val both = RecognitionResult("渋谷", "しぶや")
        VoiceSession.DisplayTexts(both, ResultScope.SCREEN).also {
            assertEquals("渋谷", it.text)
            assertEquals("しぶや", it.secondaryText)
        }
        // NONE shows the second string even when the first is present, matching the raw text the
        // handler test receives.
        assertEquals("しぶや", VoiceSession.DisplayTexts(both, ResultScope.NONE).text)
        // Text made only of dots counts as no result, just as both strings being null does.
        assertFalse(VoiceSession.DisplayTexts(RecognitionResult("...", null), ResultScope.SCREEN).hasVisibleText())
        assertFalse(VoiceSession.DisplayTexts(RecognitionResult(null, null), ResultScope.SCREEN).hasVisibleText())
    }
}
