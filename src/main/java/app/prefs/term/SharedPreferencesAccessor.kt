/*
 * Reads and writes strings in a private SharedPreferences file, keyed by enum constant names.
 */
package app.prefs.term

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesAccessor constructor(
    private val sharedPreferences: SharedPreferences
) {

    internal constructor(context: Context) : this(sharedPreferences = context.getSharedPreferences("vui_tm_i", Context.MODE_PRIVATE))

    companion object

    internal enum class Key {
        TERM_ID
    }

    /**
     * Returns null when the key was never stored.
     */
    internal fun getValue(key: Key): String? = sharedPreferences.getString(key.name, null)

    internal fun putValue(
        key: Key,
        value: String
    ) {
        // apply() writes to disk asynchronously, but later reads see the value at once.
        sharedPreferences.edit()
            .putString(key.name, value)
            .apply()
    }
}
