/*
 * Attaches a Japanese display label to each of the two sale types.
 */
package app.endpoints

enum class SaleType (val value: String) {
    ONE_BUILDING_CONDOMINIUM("一棟売りマンション"), APARTMENT_FOR_SALE("一棟売りアパート")
}
