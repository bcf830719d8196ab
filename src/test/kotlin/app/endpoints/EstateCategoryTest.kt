package app.endpoints

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EstateCategoryTest {
    @Test
    fun categoryCodesAndKindCodesAreLookedUpApart() {
        // Category code 6 is new houses with land; kind code 6 is brokered land.
        assertEquals(EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND, EstateCategory.fromCode("6"))
        assertEquals(EstateCategory.LAND, EstateCategory.fromKind("6"))
        assertEquals(EstateCategory.RENTAL, EstateCategory.fromKind(" 7 "))
        assertNull(EstateCategory.fromKind("100"))
        assertTrue(EstateCategory.isRentCode("7"))
        assertFalse(EstateCategory.isRentCode("3"))
    }

    @Test
    fun apiTypeFollowsTheKindCode() {
        assertEquals(ApiType.USED_API, ApiType.findByCode("2"))
        assertEquals(ApiType.RENTAL_API, EstateType.RENTAL.apiType)
        assertEquals(ApiType.COMMON_API, ApiType.fromCode(null))
        assertTrue(SearchKindType.matches("11"))
        assertFalse(SearchKindType.matches("1"))
    }
}
