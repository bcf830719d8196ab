/*
 * Two mutable integers starting at zero and a flag starting false.
 */
package app.listing2

class Counters {
  var first: Int = 0
  var second: Int = 0
  var flag: Boolean = false
}
