/*
 * Loads video info for a request and then starts a player with it. requestPlayer wraps the player
 * and ad settings into a VideoRequestListener, and startRequest hands that listener to the loader.
 * On success, handleVideoInfo passes everything to the player factory, while a load error goes
 * straight to the playback listener.
 */
package app.video.ads

import android.content.Context
import listener.VideoRequestListener
import listener.AdEventListener
import listener.AdStateListener
import listener.PlaybackListener
import params.AdRequestParams
import params.PlayerParams
import request.RequestParams
import jp.co.weltalin.android.yvp.player.YvpPlayerFactory
import yvp.VideoInfo
import yvp.VideoInfoLoader
import yvp.player.error.PlayerError

open class VideoPlayerController(private val context: Context) {
	private var videoLoader: VideoInfoLoader = VideoInfoLoader(context)
	private var player: YvpPlayerFactory = YvpPlayerFactory(context)

	fun createListener(
		playerParams: PlayerParams,
		resultListener: PlaybackListener,
		adEventListener: AdEventListener?,
		adRequestParams: AdRequestParams?,
		adStateListener: AdStateListener?
	): VideoRequestListener {
		// The returned listener captures the arguments, so they are used only when the loader
		// answers.
		return object : VideoRequestListener {
			override fun onSuccess(result: VideoInfo) {
				handleVideoInfo(
					result,
					playerParams,
					resultListener,
					adEventListener,
					adRequestParams,
					adStateListener
				)
			}

			override fun onError(error: PlayerError) {
				resultListener.onLoadError(error)
			}
		}
	}

	/**
	 * Open so a subclass can change what happens with the loaded info; the default starts the
	 * player.
	 */
	open fun handleVideoInfo(
		videoInfo: VideoInfo,
		playerParams: PlayerParams,
		resultListener: PlaybackListener,
		adEventListener: AdEventListener?,
		adRequestParams: AdRequestParams?,
		adStateListener: AdStateListener?
	) {
		player.startPlayer(
			videoInfo,
			playerParams,
			resultListener,
			adEventListener,
			adRequestParams,
			adStateListener
		)
	}

	/**
	 * The three ad arguments default to null, so callers may request plain playback.
	 */
	open fun requestPlayer(
		requestParams: RequestParams,
		playerParams: PlayerParams,
		resultListener: PlaybackListener,
		adEventListener: AdEventListener? = null,
		adRequestParams: AdRequestParams? = null,
		adStateListener: AdStateListener? = null
	) {
		startRequest(
			requestParams,
			playerParams,
			createListener(
				playerParams,
				resultListener,
				adEventListener,
				adRequestParams,
				adStateListener
			)
		)
	}

	fun startRequest(
		requestParams: RequestParams,
		playerParams: PlayerParams?,
		resultListener: VideoRequestListener
	) {
		videoLoader.load(requestParams, playerParams, resultListener)
	}
}
