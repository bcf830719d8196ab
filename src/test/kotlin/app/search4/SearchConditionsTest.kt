/*
 * Walks the JSON that each SearchConditions.Search builder returns. For each article kind, the
 * test takes the first entry of "items" and goes through the choices of every input named in
 * labelKeys. Each choice code must have a label in ConditionLabels under the mapped key, so the
 * two tables must change together. Inputs not in labelKeys are not checked.
 */
package app.search4

import app.search2.ConditionLabels
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchConditionsTest {
    /** input name -> the ConditionLabels key its codes are shown with */
    private val labelKeys = mapOf(
        "RENTFROM" to "rent_from", "RENTTO" to "rent_to", "PFROM" to "p_from", "PTO" to "p_to",
        "RL" to "rl_dtl", "MINSTTIME" to "min_st", "AGE" to "age", "CONDITION" to "po",
    )

    @Test
    fun everyChoiceCodeHasTheLabelTheListShowsForIt() {
        val labels = ConditionLabels.build()
        val kinds = with(SearchConditions.Search) {
            // newHouseItems is checked only with false.
            listOf(rentalItems(), usedApartmentItems(), usedHouseItems(), newApartmentItems(), newHouseItems(false), landItems())
        }
        for (json in kinds) {
            val articleKinds = JSONObject(json).getJSONArray("articlekind")
            for (i in 0 until articleKinds.length()) {
                // Only the first entry of each article kind's items array is inspected.
                val inputs = articleKinds.getJSONObject(i).getJSONArray("items").getJSONObject(0).getJSONArray("inputs")
                for (j in 0 until inputs.length()) {
                    val input = inputs.getJSONObject(j)
                    // An input whose name is not mapped is skipped.
                    val key = labelKeys[input.getString("name")] ?: continue
                    val items = input.getJSONArray("items")
                    for (k in 0 until items.length()) {
                        val code = items.getJSONObject(k).getString("code")
                        // getValue throws when the mapped key itself is missing. The message names
                        // the key and code that failed.
                        assertTrue("$key $code", labels.getValue(key).containsKey(code))
                    }
                }
            }
        }
    }

    @Test
    fun rentBoundsStartWithTheirNoLimitChoice() {
        // The rental JSON's first article kind must be the rent section, titled 賃料.
        val rent = JSONObject(SearchConditions.Search.rentalItems()).getJSONArray("articlekind").getJSONObject(0)
        val inputs = rent.getJSONArray("items").getJSONObject(0).getJSONArray("inputs")
        assertEquals("賃料", rent.getString("title"))
        // The first input's first choice is code "0", labelled 下限無し.
        assertEquals("0", inputs.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("code"))
        assertEquals("下限無し", inputs.getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("label"))
    }
}
