package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/** A parsed page of a list API with its total hit count and raw answer, or the failed result. */
interface ResultCallback3<T> {
    fun onSuccess(items: T?, total: Int?, rawJson: JSONObject?)
    fun onError(result: OkHttpCommonManager.Result?)
}
