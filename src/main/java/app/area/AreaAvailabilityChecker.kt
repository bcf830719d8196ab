/*
 * Reads an OkHttp response's result-header code and turns it into an AreaType.
 */
package app.area

import app.network2.ResultHeaderParser
import okhttp3.Response

class AreaAvailabilityChecker(private val parser: ResultHeaderParser = ResultHeaderParser()) {
    fun parseAreaResponse(response: Response): AreaType = AreaType.fromCode(parser.parseFromHeaders(response))
}
