/*
 * Shows a video player full screen inside the activity while the fragment is resumed, and hands
 * the screen back when it pauses. newInstance stores the playback settings in fields. onCreateView
 * may force landscape, onViewCreated builds a VideoPlayerController from those fields and adds its
 * view, and onDestroyView releases the player. onResume hides the system bars and moves the
 * toolbar off screen behind a transparent status bar. onPause undoes this, restoring the saved
 * status bar colour and the content's top margin.
 */
package app.telvavia

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import app.realestate.core.CrashReporter
import app.tabs.getLifecycleOwner
import app.util2.DeviceEnvironment
import app.util2.FragmentNavigator
import app.util2.VideoPlayerController
import params.PlayerParams
import request.RequestParams
import jp.co.weltalin.android.realestate.R.id as IdRes
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.TopChildFragment

class VideoFullscreenFragment : TopChildFragment() {

    /**
     * Status bar colour from before the first fullscreen entry; it stays null until
     * enterFullscreenLayout runs.
     */
    private var savedStatusBarColor: Int? = null

    private fun exitFullscreenLayout() {
        val activity = topActivity ?: return

        activity.findViewById<View>(IdRes.toolbar)?.let {
            (it.layoutParams as? MarginLayoutParams)?.let { marginParams ->
                marginParams.topMargin = 0
                it.layoutParams = marginParams
            }
        }

        // With no WebView the margin passed to newInstance is used; otherwise the margin is
        // listIndex from the IntentManager.
        val topMargin = if (!DeviceEnvironment.isWebViewAvailable()) {
            defaultTopMargin
        } else {
            (intentManager ?: activity.applicationContext as IntentManager).listIndex
        }

        // A non-zero margin such as 56 restores the status bar colour and places parent_view 56 px
        // below the top, while zero instead marks the activity as nonToolbarWindow.
        if (topMargin != 0) {
            savedStatusBarColor?.let { activity.window.statusBarColor = it }

            activity.findViewById<View>(R.id.parent_view)?.let {
                (it.layoutParams as? MarginLayoutParams)?.let { marginParams ->
                    marginParams.topMargin = topMargin
                    it.layoutParams = marginParams
                }
            }
        } else {
            activity.nonToolbarWindow = true
        }
    }

    private fun enterFullscreenLayout() {
        val activity = topActivity ?: return

        activity.findViewById<View>(IdRes.toolbar)?.let {
            (it.layoutParams as? MarginLayoutParams)?.let { marginParams ->
                marginParams.topMargin = -marginParams.height
                it.layoutParams = marginParams
            }
        }

        // The colour is recorded only once, so a later resume cannot overwrite it with the
        // transparent colour set below.
        savedStatusBarColor?:let {
            savedStatusBarColor = activity.window.statusBarColor
        }
        // These flags let the content lay out behind the status bar, which is then made
        // transparent.
        activity.findViewById<View>(android.R.id.content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.transparent)

        activity.findViewById<View>(R.id.parent_view)?.let {
            (it.layoutParams as? MarginLayoutParams)?.let { marginParams ->
                marginParams.topMargin = 0
                it.layoutParams = marginParams
            }
        }

        activity.nonToolbarWindow = false
    }

    override fun onResume() {
        super.onResume()
        player?.resumePlayer()
        FragmentNavigator.hideSystemBars(topActivity)
        enterFullscreenLayout()
        topActivity?.apply {
            hideHamburger()
            navigationDrawer?.selectMenuItem(this@VideoFullscreenFragment.page)
        }
    }

    /**
     * The player is released before the base class tears down the view it was added to.
     */
    override fun onDestroyView() {
        player?.releasePlayer()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setPvSuppressed(true)

        // Back presses go to the player's exitAndRelease while the lifecycle owner is active, and
        // the callback is not registered if no owner is found.
        val onBackPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    player?.exitAndRelease()
                }
            }

        getLifecycleOwner(this)?.let { owner ->
            topActivity?.onBackPressedDispatcher?.addCallback(
                owner, onBackPressedCallback
            )
        }

        // If the activity, either params object or the exit callback is missing, the method
        // returns here and no player is created or shown.
        player = VideoPlayerController(
            topActivity ?: return,
            requestParams ?: return,
            playerParams ?: return,
            startPosition = startPosition,
            isFullscreen = true,
            isPlaying = autoPlay,
            isMute = loop,
            doWhenExitFullscreen = doWhenExitFullscreen ?: return
        )

        // An IllegalStateException while creating or adding the player view is reported to
        // CrashReporter instead of propagating.
        try {
            val playerZone = view.findViewById<FrameLayout>(R.id.video_framelayout)
            playerZone.addView(player?.create())
        } catch (e: IllegalStateException) {
            CrashReporter.recordException(e)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Landscape is forced by sensor only when no WebView is available, and the base
        // onCreateView result is not used in favour of the inflated layout.
        if (!DeviceEnvironment.isWebViewAvailable()) {
            val activity: Activity? = topActivity
            activity?.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        }
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_video_fullscreen, container, false)
    }

    /**
     * Reverses onResume step by step: the player pauses, orientation locks, the system bars and
     * normal layout return, and the drawer and hamburger are set up again.
     */
    override fun onPause() {
        super.onPause()
        player?.pausePlayer()
        topActivity?.setOrientationLock()
        FragmentNavigator.showSystemBars(topActivity)
        exitFullscreenLayout()
        topActivity?.apply {
            resetMenuItems()
            if (this.navigationDrawer != null) {
                this@VideoFullscreenFragment.refreshDrawerState()
            }
            setupHamburgerClick()
        }
    }

    companion object {

        /**
         * Settings are set on the new instance's fields, and defaultTopMargin is later read by
         * exitFullscreenLayout when no WebView is available.
         */
        fun newInstance(
            requestParams: RequestParams,
            playerParams: PlayerParams,
            startPosition: Int,
            autoPlay: Boolean,
            loop: Boolean,
            doWhenExitFullscreen: (Int, Boolean, Boolean) -> Unit,
            defaultTopMargin: Int
        ): VideoFullscreenFragment {
            return VideoFullscreenFragment().apply {
                this.requestParams = requestParams
                this.playerParams = playerParams
                this.startPosition = startPosition
                this.autoPlay = autoPlay
                this.loop = loop
                this.doWhenExitFullscreen = doWhenExitFullscreen
                this.defaultTopMargin = defaultTopMargin
            }
        }
    }

    private var startPosition: Int = 0
    private var autoPlay: Boolean = false
    private var loop: Boolean = false
    private var requestParams: RequestParams? = null
    private var playerParams: PlayerParams? = null
    private var doWhenExitFullscreen: ((Int, Boolean, Boolean) -> Unit)? = null
    private var player: VideoPlayerController? = null
    private var defaultTopMargin: Int = 0
}
