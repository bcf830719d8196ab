/*
 * Sends add, delete and load requests for the user's favorites to one favorites endpoint and
 * reports each outcome to a ConditionListener. Each public method first stores its mode and
 * listener in shared fields, then builds and sends the request. Results return through handleError
 * or parseResponse, which both notify whichever listener was stored last. A second call started
 * before the first finishes therefore takes over the first call's result. Add and delete build the
 * request themselves inside launchMain, while load hands a URL to fetchJson.
 */
package app.search3

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.alert.json.FavoriteJson
import app.endpoints.ApiUrls
import app.extensions.launchMain
import app.listing.ConditionListener
import app.search.Favorite
import app.util2.ApiParamBuilder
import app.util2.FileUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.ApiRequestManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

class MyFavoriteApiService(context: Context) : ApiRequestManager(context) {

    companion object {
        private const val MODE_LOAD = 1
        private const val MODE_ADD = 2
        private const val MODE_DELETE = 3
    }

    /**
     * Replaced on every public call, and read with !! by handleError and parseResponse, so one of
     * the public methods must run before any response arrives.
     */
    private var serviceListener: ConditionListener? = null
    /**
     * Each public method sets this to the operation it is starting; it starts as MODE_LOAD.
     */
    private var mode = MODE_LOAD

    init {
        // Errors are not shown by the base class; callbacks arrive on a worker thread unless a
        // request overrides the callback type.
        setShowErrorTypeOf(ShowErrorType.NOT_SHOW)
        callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
    }

    override fun getApiName(): String {
        return MyFavoriteApiService::class.java.simpleName
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        // Posting to the main looper makes onFailure run on the main thread, whereas onSuccess in
        // parseResponse runs on the thread that delivered the response.
        Handler(Looper.getMainLooper()).post {
            serviceListener!!.onFailure(result)
        }
    }

    override fun parseResponse(json: JSONObject?) {
        serviceListener!!.onSuccess(json)
    }

    /**
     * Posts the given favorites to the favorites API.
     */
    fun addFavorites(listener: ConditionListener, favorites: List<Favorite>) {
        // With no context the method returns before storing the listener, so the caller is never
        // notified.
        val ctx = context ?: return
        mode = MODE_ADD
        serviceListener = listener
        launchMain {
            // A JSONException does not stop the request; it is sent with an empty object body
            // instead.
            val jsonObj = try {
                FavoriteJson.favoritesToJson(favorites, ctx)
            } catch (e: JSONException) {
                JSONObject()
            }

            val param = OkHttpCommonManager.RequestParam()
            val map = HashMap<String, String>()
            val endpointInfo = ApiUrls.MY_FAVORITE_API_URL.resolveUrl()
            map["url"] = endpointInfo.url
            map["appid"] = endpointInfo.appId
            // The endpoint URL and appid are combined by ApiParamBuilder into the final request
            // URL.
            param.url = ApiParamBuilder.buildUrlWithParams(map)
            param.requestName = getApiName()
            param.bodies = arrayOf("application/json; charset=utf-8", jsonObj.toString())
            // Each inner array holds alternating header names and values, for example
            // Authorization then "Bearer <token>", followed by Content-Type then application/json.
            if (LoginManager.isLoggedIn()) {
                param.headers = arrayOf(
                    arrayOf(
                        "Authorization",
                        "Bearer " + LoginManager.loadAccessToken(),
                        "Content-Type",
                        "application/json"
                    )
                )
            } else {
                // Without a login, the request is identified by the nologin-id value that
                // FileUtils stores for this context.
                param.headers = arrayOf(
                    arrayOf(
                        "nologin-id",
                        FileUtils.getSavedValue(ctx),
                        "Content-Type",
                        "application/json"
                    )
                )
            }
            param.retryParam = timeoutSettings
            // The JSON callback type lets the response body reach parseResponse as a JSONObject.
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WORKER_THREAD
            param.listener = createCallback()
            param.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.post(param)
        }
    }

    /**
     * Deletes the favorites with the given ids through the favorites API.
     */
    fun deleteFavorites(simpleApiServiceListener: ConditionListener, myIds: List<String>) {
        // As in addFavorites, a missing context ends the call silently.
        val ctx = context ?: return
        mode = MODE_DELETE
        serviceListener = simpleApiServiceListener
        launchMain {
            val jsonObj = try {
                // The ids are sent in a JSON body even though the request uses the DELETE method.
                FavoriteJson.buildingIdsJson(myIds)
            } catch (e: JSONException) {
                JSONObject()
            }

            val param = OkHttpCommonManager.RequestParam()
            val map = HashMap<String, String>()
            val endpointInfo = ApiUrls.MY_FAVORITE_API_URL.resolveUrl()
            map["url"] = endpointInfo.url
            map["appid"] = endpointInfo.appId
            param.url = ApiParamBuilder.buildUrlWithParams(map)
            param.requestName = getApiName()
            param.bodies = arrayOf("application/json; charset=utf-8", jsonObj.toString())
            if (LoginManager.isLoggedIn()) {
                param.headers = arrayOf(
                    arrayOf(
                        "Authorization",
                        "Bearer " + LoginManager.loadAccessToken(),
                        "Content-Type",
                        "application/json"
                    )
                )
            } else {
                param.headers = arrayOf(
                    arrayOf(
                        "nologin-id",
                        FileUtils.getSavedValue(ctx),
                        "Content-Type",
                        "application/json"
                    )
                )
            }
            param.retryParam = timeoutSettings
            // Unlike addFavorites, this uses the no-body callback type.
            param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_WORKER_THREAD
            param.listener = createCallback()
            param.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.delete(param)
        }
    }

    /**
     * Loads the favorites from the favorites API.
     */
    fun loadFavorites(listener: ConditionListener) {
        // This method has no context check and leaves header selection to fetchJson, passing it
        // the current login status.
        mode = MODE_LOAD
        serviceListener = listener
        val map = HashMap<String, String>()
        val endpointInfo = ApiUrls.MY_FAVORITE_API_URL.resolveUrl()
        map["url"] = endpointInfo.url
        // infoDiv=1 is an extra query parameter that only the load request sends.
        map["infoDiv"] = "1"
        map["appid"] = endpointInfo.appId
        val loginStatus = LoginManager.isLoggedIn()
        fetchJson(ApiParamBuilder.buildUrlWithParams(map), loginStatus)
    }
}
