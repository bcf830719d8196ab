/*
 * Builds an inline video player view around a YvpPlayer that arrives asynchronously. The
 * constructor inflates the layout and asks the loader for a player, and onPlayerReady attaches
 * that player to the holder. Playback callbacks drive the controls, the buffering spinner, the
 * seek bar and a 100 ms progress loop on the main looper. The flags isPrepared, isSeeking and
 * isReplaying gate user input. Fullscreen works by passing position, play and mute state to
 * VideoFullscreenFragment and getting them back through doWhenExitFullscreen. create may be called
 * only once, and it returns the layout hidden until onPlayerReady shows it.
 */
package app.util2

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.telvavia.VideoFullscreenFragment
import app.extensions.ResourceUtils
import request.RequestParams
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.yvp.player.YvpPlayer
import listener.AdEventListener
import listener.PlaybackListener
import app.video.ads.VideoPlayerController as VideoPlayerLoader
import player.MuteState
import player.PlayerState
import params.PlayerParams
import yvp.VideoInfo
import yvp.player.error.PlayerError

/**
 * startPosition, isPlaying and isMute are the initial state that initPlayerUi applies.
 * exitAndRelease also hands them back if the player never got prepared. Positions are
 * milliseconds, matching playTime. isFullscreen chooses which fullscreen button is shown.
 */
class VideoPlayerController(
    private val topActivity: TopActivity,
    private val requestParams: RequestParams,
    private val playerParams: PlayerParams,
    private val playCallback: ((String) -> Unit)? = null,
    private val startPosition: Int = 0,
    private val isFullscreen: Boolean = false,
    private val isPlaying: Boolean = false,
    private val isMute: Boolean = false,
    private val doWhenExitFullscreen: ((Int, Boolean, Boolean) -> Unit)? = null
) : PlaybackListener, AdEventListener {

    /**
     * The layout is inflated with a null parent, so the root's layout params are not applied until
     * the caller adds the view returned by create.
     */
    private val videoLayout: View = topActivity.layoutInflater.inflate(R.layout.video_player, null)

    private val playButtonFrame: FrameLayout =
        videoLayout.findViewById(R.id.video_play_button_frame_layout)
    private val controllerLayout: ConstraintLayout =
        videoLayout.findViewById(R.id.video_controller_layout)
    private val seekBar: SeekBar = videoLayout.findViewById(R.id.video_seek_bar)
    private val currentTimeText: TextView =
        videoLayout.findViewById(R.id.video_current_time_text_view)
    private val durationText: TextView = videoLayout.findViewById(R.id.video_duration_text_view)
    private val playButtonImage: ImageView = videoLayout.findViewById(R.id.video_play_button_image_view)
    private val bufferProgressBar: ProgressBar = videoLayout.findViewById(R.id.video_buffer_progress_bar)
    private val muteButton: ImageView = videoLayout.findViewById(R.id.video_mute_button)
    private val fullscreenButton: ImageView = videoLayout.findViewById(R.id.video_fullscreen_button)
    private val playerHolder: FrameLayout =
        videoLayout.findViewById(R.id.video_player_holder_frame_layout)

    private val titleText: TextView = videoLayout.findViewById(R.id.video_title_text_view)

    // 동영상
    private var player: YvpPlayer? = null
    /**
     * This is a var because the restart path after a playback error swaps in a fresh loader before
     * requesting a new player.
     */
    private var playerLoader = VideoPlayerLoader(topActivity.applicationContext)
    private var videoInfo: VideoInfo? = null

    // flag
    private var isSeeking = false
    /**
     * initPlayerUi sets this to true. The restart path resets it so the new player runs setup
     * again. It also gates tap-to-show-controls.
     */
    private var isPrepared = false
    private var isCreated = false
    /**
     * Set by onPlaybackError. While it is true, the play button rebuilds the player instead of
     * toggling playback.
     */
    private var isReplaying = false
    // Set by pausePlayer, so resumePlayer restarts only a video that was playing.
    private var resumeOnStart = false

    // runnable
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * After the 3000 ms delay, the controls hide only if the player is still playing and no seek
     * drag is in progress. Otherwise they stay visible.
     */
    private val hideControlsRunnable = Runnable {
        if (player?.playerState == PlayerState.PLAYING && !isSeeking) {
            controllerLayout.visibility = View.GONE
        }
    }

    // progress
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null exactly while the progress loop is scheduled. startProgressUpdates uses it to avoid
     * starting a second loop.
     */
    private var progressRunnable: Runnable? = null

    /**
     * player stays null until onPlayerReady, so every player?. call in the listeners below does
     * nothing before then.
     */
    init {
        // 플레이어 요청
        playerLoader.requestPlayer(requestParams, playerParams, this, this)

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Reads seekBar.progress, so the label follows both user drags and the progress
                // loop's updates.
                currentTimeText.text = formatTime(seekBar.progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isSeeking = false
                // Seeks only when the drag ends. During the drag, isSeeking keeps the progress
                // loop from overwriting the thumb.
                player?.seekTo(seekBar.progress.toLong())
                if (player?.playerState == PlayerState.PLAYING) {
                    player?.play()
                }
            }
        })

        // 재생버튼 클릭
        playButtonImage.setOnClickListener {
            // Restart after an error: release the old player, hide controls, clear the holder and
            // request a new player through a fresh loader. Because isPrepared becomes false, the
            // new player's pause runs initPlayerUi again.
            if (isReplaying) {
                // 재 시작 버튼
                if (ResourceUtils.isAlive(topActivity)) {
                    isReplaying = false
                    player?.release()
                    controllerLayout.visibility = View.GONE
                    isPrepared = false
                    // UI 초기화
                    muteButton.setImageResource(R.drawable.video_button_mute)

                    // TODO :: 초기화를 여기서 해야할까?
                    // 플레이어 뷰 초기화
                    playerHolder.removeAllViews()
                    playerLoader = VideoPlayerLoader(topActivity.applicationContext)
                    playerLoader.requestPlayer(requestParams, playerParams, this, this)

                    // Undoes disableTouch from onPlaybackError so the seek bar accepts drags
                    // again.
                    enableTouch()
                }
            } else {
                // Toggles by state: stop serves as pause, STOPPED resumes and ENDED replays. A
                // null player or any other state ignores the tap.
                when (player?.playerState) {
                    PlayerState.PLAYING -> player?.stop()
                    PlayerState.STOPPED -> player?.play()
                    PlayerState.ENDED -> player?.replay()
                    else -> Unit
                }
            }
        }

        // 음소거
        muteButton.setOnClickListener {
            // Reads the player's real audio state. This local shadows the constructor's isMute.
            val isMute = player?.getAudioState() == MuteState.MUTE
            if (isMute) {
                player?.unmute()
                muteButton.setImageResource(R.drawable.video_button_mute)
            } else {
                player?.mute()
                muteButton.setImageResource(R.drawable.video_button_unmute)
            }
        }

        // Once prepared, a tap shows the controls. While playing, it also restarts the 3000 ms
        // auto-hide timer.
        videoLayout.setOnClickListener {
            if (isPrepared) {
                controllerLayout.visibility = View.VISIBLE
                if (player?.playerState == PlayerState.PLAYING) {
                    uiHandler.removeCallbacks(hideControlsRunnable)
                    uiHandler.postDelayed(hideControlsRunnable, 3000)
                }
            }
        }
    }

    //
    // 플레이어 콜백
    //

    override fun onPlayerReady(player: YvpPlayer) {
        // Stored before attachPlayerView, which returns early when player is null.
        this.player = player
        this.videoInfo = player.videoInfo
        videoLayout.visibility = View.VISIBLE

        // 플레이어 붙이
        attachPlayerView()
    }

    override fun onPlayerStateChanged(state: PlayerState) {}

    /**
     * Shows the spinner. onPlay, onPause, onEnded or onPlaybackError hides it again.
     */
    override fun onStart() {
        showBuffering()
        startProgressUpdates()
    }

    /**
     * Each play restarts the auto-hide timer and reports the video id through playCallback.
     */
    override fun onPlay() {
        playButtonImage.setImageResource(R.drawable.video_button_pause)
        uiHandler.removeCallbacks(hideControlsRunnable)
        uiHandler.postDelayed(hideControlsRunnable, 3000)
        playCallback?.invoke(requestParams.getVideoId())
        hideBuffering()
        startProgressUpdates()
    }

    override fun onPause() {
        controllerLayout.visibility = View.VISIBLE
        playButtonImage.setImageResource(R.drawable.video_button_play)
        hideBuffering()
        stopProgressUpdates()
        // initPlayerUi sets isPrepared, so this setup runs only once per player, on a pause that
        // comes while it is still false.
        if (!isPrepared) initPlayerUi()
    }

    /**
     * Only the progress loop stops here. The spinner and controls keep their current state.
     */
    override fun onLoadError(error: PlayerError) {
        stopProgressUpdates()
    }

    /**
     * Switches to restart mode. The play button shows the replay image, and seek-bar touches are
     * swallowed until the restart path calls enableTouch.
     */
    override fun onPlaybackError(error: PlayerError) {
        isReplaying = true
        playButtonImage.setImageResource(R.drawable.video_button_replay)
        player?.stop()
        controllerLayout.visibility = View.VISIBLE
        hideBuffering()
        // 탭 막기 (재시작 시 enableTouch)
        disableTouch()
        stopProgressUpdates()
    }

    override fun onEnded() {
        // 재생종료 시
        controllerLayout.visibility = View.VISIBLE
        playButtonImage.setImageResource(R.drawable.video_button_replay)
        // The progress loop stops just after this, so the seek bar is set once to the final play
        // time.
        seekBar.progress = getPlayTime().toInt()
        hideBuffering()
        stopProgressUpdates()
    }

    //
    // 플레이어 초기화 관련 Privite method
    //

    // 플레이어 붙이기
    private fun attachPlayerView() {
        // The local copy lets the rest of the method use a non-null player.
        val player = player ?: return
        // 사운드 붙이기
        player.unmute()
        playerHolder.addView(player)
    }

    // 동영상 정보 초기화
    private fun initPlayerUi() {
        // With no player, the duration is 0, which gives a seek bar max of 0 and the label
        // "00:00".
        setDuration(getVideoDuration())
        titleText.text = getTitle()

        // 재생 위치 넣기
        if (startPosition != 0) {
            player?.seekTo(startPosition.toLong())
        }

        // 뮤트 여부
        if (isMute) {
            player?.mute()
            muteButton.setImageResource(R.drawable.video_button_unmute)
        }

        // 플레이 여부
        if (isPlaying) {
            player?.play()
        }

        // 버튼 클릭 리스너
        if (isFullscreen) {
            // 전체화면
            showExitFullscreenButton()
        } else if (!isFullscreen) {
            // 상세페이지
            showFullscreenButton()
        }

        controllerLayout.visibility = View.VISIBLE
        isPrepared = true
    }

    // 사운드 / 재생 여부 등 적용
    private fun doWhenExitFromFullscreen(position: Int, shouldPlay: Boolean, shouldMute: Boolean) {
        player?.let {
            it.seekTo(position.toLong())
            if (shouldPlay) it.play() else it.stop()
            if (shouldMute) {
                it.mute()
                muteButton.setImageResource(R.drawable.video_button_unmute)
            } else {
                it.unmute()
                muteButton.setImageResource(R.drawable.video_button_mute)
            }
        }
    }

    // 시간 UI
    private fun formatTime(timeMillis: Long): String {
        // Formats in UTC so the millisecond count reads as elapsed time with no zone offset. For
        // example, 125000 gives "02:05".
        val formatter =
            SimpleDateFormat("mm:ss", Locale.getDefault()).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        return formatter.format(Date(timeMillis))
    }

    private fun hideBuffering() {
        bufferProgressBar.visibility = View.GONE
        playButtonFrame.visibility = View.VISIBLE
    }

    private fun setDuration(duration: Long) {
        // The seek bar uses the same millisecond values as playTime, converted to Int.
        seekBar.max = duration.toInt()
        durationText.text = formatTime(duration)
    }

    // 전체 화면 버튼
    private fun showFullscreenButton() {
        fullscreenButton.setImageResource(R.drawable.video_button_fullscreen)
        fullscreenButton.setOnClickListener {
            if (ResourceUtils.isAlive(topActivity)) {
                // State is read before player.stop() runs, so the fragment gets the values from the
                // moment of the tap.
                val currentTime = getPlayTime().toInt()
                val isMute = player?.getAudioState() == MuteState.MUTE
                val isPlaying = player?.playerState == PlayerState.PLAYING
                val listIdx = (topActivity.application as IntentManager).listIndex
                val fragment = VideoFullscreenFragment.newInstance(requestParams, playerParams, currentTime, isPlaying, isMute, ::doWhenExitFromFullscreen, listIdx)
                player?.stop()
                FragmentNavigator.replaceFragment(topActivity, fragment, null, false)
            }
        }
    }

    // 전체 화면 해제 버튼
    private fun showExitFullscreenButton() {
        fullscreenButton.setImageResource(R.drawable.video_button_fullscreen_exit)
        fullscreenButton.setOnClickListener {
            // Reads position, play and mute state from the player before releasePlayer runs, then
            // passes them to the owner.
            doWhenExitFullscreen?.invoke(getPlayTime().toInt(), player?.playerState == PlayerState.PLAYING, player?.getAudioState() == MuteState.MUTE)
            releasePlayer()
            FragmentNavigator.executePending(topActivity)
        }
    }

    private fun showBuffering() {
        bufferProgressBar.visibility = View.VISIBLE
        playButtonFrame.visibility = View.GONE
    }

    private fun startProgressUpdates() {
        // Without this guard, a second onStart or onPlay would add another self-rescheduling loop.
        if (progressRunnable != null) return // 이미 동작 중이면 무시
        // With no player there is nothing to poll, and the loop is not started.
        if (player == null) return
        progressRunnable =
            object : Runnable {
                override fun run() {
                    if (!isSeeking) {
                        seekBar.progress = getPlayTime().toInt()
                        currentTimeText.text = formatTime(getPlayTime())
                    }
                    // Reschedules itself every 100 ms until stopProgressUpdates removes it. While
                    // the user is dragging, it leaves the seek bar and label alone.
                    progressHandler.postDelayed(this, 100)
                }
            }
        progressHandler.post(progressRunnable!!)
    }

    private fun stopProgressUpdates() {
        progressRunnable?.let { progressHandler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * If doWhenExitFullscreen is set, it first reports state. Once prepared, it sends the player's
     * live values. Otherwise it sends the constructor's values unchanged. It then releases the
     * player and runs pending fragment transactions.
     */
    fun exitAndRelease() {
        if (doWhenExitFullscreen != null) {
            if (isPrepared) {
                doWhenExitFullscreen.invoke(getPlayTime().toInt(), player?.playerState == PlayerState.PLAYING, player?.getAudioState() == MuteState.MUTE)
            } else {
                doWhenExitFullscreen.invoke(startPosition, isPlaying, isMute)
            }
        }
        releasePlayer()
        FragmentNavigator.executePending(topActivity)
    }

    /** Stops the progress loop and releases the player, which cannot play again afterwards. */
    fun releasePlayer() {
        stopProgressUpdates()
        player?.release()
    }

    //
    // 외부공개
    //

    // 상세 UI를 생성 후 보이지 않게 한다.
    fun create(): View {
        // A second call throws IllegalStateException.
        check(!isCreated) { "Already call create on this creator" }
        isCreated = true
        // Hidden until onPlayerReady sets it visible.
        videoLayout.visibility = View.GONE
        return videoLayout
    }

    // touch를 막는다.
    private fun disableTouch() {
        // The listener returns true, so it consumes every touch and drags never reach the seek
        // bar.
        seekBar.setOnTouchListener { _, _ -> true }
    }

    // touch를 허용한다.
    private fun enableTouch() {
        // The listener returns false, so the seek bar handles touches normally again.
        seekBar.setOnTouchListener { _, _ -> false }
    }

    private fun getPlayTime(): Long {
        // Returns 0 while no player is attached.
        return player?.playTime ?: 0
    }

    private fun getVideoDuration(): Long {
        return player?.videoDuration ?: 0
    }

    fun getRequestParams(): RequestParams {
        return requestParams
    }

    private fun getTitle(): String {
        // Returns an empty title until onPlayerReady stores the video info.
        return videoInfo?.title ?: ""
    }

    fun pausePlayer() {
        // Captured before stop, so it reflects the state at the moment of the pause call.
        resumeOnStart = player?.playerState == PlayerState.PLAYING
        player?.stop()
    }

    fun syncSeekBar() {
        // Copies the play time into the seek bar once, separately from the progress loop.
        seekBar.progress = getPlayTime().toInt()
    }

    fun resumePlayer() {
        // Does nothing unless the last pausePlayer found the player PLAYING. resumeOnStart is not
        // cleared here, so repeated calls each call play.
        if (resumeOnStart) player?.play()
    }
}
