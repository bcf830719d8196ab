package app.listing2

data class GeoValueObject(
  var governmentCode: String = "",
  var name: String = "",
  var prefixName: String = "",
  var count: String = "0",
  var oazas: List<OazaValueObject> = emptyList()
) {
  /** Returns a copy whose oaza list holds copies of this object's oazas. */
  fun deepCopy(): GeoValueObject {
    val copy = GeoValueObject()
    copy.governmentCode = governmentCode
    copy.name = name
    copy.prefixName = prefixName
    copy.count = count
    // Each oaza goes through its own deepCopy into a new list, so the copy never shares this list.
    copy.oazas = oazas.map { it.duplicate() }.toMutableList()
    return copy
  }
}
