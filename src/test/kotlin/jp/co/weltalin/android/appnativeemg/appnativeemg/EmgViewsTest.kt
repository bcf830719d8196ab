/*
 * Checks EmgViews, inflated from R.layout.emg_views, with data that comes from EmgJsonParser and
 * from EmgClient. The fixed JSON holds one earthquake notice, which must show in the emg1 card
 * while emg2 and emg3 stay hidden. After its close button is tapped, a freshly inflated view bound
 * to a new parse keeps emg1 hidden, so the close is remembered outside the view instance. The last
 * test points EmgClient at a LocalApiServer through a system property and waits for its LiveData
 * to deliver before binding.
 */
package jp.co.weltalin.android.appnativeemg.appnativeemg

import android.app.Application
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.util2.BuildEnvironment
import emergency.EmgJsonParser
import emergency2.EmergencyData
import emg4.EmgClient
import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException
import jp.co.weltalin.android.realestate.R
import localapi.LocalApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmgViewsTest {
    /**
     * A single Result object with one Image entry; its MaxSeismicIntensity must appear unchanged
     * on the card.
     */
    private val json = """{"EMG":{"Result":{"DataMode":1,"ProdRefTime":"2026-12-16T06:00:00+09:00",
        "RefTime":"2026-12-16T06:00:00+09:00","ObservationTime":"2026-12-16T05:58:00+09:00","Category":2,
        "MaxSeismicIntensity":"5弱","EpicenterAreaName":"千葉県北西部","UrlSmartphone":"https://emg.example/1",
        "Text":"津波の心配はありません","Image":[{"Area":"1","RefTime":"x","Url":"u","Width":"1","Height":"1"}]}}}"""

    /**
     * Inflates without a parent, so each call gives a new EmgViews instance.
     */
    private fun inflate(): EmgViews {
        val context = RuntimeEnvironment.getApplication()
        return LayoutInflater.from(context).inflate(R.layout.emg_views, null) as EmgViews
    }

    @Test
    fun earthquakeNoticeIsParsedAndShownUntilClosed() {
        val data = EmgJsonParser().parse(json)
        val views = inflate()
        views.bind(data)

        val card = views.findViewById<View>(R.id.emg1)
        assertEquals(View.VISIBLE, card.visibility)
        assertEquals("5弱", card.findViewById<TextView>(R.id.seismicIntensity).text.toString())
        assertEquals("震源地", card.findViewById<TextView>(R.id.earthquakeLabel).text.toString())
        assertEquals(View.GONE, views.findViewById<View>(R.id.emg2).visibility)
        assertEquals(View.GONE, views.findViewById<View>(R.id.emg3).visibility)

        card.findViewById<Button>(R.id.closeButton).performClick()
        val again = inflate()
        again.bind(EmgJsonParser().parse(json))
        assertEquals(View.GONE, again.findViewById<View>(R.id.emg1).visibility)
    }

    @Test(expected = EmgException::class)
    fun nonJsonInputIsRejected() {
        // Markup rather than JSON must raise EmgException instead of returning data.
        EmgJsonParser().parse("<html>")
    }

    @Test
    fun noticeFromTheApiServerIsShown() {
        val server = LocalApiServer()
        // Set before initialize and cleared in finally, so the property holds only while this test
        // runs.
        System.setProperty(BuildEnvironment.API_BASE_URL_PROPERTY, server.start())
        try {
            EmgClient.initialize(RuntimeEnvironment.getApplication(), EmgClient.EmgEnvironment.Production)
            var data: EmergencyData? = null
            // observeForever needs no lifecycle owner; the lambda keeps the latest value
            // delivered.
            EmgClient.data.observeForever { data = it }
            // Waits up to 10 s, idling the main looper every 50 ms so that a value posted to the
            // main thread is delivered.
            val deadline = System.currentTimeMillis() + 10_000
            while (data == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertNotNull(data)
            val views = inflate()
            views.bind(data)
            // The notice from the server lands in emg3, not emg1, with its title taken from the
            // server's data.
            val card = views.findViewById<View>(R.id.emg3)
            assertEquals(View.VISIBLE, card.visibility)
            assertEquals("訓練：大雨に関する情報", card.findViewById<TextView>(R.id.title).text.toString())
        } finally {
            System.clearProperty(BuildEnvironment.API_BASE_URL_PROPERTY)
            server.stop()
        }
    }
}
