package app.listing

import app.listing2.PropertyDetail
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** The new-apartment detail a request loaded, its absence, or the failed result. */
interface DetailViewListener {
    fun onDetailLoaded(request: ApiRequest, detail: PropertyDetail, isMapAvailable: Boolean)
    fun onDetailNotFound(request: ApiRequest, result: OkHttpCommonManager.Result?)
    fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?)
}
