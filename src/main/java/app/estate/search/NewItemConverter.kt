package app.estate.search

import app.estate.ui.PropertyItem
import app.listing2.SearchResultItem
import app.util2.EstateMapper
import app.util2.toEstateInfo

/**
 * Converts a new listing item into an estate info item.
 */
internal object NewItemConverter : (SearchResultItem) -> PropertyItem {
    /**
     * Same mapping as UsedItemConverter, applied to new-listing items.
     */
    override fun invoke(it: SearchResultItem): PropertyItem {
        return EstateMapper.toEstateInfo(it)
    }
}
