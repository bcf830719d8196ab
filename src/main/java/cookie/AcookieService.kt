/*
 * Fetches a cookie value from a lookup endpoint and reports the result to a FetchListener.
 * fetchAcookie has AcookieRequester build and run a blocking GET on the shared OkHttp client. It
 * reads the body once and parses it with JsonStringReader into an ACookieResponse. It then picks
 * onSuccess, onWarning or onFailure from the HTTP status and the body's response code. Failures in
 * the request, the body read and the JSON parsing go to the listener instead of being thrown.
 */
package cookie

import acookie.ACookieApi
import acookie.ACookieError
import acookie.ACookieResponse
import acookie.FetchListener
import acookie.Logger
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.webkit.WebSettings
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

internal class AcookieService : ACookieApi {
    companion object {
        /**
         * All instances share this client, so every fetch reuses one connection pool; connecting
         * and reading each time out after 20 seconds.
         */
        private val client =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Runs on the calling thread and blocks until the request ends; each path that returns
     * normally calls the listener exactly once.
     */
    override fun fetchAcookie(
        context: Context,
        aCookie: String?,
        preId: String?,
        gaid: String,
        optOut: Boolean,
        accessToken: String?,
        type: Int,
        priority: Int,
        isTest: Boolean,
        listener: FetchListener,
    ) {
        val requester = AcookieRequester()
        val jsonStringReader = JsonStringReader()
        Logger.loggingEnabled
        var response: Response? = null
        // Any exception from building or executing the request is swallowed and leaves response
        // null, which takes the failure branch below with -1 codes.
        try {
            response = requester.sendRequest(
                context, aCookie, preId, gaid, optOut, accessToken, type, priority, isTest,
            )
        } catch (e: Exception) {
        }
        if (response == null) {
            Log.w("YJACookieLibrary", "Failed to fetch.")
            listener.onFailure(null, ACookieError(-1, "", -1, ""))
            return
        }

        Logger.loggingEnabled
        // string() reads the whole body and can be used only once, so str is the only copy used
        // for parsing.
        val str = try {
            response.body?.string()
        } catch (e: IOException) {
            null
        }
        Logger.loggingEnabled
        // A null body skips both the read above and this close.
        response.body?.close()
        val res =
            if (str.isNullOrEmpty()) {
                null
            } else {
                val obj = try {
                    JSONObject(str)
                } catch (e: JSONException) {
                    null
                }
                // Each numeric field is read separately, so a missing or non-numeric key nulls
                // only that field.
                val response_code = if (obj != null) {
                    try {
                        obj.getInt("response_code")
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    null
                }
                val message = jsonStringReader.getStringOrNull(obj, "message")
                val status = if (obj != null) {
                    try {
                        obj.getInt("status")
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    null
                }
                val expire = if (obj != null) {
                    try {
                        obj.getLong("expire")
                    } catch (e: JSONException) {
                        null
                    }
                } else {
                    null
                }
                // The acookie field holds JSON as text and is parsed a second time to get name,
                // value, webview and pre_id.
                val acookie = jsonStringReader.getStringOrNull(obj, "acookie")
                var name: String? = null
                var value: String? = null
                var webViewArray: MutableList<String>? = null
                // Shadows the preId argument: this one carries pre_id from the response, not the
                // value sent in the request.
                var preId: String? = null
                if (!acookie.isNullOrEmpty()) {
                    val aCookieObj = try {
                        JSONObject(acookie)
                    } catch (e: JSONException) {
                        null
                    }
                    name = jsonStringReader.getStringOrNull(aCookieObj, "name")
                    value = jsonStringReader.getStringOrNull(aCookieObj, "value")
                    // webview holds a JSON array as text, and each element becomes its string
                    // form; for example, the text ["a",1] becomes the list "a", "1".
                    val webView = jsonStringReader.getStringOrNull(aCookieObj, "webview")
                    if (!webView.isNullOrEmpty()) {
                        val webViewJsonArray =
                            try {
                                JSONArray(webView)
                            } catch (e: JSONException) {
                                null
                            }
                        webViewArray = webViewJsonArray?.let {
                            val result = mutableListOf<String>()
                            val arrayLength = it.length()
                            for (i in 0 until arrayLength) {
                                result.add(it.get(i).toString())
                            }
                            result
                        }
                    }
                    preId = jsonStringReader.getStringOrNull(aCookieObj, "pre_id")
                }
                ACookieResponse(
                    response_code,
                    message,
                    status,
                    expire,
                    name,
                    value,
                    webViewArray,
                    preId,
                )
            }
        // Reached only for an empty or unreadable body; the HTTP code and message are reported,
        // with -1 in place of the body's response code.
        if (res == null) {
            Log.w("YJACookieLibrary", "Failed to parse response.")
            listener.onFailure(null, ACookieError(response.code, response.message, -1, ""))
            return
        }

        Logger.loggingEnabled
        // A non-200 status fails even when the body parsed, and both codes are passed on. On 200
        // the body's code decides: 20003 calls onSuccess, 20012 calls onWarning, and 20020 or a
        // missing code calls onFailure.
        if (response.code != HttpURLConnection.HTTP_OK) {
            Log.w("YJACookieLibrary", "Failed to http request.")
            listener.onFailure(res, ACookieError(response.code, response.message, res.responseCode, res.message))
        } else {
            val resCode = res.responseCode
            if ((20000..20009).contains(resCode)) {
                listener.onSuccess(res)
            } else if (resCode in 20010..20019) {
                listener.onWarning(res)
            } else {
                listener.onFailure(res, ACookieError(response.code, response.message, res.responseCode, res.message))
            }
        }
    }

    /**
     * Builds and runs the lookup GET and returns the raw Response without checking its status; the
     * caller must read and close it.
     */
    internal inner class AcookieRequester {
        fun sendRequest(
            context: Context,
            aCookie: String?,
            preId: String?,
            gaid: String,
            optOut: Boolean,
            accessToken: String?,
            type: Int,
            priority: Int,
            isTest: Boolean,
        ): Response {
            val builder = Request.Builder()
            // isTest only swaps the host; the path and the query depend on whether an access token
            // is present.
            val host = if (isTest) "test-api.example" else "api.example"
            val isAccessTokenEmpty = accessToken.isNullOrEmpty()
            val path = if (isAccessTokenEmpty) "/v2/acookie/lookup" else "/v2/acookie/elookup"
            val url = URL("https", host, path)
            val url_for_request = url.toString() +
                (if (isAccessTokenEmpty) {
                    "?appid=YOUR_APP_ID&type="
                } else {
                    "?type="
                }) +
                "$type&priority=${priority}&output=json"
            val logger = Logger
            builder.url(url_for_request)
            logger.log("Request URL: $url_for_request")
            builder.addHeader("Host", host)
            logger.log("Host: $host")
            val userAgent = WebSettings.getDefaultUserAgent(context)
            // Appends the library tag and version to the WebView's default user agent.
            val userAgentData = "$userAgent YJACookie-ANDROID/1.6.0"
            builder.addHeader("User-Agent", userAgentData)
            logger.log("User-Agent: $userAgentData")
            builder.addHeader("X-Ysma-Appname", context.packageName)
            logger.log("X-Ysma-Appname: ${context.packageName}")
            builder.addHeader("X-YahooJ-B-Cookie", "")
            logger.log("X-YahooJ-B-Cookie: ")
            // A null cookie is sent as an empty header value, while a null preId below leaves its
            // header out.
            val nonNullACookie = aCookie ?: ""
            builder.addHeader("X-YahooJ-A-Cookie", nonNullACookie)
            logger.log("X-YahooJ-A-Cookie: $nonNullACookie")
            preId?.let {
                builder.addHeader("X-YahooJ-A-Cookie-Pre-ID", it)
                logger.log("X-YahooJ-A-Cookie-Pre-ID: $it")
            }
            builder.addHeader("X-Ysma-Ifa", gaid)
            logger.log("X-Ysma-Ifa: $gaid")
            builder.addHeader("X-Ysma-Optout", optOut.toString())
            logger.log("X-Ysma-Optout: $optOut")
            if (!accessToken.isNullOrEmpty()) {
                val bearerToken = "Bearer $accessToken"
                builder.addHeader("Authorization", bearerToken)
                // Only a '*'-padded part of the token goes to the log
                val secrets = accessToken.takeLast(accessToken.length / 4)
                val lastParts = secrets.padStart(accessToken.length, '*')
                logger.log("Authorization: $lastParts")
            }
            // Falls back to an empty string when the package lookup fails and also when
            // versionName is null.
            val appVersion =
                try {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                } catch (e: PackageManager.NameNotFoundException) {
                    ""
                } ?: ""
            builder.addHeader("X-Ysma-Appversion", appVersion)
            Logger.loggingEnabled
            builder.addHeader("X-Ysma-SDKversion", "1.6.0")
            Logger.loggingEnabled
            builder.addHeader("X-Ysma-OS", "Android")
            Logger.loggingEnabled
            // An empty or null release string is reported as 1.0.
            builder.addHeader("X-Ysma-OSversion", Build.VERSION.RELEASE.takeUnless { it.isNullOrEmpty() } ?: "1.0")
            Logger.loggingEnabled
            builder.addHeader("X-Ysma-Device", Build.MODEL)
            Logger.loggingEnabled
            builder.get()
            val req = builder.build()
            val startedAt = SystemClock.uptimeMillis()
            // execute blocks this thread until a response arrives or a timeout fires; its
            // IOExceptions reach fetchAcookie, which swallows them.
            return client.newCall(req).execute().also {
                Logger.loggingEnabled
            }
        }
    }

    internal inner class JsonStringReader {
        /**
         * Returns null for a null object, a missing key or a JSONException, so callers can chain
         * lookups after a failed parse without extra checks.
         */
        fun getStringOrNull(obj: JSONObject?, key: String): String? {
            if (obj == null) return null
            return try {
                obj.getString(key)
            } catch (e: JSONException) {
                null
            }
        }
    }
}
