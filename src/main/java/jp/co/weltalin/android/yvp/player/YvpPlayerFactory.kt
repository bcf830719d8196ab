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

    fun createClient(context: Context, eiCookie: String?, accessToken: String?, domain: String, serviceKey: String): ErrorLogger {
        return ErrorLogger(context, eiCookie, accessToken, domain, serviceKey).apply {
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
        return YvpPlayer(context, videoInfo, playerParams, stateListener, adRequestParams, adStateListener)
    }

    /**
     * Each report builds a new ErrorLogger from the caller's credentials; no client is kept
     * between reports.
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
        // Failures never reach the caller: each is logged, then passed to onError. An exception
        // from onPlayerCreated itself also lands in the Exception catch, so onError can follow
        // onPlayerCreated.
        try {
            resultListener.onPlayerCreated(createPlayer(videoInfo, playerParams, stateListener, adRequestParams, adStateListener))
        } catch (e: YvpPlayer.InvalidReasonException) {
            // One onError per invalid reason, so one exception can yield several errors, each
            // logged first.
            e.invalidReasons.forEach {
                val yvpError = PlayerError.create(it, e)
                reportError(playerParams.eiCookie, playerParams.accessToken, videoInfo.requestParams.rid, playerParams.serviceKey, videoInfo.requestParams.contentId, yvpError)
                resultListener.onError(yvpError)
            }
        } catch (e: YvpPlayer.EmptyVideoSetException) {
            val yvpError = PlayerError.create(PlayerError.INVALID_PLAYLIST_URL, e)
            reportError(playerParams.eiCookie, playerParams.accessToken, videoInfo.requestParams.rid, playerParams.serviceKey, videoInfo.requestParams.contentId, yvpError)
            resultListener.onError(yvpError)
        } catch (e: Exception) {
            val yvpError = PlayerError.create(PlayerError.CANNOT_CREATE_PLAYER, e)
            reportError(playerParams.eiCookie, playerParams.accessToken, videoInfo.requestParams.rid, playerParams.serviceKey, videoInfo.requestParams.contentId, yvpError)
            resultListener.onError(yvpError)
        }
    }
}
