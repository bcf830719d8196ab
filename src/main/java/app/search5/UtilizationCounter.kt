/*
 * Holds twelve maps from String keys to Int counts, one per search field, each defaulting to an
 * empty mutable map. They are typed as read-only Map.
 */
package app.search5

data class UtilizationCounter(
  val conditions: Map<String, Int> = mutableMapOf(),
  val query: Map<String, Int> = mutableMapOf(),
  val keywords: Map<String, Int> = mutableMapOf(),
  val priceFrom: Map<String, Int> = mutableMapOf(),
  val priceTo: Map<String, Int> = mutableMapOf(),
  val layouts: Map<String, Int> = mutableMapOf(),
  val walking: Map<String, Int> = mutableMapOf(),
  val ages: Map<String, Int> = mutableMapOf(),
  val prefectures: Map<String, Int> = mutableMapOf(),
  val cities: Map<String, Int> = mutableMapOf(),
  val stations: Map<String, Int> = mutableMapOf(),
  val searchKind: Map<String, Int> = mutableMapOf(),
)
