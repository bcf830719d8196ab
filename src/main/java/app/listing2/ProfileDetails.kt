/*
 * Mutable holder of fourteen strings defaulting to empty; all are nullable except the third and
 * fourth.
 */
package app.listing2

class ProfileDetails {
  var firstValue:String? = ""
  var secondValue: String? = ""
  /**
   * Never null, so reads need no null check.
   */
  var thirdValue: String = ""
  var fourthValue: String = ""
  var fifthValue: String? = ""
  var sixthValue: String? = ""
  var seventhValue: String? = ""
  var eighthValue: String? = ""
  var ninthValue: String? = ""
  var tenthValue: String? = ""
  var eleventhValue: String? = ""
  var twelfthValue: String? = ""
  var thirteenthValue: String? = ""
  var fourteenthValue: String? = ""
}
