package app.endpoints

import org.junit.Assert.assertEquals
import org.junit.Test

class LayoutTypeTest {
    @Test
    fun fromCodeFindsTheLayoutAndFallsBackToNone() {
        assertEquals(LayoutType.LDK_3, LayoutType.fromCode(10))
        assertEquals(LayoutType.NONE, LayoutType.fromCode(99))
    }
}
