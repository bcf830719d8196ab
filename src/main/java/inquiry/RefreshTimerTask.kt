/*
 * Timer task that posts each run to the handler, so that the preview's caption is hidden on the
 * handler's thread rather than on the timer thread.
 */
package inquiry

import android.os.Handler
import java.util.TimerTask

class RefreshTimerTask(
    private val handler: Handler,
    private val estateMapPreview: EstateMapPreview
) : TimerTask() {

    override fun run() {
        handler.post {
            powerNow(estateMapPreview)
        }
    }

    private fun powerNow(estateMapPreview: EstateMapPreview) {
        estateMapPreview.hideCaption()
    }
}
