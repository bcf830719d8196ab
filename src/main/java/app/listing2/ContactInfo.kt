/*
 * Mutable holder of nine nullable strings, each starting as an empty string rather than null.
 */
package app.listing2

class ContactInfo {
  var firstValue: String? = ""
  var secondValue: String? = ""
  var thirdValue: String? = ""
  var fourthValue: String? = ""
  var fifthValue: String? = ""
  var sixthValue: String? = ""
  var seventhValue: String? = ""
  var eighthValue: String? = ""
  var ninthValue: String? = ""
}
