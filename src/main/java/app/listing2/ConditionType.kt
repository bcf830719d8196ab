package app.listing2

import app.endpoints.EstateCategory

/**
 * The estate category a saved search condition is for, from its article kind; null when unknown.
 */
fun getConditionType(condition: SearchCondition): EstateCategory? = EstateCategory.fromCode(condition.articleKind.code)
