/*
 * Downloads the text at one URL with OkHttp and returns it as a String, as a network DataSource.
 * Each instance builds its own client once, with 10-second connect and read timeouts, connection
 * retry, redirects and a small disk cache in the app cache directory. A non-2xx reply or a missing
 * body becomes EmgException.network with the status code. Any other failure becomes network(0,
 * cause).
 */
package emergency

import android.content.Context
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.util.concurrent.TimeUnit
import jp.co.weltalin.android.appnativeemg.appnativeemg.exception.EmgException
import app.logging.LoggerRegistry

class EmgHttpDataSource (
    context: Context,
    private val url: String
) : DataSource<String> {

    private val client = createClient(context)

    @Throws(EmgException::class)
    override fun get(): String {
        val logger = LoggerRegistry.logger
        try {
            // A 600-second max-age lets OkHttp answer from its disk cache while a stored reply is
            // under ten minutes old.
            val response = Request.Builder()
                .url(url)
                .cacheControl(
                    CacheControl.Builder()
                        .maxAge(600, TimeUnit.SECONDS)
                        .build()
                )
                .build()
                .let { client.newCall(it).execute() }
            if (!response.isSuccessful) {
                val statusCode = response.code
                logger.logWarning("HTTP request failed or empty body, status code: $statusCode")
                response.close()
                throw EmgException.network(statusCode, null)
            }
            val body = response.body ?: throw EmgException.network(response.code, null)
            val responseString = body.string()
            logger.logInfo("HTTP request success: $url")
            logger.logInfo(responseString)
            body.close()
            return responseString
        } catch (error: EmgException) {
            // EmgException from the checks above is rethrown unchanged, so the generic handler
            // below cannot rewrap it with status 0.
            throw error
        } catch (error: Exception) {
            logger.logError("Network Request Failed", error)
            throw EmgException.network(0, error)
        }
    }

    companion object {

        /**
         * クライアントを生成する
         * - タイムアウト・リトライの設定
         * - キャッシュの設定
         */
        private fun createClient(context: Context): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(
                    10 * 1000L,
                    TimeUnit.MILLISECONDS
                )
                .readTimeout(
                    10 * 1000L,
                    TimeUnit.MILLISECONDS
                )
                .retryOnConnectionFailure(true)
                .followRedirects(true)
                .also { builder ->
                    File(context.cacheDir, "http").let { dir ->
                        dir.takeIf { it.exists() || dir.mkdirs() }?.let {
                            // The cache holds up to 1024 * 1024 = 1,048,576 bytes; if the
                            // directory cannot be created, the client runs without a cache.
                            builder.cache(Cache(it, 1024L * 1024))
                        }
                    }
                }.build()
    }
}
