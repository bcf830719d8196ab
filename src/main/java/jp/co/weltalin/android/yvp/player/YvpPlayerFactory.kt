/*
 * Builds YvpPlayer instances and reports failures to create them through an ErrorLogger.
 * startPlayer calls createPlayer and hands the player to onPlayerReady. On failure it maps the
 * exception to a PlayerError, which reportError logs through a freshly built client before
 * onLoadError receives it. The factory's stored context is used for players and for reported
 * errors.
 */
package jp.co.weltalin.android.yvp.player

import android.content.Context
import app.log2.ErrorLogger
import listener.AdEventListener
import listener.AdStateListener
import listener.PlaybackListener
import params.AdRequestParams
import params.PlayerParams
import yvp.player.error.PlayerError
import yvp.VideoInfo

internal class YvpPlayerFactory(private val context: Context) {

    /**
     * Returns a new ErrorLogger on every call, with null as its last constructor argument and
     * addListener(null) applied before return; nothing is cached between calls.
     */
    fun createClient(context: Context, eiCookie: String?, accessToken: String?, domain: String, serviceKey: String): ErrorLogger {
        return ErrorLogger(context, eiCookie, accessToken, domain, serviceKey, null).apply {
            addListener(null)
        }
    }

    fun createPlayer(
        videoInfo: VideoInfo,
        playerParams: PlayerParams,
        stateListener: AdEventListener?,
        adRequestParams: AdRequestParams?,
        adStateListener: AdStateListener?
    ): YvpPlayer {
        return YvpPlayer(context, videoInfo, playerParams, stateListener, adRequestParams, adStateListener, null)
    }

    /**
     * Each report builds its own client, so several errors from one startPlayer call each go
     * through a separate logger with the error's code and description.
     */
    fun reportError(eiCookie: String?, accessToken: String?, domain: String, serviceKey: String, contentId: String, yvpError: PlayerError) {
        createClient(context, eiCookie, accessToken, domain, serviceKey)
            .logError(contentId, yvpError.code, yvpError.description)
    }

    fun startPlayer(
        videoInfo: VideoInfo,
        playerParams: PlayerParams,
        resultListener: PlaybackListener,
        stateListener: AdEventListener?,
        adRequestParams: AdRequestParams?,
        adStateListener: AdStateListener?
    ) {
        // Failures never reach the caller: each is logged, then passed to onLoadError. An exception
        // from onPlayerReady itself also lands in the Exception catch, so onLoadError can follow
        // onPlayerReady.
        try {
            resultListener.onPlayerReady(createPlayer(videoInfo, playerParams, stateListener, adRequestParams, adStateListener))
        } catch (e: YvpPlayer.InvalidReasonException) {
            // One onLoadError per invalid reason, so one exception can yield several errors, each
            // logged first.
            e.invalidReasons.forEach {
                val yvpError = PlayerError.withCause(it, e)
                reportError(playerParams.eiCookie, playerParams.accessToken, videoInfo.requestParams.rid, playerParams.serviceKey, videoInfo.requestParams.contentId, yvpError)
                resultListener.onLoadError(yvpError)
            }
        } catch (e: YvpPlayer.EmptyVideoSetException) {
            // An empty video set is reported as INVALID_PLAYLIST_URL, keeping this exception as
            // the cause.
            val yvpError = PlayerError.withCause(PlayerError.INVALID_PLAYLIST_URL, e)
            reportError(playerParams.eiCookie, playerParams.accessToken, videoInfo.requestParams.rid, playerParams.serviceKey, videoInfo.requestParams.contentId, yvpError)
            resultListener.onLoadError(yvpError)
        } catch (e: Exception) {
            val yvpError = PlayerError.withCause(PlayerError.CANNOT_CREATE_PLAYER, e)
            reportError(playerParams.eiCookie, playerParams.accessToken, videoInfo.requestParams.rid, playerParams.serviceKey, videoInfo.requestParams.contentId, yvpError)
            resultListener.onLoadError(yvpError)
        }
    }
}
