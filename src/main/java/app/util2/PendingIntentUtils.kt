/*
 * From Android 12 (API 31) on, ORs FLAG_MUTABLE or FLAG_IMMUTABLE (immutable by default) into the
 * given PendingIntent flags, since that platform requires one of them; older versions get the
 * flags unchanged.
 */
package app.util2

import android.app.PendingIntent
import android.os.Build

class PendingIntentUtils {
	companion object {
		/**
		 * PendingIntent.FLAG_IMMUTABLE、FLAG_MUTABLE を設定する
		 * Android12以降挙動に対応
		 */
		fun addMutabilityFlag(originalFlag: Int, isMutable: Boolean = false): Int {
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				originalFlag.or(
					when (isMutable) {
						true -> PendingIntent.FLAG_MUTABLE
						false -> PendingIntent.FLAG_IMMUTABLE
					}
				)
			} else originalFlag
		}
	}
}
