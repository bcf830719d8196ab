package aireport

import aireport.response.ResponseParser
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaScoreListEntity
import jp.co.weltalin.android.realestate.models.entity.aireport.StatsArchiveEntity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The AI report's review scores of the area: the area group (B) only, bars from 5 down to 1 against the score count. */
class ReportMapperTest {
    @Test
    fun areaScoresTakeTheAreaGroupWithBarsAgainstTheScoreCount() {
        val json = JSONObject(
            """{"scores":[
              {"perspective_group":"A","perspectives":[{"perspective_div":"A01","perspective_label":"お部屋の満足度","average_score":4.0,
                "comment_count":1,"score_count":1,"score_facet":{"score4_count":1}}]},
              {"perspective_group":"B","perspectives":[{"perspective_div":"B01","perspective_label":"周辺施設・交通","average_score":3.3,
                "comment_count":2,"score_count":3,"score_facet":{"score5_count":1,"score3_count":1,"score2_count":1}}]}]}"""
        )
        val scores = ReportMapper.mapScorePerspectives(ResponseParser.parseJson(json, AreaScoreListEntity::class.java))
        assertEquals(listOf("B01"), scores.map { it.perspectiveDiv })
        assertEquals(listOf("5" to 33, "4" to 0, "3" to 33, "2" to 33, "1" to 0), scores[0].eachScores.map { it.label to it.rate })
    }

    /** The rent trend's change is a rate of the oldest rent: 100000 yen a year ago and 110000 now is 10.0%. */
    @Test
    fun rentTrendRateIsTakenAgainstTheOldestRent() {
        fun month(on: String, rent: Double) = StatsArchiveEntity("13104", "city", 0.0, 0.0, 0.0, 0.0, rent, 0.0, on)
        val trend = ReportMapper.mapPriceTrend(listOf(month("2026-12-01", 110000.0), month("2025-12-01", 100000.0)), null)
        assertEquals(10.0, trend!!.priceDifference!!.buildingPriceDifferenceRate, 0.0)
    }

    /** An area without room layout statistics gets no layout rows, and no crash. */
    @Test
    fun anAreaWithoutRoomLayoutsGetsNoLayoutRows() {
        assertEquals(0, ReportMapper.mapRoomLayouts(null, 0).size)
    }
}
