package app.listing

/** Taps in the keyword history list. */
interface KeywordHistoryListener {
    fun onKeywordSelected()
    fun onHistoryCleared()
}
