/*
 * Wraps one SharedPreferences file that init opens; every read and write is a no-op until then.
 */
package cookie

import acookie.PrefStore
import android.content.Context
import android.content.SharedPreferences

internal class PrefsStore : PrefStore {
    private var prefs: SharedPreferences? = null

    /**
     * Only the first call opens a file, so later calls with another name or mode have no effect.
     */
    override fun init(context: Context, name: String, mode: Int) {
        if (prefs != null) return
        prefs = context.getSharedPreferences(name, mode)
    }

    override fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean {
        // Before init this returns false and ignores defValue; the other getters likewise return
        // 0, 0L or null.
        return prefs?.getBoolean(key, defValue) ?: false
    }

    override fun getLong(context: Context, key: String, defValue: Long): Long {
        return prefs?.getLong(key, defValue) ?: 0L
    }

    override fun putInt2(context: Context, key: String, value: Int) {
        // apply saves the change asynchronously; a read straight after sees the new value in
        // memory.
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    override fun putBoolean2(context: Context, key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }

    override fun putLong2(context: Context, key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    override fun getInt(context: Context, key: String, defValue: Int): Int {
        return prefs?.getInt(key, defValue) ?: 0
    }

    override fun getString(context: Context, key: String, defValue: String?): String? {
        return prefs?.getString(key, defValue)
    }

    override fun putString2(context: Context, key: String, value: String?) {
        prefs?.edit()?.putString(key, value)?.apply()
    }
}
