/*
 * Lists the player actions that can be logged, each with a numeric code, a name and an optional
 * params string. Each set…Params method acts only on its matching constant: it encodes its values
 * through encodeParams and stores the result there. On any other constant it does nothing.
 */
package app.log2

import params.PlayerParams
import jp.co.weltalin.android.yvp.player.YvpPlayer

enum class ActionType(val actionCode: Int, val actionName: String, params: String? = null) {
    CREATE_PLAYER(10101, "createPlayer"),
    PLAY(10201, "play"),
    STOP(10202, "stop"),
    REPLAY(10203, "replay"),
    SUSPEND(10204, "suspend"),
    SEEK_TO(10205, "seekTo"),
    RELEASE(10206, "release"),
    MUTE(10207, "mute"),
    UNMUTE(10208, "unmute"),
    SCREEN_NAME(10209, "screenName"),
    SCALE(10210, "scale");

    /**
     * Stored on the shared enum constant, so a value stays set for every later use of that
     * constant until a setter replaces it.
     */
    var params: String? = params
        private set

    // Joins the entries as "key=value" pairs separated by commas, with all spaces removed.
    fun encodeParams(params: Map<String, String>): String {
        return params.entries.joinToString().replace(" ", "", false)
    }

    fun setCreatePlayerOptions(maxBitrate: Int, bufferingMillis: Int, videoViewType: PlayerParams.VideoViewType) {
        if (this == CREATE_PLAYER) {
            val p = mutableMapOf<String, String>()
            // A maxBitrate of Int.MAX_VALUE and a bufferingMillis of 50000 are left out. With
            // maxBitrate 3000 and bufferingMillis 50000, the result is
            // "maxBitrate=3000,videoViewType=" followed by the type's name.
            if (maxBitrate != Int.MAX_VALUE) {
                p["maxBitrate"] = maxBitrate.toString()
            }
            if (bufferingMillis != 50000) {
                p["bufferingTime"] = bufferingMillis.toString()
            }
            p["videoViewType"] = videoViewType.name
            this.params = encodeParams(p)
        }
    }

    fun setSeekParams(seekTo: Long) {
        if (this == SEEK_TO) {
            val p = mutableMapOf<String, String>()
            p["seek"] = seekTo.toString()
            this.params = encodeParams(p)
        }
    }

    fun setScreenNameParams(screenName: String?) {
        // A null name returns before the constant check, which keeps any earlier params.
        if (screenName == null) return
        if (this == SCREEN_NAME) {
            val p = mutableMapOf<String, String>()
            p["screenName"] = screenName
            this.params = encodeParams(p)
        }
    }

    fun setScaleParams(scale: YvpPlayer.ScaleType) {
        if (this == SCALE) {
            val p = mutableMapOf<String, String>()
            p["scale"] = scale.name
            this.params = encodeParams(p)
        }
    }

}
