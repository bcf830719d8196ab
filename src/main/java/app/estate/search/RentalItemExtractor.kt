package app.estate.search

import app.estate.ui.PropertyItem
import app.listing2.OrderDraft

/**
 * Converts a rental [OrderDraft] into an estate info item.
 */
internal object RentalItemExtractor : (OrderDraft) -> PropertyItem {
    /**
     * Same as calling build() directly; the object form fits sequence map calls.
     */
    override fun invoke(it: OrderDraft): PropertyItem {
        return it.build()
    }
}
