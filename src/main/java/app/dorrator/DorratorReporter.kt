/*
 * Sends playback logs for one content item through DatalakeLogSender and reports player errors
 * through ErrorLogger. Two fields hold the state: sessionId and lastSendTime. updateSession
 * creates an ID on the first call and sends at once. After that it sends again only when at least
 * sendIntervalMillis has passed since the last send. onProgress sends one last log and clears both
 * fields, so the next updateSession starts a new session.
 */
package app.dorrator

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log2.ErrorLogger
import app.webclient.NetworkTypeDetector
import yvp.VideoInfo
import yvp.player.error.PlayerError
import java.util.concurrent.TimeUnit

class DorratorReporter constructor(
    private val context: Context,
    private val dorratorData: VideoInfo.DorratorData,
    private val eiCookie: String?,
    private val accessToken: String?,
    private val serviceKey: String,
    private var screenName: String?,
    private val domain: String,
    private val contentId: String,
    private val actionId: String
) {
    private var sender = DatalakeLogSender(context, eiCookie, accessToken)
    private val device = "and"
    private val screenSize = "M"
    private var sessionId: String? = null
    /**
     * Zero means nothing has been sent since construction or the last resetSession.
     */
    private var lastSendTime = 0L
    private val sendIntervalMillis = 10000L


    fun setScreenName(screenName: String?) {
        this.screenName = screenName
    }

    /**
     * Returns null while there is no session ID, and sendLog then sends nothing. str_sec is the
     * current time truncated to whole seconds, e.g. 12999 ms gives "12".
     */
    fun buildParams(currentTimeMilli: Long, currentPlayPosition: Int): Map<String, String>? {
        val sessionId = this.sessionId ?: return null
        val params = mutableMapOf(
            "sid" to sessionId,
            "dev" to device,
            "bw" to NetworkTypeDetector.getNetworkType(context).toString(),
            "service_key" to serviceKey
        )
        val screenName = this.screenName
        if (screenName != null) {
            params["screen_name"] = screenName
        }
        params["str_sec"] = TimeUnit.MILLISECONDS.toSeconds(currentTimeMilli).toInt().toString()
        params["ssize"] = screenSize
        params["domain"] = domain
        params["str_pos"] = currentPlayPosition.toString()
        // dorratorData entries are added last and replace any key set above.
        params.putAll(dorratorData.dataList)
        return params
    }

    /**
     * When generation fails, the error is reported and "" is returned. That value is non-null, so
     * updateSession will not try again until resetSession runs.
     */
    fun createSessionId(): String {
        return try {
            SessionIdGenerator.generateSessionId(contentId)
        } catch (th: Exception) {
            reportError(PlayerError.withCause(PlayerError.CANNOT_CREATE_SESSIONID, th))
            ""
        }
    }

    fun createLogger(): ErrorLogger {
        val logger = ErrorLogger(context, eiCookie, accessToken, domain, serviceKey, actionId)
        logger.addListener(sender.logTypeListener)
        return logger
   }

    fun errorRunnable(logger: ErrorLogger, yvpError: PlayerError): Runnable {
        return Runnable { logger.logError(contentId, yvpError.code, yvpError.description) }
    }

    fun resetSession() {
        sessionId = null
        lastSendTime = 0L
    }

    fun sendLog(currentTimeMilli: Long, currentPlayPosition: Int) {
        val params = buildParams(currentTimeMilli, currentPlayPosition) ?: return
        sender.send(
            dorratorData.token,
            dorratorData.project,
            dorratorData.dataSet,
            params,
            LogType.Kind.ST_LOG
        )
    }

    /**
     * A new logger is created for each error. The logging is posted to the main looper, so it runs
     * later even when called from the main thread.
     */
    fun reportError(yvpError: PlayerError) {
        val logger = createLogger()

        Handler(Looper.getMainLooper()).post(errorRunnable(logger, yvpError))
    }

    fun updateSession(currentTimeMilli: Long, currentPlayPosition: Int) {
        // Example: lastSendTime 20000 and now 29000 give 30000 - 29000 = 1000, which is above
        // zero, so nothing is sent. At now 30000 the result is 0, and a log is sent.
        val timeDiff = (lastSendTime + sendIntervalMillis) - currentTimeMilli
        if (sessionId == null) {
            sessionId = createSessionId()
            // lastSendTime is updated here too, so after a reset the next send waits for the
            // interval.
            sendLog(currentTimeMilli, currentPlayPosition)
            lastSendTime = currentTimeMilli
        } else if (timeDiff <= 0) {
            sendLog(currentTimeMilli, currentPlayPosition)
            lastSendTime = currentTimeMilli
        }
    }

    /**
     * If no session exists, sendLog returns without sending, but the reset still runs.
     */
    fun onProgress(currentTimeMilli: Long, currentPlayPosition: Int) {
        sendLog(currentTimeMilli, currentPlayPosition)
        resetSession()
    }

    fun setLogTypeListener(logTypeListener: LogType?) {
        sender.logTypeListener = logTypeListener
    }
}
