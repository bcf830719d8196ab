package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities

/** The cities NearByApiService found around the given ones, or the failed result. */
interface NearByListener {
    fun onResult(cities: List<Cities>)
    fun onError(result: OkHttpCommonManager.Result?)
}
