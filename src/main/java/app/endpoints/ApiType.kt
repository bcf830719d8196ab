/*
 * Maps a property-kind code to an API group, each with a string kind and a display label; the
 * three companion aliases all delegate to fromKind.
 */
package app.endpoints

enum class ApiType(val kind: String, val textLabel: String) {
    NEW_API("1", "新築マンションAPI"),
    USED_API("2", "売買API"),
    RENTAL_API("3", "賃貸一覧API"),
    RENTAL_DETAILS_API("5", "賃貸詳細API"),
    RENTAL_STATS_API("6", "家賃相場検索API"),
    COMMON_API("9", "共通API");

    companion object {
        fun fromCode(estateKind: String?): ApiType = fromKind(estateKind)
        fun findByCode(estateKind: String?): ApiType = fromKind(estateKind)
        fun getKind(estateKind: String?): ApiType = fromKind(estateKind)

        /**
         * Resolves the code through EstateType, then sends new apartments to NEW_API, rentals to
         * RENTAL_API and the five sale kinds to USED_API; any other result becomes COMMON_API, so
         * RENTAL_DETAILS_API and RENTAL_STATS_API are never returned here.
         */
        fun fromKind(argEstateKind: String?): ApiType {
            return when (EstateType.fromCode(argEstateKind)) {
                EstateType.NEW_APARTMENT -> NEW_API
                EstateType.RENTAL -> RENTAL_API
                EstateType.NEW_HOUSE -> USED_API
                EstateType.LAND_SELL -> USED_API
                EstateType.USED_APARTMENT, EstateType.USED_HOUSE, EstateType.LAND -> USED_API

                else -> COMMON_API
            }
        }
    }
}
