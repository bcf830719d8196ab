/*
 * Base for JSON API calls. fetchJson builds a GET request carrying either a nologin-id header or a
 * Bearer token, then sends it through okHttpManager. A listener hands the JSON to the subclass's
 * parseResponse. Parse errors are sent to CrashReporter and, like failed requests that were not
 * canceled, are shown with showErrorDialog.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.Context
import app.extensions.launchDefault
import app.realestate.core.CrashReporter
import app.util2.FileUtils
import java.text.ParseException
import org.json.JSONException
import org.json.JSONObject

/**
 * APIリクエストを行う抽象クラス
 */
abstract class ApiRequestManager protected constructor(context: Context) : ApiManagerBase(context) {

    /**
     * Runs before any fetchJson call, so error dialogs from this class use this type unless a
     * subclass changes it after construction.
     */
    init {
        showErrorType = ApiRequest.ShowErrorType.SHOW_POPUP_DIALOG_NOT_RETRY
    }

    /**
     * JSONを取得する
     * @param url URL
     * @param isLogin trueならAuthorizationヘッダ、falseならnologin-idヘッダを付ける
     */
    protected fun fetchJson(url: String, isLogin: Boolean) {
        launchDefault {
            val reserveParam = OkHttpCommonManager.RequestParam()
            reserveParam.url = url
            reserveParam.requestName = getApiName()
            // Exactly one header is sent, chosen by isLogin, as a name/value pair inside the outer
            // array.
            reserveParam.headers = if (!isLogin) {
                arrayOf(arrayOf("nologin-id", FileUtils.getSavedValue(context)))
            } else {
                LoginManager.loadAccessToken().run {
                    arrayOf(arrayOf("Authorization", "Bearer $this"))
                }
            }
            reserveParam.callbackType = callBackType
            reserveParam.listener = createResponseCallback()
            // Null when context is null, so the cache directory is left unset.
            reserveParam.cacheDir = context?.cacheDir?.absolutePath
            okHttpManager.get(reserveParam)
        }
    }

    private fun createResponseCallback(): OkHttpCommonManager.BaseListener {
        val tag = CacheApiClientHolder.getTag()
        return object : OkHttpCommonManager.BaseListener(tag) {
            override fun onSuccess(result: OkHttpCommonManager.Result?) {
                super.onSuccess(result)
                // A null result passes null to parseResponse; only JSONException and
                // ParseException are caught here, so other exceptions leave onSuccess.
                try {
                    parseResponse(result?.json)
                } catch (e: JSONException) {
                    CrashReporter.recordMessage(e.javaClass.simpleName + " " + e.message)
                    this@ApiRequestManager.showErrorDialog(result)
                } catch (e: ParseException) {
                    CrashReporter.recordMessage(e.javaClass.simpleName + " " + e.message)
                    this@ApiRequestManager.showErrorDialog(result)
                }
            }

            override fun onFailure(result: OkHttpCommonManager.Result?) {
                super.onFailure(result)
                // A null result shows no dialog either.
                if (result != null && !result.isCanceled) { // キャンセル扱いのrequestでは表示しない
                    this@ApiRequestManager.showErrorDialog(result)
                }
            }
        }
    }

    /**
     * Used as requestName on every request this class sends.
     */
    abstract override fun getApiName(): String
    abstract override fun parseResponse(json: JSONObject?)
}
