/*
 * Shows a VR tour full screen in a WebView and gives the host activity back its usual layout when
 * the fragment stops. A factory sets the URL and a saved status bar height. Each time the fragment
 * resumes, it hides the system bars, lets content draw under a transparent status bar and moves
 * the toolbar up out of view. When it stops, it shows the bars again and puts back the saved
 * status bar color and the top margins. Tapping the exit layout navigates back, and destroying the
 * view tears down the WebView.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.util2.DeviceEnvironment
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.IntentManager

class VrFullscreenFragment : TopChildFragment() {
    private var vrWebView: WebView? = null
    private var exitLayout: ConstraintLayout? = null
    private var progressBar: ProgressBar? = null
    /**
     * Set only through newInstance; while it stays empty, onViewCreated loads nothing.
     */
    private var vrUrl: String = ""
    /**
     * Used as the parent view's top margin when restoring, but only when DeviceEnvironment reports
     * no WebView.
     */
    private var previousStatusBarHeight: Int = 0
    /**
     * Stays null until the first enterFullscreen, which then saves the activity's color before
     * making the bar transparent.
     */
    private var savedStatusBarColor: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_vr_fullscreen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        vrWebView = view.findViewById(R.id.vr_webview_fullscreen)
        exitLayout = view.findViewById(R.id.clicking_fullscreen_exit_layout)
        progressBar = view.findViewById(R.id.vr_fullscreen_progress_bar)

        setPvSuppressed(true)

        // VR URLをWebViewで読み込む
        if (vrUrl.isNotEmpty()) {
            vrWebView?.let {
                SearchViewHelper.loadVrTour(it, vrUrl, progressBar, null)
            }
        }

        exitLayout?.setOnClickListener { onExitClick(it) }
    }

    private fun onExitClick(view: View){
        topActivity?.let { FragmentNavigator.back(it) }
    }

    /**
     * ステータスバーを復元
     */
    private fun restoreStatusBar() {
        val activity = topActivity ?: return

        val toolbar = activity.findViewById<View>(R.id.toolbar)
        (toolbar?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = 0
            toolbar.layoutParams = this
        }

        // On a legacy OS the margin comes from the factory argument; otherwise it comes from the
        // IntentManager's listIndex.
        val isLegacyOs: Boolean = !DeviceEnvironment.isWebViewAvailable()
        val listIndex: Int = if (isLegacyOs) {
            previousStatusBarHeight
        } else {
            (intentManager ?: activity.applicationContext as IntentManager).listIndex
        }

        // A nonzero value such as 48 restores the saved color and sets a top margin of 48; zero
        // only sets nonToolbarWindow.
        if (listIndex != 0) {
            savedStatusBarColor?.let { activity.window.statusBarColor = it }
            val parentView = activity.findViewById<View>(R.id.parent_view)
            (parentView?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                topMargin = listIndex
                parentView.layoutParams = this
            }
        } else {
            activity.nonToolbarWindow = true
        }
    }

    /**
     * ステータスバーを透明に＋上にずらして描画を全画面化
     */
    private fun enterFullscreen() {
        val activity = topActivity ?: return

        val toolbar = activity.findViewById<View>(R.id.toolbar)
        (toolbar?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // Shifts the toolbar up by its layout-param height, so a height of 56 gives a top
            // margin of -56.
            topMargin = -this.height
            toolbar.layoutParams = this
        }

        // Captured only once, so a second resume does not save the transparent color set below and
        // restoreStatusBar still gets the original.
        if (savedStatusBarColor == null) {
            savedStatusBarColor = activity.window.statusBarColor
        }

        val contentView = activity.findViewById<View>(android.R.id.content)
        
        // These flags lay the content out under the status bar, so together with the transparent
        // color below the VR view can reach the top of the screen.
        contentView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.transparent)

        // Clears any margin that restoreStatusBar set on an earlier stop.
        val parentView = activity.findViewById<View>(R.id.parent_view)
        (parentView?.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            topMargin = 0
            parentView.layoutParams = this
        }

        activity.nonToolbarWindow = false
    }

    override fun onResume() {
        super.onResume()

        FragmentNavigator.hideSystemBars(topActivity)

        // Runs after the bars are hidden, so the layout changes here are reapplied on every
        // resume, not only on the first one.
        enterFullscreen()
        topActivity?.let { activity ->
            activity.hideHamburger()
            activity.navigationDrawer?.selectMenuItem(page)
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onStop() {
        super.onStop()

        FragmentNavigator.showSystemBars(topActivity)
        // Runs after the system bars come back, and it reverses the margins and color set in
        // enterFullscreen.
        restoreStatusBar()

        topActivity?.let { activity ->
            activity.resetMenuItems()
            if (activity.navigationDrawer != null) {
                refreshDrawerState()
            }
            activity.setupHamburgerClick()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Loading is stopped before destroy so that no pending page work continues on a WebView
        // that is being released.
        vrWebView?.stopLoading()
        vrWebView?.destroy()
    }

    companion object Factory {
        fun newInstance(vrUrl: String, previousStatusBarHeight: Int) = VrFullscreenFragment().also {
            it.vrUrl = vrUrl
            it.previousStatusBarHeight = previousStatusBarHeight
        }
    }
}
