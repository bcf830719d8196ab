/*
 * Sends HTTP requests through OkHttp and turns each response into a Result that it hands to a
 * Listener as text, JSON or a Bitmap. A caller fills a RequestParam and calls get, post, put,
 * delete or execute. buildRequest turns the RequestParam into an OkHttp Request, buildClient picks
 * the shared client or a derived one with its own retry count, timeouts or disk cache, and
 * createCallback picks a StringCallback, JsonCallback or BitmapCallback from callbackType.
 * Asynchronous calls go through enqueue and report to the listener on the main thread or on
 * OkHttp's worker thread, while executeRequest and executeWithMethod run on the caller's thread
 * and return the Result instead. The image disk cache lives in the companion object, so every
 * manager instance shares it.
 */
package jp.co.weltalin.android.realestate.managers

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper

import com.facebook.stetho.okhttp3.StethoInterceptor
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.listing.ResponseCallback
import app.util2.AnalyticsLogger
import app.util2.EstateMapper
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.network2.AreaCheckInterceptor
import app.search4.AppConfig

import java.io.File
import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 *  OkHttpCommonManager
 *  RequestParam requestParamを元に、callbackTypeからcallbackを選定してnetworkを行うクラス
 *  APIレスポンス仕様に関連する パース なども行う
 *
 */
class OkHttpCommonManager(tag: String) {
    /**
     * Constants and the image disk cache shared by every OkHttpCommonManager instance; unknownCode
     * (-1) is the responseCode given to results built from an exception, where no HTTP status
     * exists, and formatLog prints it as ---.
     */
    companion object {
        // OkHttp系定数
        val unknownCode = -1
        /**
         * Default connect, read and write timeout in milliseconds, also used when a RetryParam
         * gives no positive retryIntervalMillis.
         */
        val timeoutMillis: Long = 5000  //各タイムアウト値 5秒

        /**
         * Max age for image responses: 60 * 30 = 1800 seconds, i.e. thirty minutes.
         */
        private val defaultMaxAge = 60 * 30
        /**
         * Disk cache limit: 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB).
         */
        private val cacheSize = 10 * 1024 * 1024

        /**
         * Sent on every non-image request so the response is neither served from nor written to
         * the cache.
         */
        private val noCacheControl = CacheControl.Builder().noCache().noStore().build()
        /**
         * Sent on image requests; lets a cached image be reused for up to 1800 seconds.
         */
        private val maxAgeControl = CacheControl.Builder().maxAge(defaultMaxAge, TimeUnit.SECONDS).build()
        /**
         * Created lazily by initCache and reused until closed; since it sits in the companion, one
         * instance serves all managers.
         */
        protected var cache: Cache? = null
    }

    // OkHttp リクエストパラメータ形式
    class RequestParam {
        /**
         * Read by JsonCallback to decide how a literal false body is treated, and printed in logs;
         * Result.apiKind reads it from here.
         */
        var apiKind: ApiType? = null
        var url: String? = null
        var sendType: SendType? = null
        /**
         * Each inner array holds alternating header names and values, e.g.
         * ["Accept","text/html","X-A","1"] adds two headers; buildRequest decides what happens to
         * short or odd-length arrays.
         */
        var headers: Array<Array<String>>? = null
        /**
         * Index 0 is the media type string and index 1 the body text; read only for POST, DELETE
         * and PUT.
         */
        var bodies: Array<String>? = null
        /**
         * When non-null, buildClient derives a client with its own retry count and timeout instead
         * of returning the shared one.
         */
        var retryParam: RetryParam? = null
        /**
         * Selects the callback class and whether the listener runs on the main thread; null
         * behaves like CALLBACK_JSON.
         */
        var callbackType: CallbackType? = null
        /**
         * Required by execute, which sends nothing and reports nothing when it is null.
         */
        var listener: Listener? = null
        /**
         * Shown in debug logs by formatLog only when non-empty.
         */
        var requestName: String = ""
        /**
         * Parent directory of the OkHttpCache folder; read only for image callback types and only
         * while the shared cache is not open.
         */
        var cacheDir: String? = null
        /**
         * Downscale threshold in bytes for image decoding; any negative value, such as the default
         * -1, disables downscaling.
         */
        var maxMemSize: Int = -1
    }

    // OkHttp リトライパラメータ形式
    class RetryParam {
        /**
         * Attempts made by RetryInterceptor after the first one; negative values fall back to
         * AppConfig.defaultRank in createRetryInterceptor.
         */
        var maxRetries: Int = AppConfig.defaultRank
        /**
         * buildClient applies this as the connect, read and write timeout of the derived client;
         * zero or negative means timeoutMillis.
         */
        var retryIntervalMillis: Long = timeoutMillis
    }

    // OkHttp リクエスタイプ
    enum class SendType {
        SEND_GET,
        SEND_POST,
        SEND_DELETE,
        SEND_PUT
    }

    // OkHttp コールバックタイプ
    enum class CallbackType {
        /**
         * createCallback maps JSON types to JsonCallback, PICTURE types to BitmapCallback and
         * NOBODY types to StringCallback; the WORKER_THREAD variants notify on OkHttp's thread,
         * the others on the main thread.
         */
        CALLBACK_JSON,
        /**
         * Like CALLBACK_JSON, but parses the body into JSON even for non-2xx responses.
         */
        CALLBACK_JSON_WITH_BODY,
        CALLBACK_PICTURE,
        CALLBACK_JSON_WORKER_THREAD,
        CALLBACK_PICTURE_WORKER_THREAD,
        CALLBACK_NOBODY_WORKER_THREAD,
        CALLBACK_NOBODY_THREAD
    }

    // 結果をログ出力する基本リスナー
    open class BaseListener : Listener {
        /**
         * Set by both constructors and never reassigned, so the !! in onSuccess and onFailure
         * cannot fail.
         */
        private var TAG: String?

        constructor() : super() {
            this.TAG = "OkHttpCommonManager.BaseListener"
        }

        constructor(tag: String) : super() {
            this.TAG = tag + ".BaseListener"
        }

        override fun onSuccess(result: Result?) {
            AnalyticsLogger.logDebug(TAG!!, formatLog("success", result))
        }

        override fun onFailure(result: Result?) {
            AnalyticsLogger.logDebug(TAG!!, formatLog("failure", result))
        }

        /**
         * Builds the debug text for a result and returns an empty string in release builds or for
         * a null result.
         */
        fun formatLog(methodName: String, result: Result?): String {
            val buff = StringBuilder()

            if (AppConfig.isRelease || result == null) return buff.toString()

            buff.append("response [${methodName}] ")
            // A canceled request prints only this line; code, URL, apiKind, exception and body are
            // left out.
            if (result.isCanceled) {
                buff.append("\nrequest canceled")
            } else {
                if (result.responseCode != unknownCode) {
                    buff.append("responseCode[" + result.responseCode + "]")
                } else {
                    buff.append("responseCode[---]")
                }

                // requestName defaults to an empty string, which suppresses this field.
                if ((result.requestParam?.requestName ?: "").isNotEmpty()) {
                    buff.append(" requestName[" + result.requestParam?.requestName + "]")
                }
                buff.append("\nurl[" + result.url + "]")

                result.apiKind?.let {
                    buff.append("\napiKind[" + it.textLabel + "]")
                }
                result.exception?.let {
                    buff.append("\nthrow exception message[" + it.message + "]")
                }
                if (result.body != null) {
                    buff.append("\n=== response body ===\n" + result.body + "\n")
                }
            }

            return buff.toString()
        }
    }

    // Httpリクエスト 結果パラメータ形式
    class Result {
        var url: String? = null
        var requestParam: RequestParam? = null
        /**
         * Defaults to 0; parseResponse sets it to the HTTP status, and buildErrorResult sets it to
         * unknownCode (-1) when the call failed with an exception.
         */
        var responseCode: Int = 0
        /**
         * Raw response text, set by StringCallback and JsonCallback; BitmapCallback leaves it
         * null.
         */
        var body: String? = null
        var callbackType: CallbackType? = null
        /**
         * Set only by JsonCallback; stays null for canceled calls, non-2xx calls without
         * forceConvert, a literal false body, or a parse error.
         */
        var json: JSONObject? = null
        var bitmap: Bitmap? = null
        /**
         * Any non-null exception makes notifyResult report failure even when the status is 2xx.
         */
        var exception: Throwable? = null
        /**
         * Read from Call.isCanceled when the Result is built; a canceled call is always reported
         * through onFailure.
         */
        var isCanceled: Boolean = false

        // 以下を取得
        val apiKind: ApiType?
            get() = requestParam?.apiKind
    }

    // OkHttp レスポンス通知リスナー
    interface Listener {
        /**
         * Called on the main thread or on an OkHttp worker thread, depending on callbackType as
         * mapped in createCallback.
         */
        fun onSuccess(result: Result?)
        fun onFailure(result: Result?)
    }

    // レスポンスボディを文字列として取得するコールバック
    protected class StringCallback(useUIThread: Boolean, protected val requestParam: RequestParam, protected val callbackType: CallbackType?, protected val listener: Listener?) : ResponseCallback {
        /**
         * A main-looper Handler makes notifications run on the UI thread; null means the listener
         * is called on the thread that delivers the OkHttp callback.
         */
        private val handler: Handler? = if (useUIThread) {
            Handler(Looper.getMainLooper())
        } else {
            null
        }

        /**
         * Copies call and response metadata into a new Result and reads the whole body as a string
         * with ResponseBody.string(), which consumes it; a null body closes the response and
         * becomes an empty string.
         */
        @Throws(IOException::class)
        override fun parseResponse(call: Call, response: okhttp3.Response): Result {
            val successful = response.isSuccessful
            val result = Result()
            result.url = call.request().url.toString()
            result.requestParam = requestParam
            result.callbackType = callbackType
            result.responseCode = response.code
            result.isCanceled = call.isCanceled()

            result.body = if (response.body != null) {
                response.body!!.string()
            } else {
                response.close()
                ""
            }

            if (successful && !result.isCanceled) {
                response.close()
            }

            return result
        }

        /**
         * Builds the Result for a call that produced no response: code unknownCode, the
         * IOException attached, and the canceled flag from the call.
         */
        override fun buildErrorResult(call: Call, e: IOException): Result {
            val result = Result()
            result.url = call.request().url.toString()
            result.requestParam = requestParam
            result.callbackType = callbackType
            result.responseCode = unknownCode
            result.exception = e
            result.isCanceled = call.isCanceled()

            return result
        }

        /**
         * Routes to onSuccess only for a 2xx status with no cancel and no exception; anything
         * else, e.g. a 404, goes to onFailure. A null listener or result means nothing is called.
         */
        protected fun notifyResult(listener: Listener?, result: Result?, successful: Boolean) {
            if (listener != null && result != null) {
                // 成功かつ未キャンセルかつ例外なしの場合のみ成功を通知
                if (successful && !result.isCanceled && result.exception == null) {
                    listener.onSuccess(result)
                } else {
                    listener.onFailure(result)
                }
            }
        }

        /**
         * Unconditional failure path, used when no response exists.
         */
        protected fun notifyFailure(listener: Listener?, result: Result?) {
            if (listener != null && result != null) {
                listener.onFailure(result)
            }
        }

        /**
         * Called by OkHttp on network or cancel errors, and by onResponse when reading the body
         * throws.
         */
        override fun onFailure(call: Call, e: IOException) {
            val result = buildErrorResult(call, e)
            if (handler != null) {
                handler.post {
                    notifyFailure(listener, result)
                }
            } else {
                notifyFailure(listener, result)
            }
        }

        /**
         * An IOException while reading the body is routed through onFailure and returns early, so
         * the listener is notified once per response either way.
         */
        override fun onResponse(call: Call, response: okhttp3.Response) {
            val successful = response.isSuccessful
            val result = try {
                parseResponse(call, response)
            } catch (e: IOException) {
                onFailure(call, e)
                return
            }
            if (handler != null) {
                handler.post {
                    notifyResult(listener, result, successful)
                }
            } else {
                notifyResult(listener, result, successful)
            }
        }
    }

    // レスポンスボディをBitmapとして取得するコールバック
    protected class BitmapCallback(useUIThread: Boolean, protected val requestParam: RequestParam, protected val callbackType: CallbackType?, protected val maxMemSize: Int, protected val listener: Listener?) : ResponseCallback {
        private val handler: Handler? = if (useUIThread) {
            Handler(Looper.getMainLooper())
        } else {
            null
        }

        /**
         * Decodes the body only for a 2xx, uncanceled response; any other response is closed with
         * no bitmap and no exception, and notifyResult reports it as a failure from the status.
         * Read and decode errors are stored in result.exception instead of being thrown.
         */
        @Throws(IOException::class)
        override fun parseResponse(call: Call, response: okhttp3.Response): Result {
            val successful = response.isSuccessful
            val result = Result()
            result.url = call.request().url.toString()
            result.requestParam = requestParam
            result.callbackType = callbackType
            result.responseCode = response.code
            result.isCanceled = call.isCanceled()

            if (successful && !result.isCanceled) {
                var bm: Bitmap? = null
                var bytes: ByteArray? = null
                try {
                    try {
                        // contentLength is -1 when the length is unknown, which fails the size
                        // check below and skips downscaling.
                        val size = response.body!!.contentLength()
                        val data = response.body!!.bytes()
                        bytes = data
                        // Downscales when the declared size reaches maxMemSize: size 300000 with
                        // maxMemSize 100000 gives 300000 / 100000 + 1 = 4, so the decoder keeps
                        // every fourth pixel in each dimension. BitmapFactory rounds inSampleSize
                        // down to a power of two, so a scale of 3 acts as 2.
                        if (maxMemSize >= 0 && size >= maxMemSize) {
                            val resizeScale = size / maxMemSize + 1
                            val options = BitmapFactory.Options()
                            options.inSampleSize = resizeScale.toInt()
                            bm = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                            AnalyticsLogger.traceMethodMessage("", " maxMemSize:" + maxMemSize + ", size:" + size + ", resizeScale:" + resizeScale)
                        } else {
                            bm = BitmapFactory.decodeByteArray(data, 0, data.size)
                        }
                    } catch (er: OutOfMemoryError) {
                        // After an out-of-memory error, retries once at full size from the bytes
                        // already read; if the bytes were never read or the retry also runs out of
                        // memory, bm stays null.
                        System.gc()
                        try {
                            bytes?.let { bm = BitmapFactory.decodeByteArray(it, 0, it.size) }
                        } catch (ex: OutOfMemoryError) {
                            // 再度失敗した場合はbmがnullのまま
                        }
                    }
                    // A null bitmap, from undecodable data or a second OutOfMemoryError, becomes
                    // an exception so the listener sees a failure rather than a success with no
                    // image.
                    if (bm == null) {
                        throw NullPointerException("Bitmap Object create error")
                    }
                    result.bitmap = bm
                } catch (ex: Exception) {
                    result.exception = ex
                } finally {
                    // Closes the response on every path through the decode, including after an
                    // error.
                    response.close()
                }
            } else {
                response.close()
            }

            return result
        }

        override fun buildErrorResult(call: Call, e: IOException): Result {
            val result = Result()
            result.url = call.request().url.toString()
            result.requestParam = requestParam
            result.callbackType = callbackType
            result.responseCode = unknownCode
            result.exception = e
            result.isCanceled = call.isCanceled()

            return result
        }

        protected fun notifyResult(listener: Listener?, result: Result?, successful: Boolean) {
            if (listener != null && result != null) {
                // 成功かつ未キャンセルかつ例外なしの場合のみ成功を通知
                if (successful && !result.isCanceled && result.exception == null) {
                    listener.onSuccess(result)
                } else {
                    listener.onFailure(result)
                }
            }
        }

        protected fun notifyFailure(listener: Listener?, result: Result?) {
            if (listener != null && result != null) {
                listener.onFailure(result)
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            val result = buildErrorResult(call, e)
            if (handler != null) {
                handler.post { notifyFailure(listener, result) }
            } else {
                notifyFailure(listener, result)
            }
        }

        /**
         * parseResponse stores read and decode errors in the Result itself, so this path forwards
         * whatever it returns.
         */
        override fun onResponse(call: Call, response: okhttp3.Response) {
            val successful = response.isSuccessful
            val result = parseResponse(call, response)
            if (handler != null) {
                handler.post { notifyResult(listener, result, successful) }
            } else {
                notifyResult(listener, result, successful)
            }
        }
    }

    // レスポンスボディをJSONとして取得するコールバック
    protected class JsonCallback(useUIThread: Boolean, protected val requestParam: RequestParam, protected val callbackType: CallbackType?, protected val forceConvert: Boolean, protected val listener: Listener?) : ResponseCallback {
        private val handler: Handler? = if (useUIThread) {
            Handler(Looper.getMainLooper())
        } else {
            null
        }

        /**
         * Reads the body as text, then converts it to JSON only when the call was not canceled and
         * either the status is 2xx or forceConvert is set; parse errors go to result.exception.
         * result.body keeps the text whether or not conversion runs.
         */
        @Throws(IOException::class)
        override fun parseResponse(call: Call, response: okhttp3.Response): Result {
            val successful = response.isSuccessful
            val result = Result()
            result.url = call.request().url.toString()
            result.requestParam = requestParam
            result.callbackType = callbackType
            result.responseCode = response.code
            val body = if (response.body != null) {
                response.body!!.string()
            } else {
                response.close()
                ""
            }
            result.body = body
            result.isCanceled = call.isCanceled()
            // 未キャンセルで、成功またはforceConvert指定の場合のみJSONに変換
            if (!result.isCanceled && (successful || forceConvert)) {
                try {
                    // 最新登録件数時用に取得したレスポンスのjsonを整形
                    val newResultUrl = ApiUrls.NEW_COUNT_BUILD_API_URL.resolve().url
                    // Responses whose URL starts with the resolved NEW_COUNT_BUILD_API_URL are
                    // restructured by normalizeJson before parsing.
                    var jsonObj: JSONObject? = null
                    val resultUrl = result.url
                    // Prefix match, so query parameters appended to that URL still take this
                    // branch.
                    if (resultUrl != null && resultUrl.startsWith(newResultUrl)) {
                        // If a key normalizeJson checks for is absent, it returns the text
                        // unchanged and the text is parsed as it came.
                        var lastBuildDate = normalizeJson(body)
                        jsonObj = JSONObject(lastBuildDate)
                    } else if ((result.apiKind == null || result.apiKind == ApiType.RENTAL_API || result.apiKind == ApiType.COMMON_API)
                            && "false" == body) {
                        // レスポンスが"false"の場合はJSONに変換しない
                        jsonObj = null
                    } else if (body.trim().firstOrNull() == '[') {
                        // ルートノードが配列の場合に、キー "items" を設定してパース可能にする
                        val itemsObj = JSONArray(body)
                        // A root array such as [1,2] becomes {"items":[1,2]}, so listeners always
                        // receive a JSONObject; the trim lets leading whitespace before [ pass.
                        jsonObj = JSONObject()
                        jsonObj.put("items", itemsObj)
                    } else {
                        // Any other text goes to the JSONObject constructor, and an empty or
                        // non-object body throws JSONException. The literal false check above is
                        // exact, so "false" with surrounding whitespace also lands here and fails.
                        jsonObj = JSONObject(body)
                    }
                    // For a literal false body with a matching apiKind, json is null and no
                    // exception is set, so a 2xx response still reaches onSuccess with result.json
                    // null.
                    result.json = jsonObj
                } catch (ex: JSONException) {
                    // IndexOutOfBoundsException comes from normalizeJson, whose substring calls
                    // throw when an index is -1 or out of order.
                    result.exception = ex
                } catch (ex: IndexOutOfBoundsException) {
                    result.exception = ex
                }
            }

            return result
        }

        override fun buildErrorResult(call: Call, e: IOException): Result {
            val result = Result()
            result.url = call.request().url.toString()
            result.requestParam = requestParam
            result.callbackType = callbackType
            result.responseCode = unknownCode
            result.exception = e
            result.isCanceled = call.isCanceled()

            return result
        }

        protected fun notifyResult(listener: Listener?, result: Result?, successful: Boolean) {
            if (listener != null && result != null) {
                // 成功かつ未キャンセルかつ例外なしの場合のみ成功を通知
                if (successful && !result.isCanceled && result.exception == null) {
                    listener.onSuccess(result)
                } else {
                    listener.onFailure(result)
                }
            }
        }

        protected fun notifyFailure(listener: Listener?, result: Result?) {
            if (listener != null && result != null) {
                listener.onFailure(result)
            }
        }

        // 最新登録件数取得APIのレスポンスを、Location・TransportなどをSearchResultの内部に配置した形に整形
        protected fun normalizeJson(jsonString : String) : String {
            // Works on raw text, not parsed JSON: each segment runs from a key's first occurrence
            // to the comma before the next key. The input must be compact, with no whitespace
            // around commas and colons, and keys must appear in the order HitCount, SearchResult,
            // Location, Transport, PickOut, OtherQuery, Theme, LastBuildDate, Benchmark.
            var modifiedJson = jsonString

            // JSON構造に変化が無いかチェックする
            if (jsonString.contains("\"HitCount\":")
                    && jsonString.contains("\"SearchResult\":")
                    && jsonString.contains("\"Location\":")
                    && jsonString.contains("\"OtherQuery\":")) {

                // Only four keys are checked above; if Transport, PickOut, Theme, LastBuildDate or
                // Benchmark is absent, indexOf returns -1 and the matching substring throws, which
                // parseResponse records as the result's exception.
                val beginHitCount = jsonString.indexOf("\"HitCount\":")
                val endHitCount = jsonString.indexOf(",\"SearchResult\":")
                val beginLocation = jsonString.indexOf("\"Location\":")
                val endLocation = jsonString.indexOf(",\"Transport\":")
                val beginTransport = jsonString.indexOf("\"Transport\":")
                val endTransport = jsonString.indexOf(",\"PickOut\":")
                val beginPickout = jsonString.indexOf("\"PickOut\":")
                val endPickout = jsonString.indexOf(",\"OtherQuery\":")
                val beginOtherquery = jsonString.indexOf("\"OtherQuery\":")
                val endOtherquery = jsonString.indexOf(",\"Theme\":")
                val beginTheme = jsonString.indexOf("\"Theme\":")
                // Theme ends before the brace that precedes LastBuildDate, and Benchmark ends
                // before the last character; the appended }} then closes SearchResult and the
                // root, so LastBuildDate and Benchmark end up inside SearchResult.
                val endTheme = jsonString.indexOf("},\"LastBuildDate\":")
                val beginLastBuildDate = jsonString.indexOf("\"LastBuildDate\":")
                val endLastBuildDate = jsonString.indexOf(",\"Benchmark\":")
                val beginBenchmark = jsonString.indexOf("\"Benchmark\":")
                val endBenchmark = jsonString.length -1

                // Each str value keeps its key: for input starting {"HitCount":12,"SearchResult":{
                // the value is "HitCount":12.
                val strHitCount = jsonString.substring(beginHitCount, endHitCount)
                val strLocation = jsonString.substring(beginLocation, endLocation)
                val strTransport = jsonString.substring(beginTransport, endTransport)
                val strPickout = jsonString.substring(beginPickout, endPickout)
                val strOtherquery = jsonString.substring(beginOtherquery, endOtherquery)
                val strTheme = jsonString.substring(beginTheme, endTheme)
                val strLastBuildDate = jsonString.substring(beginLastBuildDate, endLastBuildDate)
                // Result shape: {"HitCount":12,"SearchResult":{formatted Location,formatted
                // Transport,"PickOut":…,"OtherQuery":…,"Theme":…,"LastBuildDate":…,"Benchmark":…}}.
                val strBenchmark = jsonString.substring(beginBenchmark, endBenchmark)

                // Location・TransportなどをSearchResultオブジェクト内に配置
                modifiedJson = "{" +
                        strHitCount +
                        ",\"SearchResult\":{" +
                        EstateMapper.formatLocation(strLocation) + "," +
                        EstateMapper.formatTransport(strTransport) + "," +
                        strPickout + "," +
                        strOtherquery + "," +
                        strTheme + "," +
                        strLastBuildDate + "," +
                        strBenchmark +
                        "}}"
            }

            return modifiedJson
        }

        override fun onFailure(call: Call, e: IOException) {
            val result = buildErrorResult(call, e)
            if (handler != null) {
                handler.post { notifyFailure(listener, result) }
            } else {
                notifyFailure(listener, result)
            }
        }

        override fun onResponse(call: Call, response: okhttp3.Response) {
            val successful = response.isSuccessful
            val result = try {
                parseResponse(call, response)
            } catch (e: IOException) {
                onFailure(call, e)
                return
            }
            if (handler != null) {
                handler.post { notifyResult(listener, result, successful) }
            } else {
                notifyResult(listener, result, successful)
            }
        }
    }

    // 接続失敗時、指定回数まで同じリクエストを再実行するインターセプター
    protected class RetryInterceptor(private val maxRetries: Int) : Interceptor {
        /**
         * Keeps the latest exception per thread, so calls running at the same time on different
         * threads do not see each other's error.
         */
        private val lastError = ThreadLocal<Exception?>()

        /**
         * Makes one attempt plus at most maxRetries retries: with maxRetries 2, a request that
         * keeps failing is tried 3 times before an IOException is thrown with the last caught
         * exception as its cause. Any received response, whatever its status, counts as success
         * and is not retried.
         */
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            val originalUrl = request.url.toString()
            var response: okhttp3.Response? = proceedOnce(chain, request)
            var numRetries = 0
            while (response == null && numRetries < maxRetries) {
                // Rebuilds the request with the same URL for each retry; no delay is added between
                // attempts.
                val retryRequest = request.newBuilder().url(originalUrl).build()
                response = proceedOnce(chain, retryRequest)
                numRetries = numRetries + 1
            }
            if (response == null) {
                val cause = lastError.get()
                lastError.remove()
                throw IOException("connection fail:url[$originalUrl]", cause)
            }
            return response
        }

        /**
         * Turns any exception, not only IOException, into null so the loop in intercept retries
         * it.
         */
        protected fun proceedOnce(chain: Interceptor.Chain, request: Request): okhttp3.Response? {
            return try {
                chain.proceed(request)
            } catch (e: Exception) {
                lastError.set(e)
                null
            }
        }
    }

    // Release以外で使用する、証明書を検証しないトラストマネージャー
    protected class NullIssuerTrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

        override fun getAcceptedIssuers(): Array<X509Certificate>? {
            return null
        }
    }

    // Release以外で使用する、証明書を検証しないトラストマネージャー
    protected class TrustAllManager : X509TrustManager {

        override fun checkClientTrusted(x509Certificates: Array<X509Certificate>, s: String) {
        }

        override fun checkServerTrusted(x509Certificates: Array<X509Certificate>, s: String) {
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return arrayOf()
        }
    }

    /**
     * Log tag for request logs, cancel logs and cache messages.
     */
    protected var TAG: String = tag
    /**
     * Shared base client built in init; buildClient returns it or derives per-request clients with
     * newBuilder, which share its dispatcher and connection pool.
     */
    private var client: OkHttpClient? = null
    // 最後のリクエスト (デバッグ用)
    private var lastRequest: RequestParam? = null

    /**
     * Non-release builds add the Stetho network interceptor; release builds get the same timeouts,
     * retry interceptor and AreaCheckInterceptor without it. In a non-release build client is
     * already set, so the second block runs only for release.
     */
    init {
        // 接続チェック・開発用インターセプター (OkHttpClient)Release以外
        if (!AppConfig.isRelease) {
            val timeout = timeoutMillis
            val timeUnit = TimeUnit.MILLISECONDS
            // The default RetryInterceptor is built without a RetryParam, so it retries
            // AppConfig.defaultRank times.
            client = OkHttpClient.Builder()
                    .connectTimeout(timeout, timeUnit)
                    .readTimeout(timeout, timeUnit)
                    .writeTimeout(timeout, timeUnit)
                    .retryOnConnectionFailure(false) // 自前インターセプターを使用
                    .addInterceptor(createRetryInterceptor(null))
                    .addNetworkInterceptor(StethoInterceptor())
                    .addNetworkInterceptor(AreaCheckInterceptor())
                    .build()

        }
        // Releaseの場合、または上記で作成できなかった場合はここで作成する
        if (client == null || AppConfig.isRelease) {
            val timeout = timeoutMillis
            val timeUnit = TimeUnit.MILLISECONDS
            client = OkHttpClient.Builder()
                    .connectTimeout(timeout, timeUnit)
                    .readTimeout(timeout, timeUnit)
                    .writeTimeout(timeout, timeUnit)
                    .retryOnConnectionFailure(false) // 自前インターセプターを使用
                    .addInterceptor(createRetryInterceptor(null))
                    .addNetworkInterceptor(AreaCheckInterceptor())
                    .build()
        }

    }

    // レスポンスのコールバック
    private fun createCallback(reqParam: RequestParam): ResponseCallback {
        // A null callbackType falls to the else branch and gets a main-thread JsonCallback, the
        // same as CALLBACK_JSON.
        return when (reqParam.callbackType) {
            CallbackType.CALLBACK_PICTURE_WORKER_THREAD -> createBitmapCallback(reqParam, false)
            CallbackType.CALLBACK_PICTURE -> createBitmapCallback(reqParam, true)
            CallbackType.CALLBACK_JSON_WORKER_THREAD -> createJsonCallback(reqParam, false)
            CallbackType.CALLBACK_JSON -> createJsonCallback(reqParam, true)
            CallbackType.CALLBACK_NOBODY_WORKER_THREAD -> createStringCallback(reqParam, false)
            CallbackType.CALLBACK_NOBODY_THREAD -> createStringCallback(reqParam, true)
            CallbackType.CALLBACK_JSON_WITH_BODY -> createJsonCallback(reqParam, true, forceConvert = true)
            else -> createJsonCallback(reqParam, true)
        }
    }

    // OkHttpのリトライ機能 (指定したリトライ回数へ、前回のコールと同じコールの実行を繰り返す)
    private fun createRetryInterceptor(retryParam: RetryParam?): Interceptor {
        // A null retryParam or a negative maxRetries both give AppConfig.defaultRank; zero is kept
        // and means a single attempt.
        val maxRetries = if (retryParam != null && retryParam.maxRetries >= 0) retryParam.maxRetries else AppConfig.defaultRank
        return RetryInterceptor(maxRetries)
    }

    /**
     * When building fails, reports the error to listener.onFailure on the calling thread and
     * returns null; a null url becomes an empty string, which Request.Builder.url rejects, so it
     * takes this path.
     */
    private fun buildRequest(reqParam: RequestParam, listener: Listener?): Request? {
        try {
            val builder = Request.Builder().url(if (reqParam.url != null) reqParam.url!! else "")

            // APIレスポンスのキャッシュ設定 (画像のみキャッシュ可能)
            if (reqParam.callbackType == CallbackType.CALLBACK_PICTURE
                    || reqParam.callbackType == CallbackType.CALLBACK_PICTURE_WORKER_THREAD) {
                builder.cacheControl(maxAgeControl)
            } else {
                // noCache plus noStore keeps JSON and text responses out of the disk cache
                // entirely.
                builder.cacheControl(noCacheControl)
            }

            if (reqParam.headers != null) {
                for (ss in reqParam.headers!!) {
                    // An inner array shorter than 2 stops the whole header loop, so later arrays
                    // are skipped too.
                    if (ss.size < 2) break
                    val length = ss.size
                    // Adds pairs from index 0 while a full pair follows: ["A","1","B","2"] adds
                    // A:1, passes because 4 < 0 + 4 is false, adds B:2, then stops at 4 < 6. A
                    // trailing odd element, as in ["A","1","B"], is ignored.
                    var i = 0
                    var j = 0
                    while (j < length) {
                        builder.addHeader(ss[i], ss[i + 1])
                        if (ss.size < (i + 4)) {
                            break
                        }
                        i += 2
                        j++
                    }
                }
            }

            // A null sendType adds nothing, leaving OkHttp's default GET.
            when (reqParam.sendType) {
                SendType.SEND_GET -> builder.get()
                SendType.SEND_POST -> builder.post(buildRequestBody(reqParam))
                SendType.SEND_DELETE -> builder.delete(buildRequestBody(reqParam))
                SendType.SEND_PUT -> builder.put(buildRequestBody(reqParam))
                else -> {
                }
            }
            return builder.build()
        } catch (e: Exception) {
            val result = Result()
            result.url = reqParam.url
            result.requestParam = reqParam
            result.callbackType = reqParam.callbackType
            result.responseCode = unknownCode
            result.exception = e
            listener?.onFailure(result)

            return null
        }

    }

    // bodies[0]をメディアタイプ、bodies[1]を内容としてリクエストボディを作成
    private fun buildRequestBody(reqParam: RequestParam): RequestBody {
        // Missing entries default to empty strings; an empty or unparseable media type gives null,
        // and the body is then sent without a Content-Type.
        val media = reqParam.bodies?.getOrNull(0) ?: ""
        val content = reqParam.bodies?.getOrNull(1) ?: ""
        return content.toRequestBody(media.toMediaTypeOrNull())
    }

    /**
     * Returns the shared client unchanged when there is no RetryParam and the request is not for
     * an image; otherwise derives a new client for this call.
     */
    private fun buildClient(retryParam: RetryParam?, reqParam: RequestParam): OkHttpClient? {
        val b = client
        //retryParamがnullかつ画像以外の場合は、初期化時に生成したclientをリターン
        if (retryParam != null || reqParam.callbackType == CallbackType.CALLBACK_PICTURE || reqParam.callbackType == CallbackType.CALLBACK_PICTURE_WORKER_THREAD) {
            val builder = client!!.newBuilder()
            if (retryParam != null) {
                // Network interceptors such as AreaCheckInterceptor survive this clear; only
                // application interceptors are removed.
                builder.interceptors().clear() // リトライインターセプターのみになる
                val timeout = if (retryParam.retryIntervalMillis > 0) retryParam.retryIntervalMillis else timeoutMillis   // 正の指定値がある場合は指定値。ない場合はデフォルト値
                val timeUnit = TimeUnit.MILLISECONDS
                builder.connectTimeout(timeout, timeUnit)
                        .readTimeout(timeout, timeUnit)
                        .writeTimeout(timeout, timeUnit)
                        .addInterceptor(createRetryInterceptor(retryParam))

            }
            if (reqParam.callbackType == CallbackType.CALLBACK_PICTURE || reqParam.callbackType == CallbackType.CALLBACK_PICTURE_WORKER_THREAD) {
                // initCache may return null for a null or empty cacheDir, in which case the
                // derived client has no cache.
                builder.cache(initCache(reqParam.cacheDir))
            }

            return builder.build()

        }
        return b

    }

    // #########Publicメソッド######################################################
    fun post(reqParam: RequestParam) {
        // Each of these methods overwrites reqParam.sendType before executing, so a RequestParam
        // reused for another method keeps the last one set.
        reqParam.sendType = SendType.SEND_POST
        execute(reqParam)
    }

    fun delete(reqParam: RequestParam) {
        reqParam.sendType = SendType.SEND_DELETE
        execute(reqParam)
    }

    fun put(reqParam: RequestParam) {
        reqParam.sendType = SendType.SEND_PUT
        execute(reqParam)
    }

    fun get(reqParam: RequestParam) {
        reqParam.sendType = SendType.SEND_GET
        execute(reqParam)
    }

    // リクエストのタイムアウトを変更する場合、個別のリトライパラメータで値を渡す。
    fun execute(reqParam: RequestParam) {
        // 最後に送ったリクエストの保持
        lastRequest = reqParam
        // リスナーは必須
        val listener = reqParam.listener ?: return
        // リクエストの生成
        val request = buildRequest(reqParam, listener) ?: return

        // リクエストのログ出力
        logRequest(reqParam, request)
        // Sending is asynchronous; the result reaches the listener through the callback that
        // enqueue creates.
        enqueue(reqParam, request)
    }

    /*
     * 同期リクエストを実行
     */
    fun executeRequest(reqParam: RequestParam, request: Request?): Result? {
        // Runs the call on the calling thread, so it must not be called on Android's main thread.
        // The listener is never notified; the Result comes straight from the callback's
        // parseResponse or buildErrorResult.
        val b = buildClient(reqParam.retryParam, reqParam)
        val callback = createCallback(reqParam)

        if (b != null) {
            // request must be non-null here; executeWithMethod passes the one it built.
            val call = b.newCall(request!!)
            if (call != null) {
                var r: Result
                try {
                    val response = call.execute()
                    r = callback.parseResponse(call, response)
                } catch (e: IOException) {
                    r = callback.buildErrorResult(call, e)
                } catch (e: IllegalStateException) {
                    // IllegalStateException, such as from executing one call twice, is wrapped in
                    // an IOException built from its cause so it fits buildErrorResult.
                    r = callback.buildErrorResult(call, IOException(e.cause))
                }
                // Parse failures are already inside the Result, while an IOException thrown by
                // StringCallback or JsonCallback while reading the body lands in the IOException
                // branch above.
                return r
            }
        }
        return null
    }

    /*
     * 送信種別を指定して同期リクエストを実行
     */
    fun executeWithMethod(reqParam: RequestParam, method: SendType): Result? {
        // buildRequest gets a null listener here, so a build failure just returns null with no
        // callback.
        reqParam.sendType = method
        // 最後に送ったリクエストの保持
        lastRequest = reqParam
        // リクエストの生成
        val request = buildRequest(reqParam, null) ?: return null
        // リクエストのログ出力
        logRequest(reqParam, request)
        // Returns null when building the request fails or no client is available; otherwise a
        // Result, including for network errors.
        return executeRequest(reqParam, request)
    }

    protected fun enqueue(reqParam: RequestParam, request: Request?) {
        // Builds a fresh callback for each call, and a derived client when buildClient requires
        // one; derived clients still use the shared dispatcher, so cancelAll reaches their calls.
        val b1 = buildClient(reqParam.retryParam, reqParam)
        val callback = createCallback(reqParam)

        if (b1 != null) {
            val call = b1.newCall(request!!)
            // OkHttp runs the call on a dispatcher thread and invokes the callback's onResponse or
            // onFailure there.
            call?.enqueue(callback)
        }
    }

    private fun logRequest(reqParam: RequestParam, request: Request?) {
        // GETリクエストとRelease時はログを出力しない
        if (reqParam.sendType != SendType.SEND_GET && !AppConfig.isRelease) {
            val buff = StringBuilder()
            buff.append("request ")
            // PUT requests are logged without a type label, since only POST and DELETE add one.
            if (reqParam.sendType == SendType.SEND_POST) {
                buff.append("type:POST ")
            } else if (reqParam.sendType == SendType.SEND_DELETE) {
                buff.append("type:DELETE ")
            }

            val apiKind = reqParam.apiKind
            apiKind?.let {
                buff.append("\napiKind[${it.textLabel}]")
            }

            // Both callers return early on a null request, so request is non-null here.
            buff.append("\nurl[${request!!.url}]")
            buff.append("\n=== request header ===")
            buff.append("\n${request.headers}")
            // The body is logged only when both media type and content are present.
            if (reqParam.bodies != null && reqParam.bodies!!.size >= 2) {
                buff.append("\n=== request body(media type:${reqParam.bodies!![0]}) ===\n")
                buff.append("${reqParam.bodies!![1]}\n")
            }
            AnalyticsLogger.logDebug(TAG, buff.toString())
        }
    }

    /**
     * Returns the shared cache while it is open, whatever directory is passed; otherwise creates
     * one in cacheDirStr/OkHttpCache limited to 10 MiB, or returns null for a null or empty path.
     */
    fun initCache(cacheDirStr: String?): Cache? {
        if (cache != null) {
            if (!cache!!.isClosed) {
                return cache
            }
        }
        if (cacheDirStr != null && !cacheDirStr.isEmpty()) {
            val cacheDir = File(cacheDirStr, "OkHttpCache")
            cache = Cache(cacheDir, cacheSize.toLong())
            // Cache.initialize reads the on-disk cache state, so it runs on a background task
            // instead of the caller's thread; an IOException from it is ignored and the returned
            // cache is used either way.
            object : AsyncTask<Void, Void, Void>() {
                override fun doInBackground(vararg params: Void?): Void? {
                    val c = cache
                    if (c != null) {
                        if (c.isClosed == false) {
                            try {
                                c.initialize()
                                AnalyticsLogger.logDebug(TAG, "OkHttp cache initialize.")
                            } catch (e: IOException) {
                            }
                        }
                    }
                    return null
                }

                override fun onPostExecute(result: Void?) {
                }
            }.execute()
            return cache
        }
        return null
    }

    /**
     * forceConvert is true only when createCallback handles CALLBACK_JSON_WITH_BODY.
     */
    protected fun createJsonCallback(reqParam: RequestParam, useUIThread: Boolean, forceConvert: Boolean = false): ResponseCallback = JsonCallback(useUIThread, reqParam, reqParam.callbackType, forceConvert, reqParam.listener)

    protected fun createStringCallback(reqParam: RequestParam, useUIThread: Boolean): ResponseCallback = StringCallback(useUIThread, reqParam, reqParam.callbackType, reqParam.listener)

    protected fun createBitmapCallback(reqParam: RequestParam, useUIThread: Boolean): ResponseCallback {
        // maxMemSize is copied when the callback is created, so later changes to reqParam do not
        // affect the decode.
        val tmpSize = reqParam.maxMemSize
        return BitmapCallback(useUIThread, reqParam, reqParam.callbackType, tmpSize, reqParam.listener)
    }

    /**
     * Cancels queued and running calls on the shared dispatcher, which derived clients share;
     * canceled calls end in the callback's onFailure with isCanceled true in the Result.
     */
    fun cancelAll() {
        // この際、タスクは全部キャンセル
        client?.dispatcher?.cancelAll()

        // lastRequest is whatever execute or executeWithMethod saw last, which may already have
        // finished; it is null if nothing has been sent.
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel APIKIND " + lastRequest?.apiKind)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel URL " + lastRequest?.url)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel SENDTYPE " + lastRequest?.sendType)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel HEADERS " + lastRequest?.headers)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel BODYS " + lastRequest?.bodies)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel RETRYPARAM " + lastRequest?.retryParam)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel CALLBACKTYPE " + lastRequest?.callbackType)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel LISTENER " + lastRequest?.listener)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel REQUESTNAME " + lastRequest?.requestName)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel CACHEDIR " + lastRequest?.cacheDir)
        AnalyticsLogger.logDebug(TAG, "###### OkHttp requestAllCancel MAXMEMSIZE " + lastRequest?.maxMemSize)
    }
}
