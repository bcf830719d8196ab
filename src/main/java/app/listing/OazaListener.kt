package app.listing

import app.listing2.GeoValueObject
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager

/** The cities with their oazas (town names) from OazaApiService, or the failed result. */
interface OazaListener {
    fun onResult(geos: List<GeoValueObject>)
    fun onError(result: OkHttpCommonManager.Result?)
}
