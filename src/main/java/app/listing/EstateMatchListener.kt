package app.listing

import app.estate.ui.PropertyItem
import app.listing2.SearchResultItem
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/**
 * The properties EstateCriteriaLabels found matching a property: sale listings, or rentals as list
 * items; origBid is the id of the property they were matched against.
 */
interface EstateMatchListener {
    fun onError(result: OkHttpCommonManager.Result?) {}
    fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {}
    fun onPropertyItems(list: List<PropertyItem>?, bid: String) {}
}
