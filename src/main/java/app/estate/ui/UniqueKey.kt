package app.estate.ui

/**
 * The server id of the saved condition, or an empty string when it has none.
 */
fun ConditionsHolder.uniqueKey(): String = conditions.cityName.orEmpty()
