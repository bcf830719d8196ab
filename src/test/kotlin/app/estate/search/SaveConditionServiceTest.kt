/*
 * Runs SaveConditionService, NewArrivalHelper and ConditionApiService against fixed inputs. The
 * new-arrival counts come from conditions put into the shared CheckedConditionStore, and the
 * service reads them when each call is made. The alert and condition answers are JSON objects of
 * the shape the search server returns. Each parsed map is then checked for its order and the
 * fields it carries.
 */
package app.estate.search

import android.app.Application
import app.alert.json.ConditionApiService
import app.conditions.CheckedConditionStore
import app.endpoints.EstateType
import app.estate.ui.PropertyItem
import app.helpers.NewArrivalHelper
import app.model.ConditionRecord
import app.util2.DateUtils
import jp.co.weltalin.android.realestate.models.entity.CheckedCondition
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SaveConditionServiceTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun newArrivalCountIsTheCheckedCountLessTheSeenCount() {
        // The store is shared state, so it must be filled before the service asks for counts. Each
        // entry gives an id, the checked count and the count seen at the last search.
        CheckedConditionStore.setConditions(listOf(
            CheckedCondition("a", checkCount = 12, lastSearchCount = 9),
            CheckedCondition("b", checkCount = 4, lastSearchCount = 4),
            CheckedCondition("c", checkCount = 3, lastSearchCount = 7)))
        val service = SaveConditionService(context)
        // 12 checked less 9 seen gives 3.
        assertEquals(3, service.getNewArrivalCount("a"))
        assertEquals(0, service.getNewArrivalCount("b"))
        // fewer listings than last seen: the whole checked count is new
        assertEquals(3, service.getNewArrivalCount("c"))
        // An id the store does not hold counts as 0 rather than failing.
        assertEquals(0, service.getNewArrivalCount("unknown"))
        assertTrue(service.hasNewArrivalBadgeAtBottom())
        // The same service sees the replaced store, so it keeps no copy from construction. With
        // only "b" (4 less 4 = 0) left, no badge shows.
        CheckedConditionStore.setConditions(listOf(CheckedCondition("b", 4, 4)))
        assertFalse(service.hasNewArrivalBadgeAtBottom())
    }

    @Test
    fun newApartmentOpenedOnTheSearchDateIsFlaggedNew() {
        // The layout holds the new-apartment code and sourceName holds the same yyyyMMdd date that
        // is passed as the search date. Only this equal-date case is checked.
        val item = PropertyItem().apply { layout = EstateType.NEW_APARTMENT.code; sourceName = "20261201" }
        NewArrivalHelper.applyNewArrivalFlag(item, DateUtils.parseDate("20261201", "yyyyMMdd"))
        assertTrue(item.isClosedState)
    }

    @Test
    fun alertAnswerIsReadPositionallyWithItsIds() {
        // the local server's answer to POST alerts/conditions
        val answer = JSONObject("""{"ResultSet":{"alerts":[{"alertId":"a1","id":"c7","deliveryMask":"32"}],
            "Result":[{"AlertId":"a1","alertId":"a1","id":"c7","table":"7"},{"AlertId":"a2","alertId":"a2","id":"c9","table":"1"}]}}""")
        // One map is made per Result entry, in Result order, carrying that entry's fields such as
        // table.
        val maps = ConditionApiService.parseConditionMaps(answer)
        assertEquals(listOf("c7", "c9"), maps.map { it["id"] })
        assertEquals("7", maps[0]["table"])
        assertEquals("32", ConditionApiService.getDeliveryMask(answer))
        // An empty alerts array gives the mask "0" instead of failing.
        assertEquals("0", ConditionApiService.getDeliveryMask(JSONObject("""{"ResultSet":{"alerts":[]}}""")))
    }

    @Test
    fun conditionApiAnswerBringsEachConditionWithItsId() {
        // the local server's answer to GET favorite/conditions: the ids in Result, the conditions beside them
        val answer = JSONObject("""{"ResultSet":{"conditions":[{"bk":"7","name":"k1","condition":{"articleKind":{"Code":"7"}},"id":"c1"},
            {"bk":"4","name":"k2","condition":{"articleKind":{"Code":"4"}},"id":"c2"}],"Result":[{"Id":"c2"},{"Id":"c1"}]}}""")
        // Result holds only ids here, yet each record carries the bk and condition of the
        // conditions entry with the same id. The order follows Result: c2 first with kind "4",
        // then c1 with kind "7".
        val records = ConditionApiService.parseConditionMaps(answer).map { ConditionRecord.fromMap(it) }
        assertEquals(listOf("c2", "c1"), records.map { it.id })
        assertEquals(listOf("4", "7"), records.map { it.kind })
        // The record keeps its condition as JSON text. records[1] is c1, whose articleKind code is
        // "7".
        assertEquals("7", JSONObject(records[1].condition).getJSONObject("articleKind").getString("Code"))
    }
}
