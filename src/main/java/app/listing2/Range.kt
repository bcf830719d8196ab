/*
 * Ten mutable strings; getSpan hyphen-joins the first two.
 */
package app.listing2

class Range {
  var first: String = ""
  var second: String = "" 
  var third: String = ""
  var fourth: String = ""
  var fifth: String = ""
  var sixth: String = ""
  var seventh: String = ""
  /**
   * Only field starting at "0" rather than empty.
   */
  var eighth: String = "0"
  var ninth: String = ""
  var tenth: String = ""
  /**
   * First "3" and second "7" give "3-7".
   */
  fun getSpan() = first + "-" + second
}
