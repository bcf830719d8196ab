/*
 * Static facade over CookieStore for Java callers: init passes the context and debug flag to its
 * initializer, value and valueWithName call cookieValue with false and true, and update and
 * updateForcibly hand off to its refresh paths.
 */
package jp.co.weltalin.android.ads.acookie

import android.content.Context
import cookie.CookieStore
import acookie.InitInput

object YJACookieLibrary {
    @JvmStatic
    @JvmOverloads
    fun init(applicationContext: Context, isDebug: Boolean = false) {
        val appContextProvider = CookieStore.appContextProvider
        CookieStore.initializer.handle(InitInput(applicationContext, isDebug))
    }

    @JvmStatic val value get(): String = CookieStore.cookieValue(false)
    @JvmStatic val valueWithName get(): String = CookieStore.cookieValue(true)

    @JvmStatic
    fun update() {
        CookieStore.update()
    }

    @JvmStatic
    fun updateForcibly() {
        CookieStore.forcedUpdater.handle()
    }
}
