/*
 * Keeps one saved time per EmergencyInfo kind in the private "emg" SharedPreferences, keyed by
 * that kind's dateKey.
 */
package emergency

import android.content.Context
import android.content.SharedPreferences
import emergency2.EmergencyInfo

class EmgPreferences(private val preferences: SharedPreferences) {

    constructor(context: Context) : this (context.getSharedPreferences("emg", Context.MODE_PRIVATE))

    companion object {
        // Returned when no time is saved under a key.
        private const val LATEST_TIME_NOT_EXISTS = 0L
    }

    /**
     * Overwrites any earlier value under the same dateKey; apply writes in the background.
     */
    fun saveFetchTime(type: EmergencyInfo) {
        preferences.edit()
            .putLong(type.dateKey, type.date.time)
            .apply()
    }

    fun getLastFetchTime(result: EmergencyInfo): Long {
        return preferences.getLong(
            result.dateKey,
            LATEST_TIME_NOT_EXISTS
        )
    }

    fun clear() {
        preferences.edit().also {
            it.clear()
            it.apply()
        }
    }
}
