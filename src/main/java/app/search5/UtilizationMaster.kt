/*
 * Holds three String-to-String maps for city, line and station names, empty by default.
 */
package app.search5

data class UtilizationMaster(
  val cityName: Map<String, String> = mutableMapOf(),
  val lineName: Map<String, String> = mutableMapOf(),
  val stationName: Map<String, String> = mutableMapOf(),
)
