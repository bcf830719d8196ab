/*
 * Lists the player's error codes as enum constants. Each constant can carry the exception that
 * caused it and builds a readable description from it. withCause stores the exception on the
 * constant itself, so every holder of that constant sees the same cause until the next call
 * replaces it.
 */
package yvp.player.error

/**
 * プレイヤーで発生しうるエラーコードの列挙
 */
enum class PlayerError(val code: Int) {

    INVALID_PLAYLIST_URL(11201),
    INVALID_DELIVERY(11202),
    CANNOT_PLAYBACK_VIDEO(11203),
    CANNOT_LOAD_VIDEO(11204),
    CANNOT_CREATE_PLAYER(11205),

    MALFORMED_URL(12201),
    CANNOT_CONNECT_TO_SERVER(12202),
    CANNOT_PARSE_JSON(12203),
    LOOPER_IS_NILL(12204),
    UNAVAILABLE_PROTOCOL(12205),
    UNAVAILABLE_IO(12206),
    CONNECTION_TIMEOUT(12207),

    INVALID_ASPECT_RATIO(12208),

    INVALID_VIDEO_REGION_RESTRICTION_DENIED(13201), // 地域制限
    INVALID_VIDEO_DEVICE_DENIED(13202),             // コンテンツ再生不可
    INVALID_VIDEO_ACCESS_FORBIDDEN(13203),          // 再生できない動画
    INVALID_VIDEO_OUT_OF_TERM(13204),               // 公開期間外
    INVALID_VIDEO_DOMAIN_DENIED(13205),             // 配信先 Domain 未登録

    CANNOT_CREATE_SESSIONID(24202);

    /**
     * エラーの原因となった例外
     */
    var cause: Exception? = null


    /**
     * 原因の例外のメッセージ（なければ例外のクラス名）を返す
     */
    val description: String
        // cause が存在しない場合は、name を返す
        get() = cause.messageOf() ?: name

    /**
     * Uses the exception's message if there is one, otherwise its simple class name; for example,
     * an IOException with no message yields "IOException".
     */
    fun Exception?.messageOf() : String? {
        if (this == null) return null
        message?.let { return it }
        return this.javaClass.simpleName
    }

    companion object ErrorFactory {
        /**
         * Calling this without e clears any cause stored earlier.
         */
        fun withCause(error: PlayerError, e: Exception? = null): PlayerError {
            error.cause = e
            return error
        }
    }
}
