package localapi

import app.endpoints.ApiUrls
import app.util2.BuildEnvironment
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class LocalApiServerTest {
    companion object {
        private val server = LocalApiServer()
        private lateinit var base: String

        @BeforeClass @JvmStatic fun start() { base = server.start() }
        @AfterClass @JvmStatic fun stop() = server.stop()
    }

    private fun call(path: String, vararg q: Pair<String, String>, method: String = "GET", body: String? = null, user: String = "n1"): Pair<Int, JSONObject> {
        val query = q.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val c = URL("$base$path?appid=x&.src=rest_app_android&$query").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.setRequestProperty("nologin-id", user)
        if (body != null) { c.doOutput = true; c.outputStream.write(body.toByteArray()) }
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().toString(Charsets.UTF_8)
        return c.responseCode to JSONObject(text)
    }

    private fun total(j: JSONObject) = j.getJSONObject("ResultSet").getString("TotalResultsAvailable").toInt()

    @Test
    fun homeCountsFollowKindGroupAndPrefecture() {
        val all = call("/RealestateBuy/V1/searchCountBuilding", "type" to "bk").second
        val kinds = all.getJSONObject("ResultSet").getJSONObject("Result").getJSONArray("Kinds")
        assertEquals(total(all), (0 until kinds.length()).sumOf { kinds.getJSONObject(it).getString("Count").toInt() })
        val newHouses = total(call("/RealestateBuy/V1/searchCountBuilding", "type" to "bk", "group" to "31 32 33 34").second)
        val tokyo = total(call("/RealestateBuy/V1/searchCountBuilding", "type" to "bk", "pf" to "13").second)
        assertTrue(newHouses in 1 until total(all) && tokyo in 1 until total(all))
        assertTrue(call("/Realestate/v3/searchNewCountBuilding", "type" to "pf", "layout" to "json").second.getString("HitCount").toInt() > 0)
        assertEquals(0, total(call("/RealestateRent/v3/ads", "results" to "0", "rent_to" to "1000").second))
    }

    @Test
    fun searchByStationNarrowsSortsAndPages() {
        val pf = call("/RealestateBuy/V1/searchBuilding", "bk" to "4 5", "pf" to "13", "sort" to "+price", "results" to "3").second
        val st = call("/RealestateBuy/V1/searchBuilding", "bk" to "4 5", "st" to "100104", "sort" to "+price").second
        assertTrue(total(st) < total(pf))
        val page1 = pf.getJSONObject("ResultSet").getJSONArray("Result")
        val prices = (0 until page1.length()).map { page1.getJSONObject(it).getString("PriceFrom").toInt() }
        assertEquals(prices.sorted(), prices)
        val page2 = call("/RealestateBuy/V1/searchBuilding", "bk" to "4 5", "pf" to "13", "sort" to "+price", "results" to "3", "start" to "4").second
        assertTrue(page2.getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0).getString("PriceFrom").toInt() >= prices.last())
    }

    @Test
    fun rentListGroupsByBuildingAndFollowsRent() {
        val all = call("/RealestateRent/v3/properties", "structure_grp_flg" to "true").second
        val cheap = call("/RealestateRent/v3/properties", "structure_grp_flg" to "true", "rent_to" to "100000").second
        assertTrue(total(cheap) in 1 until total(all))
        val first = cheap.getJSONObject("ResultSet").getJSONArray("Result").getJSONObject(0)
        assertTrue(first.getString("Price").toInt() <= 100000 && first.getJSONArray("AdIds").length() > 0)
    }

    @Test
    fun reviewsPageAndUnknownBuildingErrs() {
        val (_, score) = call("/catalog/v1/reviews/appli/rent_buildings/000000103559/score")
        val n = score.getString("total_comment_count").toInt()
        val comments = call("/catalog/v1/reviews/appli/buy_buildings/-/comments", "results" to "2", "start" to "1", "sort" to "score").second
        val scores = comments.getJSONArray("comments").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("score") } }
        assertTrue(n > 0 && scores.size == 2 && scores == scores.sortedDescending())
        assertEquals(404, call("/catalog/v1/reviews/appli/rent_buildings/none/score").first)
    }

    @Test
    fun favouritesAreKeptPerUser() {
        val body = """{"buildings":[{"buildingName":"a","adId":"u00043","propertyId":"","bk":"4"}]}"""
        call("/personal/v2/favorite/buildings", method = "POST", body = body, user = "fav")
        val mine = call("/personal/v2/favorite/buildings", "infoDiv" to "1", user = "fav").second.getJSONObject("ResultSet").getJSONArray("buildings")
        assertEquals("u00043", mine.getJSONObject(0).getJSONObject("buildingInfo").getString("BuildingId"))
        assertEquals("1", call("/personal/v2/favorite/buildings/count", "adId" to "u00043", "bk" to "4", user = "any").second.getJSONObject("ResultSet").getString("count"))
        assertEquals(0, call("/personal/v2/favorite/buildings", "infoDiv" to "1", user = "other").second.getJSONObject("ResultSet").getJSONArray("buildings").length())
        call("/personal/v2/favorite/buildings", method = "DELETE", body = """{"buildings":["${mine.getJSONObject(0).getString("id")}"]}""", user = "fav")
        assertEquals("0", call("/personal/v2/favorite/buildings/count", user = "fav").second.getJSONObject("ResultSet").getString("count"))
    }

    @Test
    fun mastersAndVersionFilesComeFromTheData() {
        val prefs = call("/master/v2/addresses", "a5c" to "14103", "results" to "20").second.getJSONArray("localList").getJSONObject(0).getJSONArray("prefectureList")
        val near = prefs.getJSONObject(0).getJSONArray("address5List").getJSONObject(0).getJSONArray("nearByAddress5List")
        assertTrue((0 until near.length()).all { near.getJSONObject(it).getString("address5Code").startsWith("14") })
        val ver = call("/images/realestate/app/search_app/json/appVer.js").second
        assertTrue(ver.getJSONObject("android_end_of_support").getString("new_support_version_lower_limit").isNotEmpty())
    }

    @Test
    fun rentReportFollowsAreaAndPlace() {
        val items = call("/rent/v1/stats/archives", "areaCode" to "13104", "condCode" to "", "limit" to "3", "areaType" to "geo").second.getJSONArray("items")
        assertEquals(3, items.length())
        assertTrue(items.getJSONObject(0).getDouble("meanPrice") <= items.getJSONObject(2).getDouble("meanPrice"))
        assertEquals(404, call("/rent/v1/stats/archives", "areaCode" to "99999").first)
        val genres = call("/rent/v1/route-search/around-facilities", "coordinates" to "35.69,139.70").second.getJSONArray("genres")
        val near = genres.getJSONObject(0).getJSONArray("items")
        assertTrue((0 until near.length()).map { near.getJSONObject(it).getDouble("distance") }.let { d -> d == d.sorted() && d.all { it <= 1500 } })
    }

    @Test
    fun geoApisAnswerTheNearestPlace() {
        val west = call("/geoapi/V1/reverseGeocoder", "lat" to "35.466", "lon" to "139.622", "output" to "json").second
        assertTrue(west.getJSONArray("Feature").getJSONObject(0).getJSONObject("Property").getString("Address").contains("横浜市西区"))
        val st = call("/RealestateNew/v3/searchKeywordSuggest", "p" to "新", "match" to "1", "type" to "st", "pf" to "13", "layout" to "json").second
        assertEquals("新宿", st.getJSONArray("SearchResult").getJSONObject(0).getString("Keyword"))
    }

    @Test
    fun everyApiTheAppResolvesIsServed() {
        System.setProperty(BuildEnvironment.API_BASE_URL_PROPERTY, base)
        try {
            val apis = ApiUrls.values().filter { (it.name.endsWith("_API_URL") && !it.name.contains("PPC") && !it.name.endsWith("REPORT_API_URL")) || it.name.startsWith("APP_") }
            for (api in apis) {
                val c = URL(api.resolve().url).openConnection() as HttpURLConnection
                val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).readBytes().toString(Charsets.UTF_8)
                assertTrue(api.name, !text.contains("\"E404\""))
            }
        } finally {
            System.clearProperty(BuildEnvironment.API_BASE_URL_PROPERTY)
        }
    }
}
