/*
 * Confirms a dialog by resetting the fragment's key state and then refreshing its bottom texts.
 * The dialog and the button index are ignored.
 */
package jp.co.weltalin.android.realestate.views

import android.content.DialogInterface

internal class DialogConfirmListener(
    private val fragment: BookmarkCompareListFragment
) : (DialogInterface, Int) -> Unit {
    override fun invoke(dialogInterface: DialogInterface, i: Int) = onConfirm(dialogInterface, i)

    fun onConfirm(dialogInterface: DialogInterface, i: Int) {
        fragment.resetKeyState()
        fragment.dispatchUpdateBottomTexts()
    }
}
