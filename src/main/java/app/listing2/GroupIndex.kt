/*
 * Maps group names to lists of strings, with an enabled flag that starts true.
 */
package app.listing2

import java.util.ArrayList
import java.util.HashMap

class GroupIndex {
    var enabled = true
    var groups: HashMap<String, ArrayList<String>> = HashMap()
}
