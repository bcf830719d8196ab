/*
 * Starts a property-ID address search by creating a fresh AddressSearch for each call, using the
 * stored context and listener.
 */
package app.search3

import android.content.Context
import app.altador.api.AddressSearch
import app.listing.PropertyListener
import aireport.AIReportValueObject

class PropertyAddressSearchFacade(private val mContext: Context,
                                  private val listener: PropertyListener<AIReportValueObject?>?) {
    fun searchByPropertyId(propertyId: String) {
        AddressSearch(mContext, listener).searchByPropertyId(propertyId)
    }
}
