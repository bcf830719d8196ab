package app.estate.ui

/**
 * Falls back to an empty string when key() returns null.
 */
fun ConditionsHolder.uniqueKey(): String = conditions.key().orEmpty()
