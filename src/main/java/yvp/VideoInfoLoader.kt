/*
 * Fetches video metadata off the calling thread and delivers the result back on the caller's
 * Looper. load captures the current Looper and runs the requester on a one-off single-thread
 * executor. The callback parses the JSON into VideoInfo and posts onSuccess or onError through a
 * Handler on that Looper. Failures found in this class are also sent to a newly built ErrorLogger,
 * whose logging runs on the main thread.
 */
package yvp

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log2.ErrorLogger
import app.videoinfo.VideoInfoParser
import app.videoinfo.VideoInfoRequester
import listener.VideoRequestListener
import request.RequestParams
import org.json.JSONException
import org.json.JSONObject
import params.PlayerParams
import yvp.player.error.PlayerError
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VideoInfoLoader(private val context: Context) {

    private var requester: VideoInfoRequester
    private var parser: VideoInfoParser

    init {
        this.requester = VideoInfoRequester(context)
        this.parser = VideoInfoParser()
    }

    fun load(requestParams: RequestParams, playerParams: PlayerParams?, resultListener: VideoRequestListener) {
        // A thread without a Looper cannot receive posted results, so the error is reported and
        // onError fires at once on this thread.
        val looper = currentLooper()
        if (looper == null) {
            val error = PlayerError.ErrorFactory.withCause(PlayerError.LOOPER_IS_NILL)
            reportError(playerParams?.eiCookie, playerParams?.accessToken, requestParams.domain,
                    playerParams?.serviceKey, requestParams.contentId, error)
            resultListener.onError(error)
            return
        }
        val executor = createExecutor()
        // shutdown only stops new submissions; the queued task still runs, and the thread ends
        // afterwards, so each load uses and then discards its own thread.
        executor.submit(createTask(requestParams, playerParams, resultListener, looper))
        executor.shutdown()
    }

    fun createExecutor(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }

    fun currentLooper(): Looper? {
        return Looper.myLooper()
    }

    fun createTask(requestParams: RequestParams, playerParams: PlayerParams?, resultListener: VideoRequestListener, looper: Looper): Runnable {
        return Runnable {
            // The callback may run on whatever thread the requester calls it on; it carries the
            // captured looper so results go back to the caller.
            requester.request(requestParams, playerParams, createCallback(requestParams, playerParams, resultListener, looper))
        }
    }

    fun createHandler(looper: Looper): Handler {
        return Handler(looper)
    }

    fun createLogTask(logger: ErrorLogger, contentId: String, yvpError: PlayerError): Runnable {
        return Runnable { logger.logError(contentId, yvpError.code, yvpError.description) }
    }

    fun createLogger(context: Context, eiCookie: String?, accessToken: String?, domain: String, serviceKey: String?): ErrorLogger {
        val errorLogger = ErrorLogger(context, eiCookie, accessToken, domain, serviceKey, null)
        errorLogger.addListener(null)
        return errorLogger
    }

    fun createCallback(requestParams: RequestParams, playerParams: PlayerParams?, resultListener: VideoRequestListener, looper: Looper): VideoInfoRequester.ResultListener {
        return object: VideoInfoRequester.ResultListener {
            override fun onSuccess(result: JSONObject) {
                try {
                    val videoInfo = parser.parse(requestParams, result)
                    // A ratio that cannot be parsed is only logged; the video is still delivered
                    // as a success, with the 16:9 defaults or partly parsed dimensions.
                    if (!videoInfo.aspectRatio.isValid) {
                        val error = PlayerError.ErrorFactory.withCause(PlayerError.INVALID_ASPECT_RATIO)
                        reportError(playerParams?.eiCookie, playerParams?.accessToken, requestParams.domain,
                                playerParams?.serviceKey, requestParams.contentId, error)
                    }
                    createHandler(looper).post(Runnable { resultListener.onSuccess(videoInfo) })
                } catch (e: JSONException) {
                    e.printStackTrace()
                    val error = PlayerError.ErrorFactory.withCause(PlayerError.CANNOT_PARSE_JSON, e)
                    reportError(playerParams?.eiCookie, playerParams?.accessToken, requestParams.domain,
                            playerParams?.serviceKey, requestParams.contentId, error)
                    createHandler(looper).post { resultListener.onError(error) }
                }
            }

            override fun onError(error: PlayerError) {
                // Errors from the requester are forwarded unchanged, without a reportError call
                // here.
                createHandler(looper).post { resultListener.onError(error) }
            }
        }
    }

    fun reportError(eiCookie: String?, accessToken: String?, domain: String, serviceKey: String?, contentId: String, yvpError: PlayerError) {
        // Each report builds a new logger; its credentials are null when playerParams is null. The
        // log call is posted to the main looper, not to the caller's looper.
        val errorLogger = createLogger(context, eiCookie, accessToken, domain, serviceKey)
        Handler(Looper.getMainLooper()).post(createLogTask(errorLogger, contentId, yvpError))
    }
}
