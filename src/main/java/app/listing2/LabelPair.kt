/*
 * Mutable holder of three strings, each defaulting to empty.
 */
package app.listing2

class LabelPair {
  var first: String = ""
  var second: String = ""
  var third: String = ""
}
