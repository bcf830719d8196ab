package app.realestate.core

import app.util2.BuildEnvironment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import f9.j_2
import jp.co.weltalin.android.realestate.exceptions.RealEstateException

class CrashReporter {
	companion object ReporterCompanion {
		/**
		 * The prefix depends on BuildEnvironment.instance.isEnabled and is put in front of every
		 * recorded message.
		 */
		private val errorPrefix = if (BuildEnvironment.instance.isEnabled) "■■■ハンドリングされた例外■■■　" else "■開発ログ■　"

		// Sends the pending reports only when the check succeeded and found some.
		private fun onSendComplete(task: j_2<*>) {
			// The || short-circuits, so result is only cast to Boolean after a successful task.
			if (!task.isSuccessful || !(task.result as Boolean)) return
			FirebaseCrashlytics.c().b()
		}

		fun recordException(exception: Exception) {
			// The original exception is kept as the cause; a null message is written as "null"
			// after the prefix.
			recordNonFatal(RealEstateException("$errorPrefix${exception.message}", exception))
		}

		fun failInDebug(message: String) {
			// Throws only when isEnabled is false; otherwise nothing happens.
			if (!BuildEnvironment.instance.isEnabled) {
				throw RuntimeException(message)
			}
		}

		private fun recordNonFatal(e: Exception) {
			FirebaseCrashlytics.c().recordException(e)
		}

		fun setCollectionEnabled(z: Boolean) {
			FirebaseCrashlytics.c().setCrashlyticsCollectionEnabled(z)
		}

		fun sendUnsentReports() {
			FirebaseCrashlytics.c().a().addOnCompleteListener { onSendComplete(it) }
		}

		fun recordMessage(s: String) {
			recordNonFatal(RealEstateException("$errorPrefix$s"))
		}
	}
}
