/*
 * Immutable bundle pairing a SearchCondition with its title, image resource and EstateCategory.
 */
package app.listing2

import app.endpoints.EstateCategory

data class ThemeValueObject(
    val condition: SearchCondition,
    val title: String,
    val imageResource: Int,
    val estateKindType: EstateCategory,
)
