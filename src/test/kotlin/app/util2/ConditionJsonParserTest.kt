/*
 * Checks ConditionJsonParser both ways. A stored condition JSON is parsed into an object with
 * codes, names and points. Building it back and parsing that again gives the same JSON text. The
 * city and line-station text forms are comma-separated entries of space-separated fields. Parsing
 * them drops incomplete entries, and writing them back ends each kept entry with a comma.
 */
package app.util2

import app.mapbox.util.getLatitude
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The condition codec that saved conditions and the search history store their searches with. */
@RunWith(RobolectricTestRunner::class)
class ConditionJsonParserTest {
    /**
     * Each part carries a Code and a Name, and cities and stations also carry PointLat and
     * PointLon.
     */
    private val stored = """{"saveName":{"Name":"東京都の賃貸"},"articleKind":{"Code":"7","Name":"賃貸"},
        "searchKind":{"Code":"2"},"prefecture":{"Code":"13","Name":"東京都"},
        "lstCities":[{"Code":"13101","Name":"千代田区","PointLat":"35.694003","PointLon":"139.753634"}],
        "lstLineStations":[{"company":{"Code":"C1","Name":"東日本"},"line":{"Code":"L1","Name":"山手線"},
          "station":{"Code":"S1","Name":"東京","PointLat":"35.681236","PointLon":"139.767125"}}],
        "commutingTime":{"stName":"東京","stCmt":"S1","cmtFrom":"0","cmtTo":"30","cmtName":"30分以内"},"sort":"3"}"""

    @Test
    fun savedConditionReadsBackAsItWasWritten() {
        val condition = ConditionJsonParser.parseConditionsJson(stored)
        assertEquals("7", condition.articleKind.code)
        assertEquals("13", condition.prefecture.code)
        assertEquals("千代田区", condition.cities!!.single().name)
        assertEquals("東京", condition.stations!!.single().station?.name)
        // The station's PointLat is read into its point and compared within 1e-6.
        assertEquals(35.681236, condition.stations!!.single().station!!.point!!.getLatitude(), 1e-6)
        val written = ConditionJsonParser.buildSearchConditionJson(condition, false)
        val again = ConditionJsonParser.buildSearchConditionJson(ConditionJsonParser.parseConditionsObject(written), false)
        // The check compares the first and second builds with each other, not with the stored
        // text, so key order and extra fields may differ from the stored text.
        assertEquals(written.toString(), again.toString())
    }

    @Test
    fun cityAndLineTextsKeepTheirPointsAndDropBrokenItems() {
        // Of four entries, the first is complete and "13102" has only a code, so it is dropped.
        // "13103 中央区  " has empty point fields but is kept, and the empty entry after the last
        // comma is dropped.
        val cities = ConditionJsonParser.parseCitiesString("13101 千代田区 35.694003 139.753634,13102,13103 中央区  ,")
        assertEquals(listOf("千代田区", "中央区"), cities.map { it.name })
        // The kept 中央区 entry is written with its empty point fields, and each entry ends in a
        // comma.
        assertEquals("13101 千代田区 35.694003 139.753634,13103 中央区  ,", ConditionJsonParser.citiesToString(cities))
        // "C1 東日本 L2" has no line name or station, so it is dropped and one entry remains.
        val lines = ConditionJsonParser.parseLineStationsString("C1 東日本 L1 山手線 S1 東京 35.681236 139.767125,C1 東日本 L2,")
        assertEquals(1, lines.size)
        assertEquals("C1 東日本 L1 山手線 S1 東京 35.681236 139.767125,", ConditionJsonParser.lineStationsToString(lines))
    }
}
