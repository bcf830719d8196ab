/*
 * Sends app errors to Crashlytics as non-fatal reports tagged with a prefix that depends on the
 * build flag. A separate call checks for reports left unsent and flushes them.
 */
package app.realestate.core

import app.util2.BuildEnvironment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.android.gms.tasks.Task
import jp.co.weltalin.android.realestate.exceptions.RealEstateException

class CrashReporter {
	companion object ReporterCompanion {
		/**
		 * The prefix is chosen once when the companion loads, so later changes to the flag do not
		 * affect it.
		 */
		private val errorPrefix = if (BuildEnvironment.instance.isEnabled) "■■■ハンドリングされた例外■■■　" else "■開発ログ■　"

		// Sends the pending reports only when the check succeeded and found some.
		private fun onSendComplete(task: Task<*>) {
			if (!task.isSuccessful || !(task.result as Boolean)) return
			FirebaseCrashlytics.getInstance().sendUnsentReports()
		}

		fun recordException(exception: Exception) {
			recordNonFatal(RealEstateException("$errorPrefix${exception.message}", exception))
		}

		/**
		 * Throws only when the build flag is off; with the flag on, the call does nothing.
		 */
		fun failInDebug(message: String) {
			if (!BuildEnvironment.instance.isEnabled) {
				throw RuntimeException(message)
			}
		}

		private fun recordNonFatal(e: Exception) {
			FirebaseCrashlytics.getInstance().recordException(e)
		}

		fun setCollectionEnabled(z: Boolean) {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(z)
		}

		fun sendUnsentReports() {
			FirebaseCrashlytics.getInstance().checkForUnsentReports().addOnCompleteListener { onSendComplete(it) }
		}

		fun recordMessage(s: String) {
			recordNonFatal(RealEstateException("$errorPrefix$s"))
		}

		val instance: ReporterCompanion get() = this

		/** Records the message and fails, as the test screen asks. */
		fun reportCrash(message: String) {
			// The report is queued before the throw, so it is recorded even though this call never
			// returns normally.
			recordMessage(message)
			throw RuntimeException(message)
		}
	}
}
