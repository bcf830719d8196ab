/*
 * Function object that turns a used-listing result into a display item through
 * EstateMapper.toEstateInfo, for use in sequence mapping.
 */
package app.estate.search

import app.estate.ui.PropertyItem
import app.listing2.SearchResultItem
import app.util2.EstateMapper
import app.util2.toEstateInfo

internal object UsedItemConverter : (SearchResultItem) -> PropertyItem {
    override fun invoke(it: SearchResultItem): PropertyItem {
        return EstateMapper.toEstateInfo(it)
    }
}
