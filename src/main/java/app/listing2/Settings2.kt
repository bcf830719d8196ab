/*
 * Mutable holder of six empty strings, a count string starting at "0" and an empty PackageManifest
 * list.
 */
package app.listing2

class Settings2 {
  var first: String = ""
  var second: String = ""
  var third: String = ""
  var items: MutableList<PackageManifest> = mutableListOf<PackageManifest>()
  var count: String = "0"
  var fourth: String = ""
  var fifth: String = ""
  var sixth: String = ""
}
