/*
 * Reads the gaid and the opt-out setting from a Context; either may be absent.
 */
package acookie

import android.content.Context

interface GaidProvider {
    fun getGaid(context: Context): String?
    fun getOptOut(context: Context): Boolean?
}
