package app.util2

import android.content.Context
import app.endpoints.EstateCategory
import jp.co.weltalin.android.realestate.R

/**
 * A null kind and any category not listed return -1 instead of a resource color. As an ARGB int,
 * -1 is opaque white.
 */
object EstateKindColors {

    /**
     * Get the Background Color for the header of a condition.
     *
     * @param estateKindType Estate kind type.
     * @return Background Color, or -1 for an unknown kind.
     */
    fun headerBackgroundColor(context: Context, estateKindType: EstateCategory?): Int {
        return when (estateKindType) {
            EstateCategory.NEW_APARTMENT -> context.getColor(R.color.kodawari_view_condition_header_new_mansion_background_color)
            EstateCategory.USED_APARTMENT -> context.getColor(R.color.kodawari_view_condition_header_used_mansion_background_color)
            EstateCategory.RENTAL -> context.getColor(R.color.kodawari_view_condition_header_rent_background_color)
            EstateCategory.NEW_HOUSE -> context.getColor(R.color.kodawari_view_condition_header_new_house_background_color)
            EstateCategory.USED_HOUSE -> context.getColor(R.color.kodawari_view_condition_header_used_house_background_color)
            EstateCategory.LAND -> context.getColor(R.color.kodawari_view_condition_header_land_background_color)
            else -> -1
        }
    }

    /**
     * Get the Color of the icon in the header.
     *
     * @param estateKindType Estate kind type.
     * @return Icon color, or -1 for an unknown kind.
     */
    fun iconColor(context: Context, estateKindType: EstateCategory?): Int {
        // Uses the same mapping and the same -1 result as headerBackgroundColor, so a new category
        // belongs in both.
        return when (estateKindType) {
            EstateCategory.NEW_APARTMENT -> context.getColor(R.color.kodawari_icon_header_new_mansion_color)
            EstateCategory.USED_APARTMENT -> context.getColor(R.color.kodawari_icon_header_used_mansion_color)
            EstateCategory.RENTAL -> context.getColor(R.color.kodawari_icon_header_rent_color)
            EstateCategory.NEW_HOUSE -> context.getColor(R.color.kodawari_icon_header_new_house_color)
            EstateCategory.USED_HOUSE -> context.getColor(R.color.kodawari_icon_header_used_house_color)
            EstateCategory.LAND -> context.getColor(R.color.kodawari_icon_header_land_color)
            else -> -1
        }
    }
}
