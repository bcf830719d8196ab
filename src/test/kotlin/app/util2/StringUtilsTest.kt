/*
 * Checks StringUtils helpers purely by input and output pairs, with no Android runtime. Each test
 * groups related helpers, and its expected strings show both the normal result and what comes back
 * for unreadable or out-of-range input.
 */
package app.util2

import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.Station
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StringUtilsTest {
    @Test
    fun numbersAreGroupedByThreeAndUnreadableTextStaysAsItIs() {
        assertEquals("1,234,567", StringUtils.formatNumber(1234567))
        // The fraction's trailing zero is dropped, so 12.50 gives 12.5, while text that is not a
        // number, such as -, comes back unchanged.
        assertEquals("12.5", StringUtils.formatNumber("12.50"))
        assertEquals("-", StringUtils.formatNumber("-"))
        assertEquals(0, StringUtils.toIntOrDefault("abc"))
        // The second argument is the fallback: 1,2x does not parse, so 7 comes back; with no
        // fallback, abc gives 0.
        assertEquals(7, StringUtils.toIntOrDefault("1,2x", 7))
    }

    @Test
    fun iconCodePointsBecomeGlyphs() {
        assertEquals("\ue900", StringUtils.toIconText("e900"))
        assertEquals("\ue900", StringUtils.toIconText("&#xE900;"))
        assertEquals("icon cross", StringUtils.toIconText("icon cross"))
    }

    @Test
    fun updateIsRequiredOnlyBelowTheMinimumVersion() {
        // Parts compare as numbers, not as text: 10 is above 7 in the second part, so 3.7.9 is
        // below 3.10.0.
        assertTrue(StringUtils.isUpdateRequired("3.7.9", "3.10.0"))
        assertFalse(StringUtils.isUpdateRequired("3.7.9", "3.7.9"))
        // A shorter minimum such as 3.7 is not above 3.7.9, and a non-numeric part makes the pair
        // not comparable.
        assertFalse(StringUtils.isUpdateRequired("3.7.9", "3.7"))
        assertFalse(StringUtils.isComparableVersion("3.7.9", "3.x"))
    }

    @Test
    fun widthsReadingsAndPairs() {
        assertEquals("012-3 A", StringUtils.toHalfWidth("０１２－３　Ａ"))
        assertEquals("１０ｍ", StringUtils.toFullWidth("10m"))
        assertEquals("しぶや", StringUtils.toYomi("シブ ヤ"))
        // With only one value, the pair's second element is null.
        assertEquals(listOf("35.6", null), StringUtils.splitCoordinates("35.6").toList())
        assertEquals("東京都", StringUtils.getPrefectureName("13"))
        assertEquals("", StringUtils.getPrefectureName("48"))
        // The limit includes the ellipsis: four characters in all, three kept plus ….
        assertEquals("abc…", StringUtils.truncate("abcdefg", 4))
        assertEquals("yjrealestate%3A%2F%2Frent%2Fdetail%3Fbid%3D42",
            StringUtils.buildDeepLink("42", app.endpoints.EstateCategory.RENTAL))
    }

    @Test
    fun stationTextNamesEachStationOnce() {
        fun on(line: String, station: String) = LineStations().apply { this.line = Line().apply { name = line }; this.station = Station().apply { name = station } }
        // 渋谷 is on two lines but is named once, in first-seen order, joined with 、.
        assertEquals("渋谷、新宿", StringUtils.buildStationText(listOf(on("JR山手線", "渋谷"), on("東急東横線", "渋谷"), on("JR山手線", "新宿"))))
    }
}
