/*
 * Handles a tap on the settings close control: it logs the tap, then cancels the fragment's
 * condition dialog if one is open.
 */
package jp.co.weltalin.android.realestate.views

import android.app.Dialog
import android.view.View
import app.search3.CompareListManager
import jp.co.weltalin.android.realestate.TopActivity

internal class CloseSettingClickListener(
    private val activity: TopActivity,
    private val fragment: BookmarkCompareListFragment,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        CompareListManager.logCompareListTap(activity, "setting", "close", "0")
        val dialog: Dialog? = fragment.showConditionDialog
        // The dialog may be null when none is showing, and then the tap is only logged.
        dialog?.cancel()
    }
}
