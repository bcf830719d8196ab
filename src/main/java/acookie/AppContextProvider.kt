/*
 * Gives and stores the Context that other code reads; getContext may return null.
 */
package acookie

import android.content.Context

interface AppContextProvider {
    fun getContext(): Context?
    fun setContext(context: Context)
}
