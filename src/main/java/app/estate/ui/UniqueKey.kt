package app.estate.ui

/**
 * The key the saved condition is stored under (its save name, kept in keyword), or an empty
 * string when it has none.
 */
fun ConditionsHolder.uniqueKey(): String = conditions.keyword
