/*
 * Starts one LocalApiServer for the whole class and fetches its JSON over HTTP. Each test checks
 * ResponseParser's results against fields read straight from that same JSON, so the expected
 * values follow the server's data rather than fixed numbers.
 */
package aireport.response

import app.webclient.HttpRequester
import jp.co.weltalin.android.realestate.models.entity.aireport.AIReportNearestLineStation
import localapi.LocalApiServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import yvp.player.error.PlayerError

/** The AI report's summary and layout figures, parsed from the local API server's answers. */
class ResponseParserTest {
    companion object {
        private val server = LocalApiServer()
        /**
         * Set by start before any test runs; it holds the server's base URL, and each path is
         * appended to it.
         */
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() { base = server.start() }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    /**
     * Reads a path through HttpRequester and keeps the body. If onSuccess has not stored the body
     * by the time request returns, text is still empty and the JSONObject constructor throws.
     */
    private fun get(path: String): JSONObject {
        var text = ""
        HttpRequester().request("$base$path", object : HttpRequester.ResponseListener {
            override fun onSuccess(body: String, statusCode: Int, responseTime: Long) { text = body }
            override fun onFailure(error: PlayerError, statusCode: Int?, responseTime: Long?) = Unit
        }, null, null)
        return JSONObject(text)
    }

    @Test
    fun adSummaryTakesTheFirstAdAndItsNearestStation() {
        val json = get("/RealestateRent/v3/ads?results=1")
        val ad = json.getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0)
        val transport = ad.getJSONArray("Transports").getJSONObject(0)

        // Only the first ad and its first transport are compared with the summary.
        val summary = ResponseParser.parseAdsSummary(json)!!

        assertEquals(ad.getJSONObject("LocationView").getString("GeoCode"), summary.geoCode)
        assertEquals(ad.getString("CoordinatesWgs"), summary.coordinates)
        assertEquals(transport.getString("StationCode"), summary.nearestStationCode)
        assertEquals(transport.getString("MinutesFromStation").toInt(), summary.nearestMinutesFromStation)
        assertEquals(
            listOf(AIReportNearestLineStation(transport.getString("LineCode"), transport.getString("StationCode"))),
            summary.nearestStationMap
        )
    }

    @Test
    fun roomLayoutStatsCountEveryPropertyOnceByLayout() {
        val json = get("/RealestateRent/v3/properties/stats")
        val total = json.getJSONObject("ResultSet").getString("TotalResultsAvailable").toInt()

        val layouts = ResponseParser.parseRoomLayout(json)!!.detailRoomLayouts!!

        // The layout counts, with null counted as 0, must add up to TotalResultsAvailable.
        assertEquals(total, layouts.sumOf { it.count ?: 0 })
    }

    @Test
    fun answerWithoutResultGivesNoSummary() {
        // An empty Result array gives null, not a summary with empty fields.
        assertNull(ResponseParser.parseAdsSummary(JSONObject("{\"ResultSet\":{\"Result\":[]}}")))
    }
}
