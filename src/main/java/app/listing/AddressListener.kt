package app.listing

import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** The coordinates GeoCoderAddressApiService found for an address, or the failed request. */
interface AddressListener {
    fun onAddressFound(lat: String, lon: String)
    fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?): Boolean
}
