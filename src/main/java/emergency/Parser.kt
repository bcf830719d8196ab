/*
 * Converts a DataType input into a ReturnType, reporting failures as EmgException.
 */
package emergency

import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException

interface Parser<DataType, ReturnType> {
    @Throws(EmgException::class)
    fun parse(input: DataType): ReturnType
}
