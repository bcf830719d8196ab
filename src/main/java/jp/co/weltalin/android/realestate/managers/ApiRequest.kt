/*
 * Sends one API call and routes its outcome. Subclasses supply the API name, parse the JSON and
 * handle errors; this class builds the OkHttpCommonManager request (URL from parameters, retry
 * settings, callback type, optional Bearer header) and sends it with its own ApiCallback. A
 * successful response goes to parseResponse, and a parse exception goes to showErrorDialog. A
 * failure goes to showRetryDialog or showErrorDialog, depending on showErrorType. Failed requests
 * from several instances are queued in each instance's pendingResults and in the application's
 * shared listener list, so one retry dialog, guarded by the application's isConsentGiven flag,
 * resends or cancels all of them. Retry settings must be made before a request is built, because
 * the request copies them.
 */
package jp.co.weltalin.android.realestate.managers

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Toast
import app.search4.AppConfig
import app.search4.NoticeTexts
import app.realestate.core.CrashReporter
import app.endpoints.ApiUrls
import app.endpoints.BuildVariant
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONException
import org.json.JSONObject
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.SearchViewHelper

/**
 * okHttpManager defaults to the shared CacheApiClientHolder.client. Every request of this instance
 * goes through it, and the retry button also resends the queued requests of other instances
 * through it.
 */
abstract class ApiRequest protected constructor(protected val context: Context?,
                                                protected val okHttpManager: OkHttpCommonManager = CacheApiClientHolder.client) {

    /*** エラー表示のタイプ定義 */
    enum class ShowErrorType {
        SHOW_POPUP_DIALOG, // 再試行とキャンセル
        SHOW_POPUP_DIALOG_NOT_RETRY, // 閉じるボタンのみ
        /**
         * Read by showErrorDialog: a short networkError toast is shown instead of any dialog.
         */
        SHOW_TOAST,
        /**
         * Suppresses all error UI, but showErrorDialog still calls handleError first.
         */
        NOT_SHOW,
    }

    // 呼び出し側で使われる別名
    typealias CallbackType = OkHttpCommonManager.CallbackType
    typealias RequestParam = OkHttpCommonManager.RequestParam
    typealias Result = OkHttpCommonManager.Result

    /**
     * Wraps a Result so that pendingResults, a HashSet, treats two results with the same
     * requestParam as one. Queuing the same failed request twice keeps a single entry.
     */
    class ResultHolder(val result: OkHttpCommonManager.Result) {

        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }

            val instance = other as ResultHolder?
            return if (result.requestParam == null) {
                instance!!.result.requestParam == null
            } else {
                result.requestParam == instance!!.result.requestParam
            }
        }

        override fun hashCode(): Int {
            // Hashes only requestParam, so holders that are equal also hash alike. A null
            // requestParam is not accepted here.
            return result.requestParam!!.hashCode()
        }
    }

    /**
     * Null until setRetry or setTimeout runs. makeRequestParam copies whatever is set at that
     * moment, so retry settings must come before the request is built.
     */
    protected var timeoutSettings: OkHttpCommonManager.RetryParam? = null
        private set

    /**
     * Chooses the failure UI. With the default SHOW_POPUP_DIALOG and a context, onFailure queues
     * the request for the shared retry dialog; every other value takes the showErrorDialog path.
     */
    protected var showErrorType = ShowErrorType.SHOW_POPUP_DIALOG
    var callBackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON
    protected var callBackNoBodyType = OkHttpCommonManager.CallbackType.CALLBACK_NOBODY_THREAD
        private set

    //通信リトライに利用してるやつ
    private val pendingResults = HashSet<ResultHolder>()

    /**
     * Message of the retry dialog built in showRetryDialog; subclasses may replace it.
     */
    var dialogMessage = NoticeTexts.networkRetry
        protected set


    /**
     * Inclusive 2xx bounds used by isErrorCode: 200 and 299 count as success, 199 and 300 as
     * errors.
     */
    private val SUCCESS_CODE_MIN = 200
    private val SUCCESS_CODE_MAX = 299

    abstract fun getApiName(): String

    /**
     * Built once per instance at construction. createJsonObjectRequest attaches this same
     * ApiCallback to every request it sends, so the listener stored in a RequestParam leads back
     * to this instance.
     */
    private val listener: OkHttpCommonManager.BaseListener = createCallback()

    protected val intentManager: IntentManager = context?.applicationContext as IntentManager

    //リトライ設定
    fun setRetry(_enabled: Boolean, timeOut: Int) {
        // Disabling retry means zero retries. The period -1 is ignored by setTimeout, so the
        // RetryParam default interval stays. E.g. setRetry(false, 3) gives maxRetries 0, and
        // setRetry(true, 3) gives 3.
        var timeOut = timeOut
        if (!_enabled) {
            timeOut = 0
        }
        setTimeout(timeOut, -1)
    }

    fun setTimeout(_maxCount: Int, _retryPeriod: Long) {
        // A fresh RetryParam replaces earlier settings. A negative count, or a period of 0 or
        // less, leaves that field at its RetryParam default.
        timeoutSettings = OkHttpCommonManager.RetryParam()
        if (_maxCount >= 0) {
            timeoutSettings!!.maxRetries = _maxCount
        }
        if (_retryPeriod > 0) {
            timeoutSettings!!.retryIntervalMillis = _retryPeriod
        }
    }

    //抽象メソッド
    abstract fun handleError(result: OkHttpCommonManager.Result?)

    /**
     * Any exception an implementation throws is caught in ApiCallback.onSuccess, where it is
     * logged, reported and passed on to showErrorDialog.
     */
    @Throws(InterruptedException::class, JSONException::class)
    abstract fun parseResponse(json: JSONObject?)

    /**
     * Called by the retry dialog's cancel button for each queued result of this instance. It does
     * not resend anything; it only runs the error path of showErrorDialog.
     */
    fun retry(result: OkHttpCommonManager.Result?) {
        showErrorDialog(result)
    }

    inner class ApiCallback(tag: String) : OkHttpCommonManager.BaseListener(tag) {

        override fun onSuccess(result: OkHttpCommonManager.Result?) {
            super.onSuccess(result)
            try {
                parseResponse(result?.json)
            } catch (e: Exception) {
                // The message has the shape "<api>:<exception class> <message>".
                val errorMsg = getApiName() + ":" + e.javaClass.simpleName + " " + e.message
                AnalyticsLogger.logError(getApiName(), errorMsg, e)
                CrashReporter.recordException(e)
                showErrorDialog(result)
            }
        }

        override fun onFailure(result: OkHttpCommonManager.Result?) {
            super.onFailure(result)
            // A cancelled request ends here, and neither handleError nor any dialog runs. result
            // must not be null.
            if (result!!.isCanceled) {
                return
            }
            // Only SHOW_POPUP_DIALOG with a context reaches the retry dialog. Other types, and a
            // null context, take the plain error path.
            if (context != null && showErrorType == ShowErrorType.SHOW_POPUP_DIALOG) {
                showRetryDialog(result)
            } else {
                showErrorDialog(result)
            }
        }
    }


    fun createCallback(): OkHttpCommonManager.BaseListener {
        val tag = CacheApiClientHolder.getTag()
        return ApiCallback(tag)
    }

    private fun reportInvalidUrl(url: String) {
        // An empty URL gets a long toast, and no further checks run.
        if (url.isEmpty()) {
            SearchViewHelper.showToast(context, "URLが空です", Toast.LENGTH_LONG)
            return
        }

        if (!url.contains("yahooapis.jp") && !url.contains("yimg.jp") && !AppConfig.isRelease) {
            Regex(ApiUrls.APP_VER_URL.resolve(BuildVariant.DEV).url).containsMatchIn(url)
        }
    }

    protected fun makeRequestParam(param: Map<String, String>,
                                   hasAccessToken: Boolean = false,
                                   headers: Map<String, String> = emptyMap(),
                                   listener: OkHttpCommonManager.BaseListener? = null): OkHttpCommonManager.RequestParam {
        val url = ApiParamBuilder.buildUrlWithParams(param)
        // The URL check runs only in non-release builds, and only while DebugFragment has not
        // disabled it.
        if (!AppConfig.isRelease && !DebugFragment.isUrlCheckDisabled()) {
            reportInvalidUrl(url)

        }
        val requestParam = OkHttpCommonManager.RequestParam()
        requestParam.url = url
        requestParam.requestName = getApiName()
        // retryParam is null when no retry settings were made. callbackType and listener are
        // copied as they are now, so later setter calls do not affect this request.
        requestParam.retryParam = timeoutSettings
        requestParam.callbackType = callBackType
        requestParam.listener = listener
        requestParam.cacheDir = if (context != null && context.cacheDir != null) context.cacheDir.absolutePath else null

        // LinkedHashMap keeps insertion order: auth headers come first, then caller headers.
        // putAll replaces keys that already exist, so a caller-supplied Content-Type overrides
        // application/json.
        val map = LinkedHashMap<String, String>()
        if (hasAccessToken) {
            val authToken = LoginManager.loadAccessTokenSync()
            // Without a stored token, the request goes out with neither an Authorization nor a
            // Content-Type header from this block.
            if (authToken != null) {
                val tokenHeader = "Bearer $authToken"
                map.put("Authorization", tokenHeader)
                map.put("Content-Type", "application/json")
            }
        }
        map.putAll(headers)
        // Headers end up as [name, value] pairs, e.g. [["Authorization", "Bearer abc"],
        // ["Content-Type", "application/json"]].
        val builder = ArrayList<Array<String>>(map.size)
        for ((key, value) in map) {
            builder.add(arrayOf(key, value))
        }
        requestParam.headers = builder.toTypedArray()
        return requestParam
    }

    protected fun createJsonObjectRequest(param: Map<String, String>, accessToken: Boolean = false, headers: Map<String, String> = emptyMap()) {
        val requestParam = makeRequestParam(param, accessToken, headers, listener)
        okHttpManager.get(requestParam)
    }

    /**
     * Synchronized on this instance, so concurrent calls on one ApiRequest run this path one at a
     * time.
     */
    @Synchronized
    protected open fun showErrorDialog(result: OkHttpCommonManager.Result?) {
        // handleError runs before any check, so subclasses see every result passed here, including
        // 2xx results from a parse failure.
        handleError(result)

        //エラーでない場合何もしない
        if (!isErrorCode(result?.responseCode ?: 0)) {
            // A 2xx code, such as a 200 whose body failed to parse, shows no UI. A null result
            // counts as code 0 and goes on.
            return
        }

        //エラーダイアログ出力
        if (context == null || showErrorType == ShowErrorType.NOT_SHOW) {
            return
        }

        if (showErrorType == ShowErrorType.SHOW_TOAST) {
            SearchViewHelper.showToast(context, NoticeTexts.networkError, Toast.LENGTH_SHORT)
            return
        }

        val intentManager = context.applicationContext as IntentManager
        val dialog = intentManager.progressDialog
        // A progress dialog that is already showing, such as an earlier close dialog, blocks a
        // second one.
        if (dialog != null && dialog.isShowing) {
            return
        }

        // Only SHOW_POPUP_DIALOG_NOT_RETRY opens a dialog here; SHOW_POPUP_DIALOG reaching this
        // point shows nothing.
        if (showErrorType == ShowErrorType.SHOW_POPUP_DIALOG_NOT_RETRY) {
            showCloseDialog()
        }
    }

    protected fun showCloseDialog() {
        // Requires a context. The dialog is stored as intentManager.progressDialog, which
        // showErrorDialog checks so that dialogs do not stack.
        val context = context!!
        val intentManager = context.applicationContext as IntentManager

        val builder = AlertDialog.Builder(context)
        builder.setMessage(NoticeTexts.networkError)
        builder.setPositiveButton("閉じる") { dialog, which -> dialog.dismiss() }

        // Dialogs are created and shown on the main thread. From any other thread, the work is
        // posted to the main looper.
        if (intentManager.isMainThread) {
            intentManager.progressDialog = builder.create()
            intentManager.progressDialog!!.show()
        } else {
            Handler(Looper.getMainLooper())
                    .post { ->
                        intentManager.progressDialog = builder.create()
                        intentManager.progressDialog!!.show()
                    }
        }
    }

    @Synchronized
    protected open fun showRetryDialog(result: OkHttpCommonManager.Result?) {
        val context = context!!
        val intentManager = context.applicationContext as IntentManager
        // Application-wide list of ApiRequest instances with queued failures. All instances share
        // it, so one dialog serves all of them.
        val retryInstancesList = intentManager.listeners()

        // 正常系・400 番代、またはボディがある場合はリスナーへ返す
        if (isRetryableCode(result!!.responseCode)) {
            // Codes 200–299 and 400–500 go back to the request's listener as a success, so a 404,
            // for example, is parsed rather than retried. Without a listener, they fall through
            // and are queued below.
            if (result.requestParam!!.listener != null) {
                result.requestParam!!.listener!!.onSuccess(result)
                return
            }
        } else {
            // Other codes, such as 503 or 0, with a non-empty body also go to the listener, and
            // they stop here even when there is no listener.
            if (!TextUtils.isEmpty(result.body)) {
                if (result.requestParam!!.listener != null) {
                    result.requestParam!!.listener!!.onSuccess(result)
                }
                return
            }
        }
        val instance = this

        // Each instance is registered once. Its result joins its own pendingResults, where a
        // request that is already queued is kept once.
        if (!retryInstancesList.contains(instance)) {
            retryInstancesList.add(instance)
        }
        pendingResults.add(ResultHolder(result))

        // 同時に出力させない
        if (intentManager.isConsentGiven) {
            // A dialog is already pending. This result stays queued and is resent or cancelled
            // when a button of that dialog is pressed.
            return
        }
        // Set before the dialog exists, so a failure arriving in between is only queued.
        intentManager.isConsentGiven = true

        val builder = AlertDialog.Builder(context)
        builder.setMessage(dialogMessage)
        // Retry resends every queued request of every registered instance through this instance's
        // okHttpManager. It then clears each queue and the shared list, and lowers the flag.
        builder.setPositiveButton("再試行") { dialog, which ->
            try {
                for (rl in retryInstancesList) {
                    val pr = rl.pendingResults
                    for (rh in pr) {
                        okHttpManager.execute(rh.result.requestParam!!)
                    }
                    pr.clear()
                }
                retryInstancesList.clear()
            } catch (e: NullPointerException) {
            }

            intentManager.isConsentGiven = false
        }
        // Cancel hands each queued result to its owner's retry, which runs that owner's
        // showErrorDialog. It then clears the queues and the flag.
        builder.setNegativeButton("キャンセル") { dialog, which ->
            try {
                for (rl in retryInstancesList) {
                    val pr = rl.pendingResults
                    for (rh in pr) {
                        rl.retry(rh.result)
                    }
                    pr.clear()
                }
                retryInstancesList.clear()
            } catch (e: NullPointerException) {
            }

            intentManager.isConsentGiven = false
        }
        builder.setCancelable(false)

        try {
            // 初期処理済みなら即実行
            if (intentManager.isInitialized) {
                // Requests are resent at once, without a dialog; the flag set above is cleared
                // once the queues are empty.
                for (rl in retryInstancesList) {
                    val pr = rl.pendingResults
                    for (rh in pr) {
                        okHttpManager.execute(rh.result.requestParam!!)
                    }
                    pr.clear()
                }
                retryInstancesList.clear()

                intentManager.isConsentGiven = false
            } else {
                if (intentManager.isMainThread) {
                    intentManager.searchDialog = builder.create()
                    intentManager.searchDialog!!.show()

                    // リトライ/キャンセルするとfalseに設定される
                    intentManager.isConsentGiven = true
                } else {
                    // The posted block runs later, outside the try below, so it catches
                    // BadTokenException itself and lowers the flag there.
                    Handler(Looper.getMainLooper())
                            .post { ->
                                try {
                                    intentManager.searchDialog = builder.create()
                                    intentManager.searchDialog!!.show()

                                    intentManager.isConsentGiven = true
                                } catch (e: WindowManager.BadTokenException) {
                                    intentManager.isConsentGiven = false
                                }
                            }
                }
            }
        } catch (e: WindowManager.BadTokenException) {
            // 確認ダイアログを出そうとしてwindowに貼り付けるところでエラー
            intentManager.isConsentGiven = false
        }

    }

    private fun isErrorCode(responseCode: Int): Boolean {
        // E.g. 200 → false, 404 → true, 0 → true.
        return responseCode !in SUCCESS_CODE_MIN..SUCCESS_CODE_MAX
    }

    private fun isRetryableCode(responseCode: Int): Boolean {
        // True for 2xx and for 400 through 500 inclusive. E.g. 201, 404 and 500 → true; 501 and 0
        // → false.
        return !isErrorCode(responseCode) || responseCode in 400..500
    }

    fun setCallBackNoBodyTypeOf(callBackNoBodyType: OkHttpCommonManager.CallbackType) {
        this.callBackNoBodyType = callBackNoBodyType
    }

    fun setCallBackTypeOf(callBackType: OkHttpCommonManager.CallbackType) {
        this.callBackType = callBackType
    }

    /**
     * Takes effect on the next failure, because onFailure and showErrorDialog read the field when
     * they run.
     */
    fun setShowErrorTypeOf(showErrorType: ShowErrorType) {
        this.showErrorType = showErrorType
    }
}
