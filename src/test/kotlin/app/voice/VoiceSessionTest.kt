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
import speech.RecognitionResult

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

        session.stopIfActive()
        shadowOf(activity.mainLooper).idle()
        assertFalse(session.isActive)
    }

    @Test(expected = IllegalStateException::class)
    fun startWithoutTheMicrophonePermissionThrows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        VoiceSession(activity, "ja", "JP").setExamples(listOf("渋谷駅")).start()
    }

    @Test
    fun resultTextFollowsTheModeAndDotsOnlyCountsAsNoResult() {
        val raw = RecognitionResult(null, "しぶや")
        assertEquals("しぶや", VoiceSession.DisplayTexts(raw, ResultScope.SCREEN).text)
        val both = RecognitionResult("渋谷", "しぶや")
        VoiceSession.DisplayTexts(both, ResultScope.SCREEN).also {
            assertEquals("渋谷", it.text)
            assertEquals("しぶや", it.secondaryText)
        }
        assertEquals("しぶや", VoiceSession.DisplayTexts(both, ResultScope.NONE).text)
        assertFalse(VoiceSession.DisplayTexts(RecognitionResult("...", null), ResultScope.SCREEN).hasVisibleText())
        assertFalse(VoiceSession.DisplayTexts(RecognitionResult(null, null), ResultScope.SCREEN).hasVisibleText())
    }
}
