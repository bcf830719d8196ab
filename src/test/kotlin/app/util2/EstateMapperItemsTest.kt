/*
 * Maps search results to EstateInfo rows with EstateMapper. The first test fetches a
 * used-apartment search from a LocalApiServer over plain HTTP, parses it with PropertyJsonParser
 * and checks where each result's fields land. The second builds results in memory. Grouped
 * listings must become rooms in order, and a new apartment must get no rooms. One server serves
 * the whole class, starting before the first test and stopping after the last.
 */
package app.util2

import app.alert.json.PropertyJsonParser
import app.endpoints.EstateType
import app.listing2.SearchResultItem
import localapi.LocalApiServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.URL

class EstateMapperItemsTest {
    companion object {
        /**
         * The server lives in the companion, so both tests share it. Its base URL is set only by
         * start().
         */
        private val server = LocalApiServer()
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() { base = server.start() }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    @Test
    fun usedApartmentAnswerBecomesListRowsWithTheirListing() {
        // readText makes a blocking HTTP call to the local server, asking for five results with
        // bk=4.
        val json = JSONObject(URL("$base/RealestateBuy/V1/searchBuilding?appid=x&bk=4&pf=13&results=5").readText())
        val results = PropertyJsonParser.parseProperties(json)
        assertTrue(results.isNotEmpty())
        for (result in results) {
            val info = EstateMapper.toEstateInfo(result)
            assertEquals(EstateType.USED_APARTMENT.code, info.kindCode)
            assertEquals(result.name, info.titleText)
            // owner takes line1 of the first location, so every result must have at least one
            // location.
            assertEquals(result.locations[0].line1, info.owner)
            // single requires exactly one room per used-apartment result.
            val room = info.items.single()
            // the used-apartment row shows the listing's price, its area and layout, and opens the detail by cross id
            assertEquals(result.crossId, room.roomId)
            assertEquals(result.priceLabel, room.nearestStation)
            assertEquals(result.monopolyAreaLabel, room.floorNumber)
            assertEquals(result.roomLayoutLabel, room.subtitle2)
            // Each room's badge text must be set and non-empty.
            assertTrue(room.badgeText!!.isNotEmpty())
        }
    }

    @Test
    fun groupedListingsBecomeRoomsInOrderAndNewApartmentsHaveNone() {
        val house = SearchResultItem().apply {
            kind = EstateType.USED_HOUSE.code; crossId = "x1"
            addGroupData.add(SearchResultItem().apply { kind = EstateType.USED_HOUSE.code; crossId = "x2" })
        }
        // The main item becomes the first room, followed by the addGroupData entries in the order
        // they were added.
        assertEquals(listOf("x1", "x2"), EstateMapper.toEstateInfo(house).items.map { it.roomId })
        val mansion = SearchResultItem().apply { kind = EstateType.NEW_APARTMENT.code; crossId = "n1" }
        // A new apartment gives an empty room list even with a crossId set.
        assertTrue(EstateMapper.toEstateInfo(mansion).items.isEmpty())
    }
}
