/*
 * Pairs the server's total hit count with one page of parsed items.
 */
package app.estate.search

data class PageItems<out T>(
    val total: Int,
    val items: List<T>
)
