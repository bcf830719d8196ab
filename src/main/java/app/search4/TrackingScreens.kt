/*
 * Builds a new five-element list of SearchKey values on every read.
 */
package app.search4

import app.search2.SearchKey

object TrackingScreens {
    val screenCodes: List<String>
        get() = listOf(SearchKey.s0401.value, SearchKey.s0402.value, SearchKey.co.value, SearchKey.pv.value, SearchKey._in.value)
}
