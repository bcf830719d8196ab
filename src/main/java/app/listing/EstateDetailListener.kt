package app.listing

import app.listing2.PropertyListing
import app.search3.EstateDetailsApiService
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/**
 * Receives what an EstateDetailsApiService request brings back. Each call passes the service that
 * made it, so one listener can tell several requests apart.
 */
interface EstateDetailListener {
    fun onEstateLoaded(handle: EstateDetailsApiService, listing: PropertyListing?) {}

    fun onNoTypeCode(handle: EstateDetailsApiService, listing: PropertyListing?) {}

    fun onError(handle: EstateDetailsApiService, result: OkHttpCommonManager.Result) {}
}
