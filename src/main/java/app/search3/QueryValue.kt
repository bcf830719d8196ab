/*
 * Pairs a list of query strings with a list of keywords.
 */
package app.search3

data class QueryValue(
    val queryList: List<String>,
    val keywordList: List<String>
)
