/*
 * Wraps an ExoPlayer, with optional IMA ad insertion, in a view that builds its own player and
 * render surface on demand. prepareContent() builds the media item from delivery and url, adds the
 * ad tag, creates the player, seeks to any pending position, and attaches a render view and an ad
 * container. Player and ad events are folded into mainPlayerState and adPlayerState and sent to
 * PlayerStateListener only when the state changes. While an ad plays, the state, bitrate, type and
 * duration getters report ad values. suspendPosition and shouldReloadAd carry a seek target across
 * player rebuilds after content with ads ends, and destroy() ends play and replay for good.
 */
package jp.co.weltalin.android.yvp.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.VisibleForTesting
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import yvp.VideoInfo
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import jp.co.weltalin.android.realestate.R
import yvp.player.error.YvpAdError
import yvp.player.error.PlayerError
import listener.AdStateListener
import params.PlayerParams
import player.MuteState
import player.PlayerState
import player.ContentType
import player.AdContainerView
import player.BaseVideoView
import player.VideoTextureView
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.min

@SuppressLint("ViewConstructor")
internal open class VideoPlayerView(
    context: Context,
    private val delivery: String,
    private val url: String,
    private val duration: Long,
    private val maxBitrate: Int,
    private val bufferingMillis: Int,
    private val videoViewType: PlayerParams.VideoViewType,
    private var initAudioState: MuteState,
    private val ads: List<VideoInfo.AdInfo>,
    private val adTagUrl: String?,
    adStateListener: AdStateListener?
) : BaseVideoView(context) {

    /**
     * Null until prepareContent() runs and again after releaseExoPlayer(); every player call goes
     * through a safe call, so methods do nothing while it is absent.
     */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Bitrate from the most recent completed content load; getBitrate() returns it while no ad is
     * playing.
     */
    private var mainBitrate: Int = 0

    /**
     * Ad media bitrate taken from the LOADED ad event, already multiplied by 1000.
     */
    @VisibleForTesting
    internal var adBitrate: Int = 0

    /**
     * Created lazily by createMediaSourceFactory() and reused until releaseAds() clears it, so a
     * rebuilt player gets a fresh loader only after a release.
     */
    @VisibleForTesting
    internal var adsLoader: ImaAdsLoader? = null
    private var adLoaded: Boolean = false

    @VisibleForTesting
    internal var adView: AdContainerView? = null
    private var playerStateListener: PlayerStateListener? = null

    // -1 means that no position is pending until the player is prepared.
    @VisibleForTesting
    internal var suspendPosition: Long = 0L
    /**
     * Set only by destroy(); once true, play() and replay() return at once, so the view cannot
     * prepare a new player after it is destroyed.
     */
    private var isReleased = false

    /**
     * The getter returns a new object on each read, so one instance is kept here; the same
     * instance must go to addListener and removeListener, or the removal has no effect.
     */
    private val exoPlayerListener: Player.Listener = exoPlayerEventListener

    @VisibleForTesting
    internal val adErrorListener: AdErrorEvent.AdErrorListener =
        AdErrorEvent.AdErrorListener { adError ->
            val error = adError.error
            YvpAdError(
                YvpAdError.ErrorType.AD_ERROR,
                error.errorType.ordinal,
                error.errorCodeNumber,
                error.message.orEmpty()
            )
        }

    /**
     * Ad-side state, reported by playerState only while the player is in an ad break.
     */
    @VisibleForTesting
    internal var adPlayerState: PlayerState = PlayerState.STOPPED

    /**
     * Stores the scale the content should use. It applies at once only when no ad is playing,
     * because an ad break forces FIT_CENTER; CONTENT_RESUME_REQUESTED restores this stored value
     * afterwards.
     */
    internal var mainPlayerScaleType: YvpPlayer.ScaleType = YvpPlayer.ScaleType.FIT_CENTER
        set(value) {
            if (exoPlayer?.isPlayingAd != true) {
                scaleType = value
            }
            field = value
        }

    /**
     * Builds a new listener on each read, and createAdsLoader() reads it once per loader.
     */
    internal val adEventListener: AdEvent.AdEventListener
        get() = AdEvent.AdEventListener { adEvent ->
            when (adEvent.type) {
                AdEvent.AdEventType.LOADED -> {
                    adLoaded = true
                    // The ad duration is a fractional number of seconds, truncated before
                    // conversion; for example 15.7 becomes 15 and then 15000 ms.
                    adDurationMs = TimeUnit.SECONDS.toMillis(adEvent.ad.duration.toLong())
                    // Scaled by 1000 so it is in the same bits-per-second units as the media3
                    // Format.bitrate stored in mainBitrate; for example 800 becomes 800000.
                    adBitrate = adEvent.ad.vastMediaBitrate * 1000
                }
                AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                    scaleType = YvpPlayer.ScaleType.FIT_CENTER
                }
                // The check keeps a resumed ad that is already PLAYING from turning keep-screen-on
                // on again.
                AdEvent.AdEventType.STARTED, AdEvent.AdEventType.RESUMED -> {
                    if (adPlayerState != PlayerState.PLAYING) {
                        updateKeepScreenOn(true)
                        adPlayerState = PlayerState.PLAYING
                    }
                }
                AdEvent.AdEventType.PAUSED -> {
                    updateKeepScreenOn(false)
                    adPlayerState = PlayerState.STOPPED
                }
                // When content resumes, the stored content scale comes back, the ad state resets,
                // and content is reported as playing, because onPlaybackStateChanged ignores ad
                // time and may not fire again.
                AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                    scaleType = mainPlayerScaleType
                    adPlayerState = PlayerState.STOPPED
                    updatePlayerState(PlayerState.PLAYING)
                    playerStateListener?.onPlay()
                }
                else -> {
                }
            }
        }

    fun updatePlayerState(state: PlayerState) {
        this.mainPlayerState = state
    }

    private var mainPlayerState: PlayerState = PlayerState.IDLE

    /**
     * Picks ad or content state by whether the player is in an ad break right now; the setter
     * writes only the content state.
     */
    var playerState: PlayerState
        get() = if (exoPlayer?.isPlayingAd == true) adPlayerState else mainPlayerState
        internal set(state) {
            mainPlayerState = state
        }

    /**
     * The configured duration is given in seconds and kept here in milliseconds, for example 30
     * becomes 30000. It is the fallback when the player has no duration yet.
     */
    private val durationMs: Long = TimeUnit.SECONDS.toMillis(duration)

    @VisibleForTesting
    internal var adDurationMs: Long = 0L

    internal val exoPlayerEventListener: Player.Listener
        get() = object : Player.Listener {

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Transitions during ad playback are ignored; the ad event listener reports ad
                // state instead.
                if (exoPlayer?.isPlayingAd == true) {
                    return
                }
                val isPlaying = exoPlayer?.playWhenReady ?: false
                // The screen is kept on only while media is ready and meant to play; buffering,
                // idle, ended and paused states all let it turn off.
                updateKeepScreenOn(playbackState == Player.STATE_READY && isPlaying)
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        updatePlayerState(PlayerState.IDLE)
                        playerStateListener?.onIdle()
                    }
                    Player.STATE_BUFFERING -> {
                        // Each branch compares with the current state first, so the listener hears
                        // about a change once even if ExoPlayer repeats the state.
                        if (mainPlayerState != PlayerState.BUFFERING) {
                            updatePlayerState(PlayerState.BUFFERING)
                            playerStateListener?.onBuffering()
                        }
                    }
                    Player.STATE_READY -> {
                        adLoaded = true
                        if (isPlaying) {
                            if (mainPlayerState != PlayerState.PLAYING) {
                                updatePlayerState(PlayerState.PLAYING)
                                playerStateListener?.onPlay()
                            }
                        } else {
                            if (mainPlayerState != PlayerState.STOPPED) {
                                updatePlayerState(PlayerState.STOPPED)
                                playerStateListener?.onPause()
                            }
                        }
                    }
                    Player.STATE_ENDED -> {
                        if (mainPlayerState != PlayerState.ENDED) {
                            updatePlayerState(PlayerState.ENDED)
                            // Content ended while playWhenReady was still true, so it is paused,
                            // which stops play() from restarting by itself; only replay() restarts
                            // from the ENDED state.
                            if (isPlaying) {
                                exoPlayer?.pause()
                            }
                            playerStateListener?.onEnded()
                            // With ads, the next play or replay must rebuild the player and ads
                            // loader so the ad tag is requested again.
                            if (hasAds()) {
                                shouldReloadAd = true
                            }
                        }
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Errors that arrive during an ad break are not reported as content playback
                // failures.
                if (exoPlayer?.isPlayingAd == true) {
                    return
                }
                updateKeepScreenOn(false)
                playerStateListener?.onError(
                    toYvpError(
                        yvpError = PlayerError.CANNOT_PLAYBACK_VIDEO,
                        exception = error
                    )
                )
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // aspectRatio is height divided by width, for example 1920x1080 gives 0.5625; a
                // width of 0 keeps the previous ratio so the float division never yields infinity
                // or NaN.
                aspectRatio = if (videoSize.width == 0)
                    aspectRatio
                else
                    videoSize.height.toFloat() / videoSize.width
            }

            // Only a change made while READY is reported; before that, the READY branch of
            // onPlaybackStateChanged reports the first play or pause.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                if (exoPlayer?.isPlayingAd == true) {
                    return
                }
                if (exoPlayer?.playbackState != Player.STATE_READY) {
                    return
                }
                updateKeepScreenOn(playWhenReady)
                when (playWhenReady) {
                    true -> {
                        if (mainPlayerState != PlayerState.PLAYING) {
                            updatePlayerState(PlayerState.PLAYING)
                            playerStateListener?.onPlay()
                        }
                    }
                    false -> {
                        if (mainPlayerState != PlayerState.STOPPED) {
                            updatePlayerState(PlayerState.STOPPED)
                            playerStateListener?.onPause()
                        }
                    }
                }
            }
        }

    /**
     * Consumes a pending position: the new player seeks there once and the -1 sentinel is
     * restored, so later calls seek only the live player.
     */
    private fun applySuspendedPosition() {
        if (hasSuspendPosition()) {
            exoPlayer?.seekTo(suspendPosition)
            suspendPosition = -1L
        }
    }

    private fun addRenderView(view: View?) {
        if (view != null) {
            addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
            )
        }
    }

    /**
     * Ads need both ad entries and an ad tag URL; an empty list or a null tag turns off every ad
     * path in this class.
     */
    fun hasAds(): Boolean = this.ads.isNotEmpty() && adTagUrl != null

    fun createAdsLoader(): ImaAdsLoader {
        return ImaAdsLoader.Builder(context)
            .setAdEventListener(adEventListener)
            .setAdErrorListener(adErrorListener)
            .build()
    }

    /**
     * The maximum video bitrate limits track selection. The player is bound to the main looper, so
     * its listeners and the media source handler run on the main thread.
     */
    fun createExoPlayer(): ExoPlayer {
        val trackSelector = DefaultTrackSelector(context)
        trackSelector.parameters = DefaultTrackSelector.Parameters.Builder(context)
            .setMaxVideoBitrate(maxBitrate)
            .build()
        val loadControl =
            createLoadControl(bufferingMillis)
        return ExoPlayer.Builder(context)
            .setLooper(Looper.getMainLooper())
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .build()
    }

    /**
     * Returns null when delivery is neither "hls" nor "progressive", which prepareContent() turns
     * into false and callers report as INVALID_DELIVERY.
     */
    fun createMediaItem(): MediaItem? {
        val contentUri = Uri.parse(url)

        val builder: MediaItem.Builder = createMediaItemBuilder(contentUri)
        if (applyMimeType(mediaItemBuilder = builder).not()) {
            return null
        }

        if (hasAds()) {
            val adTagUrl = adTagUrl
            if (adTagUrl != null) {
                builder.setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(
                        Uri.parse(adTagUrl)
                    ).build()
                )
            }
        }
        return builder.build()
    }

    fun createMediaItemBuilder(uri: Uri): MediaItem.Builder = MediaItem.Builder()
        .setUri(uri)

    fun createMediaSourceFactory(dataSourceFactory: DataSource.Factory): DefaultMediaSourceFactory =
        DefaultMediaSourceFactory(dataSourceFactory)
            .apply {
                // The ads loader is created only once and survives across calls until
                // releaseAds(); each call still makes a new ad container through
                // provideAdsLoader().
                if (hasAds()) {
                    if (adsLoader == null) {
                        adsLoader = createAdsLoader()
                    }
                    val adsLoader = adsLoader
                    if (adsLoader != null) {
                        provideAdsLoader(
                            adsLoader = adsLoader,
                            mediaSourceFactory = this,
                        )
                    }
                }
            }

    fun toYvpError(
        yvpError: PlayerError,
        exception: Exception
    ): PlayerError {
        return PlayerError.withCause(yvpError, exception)
    }

    /**
     * Each threshold is capped at maxBufferMs, so minBufferMs never exceeds maxBufferMs, as
     * DefaultLoadControl requires. For example, if maxBufferMs is 1000 and every default is
     * larger, the three lower values all become 1000.
     */
    fun createLoadControl(
        maxBufferMs: Int
    ): LoadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
            /* minBufferMs = */ min(
                DefaultLoadControl.DEFAULT_MIN_BUFFER_MS, maxBufferMs
            ),
            /* maxBufferMs = */ maxBufferMs,
            /* bufferForPlaybackMs = */ min(
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS, maxBufferMs
            ),
            /* bufferForPlaybackAfterRebufferMs = */ min(
                DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS,
                maxBufferMs
            )
        )
        .build()

    internal val mediaSourceEventListener: MediaSourceEventListener
        get() = object : MediaSourceEventListener {

            override fun onLoadCompleted(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
                // A load with no track format leaves the previous bitrate in place; returning
                // early skips the assignment.
                mainBitrate = mediaLoadData.trackFormat?.bitrate ?: return
            }

            override fun onLoadError(
                windowIndex: Int,
                mediaPeriodId: MediaSource.MediaPeriodId?,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData,
                error: IOException,
                wasCanceled: Boolean
            ) {
                // Ad load errors are reported through the ads loader.
                if (mediaLoadData.dataType == C.DATA_TYPE_AD) {
                    return
                }
                // Any other failed load, including a cancelled one, is reported as
                // CANNOT_LOAD_VIDEO.
                playerStateListener?.onError(
                    toYvpError(
                        yvpError = PlayerError.CANNOT_LOAD_VIDEO,
                        exception = error
                    )
                )
            }
        }

    /**
     * Listeners hear onDestroy while the player still exists. Clearing suspendPosition drops any
     * pending seek, and isReleased blocks any later play or replay.
     */
    fun destroy() {
        pausePlayer()
        playerStateListener?.onDestroy()
        suspendPosition = -1L
        isReleased = true
        releaseResources()
        releaseRenderViews()
    }

    /**
     * Detaches the surface listener before the texture view is removed, so no late callback can
     * create a surface for a released view. Each surface object is released and set to null.
     */
    fun releaseRenderViews() {
        textureView?.apply {
            surfaceTextureListener = null
            setHoldingSurfaceTexture(null)
            this@VideoPlayerView.removeView(this)
        }
        textureView = null
        surfaceView?.apply {
            exoPlayer?.clearVideoSurfaceView(this)
            this@VideoPlayerView.removeView(this)
        }
        surfaceView = null
        surface?.apply {
            exoPlayer?.clearVideoSurface(this)
            release()
        }
        surface = null
        surfaceTexture?.release()
        surfaceTexture = null
    }

    fun pausePlayer() {
        exoPlayer?.pause()
    }

    /**
     * Friendly obstructions are cleared through the ads loader, so that must happen before the
     * loader is set to null. The player is detached before release.
     */
    fun releaseAds() {
        adView?.let { removeView(it) }
        adView = null
        clearFriendlyObstructions()
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null
    }

    fun releaseResources() {
        releaseAds()
        releaseExoPlayer()
    }

    fun releaseExoPlayer() {
        exoPlayer?.apply {
            removeListener(exoPlayerListener)
            release()
        }
        exoPlayer = null
        // adLoaded is reset so a rebuilt player starts without a loaded ad.
        adLoaded = false
    }

    /**
     * With ads, the whole player and ads loader are released, so the next prepareContent() builds
     * a fresh ad request; without ads the player is kept and only the flag is cleared.
     */
    fun resetAdPlayback() {
        if (hasAds()) {
            releaseResources()
        }
        shouldReloadAd = false
    }

    fun replay() {
        if (isReleased) {
            return
        }
        // Restarting is refused during an ad break.
        if (exoPlayer?.isPlayingAd == true) {
            return
        }
        playerStateListener?.onReplay()
        resetAdPlayback()
        // After resetAdPlayback() released the player, or if none was ever prepared, the content
        // is prepared again before seeking to the start.
        if (exoPlayer == null && prepareContent().not()) {
            playerStateListener?.onError(
                toYvpError(
                    yvpError = PlayerError.INVALID_DELIVERY,
                    exception = Exception("delivery = $delivery. Occurred replay()")
                )
            )
            return
        }
        exoPlayer?.seekTo(0L)
        exoPlayer?.play()
    }

    fun play() {
        if (isReleased) {
            return
        }
        // Once content has ENDED, play() does nothing; replay() is the way to start again.
        if (mainPlayerState == PlayerState.ENDED) {
            return
        }
        // For example, after content with ads ends, the first play() tears down the player here
        // and the check below rebuilds it, seeking to any position stored by seekTo().
        if (shouldReloadAd) {
            resetAdPlayback()
        }
        if (exoPlayer == null && prepareContent().not()) {
            playerStateListener?.onError(
                toYvpError(
                    yvpError = PlayerError.INVALID_DELIVERY,
                    exception = Exception("delivery = $delivery. Occurred play()")
                )
            )
            return
        }
        exoPlayer?.play()
    }

    fun seekTo(position: Long) {
        if (exoPlayer?.isPlayingAd == true) {
            return
        }
        // While a position is pending or an ad reload is due, the target is also stored, so a
        // player built later by prepareContent() seeks there. getPlayTime() then reports it as
        // well.
        if (hasSuspendPosition() || shouldReloadAd) {
            // A pending seek after the end moves the content back to a paused state, so play() no
            // longer returns early on ENDED.
            if (hasSuspendPosition() && mainPlayerState == PlayerState.ENDED) {
                updatePlayerState(PlayerState.STOPPED)
                playerStateListener?.onPause()
            }
            suspendPosition = position
        }
        exoPlayer?.seekTo(position)
    }

    @VisibleForTesting
    internal var shouldReloadAd: Boolean = false

    /**
     * Returns false for any other delivery value and leaves the builder unchanged.
     */
    fun applyMimeType(mediaItemBuilder: MediaItem.Builder): Boolean {
        return when (delivery) {
            "hls" -> {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
                true
            }
            "progressive" -> {
                mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_MP4)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * Replaces exoPlayer without releasing a previous one, so callers only reach this when
     * exoPlayer is null.
     */
    fun prepareMediaSource(mediaSource: MediaSource) {
        exoPlayer = createExoPlayer()
        // The stored mute state is applied again to the new player, because volume lives on each
        // player instance.
        when (audioState) {
            MuteState.MUTE -> mute()
            else -> unmute()
        }
        exoPlayer?.apply {
            if (hasAds()) {
                // The ads loader is given the player before prepare(), as ImaAdsLoader requires
                // setPlayer before the player is prepared.
                adsLoader?.setPlayer(this)
            }
            addListener(exoPlayerListener)
            setMediaSource(mediaSource)
            // Call exoPlayer.prepare() will load a video content.
            prepare()
            // Preparing and then pausing loads content without starting it; play() starts playback
            // later.
            pause()
        }
    }

    /**
     * The order matters: the player must exist before applySuspendedPosition() and the render view
     * binding. The ad view exists only after createMediaSourceFactory() has run
     * provideAdsLoader().
     */
    fun prepareContent(): Boolean {
        val dataSourceFactory = createDataSourceFactory()
        val mediaItem = createMediaItem() ?: return false
        val mediaSource: MediaSource =
            createMediaSourceFactory(dataSourceFactory)
                .createMediaSource(mediaItem)
                .apply {
                    addEventListener(
                        Handler(Looper.getMainLooper()),
                        mediaSourceEventListener
                    )
                }

        prepareMediaSource(mediaSource)
        applySuspendedPosition()

        // Create RenderView
        setupRenderView()

        addAdView()

        return true
    }

    private fun setupRenderView() {
        // A new texture view gets its surface later through onSurfaceTextureAvailable. An existing
        // one already holds a surface, which is handed to the rebuilt player right away.
        if (getEffectiveVideoViewType() == PlayerParams.VideoViewType.VIDEO_VIEW_TEXTURE) {
            if (textureView == null) {
                val view = VideoTextureView(context)
                textureView = view
                view.surfaceTextureListener = surfaceTextureListener
                addRenderView(textureView)
            } else {
                val surface = surface
                if (surface != null) {
                    exoPlayer?.setVideoSurface(surface)
                }
            }
        } else {
            // A SurfaceView is bound to the player right away; an existing one is bound again to
            // the new player.
            val view = surfaceView
            if (view == null) {
                val newView = SurfaceView(context)
                surfaceView = newView
                exoPlayer?.setVideoSurfaceView(newView)
                addRenderView(surfaceView)
            } else {
                exoPlayer?.setVideoSurfaceView(view)
            }
        }
    }

    /**
     * Written only by setupRenderView() and releaseRenderViews().
     */
    internal var textureView: VideoTextureView? = null
        private set
    internal var surfaceView: SurfaceView? = null
        private set
    internal var surface: Surface? = null
    internal var surfaceTexture: SurfaceTexture? = null

    /**
     * A new listener object is built on each read; setupRenderView() installs it on the texture
     * view.
     */
    internal val surfaceTextureListener: TextureView.SurfaceTextureListener
        get() = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, w: Int, h: Int) {
                // Any surface and texture held from an earlier callback are released first. If a
                // new Surface cannot be made, both stay null and the player gets no surface.
                this@VideoPlayerView.surface?.release()
                this@VideoPlayerView.surface = null
                this@VideoPlayerView.surfaceTexture?.release()
                this@VideoPlayerView.surfaceTexture = null
                this@VideoPlayerView.surface = createSurface(surfaceTexture) ?: return
                this@VideoPlayerView.surfaceTexture = surfaceTexture
                textureView?.setHoldingSurfaceTexture(this@VideoPlayerView.surfaceTexture)
                exoPlayer?.setVideoSurface(this@VideoPlayerView.surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, w: Int, h: Int) {
            }

            // Returning false means the TextureView does not release the SurfaceTexture itself;
            // this class releases it in releaseRenderViews() or on the next available callback.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }
        }

    /**
     * Applied to whichever render view exists; with no view yet the call has no effect.
     */
    fun updateKeepScreenOn(keepScreenOn: Boolean) {
        textureView?.keepScreenOn = keepScreenOn
        surfaceView?.keepScreenOn = keepScreenOn
    }

    @SuppressLint("Recycle")
    fun createSurface(surfaceTexture: SurfaceTexture): Surface? {
        return try {
            Surface(surfaceTexture)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Kept apart from the player so the choice survives a rebuild; prepareMediaSource() applies it
     * to each new player.
     */
    var audioState: MuteState = initAudioState
        private set

    fun mute() {
        exoPlayer?.volume = 0.0f
        audioState = MuteState.MUTE
    }

    fun unmute() {
        exoPlayer?.volume = 1.0f
        audioState = MuteState.UNMUTE
    }

    /**
     * The automatic setting resolves to a SurfaceView.
     */
    fun getEffectiveVideoViewType(): PlayerParams.VideoViewType {
        return if (this.videoViewType == PlayerParams.VideoViewType.VIDEO_VIEW_AUTOMATICALLY) {
            PlayerParams.VideoViewType.VIDEO_VIEW_SURFACE
        } else {
            this.videoViewType
        }
    }

    fun getBitrate(): Int {
        return if (exoPlayer?.isPlayingAd == true) {
            adBitrate
        } else {
            mainBitrate
        }
    }

    /**
     * The ad container is added only if it has no parent yet, because adding a view that already
     * has a parent throws an IllegalStateException.
     */
    fun addAdView() {
        if (hasAds()) {
            adView?.apply {
                if (this.parent == null) {
                    this@VideoPlayerView.addView(
                        this,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        )
                    )
                }
            }
        }
    }

    /**
     * Creates a new ad container on each call and replaces adView. The factory then uses this
     * loader and container for client-side ad insertion.
     */
    fun provideAdsLoader(
        adsLoader: ImaAdsLoader,
        mediaSourceFactory: DefaultMediaSourceFactory
    ) {
        val adView = AdContainerView(context)
        this.adView = adView
        mediaSourceFactory.setLocalAdInsertionComponents(
            { adsLoader },
            adView
        )
    }

    /**
     * adDisplayContainer can be null before any ad request, and the safe calls make this a no-op
     * in that case.
     */
    fun clearFriendlyObstructions() {
        adsLoader?.adDisplayContainer?.unregisterAllFriendlyObstructions()
    }

    /**
     * Each DataSource gets a user agent built from the app name, and the true argument allows
     * redirects between HTTP and HTTPS.
     */
    private fun createDataSourceFactory(): DataSource.Factory {
        return DataSource.Factory {
            val userAgent = Util.getUserAgent(context, context.getString(R.string.app_name))
            DefaultDataSource(context, userAgent, true)
        }
    }

    /**
     * Truncates to whole seconds, for example 12999 ms gives 12.
     */
    fun getPlayTimeSec(): Int {
        return TimeUnit.MILLISECONDS.toSeconds(getPlayTime()).toInt()
    }

    /**
     * A pending position takes priority over the player's position, so the position reported
     * before preparing or during a rebuild is the stored target, 0 at first.
     */
    fun getPlayTime(): Long {
        if (hasSuspendPosition()) {
            return suspendPosition
        }
        return exoPlayer?.currentPosition ?: 0L
    }

    internal val playWhenReady: Boolean
        get() = exoPlayer?.playWhenReady ?: false

    val playerType: ContentType
        get() = if (exoPlayer?.isPlayingAd == true) ContentType.AD else ContentType.MAIN

    /**
     * With a pending position, or when the player's duration is TIME_UNSET, the configured or ad
     * duration is used. With no player at all the result is 0.
     */
    fun getVideoDuration(): Long {
        return if (hasSuspendPosition()) {
            durationMs
        } else {
            exoPlayer?.let {
                if (it.duration == C.TIME_UNSET) {
                    if (it.isPlayingAd) adDurationMs else durationMs
                } else {
                    it.duration
                }
            } ?: 0L
        }
    }

    /**
     * -1 is the only value meaning nothing is pending, so the initial 0 counts as a pending seek
     * to the start.
     */
    fun hasSuspendPosition(): Boolean {
        return suspendPosition != -1L
    }

    fun loadContent(): Boolean {
        return prepareContent()
    }

    internal fun setPlayerStateListener(playerStateListener: PlayerStateListener) {
        this.playerStateListener = playerStateListener
    }

    companion object

    /**
     * Receives content state changes from this view; callers expect the state-change callbacks
     * once per change, and onReplay and onDestroy come from the matching calls.
     */
    interface PlayerStateListener {
        fun onBuffering()

        fun onPlay()

        fun onPause()

        fun onError(error: PlayerError)

        fun onEnded()

        fun onIdle()

        fun onReplay()

        fun onDestroy()
    }
}
