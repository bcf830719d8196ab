/*
 * Loads, adds and deletes a logged-in user's saved search conditions on the MY_CONDITION_API_URL
 * server. fetchConditions uses the base class's fetchJson, addCondition posts the conditions as
 * JSON, and both delete paths send a JSON body with a DELETE request through sendRequest. Each
 * request's result reaches the single listener field through parseResponse or handleError. Each
 * call replaces that field, so only the most recent caller is notified.
 */
package app.search3

import android.content.Context
import app.alert.json.ConditionApiService
import app.endpoints.ApiUrls
import app.extensions.launchIo
import app.listing.ConditionListener
import app.listing2.SearchCondition
import app.search4.NoticeTexts
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.ApiRequestManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

// マイ条件の取得・登録・削除をするやつ
class MyConditionApiService(context: Context) : ApiRequestManager(context) {

    companion object {
        private val STATE_LOAD: Int = 1
        private val STATE_ADD: Int = 2
        private val STATE_DELETE: Int = 3
    }

    /**
     * Set by each operation before it sends; deleteConditionsSilently sets it to null, so that
     * result reaches no one.
     */
    private var listener: ConditionListener? = null
    private var state: Int = STATE_LOAD

    /**
     * Failures show the network error text in a popup dialog, and requests default to the
     * CALLBACK_JSON_WORKER_THREAD callback type.
     */
    init {
        setShowErrorTypeOf(ApiRequest.ShowErrorType.SHOW_POPUP_DIALOG)
        dialogMessage = NoticeTexts.networkError
        callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
    }

    override fun getApiName(): String = MyConditionApiService::class.java.simpleName

    override fun parseResponse(json: JSONObject?) {
        listener?.onSuccess(json)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener?.onFailure(result)
    }

    fun addCondition(
        listener: ConditionListener,
        conditions: MutableList<SearchCondition>
    ) {
        // When not logged in, failure is reported at once, and neither state nor the listener
        // field changes.
        if (!LoginManager.isLoggedIn()) {
            listener.onFailure(null)
            return
        }
        state = STATE_ADD
        this.listener = listener

        var jsonObj = JSONObject()

        // If conversion fails, onFailure(null) is called and nothing is sent.
        try {
            jsonObj = ConditionApiService.toApiConditions(conditions, context)
        } catch (exception: JSONException) {
            listener.onFailure(null)
            return
        }

        // The request is built inside launchIo. The URL carries appid, and the bearer token is
        // read when the block runs.
        launchIo {
            val param = OkHttpCommonManager.RequestParam()

            val urlParams: MutableMap<String, String> = HashMap()
            val serverUrlInfo = ApiUrls.MY_CONDITION_API_URL.resolve()
            urlParams["url"] = serverUrlInfo.url
            urlParams["appid"] = serverUrlInfo.appId

            param.url = ApiParamBuilder.buildUrlWithParams(urlParams)
            param.requestName = getApiName()
            // The media type comes first, then the JSON text.
            param.bodies = arrayOf("application/json; charset=utf-8", jsonObj.toString())
            // One inner array holds the Content-Type and Authorization headers with their values,
            // in order.
            param.headers = arrayOf<Array<String>>(
                arrayOf<String>(
                    "Content-Type",
                    "application/json",
                    "Authorization",
                    "Bearer " + LoginManager.loadAccessToken()
                )
            )

            // The timeout settings and the response callback come from the base class, so the
            // answer flows into parseResponse or handleError.
            param.retryParam = this@MyConditionApiService.timeoutSettings
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
            param.listener = this@MyConditionApiService.createCallback()
            param.cacheDir = context?.cacheDir?.absolutePath

            okHttpManager.post(param)
        }
    }

    fun deleteConditions(
        listener: ConditionListener,
        conditions: MutableList<SearchCondition>
    ) {
        // If conversion throws, rec stays null, and sendRequest then reports onFailure(null)
        // without sending anything.
        var rec: JSONObject? = null
        try {
            rec = ConditionApiService.toConditionsByKind(conditions)
        } catch (e: JSONException) {
            // ignore
        }

        sendRequest(listener, rec)
    }

    fun deleteConditionsSilently(conditions: MutableList<app.search.SearchCondition>) {
        // An empty list returns before any request, and the listener field is left unchanged.
        if (conditions.isEmpty()) return

        var rec: JSONObject? = null
        try {
            rec = ConditionApiService.toConditionsByArticleKind(conditions)

        } catch (e: JSONException) {
            //Ignore.
        }

        // No listener is passed, so the outcome is not reported to any caller.
        sendRequest(null, rec)
    }

    fun fetchConditions(listener: ConditionListener) {
        if (!LoginManager.isLoggedIn()) {
            listener.onFailure(null)
            return
        }

        state = STATE_LOAD
        this.listener = listener

        // Unlike the add and delete paths, loading also sends infoDiv=app.
        var urlParams: MutableMap<String, String> = HashMap()
        val serverUrlInfo = ApiUrls.MY_CONDITION_API_URL.resolve()
        urlParams["url"] = serverUrlInfo.url
        urlParams["infoDiv"] = "app"
        urlParams["appid"] = serverUrlInfo.appId

        val url: String = ApiParamBuilder.buildUrlWithParams(urlParams)
        // The login state is read again just after the check above, so it is normally true here.
        val isLogin = LoginManager.isLoggedIn()
        fetchJson(url, isLogin)
    }

    private fun sendRequest(
        listener: ConditionListener?,
        jsonObj: JSONObject?
    ) {
        // The state and listener are replaced before the null check, so a failed conversion still
        // overwrites the previous listener.
        state = STATE_DELETE
        this.listener = listener

        if (jsonObj == null) {
            listener?.onFailure(null)
            return
        }

        launchIo {
            val param = OkHttpCommonManager.RequestParam()

            val urlParams: MutableMap<String, String> = HashMap()
            val serverUrlInfo = ApiUrls.MY_CONDITION_API_URL.resolve()
            urlParams["url"] = serverUrlInfo.url
            urlParams["appid"] = serverUrlInfo.appId

            param.url = ApiParamBuilder.buildUrlWithParams(urlParams)
            param.requestName = getApiName()
            param.bodies = arrayOf("application/json; charset=utf-8", jsonObj.toString())
            param.headers = arrayOf<Array<String>>(
                arrayOf<String>(
                    "Content-Type",
                    "application/json",
                    "Authorization",
                    "Bearer " + LoginManager.loadAccessToken()
                )
            )

            param.retryParam = this@MyConditionApiService.timeoutSettings
            // Deletes use CALLBACK_NOBODY_THREAD, while addCondition uses the JSON callback type.
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_THREAD
            param.listener = this@MyConditionApiService.createCallback()
            param.cacheDir = context?.cacheDir?.absolutePath

            // The JSON body naming the conditions to remove is sent with the DELETE request.
            okHttpManager.delete(param)
        }
    }
}
