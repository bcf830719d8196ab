/*
 * Drives the commute search's station field through its voice screen from end to end.
 * openStationField walks from home through rent and commute to the station screen and taps the
 * microphone. overlay() finds the voice screen among all window roots, and speakTone feeds the
 * microphone a paced one-second tone. Each test then uses settle to wait for what a user would see
 * (recognised text, a closed screen, a station suggestion or an error hint) and for the uploads
 * the local server records. The audio source and the words property are process-wide, so clear()
 * resets both after each test.
 */
package jp.co.weltalin.android.realestate.views

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.children
import app.estate.ui.EstateReportDraft
import app.util2.AppPrefs
import app.voice.StringIds
import app.voice.ViewIds
import jp.co.weltalin.android.realestate.AppStart.settle
import jp.co.weltalin.android.realestate.AppStart.start
import jp.co.weltalin.android.realestate.LocalApiRule
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/**
 * The microphone of the commute search's station field (home -> rent -> commute -> station) opens the
 * voice screen; the recorded audio goes through the code's encoders to the stand-in recogniser, whose words
 * go into the station field (which suggests the station), and the utterance is uploaded as FLAC feedback to
 * the local server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VoiceSearchJobTest {
    /**
     * The local server this rule runs is where the uploads read back through
     * api.server.speechFeedbacks arrive.
     */
    @get:Rule val api = LocalApiRule()

    @After
    fun clear() {
        // Without this, a source set by speakTone would also feed later tests, including the one
        // that relies on Robolectric's default microphone.
        ShadowAudioRecord.clearSource()
        System.clearProperty("speech.standin.words")
    }

    private fun openStationField(pref: String = "13,東京都"): TopActivity {
        val top = start()
        // The prefecture is stored before any navigation, so the station screen opens for it; the
        // value pairs a code with a name, as in 13,東京都.
        AppPrefs.setLastSelectPrefecture(top, pref)
        // Each click opens the next screen, so settle must run before the next id can be found;
        // otherwise findViewById returns null and performClick throws.
        for (id in listOf(R.id.search_rental, R.id.search_style_commute, R.id.train_name)) {
            top.findViewById<View>(id).performClick()
            settle(top)
        }
        // Granted before the microphone tap, so recording is allowed when the voice screen starts.
        shadowOf(top.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        top.findViewById<View>(R.id.input_microphone).performClick()
        return top
    }

    /**
     * Returns the root of whichever window holds the voice result text, or null once no such
     * window remains, so the test need not know which window hosts the screen.
     */
    private fun overlay(): View? = WindowManagerGlobal.getInstance().let { w ->
        w.viewRootNames.map { w.getRootView(it) }.firstOrNull { it.findViewById<View>(ViewIds.voice_ui_result_text) != null }
    }

    /** A microphone in real time (16 kHz, 16 bit): one second of a tone, then silence. */
    private fun speakTone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        // Counts the 16-bit samples handed out across all reads: the first 16000 carry the tone
        // and every later one is zero.
        var sent = 0
        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
            // At 16 kHz and 2 bytes per sample, 32 bytes last one millisecond, so a 3200-byte read
            // sleeps 100 ms and the audio arrives at real-time speed.
            Thread.sleep(sizeInBytes / 32L)
            // duplicate() writes into the same bytes without moving the caller's buffer position;
            // the order is set explicitly because a ByteBuffer defaults to big-endian.
            val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            // Amplitude 8000 out of a possible 32767; sent is incremented inside the condition, so
            // samples 1 through 16000 carry the tone.
            repeat(sizeInBytes / 2) { out.putShort(if (sent++ < 16000) (sin(sent * 0.2) * 8000).toInt().toShort() else 0) }
            return sizeInBytes
        }
    })

    @Test
    fun spokenStationGoesIntoTheStationFieldAndIsUploadedAsFeedback() {
        // Set before the microphone tap and cleared in clear(); the test expects exactly these
        // words back as the recognised text.
        System.setProperty("speech.standin.words", "新宿")
        speakTone()
        val top = openStationField()
        val screen = overlay()
        assertNotNull("no voice screen", screen)
        // A width above zero means the screen has been laid out, which the screenshot needs.
        settle(top) { screen!!.width > 0 }
        screenshot(screen!!, "voice_listening")
        val result = screen.findViewById<TextView>(ViewIds.voice_ui_result_text)
        settle(top) { result.text.toString() == "新宿" }
        screenshot(screen, "voice_result")
        val suggestions = top.findViewById<ListView>(android.R.id.list)
        fun suggested() = suggestions.adapter?.let { a -> (0 until a.count).any { (a.getItem(it) as? EstateReportDraft)?.label == "新宿" } } == true
        // Waiting on all three outcomes at once keeps the asserts below from racing any one of
        // them.
        settle(top) { api.server.speechFeedbacks.isNotEmpty() && overlay() == null && suggested() }
        assertNull("voice screen still open", overlay())
        assertEquals("新宿", top.findViewById<EditText>(R.id.edittext).text.toString())
        assertTrue("新宿 not suggested", suggested())
        // single() also checks that the utterance was uploaded exactly once.
        val feedback = api.server.speechFeedbacks.single()
        assertEquals(16000L, feedback.getLong("sampleRate"))
        // At least 1000 ms, since the tone alone lasts one second (16000 samples at 16 kHz).
        assertEquals(true, feedback.getLong("millis") >= 1000)
    }

    /** In 大阪府: the voice screen's help shows the prefecture's example stations; a tapped chip goes into the station field, which suggests that station. */
    @Test
    fun exampleChipPutsItsStationIntoTheStationField() {
        val top = openStationField("27,大阪府")
        val suggestions = top.findViewById<ListView>(android.R.id.list)
        fun suggested(name: String) = suggestions.adapter?.let { a -> (0 until a.count).any { (a.getItem(it) as? EstateReportDraft)?.label == name } } == true
        for (name in listOf("新大阪", "天王寺", "西梅田")) {
            // The first pass finds the screen still open from openStationField; once it has
            // closed, the field is cleared and the microphone tapped again, so each name starts
            // from an empty field.
            if (overlay() == null) listOf(R.id.text_delete, R.id.input_microphone).forEach { top.findViewById<View>(it).performClick() }
            val screen = overlay()!!
            settle(top) { screen.width > 0 }
            // The help button brings up the example chips, and settle then waits for the chip with
            // this name.
            screen.findViewById<View>(ViewIds.voice_ui_help_button).performClick()
            val chips = screen.findViewById<ViewGroup>(ViewIds.voice_ui_suggestion_container)
            fun chip() = chips.children.firstOrNull { it.findViewById<TextView>(ViewIds.voice_ui_text).text.toString() == name }
            settle(top) { chip() != null }
            if (name == "新大阪") screenshot(screen, "voice_example_stations")
            chip()!!.performClick()
            settle(top) { suggested(name) }
            assertEquals(name, top.findViewById<EditText>(R.id.edittext).text.toString())
            assertTrue("$name not suggested", suggested(name))
        }
    }

    /** Robolectric's own microphone hands out audio faster than real time: capture overruns and the screen shows its error hint. */
    @Test
    fun captureFailureEndsOnTheErrorHint() {
        // No speakTone source is set here, so Robolectric's default microphone supplies the audio.
        val top = openStationField()
        val result = overlay()!!.findViewById<TextView>(ViewIds.voice_ui_result_text)
        val error = top.getString(StringIds.voice_ui_title_hint_error)
        settle(top) { result.hint?.toString() == error }
        assertEquals(error, result.hint?.toString())
    }
}
