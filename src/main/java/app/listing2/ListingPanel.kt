/*
 * Holds display state for a listing panel, including text for each category. The three lookup
 * methods choose among nine text fields by EstateCategory, and views and maps are kept alongside
 * them.
 */
package app.listing2

import android.view.View
import app.endpoints.EstateCategory

class ListingPanel {
    var isVisible = false
    var checked = false
    var keyword: String? = ""
    /**
     * Defaults to 99, while pageNumber below is kept as text starting at "1".
     */
    var maxItems = 99
    var pageNumber = "1"
    var caption: String = ""

    val kinds = arrayListOf<EstateCategory>()
    /**
     * Reads the field at call time, so NEW_APARTMENT and RENTAL each get their own title and every
     * other category falls back to defaultTitle.
     */
    fun titleFor(kind: EstateCategory) = when (kind) {
        EstateCategory.NEW_APARTMENT -> newApartmentTitle
        EstateCategory.RENTAL -> rentalTitle
        else -> defaultTitle
    }
    fun hintFor(kind: EstateCategory) = when (kind) {
        EstateCategory.NEW_APARTMENT -> newApartmentHint
        EstateCategory.RENTAL -> rentalHint
        else -> defaultHint
    }
    fun footerFor(kind: EstateCategory) = when (kind) {
        EstateCategory.NEW_APARTMENT -> newApartmentFooter
        EstateCategory.RENTAL -> rentalFooter
        else -> defaultFooter
    }

    var rentalTitle = ""; var newApartmentTitle = ""; var defaultTitle = ""
    var rentalHint = ""; var newApartmentHint = ""; var defaultHint = ""
    var rentalFooter = ""; var newApartmentFooter = ""; var defaultFooter = ""

    var anchorView: View? = null; var panelView: View? = null
    var heading = ""; var subtitle = ""; var sortKey = ""

    /**
     * LinkedHashMap keeps its entries in insertion order when iterated.
     */
    val attributes = LinkedHashMap<String, String>()

    var label = ""; var selected = LinkedHashMap<String, String>()

    var filterText = ""; var extras: LinkedHashMap<String, String> = LinkedHashMap()
    private var unusedY: String = ""; private var unusedZ: String = ""; private var unusedA: String = ""


}
