package app.endpoints

/**
 * 検索対象フィールド種別
 */
enum class SearchField(private val code: String) {

    /**
     * Codes run 0 to 3 in declaration order and stay private.
     */
    NORMAL("0"),

    // 価格
    PRICE("1"),

    // 住所
    ADDRESS("2"),

    // 会社名
    COMPANY_NAME("3")
}
