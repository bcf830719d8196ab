/*
 * Maps a result-header code to an area status, with unmatched codes becoming UNKNOWN.
 */
package app.area

/**
 * 通信結果ヘッダーから判定したエリア状態
 */
enum class AreaType(val code: Int) {
    AVAILABLE(0),
    UNKNOWN(-1);

    companion object {
        fun fromCode(code: Int): AreaType = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
