/*
 * A dialog click handler that ignores the dialog and the button.
 */
package jp.co.weltalin.android.realestate.views

import android.content.DialogInterface

internal object NoOpDialogClickListener : (DialogInterface, Int) -> Unit {
    override fun invoke(p1: DialogInterface, p2: Int) = Unit
}
