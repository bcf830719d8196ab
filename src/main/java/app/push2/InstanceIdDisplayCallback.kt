/*
 * Logs a push token passed in as an untyped result and shows it in an optional TextView, with the
 * text update posted to the main looper. The class is used as a plain function so it can be
 * registered directly as a success listener.
 */
package app.push2

import android.os.Handler
import android.os.Looper
import android.widget.TextView

import app.util2.AnalyticsLogger

import jp.co.weltalin.android.realestate.managers.EstatePushManager

internal class InstanceIdDisplayCallback(private val instanceIdView: TextView?) : (Any?) -> Unit {

    override fun invoke(result: Any?) {
        // The cast requires a String result, so a null or non-String result throws here before
        // anything is logged or shown.
        val instanceID = result as String
        logAndDisplayInstanceId(instanceID)
    }

    private fun logAndDisplayInstanceId(instanceID: String) {
        AnalyticsLogger.logDebug(EstatePushManager.LOG_TAG, "Instance ID:$instanceID")
        // 表示の更新はメインスレッドで行う
        Handler(Looper.getMainLooper()).post { setTextIfPresent(instanceIdView, instanceID) }
    }

    private fun setTextIfPresent(view: TextView?, instanceID: String) {
        if (view != null) {
            view.text = instanceID
        }
    }
}
