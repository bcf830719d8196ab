/*
 * Bundles a request's nullable priority, FormNode items, ListingSection events, and header and
 * parameter maps; all collections start empty.
 */
package app.listing2

import java.util.ArrayList
import java.util.HashMap

class RequestState {
    var priority: Int? = 0
    var items: MutableList<FormNode> = ArrayList()
    var events: MutableList<ListingSection> = ArrayList()
    var headers: MutableMap<String, String> = HashMap()
    var params: MutableMap<String, String> = HashMap()
}
