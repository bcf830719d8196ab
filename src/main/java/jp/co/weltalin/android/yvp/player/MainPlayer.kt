/*
 * Drives one video playback view: it subscribes to the view's state changes and forwards them to
 * an optional AdEventListener as callbacks and PlayerState values. It also times how long the
 * video actually plays. The inner PlayerUpdateTimer ticks every 100 ms on its own scheduled
 * executor and posts each tick to the main looper. Each tick reports the elapsed time and play
 * position to an optional stream reporter built from the video's dorrator data. Buffering,
 * pausing, idling and errors pause the timer, and ending reports once and stops it.
 */
package jp.co.weltalin.android.yvp.player

import app.log2.ErrorLogger
import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import listener.AdEventListener
import listener.AdStateListener
import params.AdRequestParams
import params.PlayerParams
import yvp.player.error.PlayerError
import player.MuteState
import player.PlayerState
import app.dorrator.LogType
import app.dorrator.DorratorReporter
import yvp.VideoInfo
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@SuppressLint("ViewConstructor")
internal class MainPlayer(
    context: Context,
    internal val videoInfo: VideoInfo,
    internal val playerParams: PlayerParams,
    internal val videoFile: VideoInfo.VideoFile,
    internal val actionId: String,
    stateListener: AdEventListener?,
    adRequestParams: AdRequestParams?,
    adStateListener: AdStateListener?
) :
    VideoPlayerView(context, videoFile.delivery, videoFile.url, videoInfo.duration, playerParams.displayWidth, playerParams.displayHeight, playerParams.displayMode, MuteState.MUTE, videoInfo.ads, null, adStateListener) {

    /**
     * Replaced by setOnPlayerStateListener; the state callbacks read it when each event arrives,
     * so a swap takes effect on the next event.
     */
    internal var stateListener: AdEventListener? = stateListener

    internal fun setOnPlayerStateListener(listener: AdEventListener?) {
        stateListener = listener
    }

    internal val adRequestParams: AdRequestParams?
        get() = null

    internal val adStateListener: AdStateListener?
        get() = null

    internal var logListener: LogType?
        get() = null
        set(value) {}

    internal val exoPlayerStateListener: VideoPlayerView.PlayerStateListener
        get() = object : VideoPlayerView.PlayerStateListener {
            override fun onBuffering() {
                playerUpdateTimer.pause()
                stateListener?.onStart()
                stateListener?.onPlayerStateChanged(PlayerState.BUFFERING)
            }

            override fun onPlay() {
                playerUpdateTimer.start()
                stateListener?.onPlay()
                stateListener?.onPlayerStateChanged(PlayerState.PLAYING)
            }

            override fun onPause() {
                playerUpdateTimer.pause()
                stateListener?.onPause()
                stateListener?.onPlayerStateChanged(PlayerState.STOPPED)
            }

            override fun onError(error: PlayerError) {
                // Each error builds a fresh ErrorLogger with the player's cookie, token, domain,
                // service key and action id and logs the code and description. The listener is
                // notified before the timer is paused.
                createActionLogger(context,
                    playerParams.eiCookie,
                    playerParams.accessToken,
                    videoInfo.requestParams.domain,
                    playerParams.serviceKey,
                    actionId).logError(videoInfo.requestParams.serviceId, error.code, error.description)
                stateListener?.onPlaybackError(error)
                playerUpdateTimer.pause()
            }

            override fun onEnded() {
                // Sends the final elapsed time before stopping, because stopping resets all
                // counted times to 0.
                playerUpdateTimer.reportAndStop()
                stateListener?.onEnded()
                stateListener?.onPlayerStateChanged(PlayerState.ENDED)
            }

            override fun onIdle() {
                playerUpdateTimer.pause()
                stateListener?.onPlayerStateChanged(PlayerState.IDLE)
            }

            override fun onReplay() {
                // 終了状態でなければ計測を止める
                playerUpdateTimer.stopIfNotEnded()
            }

            override fun onDestroy() {
                playerUpdateTimer.stopIfNotEnded()
            }
        }

    internal var streamLogger: DorratorReporter? = null

    internal var playerUpdateTimer = PlayerUpdateTimer()

    init {
        aspectRatio = calculateAspectRatio(videoInfo.aspectRatio.width, videoInfo.aspectRatio.height)
        setPlayerStateListener(exoPlayerStateListener)
        // This stays null without dorratorData. Every later use goes through ?., so stream logging is
        // then skipped. A null contentId is passed as an empty string.
        streamLogger = videoInfo.dorratorData?.let {
            DorratorReporter(context.applicationContext,
                it,
                playerParams.eiCookie,
                playerParams.accessToken,
                playerParams.serviceKey,
                playerParams.screenName,
                videoInfo.requestParams.domain,
                videoInfo.contentId ?: "",
                actionId)
        }
        // Must follow the streamLogger assignment, because the timer keeps its own reference and
        // copies it only here.
        playerUpdateTimer.setLogger(streamLogger)
    }

    internal fun setOnLogListener(listener: LogType?) {
        streamLogger?.setLogTypeListener(listener)
    }

    internal fun setScreenName(screenName: String?) {
        streamLogger?.setScreenName(screenName)
    }

    internal inner class PlayerUpdateTimer {
        private var updateFuture: ScheduledFuture<*>? = null
        private val updateTask = UpdateTask()
        private val period: Long = 100
        private var initialDelay: Long = 0
        private var executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
        private var streamLogger: DorratorReporter? = null

        private var startTime: Long = 0
        private var accumulatedTime: Long = 0
        private var elapsedTime: Long = 0

        val tickRunnable: Runnable
            get() = Runnable {
                updateElapsed()
            }

        fun now(): Long {
            return System.currentTimeMillis()
        }

        /**
         * Elapsed play time is the time since the current run started plus accumulatedTime from
         * earlier runs. E.g. a run from 1000 to 1500 ms gives 500, and a pause keeps 500. After a
         * restart at 3000, the value at 3200 is 700.
         */
        fun computeElapsed() = now() - startTime + accumulatedTime

        /**
         * Shutting down ends the periodic ticks, and a shut-down executor takes no new tasks, so
         * start() creates a fresh one.
         */
        private fun stopExecutor() {
            executor.shutdown()
            resetTimes()
        }

        private fun resetTimes() {
            startTime = 0L
            accumulatedTime = 0L
            elapsedTime = 0L
        }

        fun reportAndStop() {
            streamLogger?.onProgress(elapsedTime, this@MainPlayer.getPlayTimeSec())
            stopExecutor()
        }

        fun stopIfNotEnded() {
            // Replay and destroy use this; in the ENDED state it neither reports nor stops,
            // leaving the stop done by onEnded in place.
            if (this@MainPlayer.playerState == PlayerState.ENDED) return

            reportAndStop()
        }

        fun setLogger(logger: DorratorReporter?) {
            streamLogger = logger
        }

        fun start() {
            // Only the start of the current run is reset; accumulatedTime is kept. The task runs
            // at once (initialDelay 0) and then every 100 ms.
            startTime = now()
            if (executor.isShutdown) {
                executor = Executors.newSingleThreadScheduledExecutor()
            }
            updateFuture = executor.scheduleAtFixedRate(updateTask, initialDelay, period, TimeUnit.MILLISECONDS)
        }

        fun pause() {
            updateFuture?.cancel(false)
            // accumulatedTime takes the value of the last tick, not of this moment, so time since
            // that tick (under 100 ms) is not carried over.
            accumulatedTime = elapsedTime
        }

        fun updateElapsed() {
            // Ticks already posted to the main thread before a pause are dropped here, so they
            // cannot overwrite elapsedTime after accumulatedTime was taken.
            if (updateFuture?.isCancelled == true) return

            elapsedTime = computeElapsed()
            streamLogger?.updateSession(elapsedTime, this@MainPlayer.getPlayTimeSec())
        }

        inner class UpdateTask : Runnable {
            override fun run() {
                // The executor thread only posts; the elapsed update and the reporter call run on
                // the main looper.
                Handler(Looper.getMainLooper()).post(tickRunnable)
            }
        }
    }

    /**
     * Builds the logger used by onError; a new one is made on each call and none is kept.
     */
    fun createActionLogger(context: Context, eiCookie: String?, accessToken: String?, domain: String, serviceKey: String, actionId: String): ErrorLogger {
        val logger = ErrorLogger(context, eiCookie, accessToken, domain, serviceKey, actionId)
        logger.addListener(null as LogType?)

        return logger
    }
}
