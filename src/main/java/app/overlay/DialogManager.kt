package app.overlay

import android.app.Dialog

/**
 * Keeps the dialogs an activity shows, so all of them can be closed at once (on a forced
 * version update, for example).
 */
class DialogManager {
    private val dialogs = mutableListOf<Dialog>()

    fun register(dialog: Dialog?) {
        if (dialog != null) {
            dialogs.add(dialog)
        }
    }

    fun addDialog(dialog: Dialog?) = register(dialog)

    fun registerDialog(dialog: Dialog?) = register(dialog)

    fun dismissAll() {
        for (dialog in dialogs) {
            if (dialog.isShowing) {
                dialog.dismiss()
            }
        }
        dialogs.clear()
    }
}
