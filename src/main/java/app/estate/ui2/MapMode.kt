/*
 * Declares four map display modes, with no fields or behavior.
 */
package app.estate.ui2

/**
 * 地図表示モード。
 */
enum class MapMode {
    LINE_NEAR_ME,
    LINE_OTHER,
    PRICE_COLUMN,
    PRICE_CIRCLE
}
