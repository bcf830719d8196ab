/*
 * Names the listing categories as bare constants with no attached values, so only their names and
 * ordinals tell them apart.
 */
package app.endpoints

enum class ListingCategory {
    RENTAL,
    RENTAL_STRUCTURE,
    RENTAL_HISTORY,
    USED_APART_NAYOSE,
    DETAILS_BUYBUY,
    DETAILS_BUYBUY_HISTORY,
    USED,
    NEW_APART,
    NEW_APART_NEARBY_LATLON,
    NEW_APART_NEARBY_GEO,
    NEW_APART_AFFINITY,
    NEW_APART_READ,
    NEW_APART_SAKIDORI
}
