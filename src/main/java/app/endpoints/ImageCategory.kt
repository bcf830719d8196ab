/*
 * Image categories with two-digit string codes, kept as strings so the leading zero survives;
 * OTHER uses "81" rather than following on.
 */
package app.endpoints

enum class ImageCategory(val code: String, val imageName: String) {
    APPEARANCE("01", "外観・現況"),
    ROOMLAYOUT("02", "間取り図・図面"),
    EQUIPMENT("03", "共用部・設備施設"),
    INTERIOR("04", "専有部・室内写真"),
    ENVIRONMENT("05", "周辺環境"),

    OTHER("81", "その他")
}
