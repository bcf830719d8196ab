/*
 * Turns a response header into an integer code. A missing header gives the AVAILABLE code, a
 * malformed value gives UNKNOWN, and "r=<digits>" gives the digits.
 */
package app.network2

import app.area.AreaType
import okhttp3.Response

class ResultHeaderParser(
    private val headerKey: String = "X-Z-Chihaya",
    private val resultKey: String = "r="
) {

    fun isResultValue(value: String): Boolean {
        // matches() needs the whole value to fit, so "r=403" passes but " r=403" or "r=" does not.
        return Regex("${resultKey}[\\d]+$").matches(value)
    }

    fun parseFromHeaders(headers: Response): Int {
        return parseResultCode(headers.header(headerKey))
    }

    fun parseResultCode(value: String?): Int {
        if (value == null) {
            return AreaType.AVAILABLE.code
        }
        if (!isResultValue(value)) {
            return AreaType.UNKNOWN.code
        }
        var headerValue = value
        // For example, "r=403" becomes "403" and then 403. toIntOrNull turns an overflowing value
        // such as "r=99999999999" into UNKNOWN.
        headerValue = headerValue.replace(resultKey, "")
        return headerValue.toIntOrNull() ?: AreaType.UNKNOWN.code
    }

    companion object {
    }

}
