package jp.co.weltalin.android.realestate.views

import android.Manifest
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.TextView
import app.util2.FragmentNavigator
import app.voice.StringIds
import app.voice.ViewIds
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * J32: the microphone of the commute search's station field opens the voice screen. Robolectric's microphone
 * hands out audio faster than real time, so capture overruns its buffer and the session ends on the code's
 * error path: the screen shows its error hint and waits for another try.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VoiceSearchJobTest {
    @get:Rule val api = LocalApiRule()

    @Test
    fun microphoneOpensVoiceScreenThatEndsOnItsErrorHint() {
        val top = start()
        shadowOf(top.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        FragmentNavigator.replaceFragment(top, CommutingTimeSubFragment.newInstance(), null, true)
        settle(top)
        top.findViewById<View>(R.id.input_microphone).performClick()
        val windows = WindowManagerGlobal.getInstance()
        val overlay = windows.viewRootNames.map { windows.getRootView(it) }.firstOrNull { it.findViewById<View>(ViewIds.voice_ui_result_text) != null }
        assertNotNull("no voice screen", overlay)
        val result = overlay!!.findViewById<TextView>(ViewIds.voice_ui_result_text)
        val error = top.getString(StringIds.voice_ui_title_hint_error)
        settle(top) { result.hint?.toString() == error }
        screenshot(top, "voice_error")
        assertEquals(error, result.hint?.toString())
    }
}
