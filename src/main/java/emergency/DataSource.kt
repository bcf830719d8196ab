/*
 * Supplies a value of type T, reporting failures as EmgException.
 */
package emergency

import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException

interface DataSource<T> {
    @Throws(EmgException::class)
    fun get(): T
}
