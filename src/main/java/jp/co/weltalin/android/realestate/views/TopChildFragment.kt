/*
 * Base fragment for screens under the top activity. It wires app-level managers in onCreate, and
 * on each resume it sends a page-view analytics log and refreshes the activity's menu, title and
 * drawer selection. It fades itself in and out on open and close transitions. While paused it
 * tells the activity's pending fragment manager to defer work, and onResume flushes that work on
 * every path. It also owns a lazily built, non-cancelable wait dialog, which is dropped when the
 * fragment stops while the dialog is showing.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import app.endpoints.PageScreen
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.CacheApiClientHolder
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import app.listing2.PropertySummary
import app.tabs.getLifecycleOwner
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.FragmentNavigator
import app.util2.StringUtils

/**
 * Topの配下のData Fragmentの親クラス
 */
open class TopChildFragment : Fragment() {
    /**
     * Set in onCreate when the application context implements IntentManager, otherwise null.
     */
    var intentManager: IntentManager? = null
        private set
    /**
     * Taken from intentManager, so it is null whenever intentManager is null.
     */
    var dataManager: DatabaseManager? = null
        private set
    /**
     * page drives both the page-view log and the title and menu refresh, and onResume does neither
     * while it is null.
     */
    var page: PageScreen? = null
    var pageId: String? = null
    /**
     * When true, onResume writes a debug line instead of sending the page view but still refreshes
     * navigation.
     */
    private var isPvSuppressed = false
    protected var tracker: PropertySummary? = null
    /**
     * Until a subclass sets this through setInitialized, every onCreateView clears the API cache.
     */
    private var isInitialized = false
    var waitDialog: AlertDialog? = null
        private set
    private var fadeAnimation: Animation? = null
    /**
     * In milliseconds, applied to every animation that onCreateAnimation returns.
     */
    private var animationDuration = 400
    /**
     * When false, onResume skips both the page view and the navigation refresh.
     */
    private var isPvEnabled = true

    /**
     * Captured once in onCreate from the drawer toggle state, and true when there is no drawer.
     */
    private var navigationEnabled = true

    private fun observeManagerData() {
        // If any piece is missing (not a TopActivity, an application context that is not an
        // IntentManager, or no lifecycle owner), no observer is registered.
        val activity = topActivity ?: return
        val manager = activity.applicationContext as? IntentManager ?: return
        val parent = getLifecycleOwner(this) ?: return

        val data = manager.cache()
        val permissionHandler = PermissionResultHandler(activity)

        data.observe(parent, permissionHandler)
    }

    override fun onPause() {
        // Paired with the flush calls in onResume, which run whether or not internet permission is
        // present.
        topActivity?.getPendingFragmentManager()?.startDeferring()
        super.onPause()
    }

    override fun onResume() {
        FragmentNavigator.releaseLock()
        super.onResume()
        // Without internet permission, cache loading, the page-view log and menu refresh are
        // skipped, but pending fragment work is still flushed.
        if (!CipherHelper.hasInternetPermission(context)) {
            topActivity?.getPendingFragmentManager()?.flush()
            return
        }

        // A missing context gives an empty path.
        CacheApiClientHolder.loadCache(context?.cacheDir?.absolutePath ?: "")
        if (this.page != null && isPvEnabled) {
            if (this.isPvSuppressed) {
                AnalyticsLogger.logDebug(TopChildFragment::class.java.simpleName, "### PV NOT OUTPUT class=${this::class.java.simpleName}")
            } else {
                // For example, with page set, isPvEnabled true and isPvSuppressed false, the log
                // is sent and navigation is refreshed. With isPvSuppressed true, only the debug
                // line and the refresh happen.
                navigateToPage()
            }
            refreshNavigation()
        }

        topActivity?.getPendingFragmentManager()?.flush()
    }

    override fun onStop() {
        super.onStop()
        // The reference is cleared only when the dialog was showing, and a hidden dialog is kept
        // for reuse.
        waitDialog?.let {
            if (it.isShowing) {
                it.dismiss()
                waitDialog = null
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeManagerData()
    }

    /**
     * Built on the first call from the fragment's context and resources, so it must be called
     * while attached. Later calls return the same instance until onStop clears it.
     */
    fun getOrCreateWaitDialog(): AlertDialog {
        if (this.waitDialog == null) {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(resources.getString(R.string.wait_acquire))
            builder.setCancelable(false)
            this.waitDialog = builder.create()
        }
        return this.waitDialog!!
    }

    /**
     * ページビューのログを送信する
     */
    open fun navigateToPage() {
        val activity = topActivity ?: return

        val screen = this.page ?: return

        // A pageId whose StringUtils.getLength is zero is sent as null.
        if (StringUtils.getLength(pageId) > 0) {
            AnalyticsLogger.sendUltViewLog(activity, screen, pageId, tracker)
        } else {
            AnalyticsLogger.sendUltViewLog(activity, screen, null, tracker)
        }
    }

    /**
     * Set menu setting according to current page
     */
    protected open fun refreshNavigation() {
        topActivity?.resetMenuItems()
        topActivity?.updateTitle(page, pageId)
        topActivity?.navigationDrawer?.selectMenuItem(page)
    }

    /**
     * Restore navigation drawer toggle
     */
    fun refreshDrawerState() {
        // Does nothing when the drawer toggle was off at onCreate.
        if (this.navigationEnabled) {
            topActivity?.navigationDrawer?.restoreDrawerToggle()
        }
    }

    fun dismissWaitDialog() {
        // Creates the dialog if none exists, so this also needs an attached fragment.
        if (getOrCreateWaitDialog().isShowing) {
            getOrCreateWaitDialog().dismiss()
        }
    }

    fun showWaitDialog() {
        if (!getOrCreateWaitDialog().isShowing) {
            getOrCreateWaitDialog().show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.intentManager = context?.applicationContext as? IntentManager
        this.dataManager = this.intentManager?.realEstateManager
        setHasOptionsMenu(true)

        this.navigationEnabled = topActivity?.navigationDrawer?.isDrawerToggleOn() ?: true

    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        var animation: Animation? = null

        // Only open and close transitions get an animation; any other transit returns null.
        when (transit) {
            // On open, the entering fragment fades from 0 to 1 and the leaving one from 1 to 0.
            FragmentTransaction.TRANSIT_FRAGMENT_OPEN -> {
                animation = when {
                    enter -> {
                        AlphaAnimation(0.0f, 1.0f)
                    }
                    else -> {
                        AlphaAnimation(1.0f, 0.0f)
                    }
                }
            }
            FragmentTransaction.TRANSIT_FRAGMENT_CLOSE -> {
                animation = when {
                    enter -> {
                        AlphaAnimation(0.0f, 1.0f)
                    }
                    else -> {
                        // On close, the leaving fragment uses fadeAnimation when it is set, and
                        // otherwise a 1-to-0 fade.
                        val animationCopy = fadeAnimation

                        animationCopy ?: AlphaAnimation(1.0f, 0.0f)
                    }
                }
            }
        }

        // The duration and the activity's listener are applied only when the fragment is hosted by
        // a TopActivity.
        if (animation != null && topActivity != null) {
            animation.duration = animationDuration.toLong()
            animation.setAnimationListener(topActivity!!.createAnimationListener())
        }

        return animation
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!isInitialized) {
            CacheApiClientHolder.clearCache()
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Every view destruction resets the intent manager's consent flag to false.
        this.intentManager?.isConsentGiven = false
    }

    val topActivity: TopActivity?
        get() {
            // Null when detached or hosted by any other activity type.
            return super.getActivity() as? TopActivity
        }

    open fun isTrackingEnabled(): Boolean {
        return false
    }

    fun setPvSuppressed(pvSuppressed: Boolean) {
        this.isPvSuppressed = pvSuppressed
    }

    protected fun setInitialized(initialized: Boolean) {
        isInitialized = initialized
    }

    fun setPvEnabled(pvEnabled: Boolean) {
        isPvEnabled = pvEnabled
    }

}
