package jp.co.weltalin.android.ads.acookie

import android.content.Context
import cookie.CookieStore
import acookie.InitInput

object YJACookieLibrary {
    @JvmStatic
    @JvmOverloads
    fun init(applicationContext: Context, isDebug: Boolean = false) {
        val appContextProvider = CookieStore.appContextProvider
        CookieStore.initializer.initialize(InitInput(applicationContext, isDebug))
    }

    /**
     * These are getters without backing fields, so each read calls get() on the store again.
     */
    @JvmStatic val value get(): String = CookieStore.cookieValue.get().value
    @JvmStatic val valueWithName get(): String = CookieStore.cookieValueWithName.get().value

    @JvmStatic
    fun update() {
        CookieStore.updater.execute()
    }

    @JvmStatic
    fun updateForcibly() {
        CookieStore.forcedUpdater.execute()
    }
}
