/*
 * Calls the my-alert endpoint to fetch, create, update or delete a logged-in user's saved alert
 * conditions, and reports each outcome to a ConditionListener. Each public method first runs local
 * checks that can fail or succeed at once without a request. It then records the operation in
 * state, stores the listener, and on an IO coroutine builds a RequestParam with the endpoint URL,
 * bearer header, timeouts and callback before passing it to okHttpManager. Replies reach
 * parseResponse and errors reach handleError, and both forward to the most recently stored
 * listener, so a second call made before the first returns also takes the first reply.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.alert.json.AlertJsonMapper
import app.alert.json.JsonHelper
import app.endpoints.ApiUrls
import app.extensions.launchIo
import app.listing.ConditionListener
import app.listing2.SearchCondition
import app.realestate.core.CrashReporter
import app.search4.NoticeTexts
import app.util2.ApiParamBuilder
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest.ShowErrorType
import jp.co.weltalin.android.realestate.managers.ApiRequestManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.CallbackType
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.RequestParam
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager.Result
import org.json.JSONException
import org.json.JSONObject

// マイアラート
class MyAlertApiService(context: Context) : ApiRequestManager(context) {

    /**
     * Written just before each request is launched; parseResponse branches on it, though every
     * branch forwards the JSON to onSuccess in the same way.
     */
    private var state: Int = STATE_ADD
    /**
     * Shared by all four operations and overwritten by each call; it stays null until a request
     * gets past its local checks.
     */
    private var listener: ConditionListener? = null

    /**
     * Network errors show a popup with the shared network-error text, and responses are delivered
     * as JSON on a worker thread.
     */
    init {
        showErrorType = ShowErrorType.SHOW_POPUP_DIALOG
        dialogMessage = NoticeTexts.networkError
        callBackType = CallbackType.CALLBACK_JSON_WORKER_THREAD
    }

    /**
     * Also used as params.requestName for every request this class sends.
     */
    override fun getApiName(): String {
        return MyAlertApiService::class.java.simpleName
    }

    /**
     * The json may be null, and nothing is delivered if no listener has been stored yet.
     */
    override fun parseResponse(json: JSONObject?) {
        when (state) {
            STATE_GET, STATE_ADD, STATE_PUT -> {
                listener?.onSuccess(json)
            }
            STATE_DELETE -> {
                listener?.onSuccess(json)
            }
        }
    }

    /**
     * Passes the network Result through unchanged; local check failures in this class call
     * onFailure(null) instead, which lets a listener tell the two apart.
     */
    override fun handleError(errorResult: Result?) {
        listener?.onFailure(errorResult)
    }

    // ログインしていない場合
    private fun failOnNotRegistered(listener: ConditionListener): Boolean {
        // Notifies failure before returning true, so callers only need to return; state and
        // listener are left untouched.
        if (!LoginManager.isLoggedIn()) {
            listener.onFailure(null)
            return true
        }
        return false
    }

    // マイアラート取得
    fun getAlertCondition(listener: ConditionListener) {
        if (failOnNotRegistered(listener)) return
        state = STATE_GET
        this.listener = listener
        // The URL, token and request are all built inside the coroutine, so the access token is
        // read off the calling thread.
        launchIo {
            val params = RequestParam()
            val kvs = HashMap<String, String>()
            val endpoint = ApiUrls.MY_ALERT_API_URL.findEndpoint()
            kvs["url"] = endpoint.url
            kvs["appid"] = endpoint.appId
            // The base URL and appid go in as the "url" and "appid" map entries, and
            // ApiParamBuilder combines them into the final request URL.
            params.url = ApiParamBuilder.buildUrlWithParams(kvs)
            params.requestName = getApiName()
            // Each inner array holds header names and values in alternating order.
            params.headers = arrayOf(arrayOf("Authorization", "Bearer " + LoginManager.loadAccessTokenSync()))
            params.callbackType = CallbackType.CALLBACK_JSON
            params.listener = createCallback()
            params.retryParam = timeoutSettings
            params.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.get(params)
        }
    }

    // マイアラート新規登録
    fun addAlertCondition(listener: ConditionListener, conditions: List<SearchCondition>) {
        if (failOnNotRegistered(listener)) return
        // Registration is refused unless isPushAllEnabled is exactly true; a null at any step of
        // the chain counts as disabled.
        if ((context?.applicationContext as IntentManager).realEstateManager?.cityStore?.isPushAllEnabled != true) { // push無効化の場合、登録できない。
            listener.onFailure(null)
            return
        }
        state = STATE_ADD
        this.listener = listener
        var data = JSONObject()
        try {
            // If building the body throws, failure is reported and no request is sent, although
            // state and listener have already been replaced.
            data = AlertJsonMapper.buildDeliveryJson(conditions, context)
        } catch (e: JSONException) {
            listener.onFailure(null)
            return
        }
        launchIo {
            val params = RequestParam()
            val kvs = HashMap<String, String>()
            val endpoint = ApiUrls.MY_ALERT_API_URL.findEndpoint()
            kvs["url"] = endpoint.url
            kvs["appid"] = endpoint.appId
            params.url = ApiParamBuilder.buildUrlWithParams(kvs)
            params.requestName = getApiName()
            // The first element is the media type and the second is the serialized body.
            params.bodies = arrayOf("application/json; charset=utf-8", data.toString())
            params.headers = arrayOf(arrayOf("Content-Type", "application/json", "Authorization", "Bearer " + LoginManager.loadAccessTokenSync()))
            params.callbackType = CallbackType.CALLBACK_JSON
            params.retryParam = timeoutSettings
            params.listener = createCallback()
            params.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.post(params)
        }
    }

    // マイアラート更新登録
    fun putAlertCondition(listener: ConditionListener, results: List<Map<String, String>>) {
        if (failOnNotRegistered(listener)) return
        val manager = context?.applicationContext as IntentManager
        if (manager.realEstateManager?.cityStore?.isPushAllEnabled != true) { // push無効化の場合、登録できない。
            listener.onFailure(null)
            return
        }
        // An alert code of "0" means no alert is registered yet, so there is nothing to update.
        val alertId = SearchConditionUtil.getMyAlertCode(manager)
        // 登録していない場合はそのまま戻す
        if (StringUtils.Formatter.isEqual(alertId, "0")) {
            // Reported as success with a null body, without any request and without changing state
            // or listener.
            listener.onSuccess(null)  // not failure
            return
        }
        state = STATE_PUT
        this.listener = listener
        var parameter = JSONObject()
        try {
            // The update body is built from the key/value maps, not from SearchCondition objects
            // as in addAlertCondition.
            parameter = AlertJsonMapper.buildAlertParamsJson(results, context)
        } catch (e: JSONException) {
            listener.onFailure(null)
            return
        }
        launchIo {
            val params = RequestParam()
            val kvs = HashMap<String, String>()
            val endpoint = ApiUrls.MY_ALERT_API_URL.findEndpoint()
            kvs["url"] = endpoint.url
            kvs["appid"] = endpoint.appId
            params.url = ApiParamBuilder.buildUrlWithParams(kvs)
            params.requestName = getApiName()
            params.bodies = arrayOf("application/json; charset=utf-8", parameter.toString())
            params.headers = arrayOf(arrayOf("Content-Type", "application/json", "Authorization", "Bearer " + LoginManager.loadAccessTokenSync()))
            params.callbackType = CallbackType.CALLBACK_JSON
            params.retryParam = timeoutSettings
            params.listener = createCallback()
            params.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.put(params)
        }
    }

    // マイアラート削除
    fun deleteAlertCondition(listener: ConditionListener, conditions: List<String>) {
        if (failOnNotRegistered(listener)) return
        state = STATE_DELETE
        this.listener = listener
        var data = JSONObject()
        try {
            data = AlertJsonMapper.buildAlertListJson(conditions)
            // Rejects the delete when the first entry of "alerts" is empty or null. If the array
            // has no entry at index 0, getString throws, and the catch below reports that failure.
            if (TextUtils.isEmpty(JsonHelper.optArray(data, "alerts").getString(0) ?: "")) {
                CrashReporter.recordMessage("必要な情報が足りません. alertId:empty")
                listener.onFailure(null)
                return
            }
        } catch (e: Exception) {
            CrashReporter.recordMessage("Alert削除用Json構築時のエラー")
            listener.onFailure(null)
            return
        }
        launchIo {
            val params = RequestParam()
            val kvs = HashMap<String, String>()
            val endpoint = ApiUrls.MY_ALERT_API_URL.findEndpoint()
            kvs["url"] = endpoint.url
            kvs["appid"] = endpoint.appId
            params.url = ApiParamBuilder.buildUrlWithParams(kvs)
            params.requestName = getApiName()
            params.bodies = arrayOf("application/json; charset=utf-8", data.toString())
            params.headers = arrayOf(arrayOf("Content-Type", "application/json", "Authorization", "Bearer " + LoginManager.loadAccessTokenSync()))
            // Uses CALLBACK_NOBODY_THREAD, while the other three requests use CALLBACK_JSON.
            params.callbackType = CallbackType.CALLBACK_NOBODY_THREAD
            params.retryParam = timeoutSettings
            params.listener = createCallback()
            params.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.delete(params)
        }
    }
    /**
     * The states are private to this class; only the in-flight operation is tracked, never a
     * queue.
     */
    companion object {
        private const val STATE_GET = 0
        private const val STATE_ADD = 1
        private const val STATE_PUT = 2
        private const val STATE_DELETE = 3
    }

}
