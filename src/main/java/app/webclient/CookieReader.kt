/*
 * Reads a value by reflection from a class that may be absent at runtime: it loads the class by
 * name, finds its public no-argument getter and calls it statically, and any failure along the way
 * gives null.
 */
package app.webclient

import java.lang.reflect.Method

@Suppress("TooGenericExceptionCaught")
class CookieReader {
    private var cookieLibraryPath = "jp.co.weltalin.android.ads.acookie.YJACookieLibrary"
    private val cookieGetterName = "getValue"

    fun readCookie(): String? {
        return try {
            val cookieLibrary = loadCookieLibraryClass()
            val getterMethod = findGetterMethod(cookieLibrary)
            // invoke(null) works only on a static method, and a null result stays null instead of
            // becoming the text "null".
            getterMethod.invoke(null)?.toString()
        } catch (e: Exception) {
            null
        }
    }

    @Throws(NoSuchMethodException::class)
    internal fun findGetterMethod(aCookieClass: Class<*>): Method =
        aCookieClass.getMethod(cookieGetterName)

    @Throws(ClassNotFoundException::class)
    internal fun loadCookieLibraryClass(): Class<*> =
        Class.forName(cookieLibraryPath)
}
