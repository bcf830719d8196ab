package aireport

import aireport.response.ResponseParser
import jp.co.weltalin.android.realestate.models.entity.aireport.AreaScoreListEntity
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
}
