/*
 * Holds a name, a count, a string history list and ListingPanel lists keyed by string.
 */
package app.listing2

import java.util.ArrayList
import java.util.HashMap

class SessionHistory {
    var count = 0

    val history = ArrayList<String>()

    var sessions = HashMap<String, ArrayList<ListingPanel>>()

    var name = ""
}
