/*
 * Mutable holder for a section's label, listing values and optional criteria field.
 */
package app.estate.ui

import app.endpoints.CriteriaField

class SectionState {
    var items: MutableList<ListingValue> = mutableListOf()
    var detailInfo: CriteriaField? = null
    var label: String = ""
}
