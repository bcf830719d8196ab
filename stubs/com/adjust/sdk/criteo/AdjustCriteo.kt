// Stand-in for the Adjust Criteo plugin (com.adjust.sdk.criteo), which no registry serves. Ad
// attribution is not rebuilt: the calls that AdjustTracker makes are accepted and add nothing to
// the event.
package com.adjust.sdk.criteo

import android.net.Uri
import com.adjust.sdk.AdjustEvent

class CriteoProduct(val price: Float, val quantity: Int, val productId: String)

object AdjustCriteo {
    private var partnerId: String? = null

    @JvmStatic
    fun injectPartnerIdIntoCriteoEvents(partnerId: String) {
        this.partnerId = partnerId
    }

    @JvmStatic
    fun injectCartIntoEvent(event: AdjustEvent, products: List<CriteoProduct>) {}

    @JvmStatic
    fun injectTransactionConfirmedIntoEvent(event: AdjustEvent, products: List<CriteoProduct>, transactionId: String, customerId: String) {}

    @JvmStatic
    fun injectViewProductIntoEvent(event: AdjustEvent, productId: String) {}

    @JvmStatic
    fun injectDeeplinkIntoEvent(event: AdjustEvent, uri: Uri?) {}
}
