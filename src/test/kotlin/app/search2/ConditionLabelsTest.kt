/*
 * Checks that the option enums find a bound only by its exact code string, falling back to a
 * no-limit entry. ConditionLabels.build maps each SearchKey value to a table of code-to-label
 * pairs.
 */
package app.search2

import org.junit.Assert.assertEquals
import org.junit.Test

class ConditionLabelsTest {
    @Test
    fun boundsAreFoundByExactValueAndFallBackToNoLimit() {
        assertEquals(RentLimit.y50000, RentLimit.lowerFromValue("50000"))
        // 51000 matches no entry exactly and is not rounded to a nearby one. It gives the no-limit
        // lower bound instead.
        assertEquals(RentLimit.yNoLimitLow, RentLimit.lowerFromValue("51000"))
        assertEquals(RentLimit.yNoLimitUp, RentLimit.upperFromValue("0"))
        assertEquals("1億5000万円", PriceOptions.upperFromValue("150000000").toString())
        assertEquals(AgeOptions.NONE, AgeOptions.fromValue("x"))
    }

    @Test
    fun builtLabelsMarkLowerAndUpperBounds() {
        val labels = ConditionLabels.build()
        assertEquals("3000万円以上", labels[SearchKey.p_from.value]!!["30000000"])
        assertEquals("上限無し", labels[SearchKey.p_to.value]!!["0"])
        assertEquals("5分以内", labels[SearchKey.min_st.value]!!["5"])
    }
}
