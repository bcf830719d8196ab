package debug

import android.app.Activity
import android.widget.Toast

/**
 * Tells the tester that a development build is running.
 */
object DebugNotifier {
    fun show(activity: Activity, title: String) {
        Toast.makeText(activity, title, Toast.LENGTH_LONG).show()
    }
}
