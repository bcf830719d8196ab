/*
 * Typed key-value preference storage that init opens with a name and a mode. Every read and write
 * takes a Context, and each getter returns the given default when the key has no value.
 */
package acookie

import android.content.Context

interface PrefStore {
    fun init(context: Context, name: String, mode: Int)
    fun getBoolean(context: Context, key: String, defValue: Boolean): Boolean
    fun getLong(context: Context, key: String, defValue: Long): Long
    fun getInt(context: Context, key: String, defValue: Int): Int
    fun getString(context: Context, key: String, defValue: String?): String?
    fun putInt2(context: Context, key: String, value: Int)
    fun putBoolean2(context: Context, key: String, value: Boolean)
    fun putLong2(context: Context, key: String, value: Long)
    fun putString2(context: Context, key: String, value: String?)
}
