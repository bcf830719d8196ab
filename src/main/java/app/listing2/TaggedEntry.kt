/*
 * Holds a key, value and label together with a list of tags.
 */
package app.listing2

import java.util.ArrayList

class TaggedEntry {
    var key = ""
    var value = ""
    var label = ""
    var tags: List<String> = ArrayList()
}
