/*
 * Mutable holder of four strings, each defaulting to empty.
 */
package app.listing2

class NameSet {
  var first: String = ""
  var second: String = ""
  var third: String = ""
  var fourth: String = ""
}
