package app.listing2

import java.util.ArrayList
import java.util.HashMap

class RequestState {
    /**
     * Nullable yet defaults to 0, so null differs from the default.
     */
    var priority: Int? = 0
    var items: List<FormNode> = ArrayList()
    var events: List<ListingSection> = ArrayList()
    var headers: Map<String, String> = HashMap()
    var params: Map<String, String> = HashMap()
}
