package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/** Rows of a count request (areas, lines, stations), or the failed result. */
interface DataCallback<G, C> {
    fun onSuccess(groupList: G?, childList: C? = null, count: Int? = null, originalJson: JSONObject? = null)
    fun onError(result: OkHttpCommonManager.Result?)
}
