/*
 * A public video player view that validates the video info, picks one video file for the display
 * width and hosts a MainPlayer that does the playing. Each control call is forwarded to that
 * MainPlayer and then reported through an ActionLogger as an action type. The seek position, scale
 * type or screen name is attached where the call has one. Construction throws for invalid info,
 * for no usable file or for a failed prepare. release destroys the inner player and removes it
 * from the view.
 */
package jp.co.weltalin.android.yvp.player

import app.log2.ActionLogger
import app.log2.ActionType
import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import listener.AdEventListener
import listener.AdStateListener
import params.AdRequestParams
import params.PlayerParams
import yvp.player.error.PlayerError
import player.ContentType
import player.MuteState
import app.dorrator.LogType
import yvp.VideoInfo

/**
 * 動画プレイヤークラス(YVP)
 *
 * @property playerParams プレイヤーの設定情報
 * @property videoInfo 再生する動画の情報
 */
@SuppressLint("ViewConstructor")
open class YvpPlayer(
    context: Context,
    val videoInfo: VideoInfo,
    val playerParams: PlayerParams,
    private var stateListener: AdEventListener?,
    adRequestParams: AdRequestParams?,
    adStateListener: AdStateListener?,
    logListener: LogType?
) : FrameLayout(context) {

    /**
     * 現在表示されている動画の [VideoInfo.VideoFile]
     */
    val currentVideoFile: VideoInfo.VideoFile

    /**
     * 現在のプレイヤーの状態
     */
    open val playerState
        get() = mainPlayer.playerState

    /**
     * ビデオの長さ(ミリ秒)
     */
    open val videoDuration
        get() = mainPlayer.getVideoDuration()

    /**
     * 再生経過時間(ミリ秒)
     */
    open val playTime
        get() = mainPlayer.getPlayTime()

    /**
     * Like the other controls, it acts first and logs afterwards; the SEEK_TO entry carries the
     * requested position.
     */
    open fun seekTo(seekTo: Long) {
        mainPlayer.seekTo(seekTo)
        val seekToLog = ActionType.SEEK_TO
        seekToLog.setSeekParams(seekTo)
        sendActionLog(seekToLog)
    }

    /**
     * Assigned in init and replaceable through setMainPlayer; every getter and control reads it,
     * so none may run before init has built it.
     */
    private var mainPlayer: MainPlayer

    internal fun getMainPlayer(): MainPlayer {
        return mainPlayer
    }

    /**
     * メインプレイヤーのスケールタイプを返します。
     *
     * @return メインのプレイヤーのスケールタイプ
     */
    /**
     * メインのプレイヤーのスケールタイプを設定します。
     *
     * - [ScaleType.FIT_CENTER] : アスペクト比を維持しつつ、プレイヤーフレーム内に収まるようにする。
     * - [ScaleType.CENTER_CROP] : アスペクト比を維持しつつ、プレイヤーフレームいっぱいに広げる。そのため、外側に出た部分はトリミングされる。
     * @param value [ScaleType]
     */
    var mainPlayerScaleType: ScaleType
        get() = mainPlayer.mainPlayerScaleType
        set(value) {
            mainPlayer.mainPlayerScaleType = value
            val scaleTypeLog = ActionType.SCALE
            scaleTypeLog.setScaleParams(value)
            sendActionLog(scaleTypeLog)
        }

    /**
     * 現在の音声の状態
     */
    open fun getAudioState(): MuteState {
        return mainPlayer.audioState
    }

    /**
     * 再生経過時間(秒)
     */
    open fun getPlayTimeSec(): Int {
        return mainPlayer.getPlayTimeSec()
    }

    /**
     * 現在の動画のビットレート(kbps)
     */
    open val bitrate: Int
        get() = mainPlayer.getBitrate()

    /**
     * プレイヤータイプ
     */
    open val playerType: ContentType
        get() = mainPlayer.playerType

    /**
     * Built first in init so that its actionId exists when MainPlayer is made; MainPlayer's stream
     * reporter and error loggers carry the same id.
     */
    internal var actionLogger: ActionLogger

    init {
        // ログをセットアップ
        actionLogger = ActionLogger(
            context,
            playerParams.eiCookie,
            playerParams.accessToken,
            videoInfo.requestParams.domain,
            playerParams.serviceKey
        )

        // VideoInfoが正常ではない場合
        if (!videoInfo.isValid) {
            // Carries videoInfo.errors as the list of reasons; by this point only the action
            // logger has been set up.
            throw InvalidReasonException(videoInfo.errors)
        }
        // 再生する動画がない場合
        if (videoInfo.videoFiles.isEmpty()) {
            throw EmptyVideoSetException()
        }
        // 動画ファイルを選ぶ
        val file = videoInfo.selectVideoFile(playerParams.displayWidth) ?: throw EmptyVideoSetException()
        currentVideoFile = file

        // 主動画プレイヤーを作成
        mainPlayer = MainPlayer(context, videoInfo, playerParams, currentVideoFile, actionLogger.actionId, stateListener, adRequestParams, adStateListener)

        // Must come after mainPlayer exists, since it sets the listener on both the stream
        // reporter and the action logger.
        setOnLogListener(logListener)

        // プレイヤーを追加
        addView(mainPlayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))

        // 動画を準備
        if (playerParams.needsPrepare && !mainPlayer.loadContent()) {
            // On a failed load, the player is destroyed and detached before throwing, so no view
            // stays attached and no CREATE_PLAYER log is sent.
            mainPlayer.destroy()
            removeAllViews()
            throw PreparePlayerException()
        }

        // playerログをセットアップ
        val createPlayerLog = ActionType.CREATE_PLAYER
        // The entry records the requested display width, height and mode, not the chosen file.
        createPlayerLog.setCreatePlayerOptions(playerParams.displayWidth, playerParams.displayHeight, playerParams.displayMode)

        // ログ送信
        sendActionLog(createPlayerLog)
    }

    /**
     * 動画を再生します。
     */
    open fun play() {
        mainPlayer.play()

        val playLog = ActionType.PLAY

        sendActionLog(playLog)
    }

    /**
     * 動画を停止します。
     */
    open fun stop() {
        mainPlayer.pausePlayer()

        val stoppedLog = ActionType.STOP

        sendActionLog(stoppedLog)
    }

    /**
     * 動画を最初から再生をします。
     */
    open fun replay() {
        mainPlayer.replay()

        val replayLog = ActionType.REPLAY

        sendActionLog(replayLog)
    }

    /**
     * 音声無効（ミュート）にします。
     */
    open fun mute() {
        mainPlayer.mute()

        val muteLog = ActionType.MUTE

        sendActionLog(muteLog)
    }

    /**
     * 音声有効にします。
     */
    open fun unmute() {
        mainPlayer.unmute()

        val unmuteLog = ActionType.UNMUTE

        sendActionLog(unmuteLog)
    }

    /**
     * 動画再生に関するすべてのリソースを解放します。
     */
    open fun release() {
        // リソースを解放
        mainPlayer.destroy()

        // プレイヤーを削除
        removeAllViews()

        // RELEASE is sent after destroy and view removal, through the action logger, which stays
        // in place.
        val releaseLog = ActionType.RELEASE

        sendActionLog(releaseLog)
    }

    /**
     * スクリーン名を設定します。
     *
     * @param screenName スクリーン名
     *
     * ### 例：
     * ```
     * exoPlayer.setScreenName("on_article");
     * ```
     */
    open fun setScreenName(screenName: String?) {
        mainPlayer.setScreenName(screenName)

        val screenNameLog = ActionType.SCREEN_NAME
        screenNameLog.setScreenNameParams(screenName)

        sendActionLog(screenNameLog)
    }

    internal fun setOnLogListener(listener: LogType?) {
        mainPlayer.setOnLogListener(listener)
        // The same listener goes to MainPlayer's stream reporter, when one exists, and to the
        // action logger.
        actionLogger.addListener(listener)
    }

    /**
     * Swaps the inner player without detaching the old view or adding the new one; listeners
     * already set are not moved over.
     */
    internal fun setMainPlayer(mainPlayer: MainPlayer) {
        this.mainPlayer = mainPlayer
    }

    /**
     * アクションログを送信します。
     * @param actionLogType ActionログのADType
     */
    fun sendActionLog(actionLogType: ActionType) {
        actionLogger.send(actionLogType)
    }

    /**
     * 動画再生のステータスが変更された時に呼び出されるリスナーをセットします。
     *
     * @param listener [AdEventListener]
     */
    open fun setOnPlayerStateListener(listener: AdEventListener?) {
        // Kept here and also handed to the inner player, whose state callbacks read it on each
        // event.
        stateListener = listener
        mainPlayer.setOnPlayerStateListener(listener)
    }

    /**
     * メインのプレイヤーのスケールタイプ
     */
    enum class ScaleType {
        /** アスペクト比を維持しつつ、プレイヤーフレーム内に収まるようにする。 */
        FIT_CENTER,

        /** アスペクト比を維持しつつ、プレイヤーフレームいっぱいに広げる。そのため、外側に出た部分はトリミングされる。 */
        CENTER_CROP,
    }

    /**
     * Holds the PlayerError list from the invalid VideoInfo; the other two exceptions carry no
     * details.
     */
    class InvalidReasonException(val invalidReasons: List<PlayerError>) : RuntimeException()
    class EmptyVideoSetException : RuntimeException()
    class PreparePlayerException : RuntimeException()
}
