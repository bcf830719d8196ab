/*
 * Collects a place's surroundings: route, school district, reviews and nearby facilities grouped
 * by genre; facilities default to an empty list, the rest to null.
 */
package aireport

data class SurroundingContext(
    val route: AIReportRentRoute? = null,
    val schoolDistrictContext: SchoolDistrictContextValueObject? = null,
    val aroundFacilities: List<AroundGenre> = emptyList(),
    val reviewContext: ReviewContextValueObject? = null,
) {
    data class AroundGenre(
        val genreCode: String,
        val genreGroupCode: String?,
        val genreGroupName: String?,
        val genreName: String,
        val itemCount: Int,
        val items: List<AroundItem>,
    ) {
        /**
         * coordinates is kept as one String, not as parsed numbers.
         */
        data class AroundItem(
            val coordinates: String,
            val distance: Double,
            val name: String,
            val walkMinutes: Double,
        )
    }
}
