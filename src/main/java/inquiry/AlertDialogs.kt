/*
 * Shows the app's fixed alert dialogs: a sync alert, a "cannot set" alert, a loading dialog and a
 * favorite-limit notice. Each factory method builds its dialog with AlertDialog.Builder and shows
 * it immediately. The create methods also return the shown dialog so the caller can keep it and
 * dismiss it later. Titles and messages come from string resources through ResourceUtils, except
 * for the favorite notice, which uses literal text and NoticeTexts.favoriteLimit.
 */
package inquiry

import android.app.AlertDialog
import android.content.Context

import app.extensions.ResourceUtils

import app.search4.NoticeTexts

import jp.co.weltalin.android.realestate.R

class AlertDialogs {
    companion object AlertDialogFactory {
        /**
         * Returns null without showing anything when context is null; otherwise returns the dialog
         * already on screen. It has no buttons and is cancelable, so it is dismissed by back or
         * outside tap.
         */
        fun createSyncAlert(context: Context?): AlertDialog? {
            if (context == null) {
                return null
            }
            val alertDialog = AlertDialog.Builder(context).apply {
                this.setTitle(ResourceUtils.getString(context, R.string.setting_push_dialog_sync_alert_title))
                this.setMessage(ResourceUtils.getString(context, R.string.setting_push_dialog_sync_alert_message))
                this.setCancelable(true)
            }.create().also { it.show() }
            return alertDialog
        }

        fun createCannotSettingAlert(context: Context?): AlertDialog? {
            if (context == null) {
                return null
            }
            val dialog = AlertDialog.Builder(context).apply {
                this.setTitle(ResourceUtils.getString(context, R.string.setting_push_dialog_can_not_setting_alert_title))
                this.setMessage(ResourceUtils.getString(context, R.string.setting_push_dialog_can_not_setting_alert_message))
                // The empty click handler is enough, since a positive button dismisses the dialog
                // by itself after the click.
                this.setPositiveButton(ResourceUtils.getString(context, R.string.setting_push_dialog_can_not_setting_alert_button_positive)) { _, _ -> }
                this.setCancelable(true)
            }.create().also { it.show() }
            return dialog
        }

        /**
         * Has no buttons and does not call setCancelable, so the caller should keep the returned
         * dialog and dismiss it once loading ends.
         */
        fun createLoadingDialog(context: Context?): AlertDialog? {
            if (context == null) {
                return null
            }
            val alertDialog = AlertDialog.Builder(context).apply {
                this.setTitle(ResourceUtils.getString(context, R.string.dialog_loading_data_title))
                this.setMessage(ResourceUtils.getString(context, R.string.dialog_loading_data_message))
            }.create().also { it.show() }
            return alertDialog
        }

        /**
         * Unlike the create methods, this one needs a non-null context and returns nothing, so the
         * caller cannot dismiss the dialog from code.
         */
        fun showFavoriteRegistrationDialog(context: Context) {
            AlertDialog.Builder(context)
                    .setTitle("お気に入り登録")
                    .setMessage(NoticeTexts.favoriteLimit)
                    .setPositiveButton("閉じる") { _, _ -> /*特に操作をしない*/ }
                    .show()
        }
    }
}
