// Stand-in for the video-player SDK's parameter classes (absent from the tree): what the app hands
// the player. displayWidth is read as the highest bitrate to pick, displayHeight as the buffer to
// fill in milliseconds, displayMode as the kind of surface the video is drawn on. needsPrepare: the player
// loads its content as it is made (the app's inline controls come up at the pause that loading ends in).
package params

class PlayerParams(
    val eiCookie: String? = null,
    val accessToken: String? = null,
    val serviceKey: String = "",
    val screenName: String? = null,
    val displayWidth: Int = Int.MAX_VALUE,
    val displayHeight: Int = 50000,
    val displayMode: VideoViewType = VideoViewType.VIDEO_VIEW_AUTOMATICALLY,
    val needsPrepare: Boolean = true
) {
    enum class VideoViewType { VIDEO_VIEW_AUTOMATICALLY, VIDEO_VIEW_SURFACE, VIDEO_VIEW_TEXTURE }
}

/** Ad request settings; the player is handed them but plays no ads here. */
class AdRequestParams(val adTagUrl: String? = null)
