/*
 * Checks, under Robolectric with a plain Application, that inside the completion lambda passed to
 * saveCodeNames, loadCodeName already returns the code-name pair that was just saved.
 */
package app.util2

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OazaSharedPreferencesTest {
    private val context get() = RuntimeEnvironment.getApplication()

    /** The finished callback can already read back what was saved. */
    @Test
    fun theSavedCodeNamesAreReadableWhenTheSaveReportsFinished() {
        // Stays null if the lambda never runs or runs only after this method returns, so the
        // assertion fails in both cases.
        var read: Pair<String, String>? = null
        OazaSharedPreferences.saveCodeNames(context, listOf("13101001"), listOf("13101001" to "丸の内")) {
            read = OazaSharedPreferences.loadCodeName(context, "13101001")
        }
        assertEquals("13101001" to "丸の内", read)
    }
}
