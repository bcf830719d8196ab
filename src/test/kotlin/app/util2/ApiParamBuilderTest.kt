/*
 * Checks how ApiParamBuilder writes the chosen lines and stations into a parameter map, and how it
 * joins a request URL. A line with a chosen station adds only the station code. Station codes are
 * joined with spaces under "st". Lines without a station go under a key that depends on the API
 * type and on whether any station is chosen. buildUrlWithParams takes the base from "url", appends
 * every other entry with "&" and percent-encodes the values.
 */
package app.util2

import app.endpoints.ApiType
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.Station
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a search's lines and stations and the request URL are written for the search APIs. */
@RunWith(RobolectricTestRunner::class)
class ApiParamBuilderTest {
    private fun entry(line: String, station: String?) = LineStations().apply {
        this.line = Line().apply { code = line }
        // A null station means the whole line is chosen.
        this.station = station?.let { s -> Station().apply { code = s } }
    }

    @Test
    fun linesGoOutBesideStationsAsEachApiReadsThem() {
        val chosen = listOf(entry("L1", null), entry("L2", "S5"), entry("L3", "S6"))
        val newApi = HashMap<String, String>().also { ApiParamBuilder.putLineStations(chosen, it, ApiType.NEW_API) }
        // L2 and L3 are not written, because their stations S5 and S6 stand for them.
        assertEquals(mapOf("st" to "S5 S6", "lnc" to "L1"), newApi)
        val rental = HashMap<String, String>().also { ApiParamBuilder.putLineStations(chosen, it, ApiType.RENTAL_API) }
        // The rental API takes the bare lines under "ln" and adds trans_or=1.
        assertEquals(mapOf("st" to "S5 S6", "ln" to "L1", "trans_or" to "1"), rental)
        val linesOnly = HashMap<String, String>().also { ApiParamBuilder.putLineStations(listOf(entry("L1", null)), it, ApiType.NEW_API) }
        // With no station chosen, the new API names the lines "ln" instead of "lnc".
        assertEquals(mapOf("ln" to "L1"), linesOnly)
    }

    @Test
    fun urlTakesEveryParameterEncodedAfterItsOwnQuery() {
        // linkedMapOf keeps pf before kw in the output.
        val url = ApiParamBuilder.buildUrlWithParams(linkedMapOf("url" to "http://127.0.0.1:1/search?x=1", "pf" to "13", "kw" to "東京 駅"))
        // The base already has a query, so "&" follows it. The UTF-8 bytes of 東京 駅 are
        // percent-encoded, and the space becomes %20, not "+".
        assertEquals("http://127.0.0.1:1/search?x=1&pf=13&kw=%E6%9D%B1%E4%BA%AC%20%E9%A7%85", url)
        // Without a "url" entry the result is the empty string.
        assertEquals("", ApiParamBuilder.buildUrlWithParams(mapOf("pf" to "13")))
    }
}
