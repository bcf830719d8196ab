/*
 * Refreshes the stored oaza code and name pairs. It asks OazaApiService for the oazas of the given
 * cities, keeps only those whose codes appear in the supplied oaza list, and saves them through
 * OazaSharedPreferences. hasAllOazaKeys checks whether every key already has a stored name. Both
 * the request and the result handling are started through launchMain.
 */
package app.util2

import android.content.Context
import app.endpoints.EstateType
import app.extensions.launchMain
import app.listing.OazaListener
import app.listing2.GeoValueObject
import app.listing2.OazaValueObject
import app.search3.OazaApiService
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria

object OazaUtils {
    fun requestUpdateOazasFromCity(context: Context?, cities: List<Cities>?, oazas: List<OazaValueObject>?, searchKey: String?, onSaveFinished: (() -> Unit)) {
        context ?: return
        // A null context or empty cities or oazas returns at once, and onSaveFinished is not
        // called.
        if (cities.isNullOrEmpty() || oazas.isNullOrEmpty()) return
        launchMain {
            val manager = OazaApiService(context, object: OazaListener {
                override fun onResult(geos: List<GeoValueObject>) {
                    launchMain {
                        // Holds the requested oaza codes joined by commas. Each returned oaza is
                        // kept if its code occurs in this string.
                        val codes = oazas.joinToString(",") {it.governmentCode}
                        val codes2 = ArrayList<String>()
                        val srcCodes2 = ArrayList<Pair<String, String>>()
                        for (geo in geos) {
                            geo.oazas.forEach {
                                oaza -> if (codes.contains(oaza.governmentCode)) {
                                // Each match adds to both lists, so codes2 and srcCodes2 stay
                                // index-aligned. A code returned under several geos is added once
                                // per occurrence.
                                codes2.add(oaza.governmentCode)
                                srcCodes2.add(oaza.governmentAndName)
                            }
                            }
                        }
                        // update Code Name List
                        OazaSharedPreferences.saveCodeNames(context, codes2, srcCodes2, onSaveFinished)
                    }
                }
                // Errors are ignored, so onSaveFinished does not run when the request fails.
                override fun onError(result: OkHttpCommonManager.Result?) {}
            })
            // Only the cities and the search kind derived from searchKey vary. Every other
            // criterion is passed empty or default.
            manager.requestOazas(cities.toMutableList(), ArrayList(), OtherCriteria(), ArrayList(), "", EstateType.getSearchKind(searchKey), false)
        }
    }

    /**
     * Stops at the first key with no stored name. An empty list returns true.
     */
    fun hasAllOazaKeys(context: Context, listKey: List<String>): Boolean {
        for (i in listKey.indices) {
            if (OazaSharedPreferences.loadCodeName(context, listKey[i]) == null) {
                return false
            }
        }
        return true
    }
}
