/*
 * Shows a logout confirmation dialog and reports the user's choice to a host that implements
 * LogoutDialogListener. The host is picked up in onAttach and dropped in onDetach. Each button
 * reports its choice and then dismisses the dialog, while cancelling reports a dismissal instead.
 */
package app.ui.logout

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class LogoutDialogFragment : DialogFragment() {
	companion object {
		fun newInstance(): LogoutDialogFragment {
			return LogoutDialogFragment()
		}
	}

	private var logoutDialogBuilder: AlertDialog.Builder? = null
	private var listener: LogoutDialogListener? = null
	/**
	 * Read only in onCreateDialog, so it must be set before the dialog is built to add or hide the
	 * neutral button.
	 */
	private var showAltIdOption = true
	private fun onDialogButtonClick(dialog: DialogInterface, which: Int) {
		// Any other button value notifies no one but still reaches dismiss().
		when (which) {
			DialogInterface.BUTTON_POSITIVE -> {
				listener?.onLogoutConfirmed()
			}
			DialogInterface.BUTTON_NEGATIVE -> {
				listener?.onLogoutCancelled()
			}
			DialogInterface.BUTTON_NEUTRAL -> {
				listener?.onAltIdLogin()
			}
		}
		dismiss()
	}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val clickListener =
			DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
				onDialogButtonClick(
					dialog,
					which
				)
			}
		logoutDialogBuilder = AlertDialog.Builder(requireActivity())
			.setTitle("ログアウトしますか？")
			.setCancelable(true)
			.setPositiveButton("はい", clickListener)
			.setNegativeButton("いいえ", clickListener)
		if (showAltIdOption) {
			logoutDialogBuilder!!.setNeutralButton("別のIDでログイン", clickListener)
		}
		return logoutDialogBuilder!!.create()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// A host that does not implement the listener gets no callbacks, since every listener call
		// is null-safe.
		if (context is LogoutDialogListener) {
			listener = context
		}
	}

	/**
	 * Runs when the dialog is cancelled, for example by a back press, which setCancelable(true)
	 * allows.
	 */
	override fun onCancel(dialog: DialogInterface) {
		super.onCancel(dialog)
		listener?.onLogoutDismissed()
		dismiss()
	}

	override fun onDetach() {
		super.onDetach()
		listener = null
	}

	fun setShowAltIdOption(show: Boolean) {
		showAltIdOption = show
	}
}
