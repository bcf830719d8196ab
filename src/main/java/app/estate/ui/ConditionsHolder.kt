package app.estate.ui

import app.listing2.SearchCondition

/**
 * 検索条件を保持するもの。
 */
class ConditionsHolder(val conditions: SearchCondition)
