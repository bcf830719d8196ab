package aireport

/**
 * 遷移コンテキストの値オブジェクト
 */
data class TransitionContextValueObject(
    val priceDifference: PriceDifference? = null,
    val histories: List<HistoryItem>? = null
)
