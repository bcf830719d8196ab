// Stand-in for the video-player SDK's listener interfaces (absent from the tree).
package listener

import jp.co.weltalin.android.yvp.player.YvpPlayer
import player.PlayerState
import yvp.VideoInfo
import yvp.player.error.PlayerError

/** Told when the player is made, or why it could not be. */
interface PlaybackListener {
    fun onPlayerReady(player: YvpPlayer)

    fun onLoadError(error: PlayerError)
}

/** Told of each change of the playback state. */
interface AdEventListener {
    fun onPlayerStateChanged(state: PlayerState)

    fun onStart()

    fun onPlay()

    fun onPause()

    fun onEnded()

    fun onPlaybackError(error: PlayerError)
}

/** Ad playback states; no ads are played here. */
interface AdStateListener

/** The answer of a video-info request. */
interface VideoRequestListener {
    fun onSuccess(result: VideoInfo)

    fun onError(error: PlayerError)
}
