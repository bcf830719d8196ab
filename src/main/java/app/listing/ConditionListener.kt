package app.listing

import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/** The answer of an API request: the parsed body, or the failed result. */
interface ConditionListener {
    fun onSuccess(response: JSONObject?)
    fun onFailure(error: OkHttpCommonManager.Result?)
}
