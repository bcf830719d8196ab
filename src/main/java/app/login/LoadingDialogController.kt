/*
 * Adds a progress dialog fragment with a fixed message to the activity under the given tag, and
 * dismisses it on request.
 */
package app.login

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class LoadingDialogController(
    private val activity: FragmentActivity,
    private val dialogTag: String
) {
    private var dialog: ProgressDialogFragment? = null

    fun show() {
        // Dismisses the previous dialog before the field is overwritten, or it would stay on
        // screen untracked.
        dialog?.dismiss()
        dialog = ProgressDialogFragment.newInstance().apply {
            arguments = Bundle().apply {
                putString("Message", "読み込み中...")
            }
        }.also { dialogFragment ->
            val ft = activity.supportFragmentManager.beginTransaction()
            ft.add(dialogFragment, dialogTag)
            ft.commit()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
