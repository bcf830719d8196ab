/*
 * Holds scores keyed by name in a TreeMap, so iteration follows sorted key order.
 */
package app.listing2

import java.util.TreeMap

class ScoreBoard {
    var active: Boolean = false
    var limit: Int = 0
    var scores: MutableMap<String, Int> = TreeMap()
}
