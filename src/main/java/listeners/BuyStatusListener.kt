package listeners

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/** The raw answer of the buy status API, or the failed result. */
interface BuyStatusListener {
    fun onSuccess(json: JSONObject?)
    fun onError(result: OkHttpCommonManager.Result?)
}
