/*
 * Feeds StationStatsApiService two answers for one line and checks the station row it was given.
 * The row is updated in place. Its subtitle takes the station's Count and its text takes the name
 * followed by that count. Its count field takes the MeanPrice as a number. The listener's
 * onNoResults runs once per parsed answer, even when the answer has results.
 */
package app.search3

import app.estate.ui.TreeItem
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StationStatsApiServiceTest {
    /**
     * The one station's Count is the given number, while its MeanPrice stays 85000.
     */
    private fun answer(count: Int) = JSONObject(
        """{"ResultSet":{"TotalResultsAvailable":"1","Result":{"Transports":[{"Code":"1","Name":"JR","Count":"1",
        "Lines":[{"Code":"L1","Name":"山手線","Count":"$count","Stations":[{"Code":"S1","Name":"渋谷","Count":"$count","MeanPrice":"85000"}]}]}]}}}"""
    )

    @Test
    fun stationRowsTakeTheCountsOfEveryAnswer() {
        // summary holds the station code S1, which the answer also uses, and description holds the
        // name.
        val station = TreeItem().apply { summary = "S1"; description = "渋谷" }
        var finished = 0
        val service = StationStatsApiService(RuntimeEnvironment.getApplication(), object : StationStatsApiService.StationStatsListener {
            override fun onError() {}
            override fun onNoResults() { finished++ }
        }, "L1", listOf(station), "")
        service.parseResponse(answer(12))
        service.parseResponse(answer(7))
        // the row keeps its station name as the key, so the second answer still finds it
        assertEquals("渋谷", station.description)
        // The second answer's 7 overwrites the first one's 12.
        assertEquals("7", station.subtitle)
        assertEquals("渋谷7", station.text)
        // The count field holds the mean price, 85000, not the listing count.
        assertEquals(85000, station.count)
        // Each of the two parses ends in onNoResults, and onError is never counted.
        assertEquals(2, finished)
    }
}
