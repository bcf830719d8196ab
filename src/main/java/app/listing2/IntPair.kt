/*
 * Holds two read-only Ints fixed at 1 and 2.
 */
package app.listing2

class IntPair {
    val primaryValue: Int = 1
    val secondaryValue: Int = 2
}
