package app.estate.search

import app.estate.ui.PropertyItem
import app.listing2.PropertySummary

/**
 * Converts a rental [PropertySummary] into an estate info item.
 */
internal object RentalItemExtractor : (PropertySummary) -> PropertyItem {
    /**
     * Same as calling build() directly; the object form fits sequence map calls.
     */
    override fun invoke(it: PropertySummary): PropertyItem {
        return it.build()
    }
}
