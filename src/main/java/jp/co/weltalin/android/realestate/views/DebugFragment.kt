package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.listing.ActionCallback
import preferences.AppPreferences
import app.util2.PushPfUtils
import java.util.Calendar
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.LoginManager

internal class DebugFragment  {

    companion object DebugHelper {
        class ClearLogLongClickListener (private val activity: TopActivity) : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val builder = AlertDialog.Builder(activity)
                val cal = Calendar.getInstance()
                val year = cal.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, so January becomes 1.
                val month = cal.get(Calendar.MONTH) + 1
                val day_of_month = cal.get(Calendar.DAY_OF_MONTH)
                val hour : Int = cal.get(Calendar.HOUR_OF_DAY)
                val minuate = cal.get(Calendar.MINUTE)
                val seconds = cal.get(Calendar.SECOND)
                // Fields are not zero-padded, e.g. 3月5日9時7分2秒.
                val time = "$month月${day_of_month}日${hour}時${minuate}分${seconds}秒"
                // A marker is appended on every long press, so the list keeps growing until
                // cleared.
                getLogList().add(" - onLongClick $time - ")

                val text = TextUtils.join("\n", getLogList())
                builder.setMessage(text)
                builder.setPositiveButton("クリアして閉じる") { d, _ ->
                    getLogList().clear()
                    d.dismiss()
                }
                builder.setNegativeButton("閉じる") { d, _ -> d.dismiss() }
                val dialog = builder.show()
                // Registered with the activity's dialog manager.
                activity.getDialogManager().addDialog(dialog)
                // Returning false leaves the long press unconsumed.
                return false
            }
        }

    }

    /**
     * テストログイン用のコントローラ
     */
    class DebugLoginButtonCallback(
            private val button: Button, private val view: View) : ActionCallback {

        override fun refreshLabels() {
            // Both labels follow the current login state.
            button.text = if (!LoginManager.isLoggedIn()) "ゼロタップログイン実行" else "リフレッシュトークン実行"
            view.findViewById<Button>(R.id.debug_appeal_login_button).text = if (!LoginManager.isLoggedIn()) "ログイン訴求実行" else "ログアウト"
        }
    }

    private suspend fun updateTokenText(textView: TextView, context: Context) {
        val guid = LoginManager.loadGuid()
        // Reads false when the key was never stored.
        val isDoneMigration = AppPreferences.getPreferences(context).getBoolean("KEY_USER_ID_TYPE_GUID", false)
        textView.text = "GUID: $guid/(migrate status: $isDoneMigration)"
    }

    private suspend fun setupPushArea(activity: TopActivity) {
        PushPfUtils.initSdk(activity)
    }

}
