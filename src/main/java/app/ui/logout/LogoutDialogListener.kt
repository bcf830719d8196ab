/*
 * Callbacks a host implements to learn the logout dialog's outcome.
 */
package app.ui.logout

import java.util.EventListener

interface LogoutDialogListener : EventListener {
	fun onLogoutCancelled()
	fun onLogoutConfirmed()
	fun onLogoutDismissed()
	fun onAltIdLogin()
}
