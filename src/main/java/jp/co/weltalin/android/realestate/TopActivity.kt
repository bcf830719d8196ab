/*
 * Runs the app's one top-level screen. It sets up the toolbar, the side drawer and the fragment
 * container, and in onCreate it starts login, push, deep-link, attribution and background-schedule
 * set-up. It also routes back presses, activity results and permission results. Callers store up
 * to four TileButton states through the setMenuItem methods, and onPrepareOptionsMenu turns them
 * into toolbar action views when the options menu is invalidated. Two overlay layers over the
 * content, a tutorial popup and the drawer are opened here, and the back key closes them in a
 * fixed order. Most entry points first check internet permission and the application's init state
 * and skip their work if either fails, while PendingFragmentManager holds fragment commits and
 * dialog changes during deferring until flush.
 */
package jp.co.weltalin.android.realestate

import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.criteo.AdjustCriteo
import app.search4.AppConfig
import app.endpoints.BuildVariant
import app.endpoints.ClosingStatus
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import crash.CrashHandler
import debug.DebugNotifier
import approach.sdk.UriCallback
import app.overlay.DialogManager
import app.overlay.TutorialOverlay
import emg4.EmgClient
import app.extensions.launchIo
import app.extensions.launchDefault
import app.extensions.launchMain
import jp.co.weltalin.android.realestate.views.openCampaignCoroutine
import app.extensions.pixels
import jp.co.weltalin.android.customlog.CustomLogAnalytics
import jp.co.weltalin.android.customlog.CustomLogSender
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.models.receiver.RepetitionJobService
import jp.co.weltalin.android.realestate.models.receiver.RepetitionService
import jp.co.weltalin.android.realestate.views.CrossSearchMapFragment
import jp.co.weltalin.android.realestate.views.DebugFragment
import jp.co.weltalin.android.realestate.views.TopChildFragment
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.EstateDetailFragment4
import jp.co.weltalin.android.realestate.views.InquiryFragment
import jp.co.weltalin.android.realestate.views.MapSearchFragment
import jp.co.weltalin.android.realestate.views.NavigationDrawerFragment
import jp.co.weltalin.android.realestate.views.WebViewFragment
import jp.co.weltalin.android.realestate.views.widget.ControlDrawerLayout
import jp.co.weltalin.android.realestate.views.widget.FragmentContainerView
import jp.co.weltalin.yconnect.sso.SSOLoginTypeDetail
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.listing.ActionCallback
import app.listing.CompletionListener
import listeners.OverlayController
import app.listing.PermissionListener
import listeners.ResultCallback
import listeners.StackChangeListener
import logging.AppLogger
import app.listing2.TileButton
import org.json.JSONException
import org.json.JSONObject
import androidx.preference.PreferenceManager
import app.realestate.core.CrashReporter
import services.InformationApi
import app.search3.PushNotifyHelper
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import app.search3.FavoriteSync
import app.search3.MyConditionApiService
import app.search3.VersionApiService
import app.conditions.CheckedConditionStore
import app.estate.search.SaveConditionService
import tracking.LaunchCounter
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.BuildEnvironment
import app.util2.CipherHelper
import utils.DataSyncHelper
import app.util2.FileUtils
import app.util2.FragmentNavigator
import utils.LaunchChecker
import app.util2.PushPfUtils
import app.util2.ConditionJsonParser
import app.util2.ShortcutCreator
import app.util2.StringUtils
import app.util2.SearchViewHelper
import app.util2.UltLogUtils
import app.extensions.getViewHeight
import app.extensions.setBottomMargin
import app.extensions.setTopMargin
import app.voice.VoiceSession

class TopActivity : AppCompatActivity() {
    /**
     * Unread notice count, changed only by updateUnreadCount and only for the InformationApi
     * service kind.
     */
    var unreadCount = 0

    /**
     * Looked up by id in onCreate and set up there with the drawer layout; it is null before that,
     * so every drawer helper here reaches it through a null check.
     */
    var navigationDrawer: NavigationDrawerFragment? = null
        private set
    /**
     * The toolbar's first ImageButton, captured by findHamburgerButton. The overlay hamburger
     * forwards clicks to it, and the hamburger click handlers do nothing while it is still null.
     */
    var hamburgerButton: ImageButton? = null
        private set
    /**
     * Written while the map search page is showing; updateTitle reuses it when a detail page
     * arrives with an empty title.
     */
    private var previousTitle: String? = null
    var isSearchVisible: Boolean = false

    private var customLogSender: CustomLogSender? = null
    private var keyListener: View.OnKeyListener? = null
    private var overlayKeyListener: View.OnKeyListener? = null
    /**
     * Set by resetNonToolbarWindow when the status bar inset is not known yet;
     * onWindowFocusChanged then retries the reset once and clears the flag.
     */
    var nonToolbarWindow: Boolean = false
    /**
     * The tutorial popup last opened by showPopup; clearPopupIfCurrent drops it only when the same
     * instance is passed back.
     */
    private var currentPopup: TutorialOverlay? = null
    private var pendingFragmentManager: PendingFragmentManager? = null

    /**
     * onCreate sets this false, and handlePushIntent or onNewIntent set it true for a push or
     * deep-link open. While it is true, the failed version check in onResume does not reset the
     * screen, and that reset sets it true itself, so it runs at most once until the flag is
     * cleared again.
     */
    var isFirstLaunch: Boolean = true

    /**
     * Read from LaunchChecker in onCreate; together with isUpdateLaunch it decides whether
     * initLogin and onLogout try zero-tap login.
     */
    var isInstallLaunch: Boolean = false
        private set
    var isUpdateLaunch: Boolean = false
        private set

    /**
     * Public PR link settings per listing category; this class only initialises them to empty
     * strings or false and never reads them.
     */
    var landPrLinkText: String = ""

    var newHousePrLinkText: String = ""

    var newHousePrLinkUrl: String = ""

    var usedHousePrLinkText: String = ""

    var usedHousePrLinkUrl: String = ""

    var isUsedMansionPrLinkEnabled: Boolean = false
    var usedMansionPrLinkText: String = ""
    var usedMansionPrLinkUrl: String = ""

    var isLoggedInFlag: Boolean = false

    /**
     * True until the first onPrepareOptionsMenu, which then draws placeholder items instead of the
     * stored states.
     */
    private var isFirstMenuPrepare = true

    var isUsedHousePrLinkEnabled: Boolean = false

    var landPrLinkUrl: String = ""

    var isLandPrLinkEnabled: Boolean = false

    /**
     * Set when an activity result is forwarded by notifyActivityResult, so further results are
     * ignored until updateOverlayState clears it.
     */
    var isActivityResultPending: Boolean = false
    /**
     * Stored states for menu_item_1 to menu_item_4. The setters only store values; the toolbar
     * shows them after the next onPrepareOptionsMenu, so callers must invalidate the options menu.
     */
    private var menuItemOne: TileButton = TileButton()
    private var menuItemTwo: TileButton = TileButton()
    private var menuItemThree: TileButton = TileButton()
    private var menuItemFour: TileButton = TileButton()
    /**
     * Zero means the toolbar has not been measured yet; findToolbarHeight keeps trying until it
     * gets a non-zero height.
     */
    private var cachedToolbarHeight = 0
    private var permissionCallback: PermissionListener? = null
    /**
     * Zero means not yet saved; showNonToolbarWindow saves the window's status bar colour once,
     * and resetNonToolbarWindow restores it.
     */
    private var originalStatusBarColor = 0

    /**
     * While true, the next icon item with a title does not steal accessibility focus;
     * applyMenuItem clears it, and resetFirstMenuUpdate sets it again.
     */
    private var isAccessibilityAnnounced = true

    /**
     * Its dialogs are all dismissed when the version check in onResume resets the screen.
     */
    val loginSessionManager: DialogManager = DialogManager()

    /**
     * Set by whoever starts a file chooser; onActivityResult passes it the parsed result for
     * request code 998 and then clears it.
     */
    var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private var voiceSession: VoiceSession? = null

    // 受付フォーム (inquiredIds: 店舗コード -> 都道府県コード) を開く。どのスレッドからでも呼べる
    fun showInquiryForm(inquiredIds: Map<String, Set<String>>, url: String) {
        // The HashMap constructor copies the map's entries at call time, so later changes to the
        // caller's map do not reach the coroutine.
        launchMain { openCampaignCoroutine(this@TopActivity, HashMap(inquiredIds), url) }
    }

    fun setVoiceSession(voiceSession: VoiceSession?) {
        this.voiceSession = voiceSession
    }

    /**
     * Called after every activity result that gets past the early returns in onActivityResult.
     */
    private var refreshListener: ActionCallback? = null

    fun setRefreshListener(refreshListener: ActionCallback?) {
        this.refreshListener = refreshListener
    }

    /**
     * When set, it receives activity-result and push-enabled events in place of the activity's own
     * handling.
     */
    var overlayController: OverlayController? = null

    /**
     * Fired at most once, by the next dismissOverlay that actually hides the first overlay layer,
     * and cleared by every dismissOverlay call.
     */
    private var overlayDismissListener: CompletionListener? = null

    fun setOverlayDismissListener(listener: CompletionListener?) {
        overlayDismissListener = listener
    }

    fun setKeyListener(listener: View.OnKeyListener?) {
        keyListener = listener
    }

    fun setOverlayKeyListener(listener: View.OnKeyListener?) {
        overlayKeyListener = listener
    }

    fun setPermissionCallback(callback: PermissionListener?) {
        permissionCallback = callback
    }

    // Tells the previous and the new top fragment about back stack changes
    private fun setupBackStackListener() {
        // Snapshot of the fragment list at the previous change; it starts empty, so on the first
        // change there is no previous top to notify.
        var currentStack: List<Fragment> = emptyList()
        supportFragmentManager.addOnBackStackChangedListener {
            val previousStack = currentStack
            val fragments = supportFragmentManager.fragments
            currentStack = fragments
            val previousTop = previousStack.lastOrNull()
            if (previousTop is StackChangeListener) {
                // The first argument is true when the old top is gone from the fragment list
                // (popped or replaced), and false when it is only covered by a new fragment.
                previousTop.onLeftTop(!fragments.contains(previousTop), previousStack, fragments)
            }
            val newTop = fragments.lastOrNull()
            if (newTop is StackChangeListener) {
                newTop.onBecameTop(previousStack, fragments)
            }
        }
    }

    private fun setToolbarVisible(visible: Boolean) {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        val lp = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        if (!visible) {
            // Hides the toolbar by shifting it up by its own layout height, which pulls the
            // content below it up too; a margin of 0 puts it back.
            lp.topMargin = -lp.height
        } else {
            lp.topMargin = 0
        }
        toolbar.layoutParams = lp
    }

    private fun handlePushIntent() {
        // Push content is opened only with internet permission and a successful application init.
        val hasNetwork = CipherHelper.hasInternetPermission(applicationContext)
        if (hasNetwork) {
            val app = application as IntentManager
            if (!app.isInitFailed()) {
                // The extra marks an activity opened from a notification; its value also becomes
                // isFirstLaunch, so a push open blocks the onResume version reset.
                isFirstLaunch = intent.getBooleanExtra("isPushOpen", false)
                if (isFirstLaunch) {
                    // Writes false back into the intent so that later code reading the same intent
                    // does not open the push content a second time.
                    intent.putExtra("isPushOpen", false)
                    PushNotifyHelper().openContentIntent(applicationContext, intent)
                }
            }
        }
    }

    private fun setupDeepLinkHandler() {
        val application = applicationContext as IntentManager
        val approachManager = application.getApproachManager()
        // Asks for a deferred deep link; onCreate calls this only on an install launch.
        approachManager.fetchDeferredLink(null, 1800, object : UriCallback {
            override fun onError(e: Exception) {
                AnalyticsLogger.logDebug("DeepLink test", ">>> onError Action: " + e.message)
            }

            override fun onFinish() {
                AnalyticsLogger.logDebug("DeepLink test", ">>> onNoMatch Action: ")
            }

            override fun shouldOverrideUri(uri: Uri): Boolean {
                AnalyticsLogger.logDebug("DeepLink test", ">>> onSuccess Action:" + uri)
                // Rewrites the current intent into a normal VIEW intent with the found URI, so
                // later code that reads getIntent handles it like a direct deep link; returning
                // true tells the SDK the URI was taken.
                intent.action = Intent.ACTION_VIEW
                intent.data = uri
                return true
            }
        })
    }

    private fun notifyActivityResult(requestCode: Int) {
        // Only the first result is handled until updateOverlayState clears the flag, so a burst of
        // results triggers one refresh.
        if (isActivityResultPending) return
        isActivityResultPending = true
        val controller = overlayController
        if (controller != null) {
            controller.onActivityResult(requestCode)
        } else {
            // Handler() binds to the calling thread's looper, here the main thread, so
            // registerCallbacks runs after onActivityResult has returned.
            Handler().post { registerCallbacks() }
        }
    }

    private fun registerCallbacks() {
        MyConditionApiService(getSelf()).fetchConditions(LoginCallback(getSelf()))
        FavoriteSync.syncFavorites(getSelf(), SyncCallback(getSelf()))
    }

    /**
     * Builds the action view for one toolbar item. A title gives a white text view, an icon
     * replaces it with a square image button, and a custom state.view replaces both. The click
     * listener goes on whichever view wins, and with none the item is hidden and kept out of the
     * action bar. For example, title "12" with no icon or view gives a text item.
     */
    private fun applyMenuItem(item: MenuItem?, state: TileButton) {
        if (item == null) {
            return
        }
        var menuItemView: View? = null
        if (!TextUtils.isEmpty(state.title)) {
            val menuItemText = TextView(baseContext)
            menuItemText.text = state.title
            menuItemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f.pixels)
            menuItemText.setTextColor(ContextCompat.getColor(this, R.color.white))
            // Sizes and padding go through the pixels extension, so 14 and 12 are scaled values
            // rather than raw pixels.
            menuItemText.setPadding(0, 12.pixels, 7.pixels, 12.pixels)
            menuItemView = menuItemText
        }
        if (state.icon != null) {
            val menuItemImage = ImageButton(baseContext)
            menuItemView = menuItemImage
            menuItemImage.setImageDrawable(state.icon)
            menuItemImage.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent))
            // The button is a square the size of the toolbar height; if the toolbar has not been
            // measured yet this is 0.
            val size = findToolbarHeight()
            val params = ViewGroup.MarginLayoutParams(size, size)
            menuItemImage.setPadding(0, 0, 7.pixels, 0)
            menuItemImage.scaleType = ImageView.ScaleType.FIT_CENTER
            menuItemImage.layoutParams = params
            val text = state.title
            if (text != null && text.length > 0) {
                menuItemImage.contentDescription = state.title
                // The first titled icon after a reset is drawn without moving focus; every later
                // redraw moves accessibility focus to the button after 100 ms.
                if (!isAccessibilityAnnounced) {
                    AccessibilityHelper.postFocusAfterDelay(this, menuItemImage, 100L)
                }
                isAccessibilityAnnounced = false
            }
            menuItemImage.accessibilityDelegate = AccessibilityHelper.getButtonDelegate()
        }
        if (state.view != null) menuItemView = state.view
        // The listener goes on the winning view only, so a listener given with a custom view
        // replaces any listener that view already had.
        if (menuItemView != null && state.onClick != null) menuItemView.setOnClickListener(state.onClick)
        if (menuItemView != null) {
            item.setVisible(true)
            item.setActionView(menuItemView)
        } else {
            // An item with no title, icon or view is hidden and never shown as an action, which is
            // what resetMenuItems relies on to clear the toolbar.
            item.setVisible(false)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    /**
     * Shows the overlay hamburger view and makes its click run the given listener and then forward
     * the click to the toolbar's real button, which opens the drawer.
     */
    private fun setHamburgerClick(onClickListener: View.OnClickListener) {
        val hamburger = findHamburgerButton()
        if (hamburger.visibility == View.GONE) {
            hamburger.visibility = View.VISIBLE
        }
        // Nothing happens until findHamburgerButton has found the toolbar button;
        // findHamburgerButton is called at the top of this method for that reason.
        hamburger.setOnClickListener { v ->
            if (hamburgerButton != null) {
                onClickListener.onClick(v)
                hamburgerButton!!.callOnClick()
            }
        }
    }

    private fun registerInsetsListener() {
        val app = application as IntentManager
        // listIndex on the application holds the top inset, and a non-zero value means the
        // listener is already set up; a zero inset is tried again on the next focus change.
        if (app.listIndex != 0) return
        val top = Rect()
        window.decorView.getWindowVisibleDisplayFrame(top)
        // Seeds the value from the visible display frame so it is usable before the first insets
        // dispatch.
        app.listIndex = top.top
        window.decorView.setOnApplyWindowInsetsListener { _, insets ->
            if (application == null) {
                return@setOnApplyWindowInsetsListener insets
            }
            // Later inset changes replace it with the stable top inset; the insets are returned as
            // given.
            app.listIndex = insets.stableInsetTop
            insets
        }
    }

    private fun findToolbarHeight(): Int {
        if (cachedToolbarHeight != 0) {
            return cachedToolbarHeight
        }
        // The toolbar is looked up only when no height is cached; while its height is still 0, the
        // next call measures again.
        if (findViewById<View>(R.id.toolbar) != null) {
            val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
            cachedToolbarHeight = toolbar.height
        }
        return cachedToolbarHeight
    }

    /**
     * Registers the login callbacks, watches for an ID-deleted event, then decides between
     * zero-tap login, token refresh and login promotion. Deep-link launches skip the zero-tap and
     * promotion prompts so the linked page opens undisturbed.
     */
    private fun initLogin(application: IntentManager, action: String?, dataUri: String?) {
        LoginManager.getInstance().initSDK(this, object : LoginManager.LoginCallback() {
            override fun onSsoLoginType(ssoLoginTypeDetail: SSOLoginTypeDetail?) {
                ShortcutCreator.addShortcut(this@TopActivity)
            }

            override fun onAuthParams(url: String?, queryParamMap: Map<String, String>?) {
                UltLogUtils.sendEvent(customLogSender, url, queryParamMap)
            }

            override fun onLogout() {
                super.onLogout()
                val localApp = IntentManager.getInstance()
                val isSearchInProgress = localApp?.isSearchInProgress() ?: false
                // After a logout, zero-tap login is tried again when this launch is an install, an
                // update or a search is in progress.
                if (isInstallLaunch || isUpdateLaunch || isSearchInProgress) {
                    AnalyticsLogger.logDebug(TAG, "###### ゼロタップログイン条件を満たしました")
                    LoginManager.startZeroTapLogin(this@TopActivity)
                }

                // A logged-in user gets a forced token refresh before loginCoroutine runs;
                // otherwise loginCoroutine runs at once and the user may be asked to log in.
                if (LoginManager.isLoggedIn()) {
                    LoginManager.forceRefreshToken {
                        launchDefault { loginCoroutine(this@TopActivity) }
                    }
                } else {
                    launchDefault { loginCoroutine(this@TopActivity) }
                    AnalyticsLogger.logDebug(TAG, "###### 未ログイン状態")
                    LoginManager.checkLoginPromotion(this@TopActivity)
                }
            }

            override fun onAccountInfo(sec: String?, slk: String?, pos: String?) {
                val sender = customLogSender
                sender?.logClick("", sec, slk, pos)
            }
        })
        try {
            val liveData = LoginManager.getInstance().getLiveData()
            // An "onDeleteIDSuccess" event refreshes the drawer's login rows. Any exception while
            // observing is swallowed so the rest of the login set-up still runs.
            liveData.observe(this, Observer<Map<String, Any?>> { testEvent ->
                if (testEvent["event"] == "onDeleteIDSuccess") {
                    updateLoginState()
                }
            })
        } catch (e: Exception) {
        }
        // The start-up decisions below run only after a successful application init and a
        // successful login SDK init.
        if (!application.isInitFailed()) {
            if (LoginManager.getInstance().isInitialized()) {
                if (isInstallLaunch || isUpdateLaunch || application.isSearchInProgress()) {
                    // A launch by VIEW intent with data is a deep link; it only logs and skips
                    // zero-tap login.
                    if (Intent.ACTION_VIEW == action && dataUri != null) {
                        AnalyticsLogger.logDebug(TAG, "###### DeepLink起動")
                    } else {
                        AnalyticsLogger.logDebug(TAG, "###### ゼロタップログイン条件を満たしました")
                        LoginManager.startZeroTapLogin(this)
                    }
                }

                if (LoginManager.isLoggedIn()) {
                    LoginManager.forceRefreshToken {
                        launchDefault { loginCoroutine(this@TopActivity) }
                    }
                } else {
                    launchDefault { loginCoroutine(this@TopActivity) }
                    // As above, a deep-link launch skips the login promotion.
                    if (Intent.ACTION_VIEW == action && dataUri != null) {
                        AnalyticsLogger.logDebug(TAG, "###### DeepLink2起動")
                    } else {
                        AnalyticsLogger.logDebug(TAG, "###### 未ログイン状態")
                        LoginManager.checkLoginPromotion(this)
                    }
                }
            }
        }
    }

    fun setToolbarColor(colorId: Int) {
        // The colour is applied only with internet permission and a successful init; the title
        // text is set to white whatever the background.
        val hasNetwork = CipherHelper.hasInternetPermission(applicationContext)
        if (hasNetwork) {
            val app = application as IntentManager
            if (!app.isInitFailed()) {
                val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
                toolbar.setBackgroundColor(ContextCompat.getColor(this, colorId))
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white))
            }
        }
    }

    fun updateLoginState() {
        // Hides both drawer rows, then shows one of them: item_user_id when logged in, item_login
        // when logged out, and neither when the drawer has no view.
        val app = application as IntentManager
        var login: View? = null
        var logout: View? = null
        val drawerView = navigationDrawer?.view
        if (drawerView != null) {
            login = drawerView.findViewById(R.id.item_user_id)
            logout = drawerView.findViewById(R.id.item_login)
            login?.visibility = View.GONE
            logout?.visibility = View.GONE
        }
        if (LoginManager.isLoggedIn()) {
            app.onLoggedIn()
            val naviView = navigationDrawer?.view
            if (naviView != null) {
                val loginTextView = naviView.findViewById<TextView>(R.id.login_text_view)
                if (loginTextView != null) {
                    val loginName = app.loginName
                    if (loginName != null) {
                        loginTextView.text = loginName
                    } else {
                        // A logged-in user without a stored name is shown as "?".
                        loginTextView.text = "?"
                    }
                }
            }
            login?.visibility = View.VISIBLE
            app.updateUserId(app.loginName)
        } else {
            logout?.visibility = View.VISIBLE
            // On logout the name is cleared and the user id falls back to the value saved by
            // FileUtils.
            app.loginName = null
            app.updateUserId(FileUtils.getSavedValue(this))
        }
    }

    /**
     * Fills the first overlay layer with a single child, sized and placed by the given margins,
     * and fades it in from 0.1 to full alpha over 150 ms. Passing createAnimationListener blocks
     * touches on the container while the fade runs. With nontouch, a blocker from topMargin
     * downward catches taps outside the overlay and closes it.
     */
    fun showTopOverlay(
        overlayChild: View,
        overlay_width: Int,
        overlay_height: Int,
        topMargin: Int,
        leftMargin: Int,
        animationListener: Animation.AnimationListener? = null,
        nontouch: Boolean = false
    ): View {
        val topOverlayArea = findViewById<View>(R.id.other_top_overlay_area) as LinearLayout

        // Only one child is kept; any previous overlay content is removed without firing the
        // dismiss listener.
        topOverlayArea.removeAllViews()
        val layoutParam = topOverlayArea.layoutParams as RelativeLayout.LayoutParams
        layoutParam.width = overlay_width
        layoutParam.height = overlay_height
        layoutParam.topMargin = topMargin
        layoutParam.leftMargin = leftMargin
        topOverlayArea.layoutParams = layoutParam
        topOverlayArea.addView(overlayChild)
        topOverlayArea.visibility = View.VISIBLE
        val animation: Animation = AlphaAnimation(.1f, 1.0f)
        animation.duration = 150
        if (animationListener != null) {
            animation.setAnimationListener(animationListener)
        }
        topOverlayArea.clearAnimation()
        topOverlayArea.animation = animation
        topOverlayArea.animate()
        if (nontouch) {
            val touchBlocker = findViewById<View>(R.id.overlay_other_touch_blocker)
            val touchBlockParam = touchBlocker.layoutParams as RelativeLayout.LayoutParams
            touchBlockParam.topMargin = topMargin
            touchBlocker.layoutParams = touchBlockParam
            touchBlocker.visibility = View.VISIBLE
            // A tap on the blocker hides the blocker and goes through dismissOverlay, so the
            // overlay key listener and dismiss listener run as they do for the back key.
            touchBlocker.setOnClickListener {
                touchBlocker.visibility = View.GONE
                dismissOverlay()
            }
        }
        return topOverlayArea
    }

    /**
     * Second overlay layer with the same placement and fade, but with no touch blocker or
     * animation listener; the back key closes it before the first layer.
     */
    fun showTopOverlay2(overlayChild: View, overlay_width: Int, overlay_height: Int, topMargin: Int, leftMargin: Int): View {
        val topOverlayArea = findViewById<View>(R.id.other_top_overlay_area2) as LinearLayout
        topOverlayArea.removeAllViews()
        val layoutParam = topOverlayArea.layoutParams as RelativeLayout.LayoutParams
        layoutParam.width = overlay_width
        layoutParam.height = overlay_height
        layoutParam.topMargin = topMargin
        layoutParam.leftMargin = leftMargin
        topOverlayArea.layoutParams = layoutParam
        topOverlayArea.addView(overlayChild)
        topOverlayArea.visibility = View.VISIBLE
        val animation: Animation = AlphaAnimation(.1f, 1.0f)
        animation.duration = 150
        topOverlayArea.clearAnimation()
        topOverlayArea.animation = animation
        topOverlayArea.animate()
        return topOverlayArea
    }

    fun updateUnreadCount(serviceKind: String, count: Int) {
        // Only counts tagged with the InformationApi class name are taken; a positive count also
        // shows a toast with the formatted number.
        if (StringUtils.isEqual(serviceKind, InformationApi::class.java.simpleName)) {
            unreadCount = count
            if (count > 0) {
                SearchViewHelper.showToast(this, "未読のお知らせが " + StringUtils.formatCount(count) + "件あります。", 1)
            }
        }
    }

    /**
     * Opens the detail of the first viewed property whose listing is not closed. Returns without
     * navigating when there is no store or every listing is closed. The commit goes through the
     * pending manager, so it is held while deferring.
     */
    fun showUnclosedInquiry() {
        AnalyticsLogger.sendClickLog(this, PageScreen.SLIDE_MENU, "menu", "before", "0", null)
        val app = applicationContext as IntentManager
        val records = app.realEstateManager?.recentListingStore?.findAll() ?: return
        // Records are scanned in the store's order, so with listings [closed, open, open] the
        // second one is opened.
        val record = records.firstOrNull { it.closed == ClosingStatus.NOT_CLOSED.code } ?: return
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // A missing id or name is passed as an empty string rather than null.
        val oriFragment = EstateDetailFragment4.newInstance(
            record.crossId ?: "",
            record.estateId ?: "",
            record.estateKind ?: "",
            record.estateName ?: ""
        )
        val transaction = fragmentTransaction.replace(R.id.container, oriFragment)
        transaction.addToBackStack(null)
        getPendingFragmentManager().commitTransaction(transaction)
    }

    fun openSearchFromMenu() {
        AnalyticsLogger.sendClickLog(this, PageScreen.SLIDE_MENU, "menu", "srch", "0", null)
        val app = applicationContext as IntentManager
        // Reopens the most recent search. Its saved condition is loaded back into the search
        // manager, and the page comes from the stored flag or the app's default view.
        val latest = app.realEstateManager?.searchHistoryStore?.getLatest()
        var fragment: TopChildFragment? = null
        if (latest != null) {
            try {
                // A null condition becomes "{}", which still goes through applyJsonToManager but
                // has no map flag, so the default page is used.
                val condition = JSONObject(latest.conditionJson ?: "{}")
                ConditionJsonParser.applyJsonToManager(condition, applicationContext)
                if (condition.has("isCrossSearchMap") && condition.getBoolean("isCrossSearchMap")) {
                    fragment = CrossSearchMapFragment.newInstance(condition.toString())
                }
            } catch (e: JSONException) {
                fragment = null
            }
        }
        if (fragment == null) {
            // Map search when it is the app default, otherwise the search result list.
            fragment = if (!app.isMapSearchDefault()) {
                EstateListFragment.createSearchList(true)
            } else {
                MapSearchFragment.newInstance()
            }
        }
        FragmentNavigator.replaceFragment(this, fragment, null, true)
    }

    fun updateOverlayState() {
        val app = applicationContext as IntentManager
        val dataManager = app.realEstateManager!!
        // Push counts as on when the city store enables all pushes and the push setting is not
        // "0".
        if (dataManager.cityStore.isPushAllEnabled && !StringUtils.isEqual(PushPfUtils.getSetting(app), "0")) {
            val controller = overlayController
            if (controller != null) {
                controller.onEnabled()
            } else {
                // With no controller, the background refresh clears isActivityResultPending when
                // it finishes, which re-enables notifyActivityResult.
                EstatePushManager().refreshAllPushInBackground(this, true, null) { isActivityResultPending = false }
            }
        } else {
            overlayController?.onDisabled()
            EstatePushManager().refreshAllPushInBackground(this, false, null, null)
            // In the off case the flag is cleared at once, without waiting for the refresh.
            isActivityResultPending = false
        }
    }

    /**
     * Brings the side menu's login row and previous-search row up to date.
     */
    fun refreshSideMenuState() {
        updateLoginState()
        navigationDrawer?.updatePrevSearchEnabled(application as IntentManager)
    }

    fun setDrawerEnabled(enabled: Boolean) {
        val drawer = navigationDrawer ?: return
        // Disabling locks the drawer closed; enabling unlocks it.
        drawer.setLockMode(if (enabled) DrawerLayout.LOCK_MODE_UNLOCKED else DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun hideHamburger() {
        val toolbarImageButton = findHamburgerButton()
        toolbarImageButton.visibility = View.GONE
    }

    fun setMenuItemOne(title: String?, iconRes: Drawable?, onClickListener: View.OnClickListener?, onActionViewListener: View?) {
        menuItemOne.title = title
        menuItemOne.icon = iconRes
        menuItemOne.onClick = onClickListener
        menuItemOne.view = onActionViewListener
    }

    fun setMenuItemTwo(title: String?, iconRes: Drawable?, onClickListener: View.OnClickListener?, onActionViewListener: View?) {
        menuItemTwo.title = title
        menuItemTwo.icon = iconRes
        menuItemTwo.onClick = onClickListener
        menuItemTwo.view = onActionViewListener
    }

    fun setMenuItemThree(title: String?, iconRes: Drawable?, onClickListener: View.OnClickListener?, onActionViewListener: View?) {
        menuItemThree.title = title
        menuItemThree.icon = iconRes
        menuItemThree.onClick = onClickListener
        menuItemThree.view = onActionViewListener
    }

    fun setMenuItemFour(title: String?, iconRes: Drawable?, onClickListener: View.OnClickListener?, onActionViewListener: View?) {
        menuItemFour.title = title
        menuItemFour.icon = iconRes
        menuItemFour.onClick = onClickListener
        menuItemFour.view = onActionViewListener
    }

    fun setMenuCount(count: Long) {
        var count = count
        // Negative counts are shown as 0; for example -3 gives item three "0" and item four "件".
        // The menu changes only on the next invalidate.
        if (count <= 0) {
            count = 0
        }
        setMenuItemThree(StringUtils.formatLong(count), null, null, null)
        setMenuItemFour("件", null, null, null)
    }

    fun resetMenuItems() {
        // Fresh states have nothing set, so after the invalidate all four items are hidden.
        menuItemOne = TileButton()
        menuItemTwo = TileButton()
        menuItemThree = TileButton()
        menuItemFour = TileButton()
        invalidateOptionsMenu()
    }

    fun resetMenuItemThree() {
        menuItemThree = TileButton()
        invalidateOptionsMenu()
    }

    fun setTitleAndColor(categoryKey: String?, title: String?) {
        setTitle(title)
        val category = EstateCategory.fromKey(categoryKey)
        // An unknown category key falls back to the bookmark list's toolbar colour.
        val color = if (category != null) category.bgColor else PageScreen.BOOKMARK_LIST.toolBarColor
        setToolbarColor(color)
        invalidateOptionsMenu()
    }

    fun updateTitle(currentPage: PageScreen?, categoryKey: String?) {
        // On the top page, if the drawer toggle is not showing it is restored and the title and
        // colour are left untouched.
        if (currentPage == null || currentPage == PageScreen.TOP) {
            val drawer = navigationDrawer
            if (drawer != null && !drawer.isDrawerToggleOn()) {
                drawer.restoreDrawerToggle()
                return
            }
            setTitle(getString(PageScreen.TOP.titleId))
            setToolbarColor(PageScreen.TOP.toolBarColor)
            invalidateOptionsMenu()
            return
        }
        if (currentPage == PageScreen.ESTATE_DETAIL
                || currentPage == PageScreen.ESTATE_DETAIL_NAYOSE || currentPage == PageScreen.ESTATE_DETAIL_STRUCTURE) {
            // Detail pages replace an empty title with the one remembered from map search, or with
            // their own page title when none is remembered.
            if (title != null && TextUtils.isEmpty(title.toString())) {
                val savedTitle = previousTitle
                val newTitle = if (savedTitle != null && !StringUtils.isEqual(savedTitle, "")) {
                    savedTitle
                } else {
                    getString(currentPage.titleId)
                }
                setTitle(newTitle)
            }
        } else if (currentPage == PageScreen.MAP_SEARCH) {
            if (title != null) {
                // Map search stores the current title here for the next detail page.
                previousTitle = title.toString()
            }
        } else if (currentPage == PageScreen.KUCHIKOMI) {
            // The review page keeps any title a caller already set.
            if (title.isNullOrEmpty()) {
                setTitle(getString(currentPage.titleId))
            }
        } else {
            // A titleId of -1 keeps the current title.
            if (currentPage.titleId != -1) {
                setTitle(getString(currentPage.titleId))
            }
        }

        // A toolBarColor of -1 means the colour comes from a category. Pages in the list below use
        // the passed categoryKey, and all others use the application's current article kind.
        if (currentPage.toolBarColor != -1) {
            setToolbarColor(currentPage.toolBarColor)
        } else {
            val category = if (currentPage == PageScreen.NEW_ARRIVAL
                    || currentPage == PageScreen.ESTATE_DETAIL || currentPage == PageScreen.MAP_PREVIEW || currentPage == PageScreen.APPOINTMENT || currentPage == PageScreen.MAP_MODEL_PREVIEW || currentPage == PageScreen.ESTATE_DETAIL_NAYOSE
                    || currentPage == PageScreen.MAP_COMPANY_SELECT || currentPage == PageScreen.ESTATE_DETAIL_STRUCTURE || currentPage == PageScreen.CORP_DETAIL || currentPage == PageScreen.TOOL_LOAN_CALCULATOR) {
                EstateCategory.fromKey(categoryKey)
            } else {
                val app = application as IntentManager
                val searchModel = app.articleKind
                EstateCategory.fromCode(searchModel?.code)
            }
            if (category == null) {
                // With no category, appointment pages get the saved-condition colour, review pages
                // keep their colour, and every other page gets the top page colour.
                when (currentPage) {
                    PageScreen.APPOINTMENT -> setToolbarColor(R.color.SavedCondition_BGColor)
                    PageScreen.KUCHIKOMI -> {}
                    else -> setToolbarColor(R.color.TopPage_ToolBar_BGColor)
                }
            } else {
                setToolbarColor(category.bgColor)
            }
        }

        invalidateOptionsMenu()
    }

    fun clearPopupIfCurrent(popup: TutorialOverlay?) {
        if (popup != null && popup == currentPopup) {
            currentPopup = null
        }
    }

    fun putTabTag(tabHostName: String, tabTagName: String) {
        val app = application as IntentManager
        val tabTagMap = app.historyTag
        // One tag per tab host; a new tag replaces the old one. The map must already exist on the
        // application.
        tabTagMap!![tabHostName] = tabTagName
    }

    fun setHamburgerAccessibility(isClose: Boolean) {
        val toolbarHamb = findViewById<View>(R.id.toolbar_hamb) ?: return
        val application = IntentManager.getInstance() ?: return
        // When isClose is true the hamburger is read out with the left-menu description; otherwise
        // it is hidden from accessibility.
        toolbarHamb.importantForAccessibility = if (isClose) View.IMPORTANT_FOR_ACCESSIBILITY_YES else View.IMPORTANT_FOR_ACCESSIBILITY_NO
        toolbarHamb.contentDescription = if (isClose) application.getString(R.string.accessibility_left_menu) else null
    }

    fun showPopup(info: TutorialOverlay.TutorialInfo) {
        // Only one tutorial popup at a time; a request while one is showing is dropped.
        if (isPopupShowing()) {
            return
        }
        val popup = TutorialOverlay()
        currentPopup = popup
        popup.show(this, info)
    }

    fun dismissOverlay(): Boolean {
        val listener = overlayKeyListener
        // The overlay key listener gets a synthetic back key with a null view and event first. If
        // it consumes the key, nothing else closes and the listener stays registered.
        if (listener != null && listener.onKey(null, KeyEvent.KEYCODE_BACK, null)) {
            return true
        }
        overlayKeyListener = null
        // The touch blocker is hidden whether or not the overlay itself is showing.
        if (findViewById<View>(R.id.overlay_other_touch_blocker).visibility != View.GONE) {
            findViewById<View>(R.id.overlay_other_touch_blocker).visibility = View.GONE
        }
        if (findViewById<View>(R.id.other_top_overlay_area) != null
                && findViewById<View>(R.id.other_top_overlay_area).visibility != View.GONE) {
            (findViewById<View>(R.id.other_top_overlay_area) as LinearLayout).removeAllViews()
            findViewById<View>(R.id.other_top_overlay_area).visibility = View.GONE
            // The dismiss listener fires only when an overlay was actually hidden, and focus goes
            // back to the fragment container.
            overlayDismissListener?.onComplete()
            setOverlayDismissListener(null)
            findViewById<View>(R.id.container).requestFocus()
            return true
        }
        // When nothing was showing, the pending dismiss listener is dropped and false lets the
        // back key go on to the next handler.
        setOverlayDismissListener(null)
        return false
    }

    fun setHamburgerAction(onClick: () -> Unit) {
        setHamburgerClick {
            if (hamburgerButton != null) {
                onClick()
            }
        }
    }

    fun dismissOverlay2(): Boolean {
        if (findViewById<View>(R.id.other_top_overlay_area2) != null
                && findViewById<View>(R.id.other_top_overlay_area2).visibility != View.GONE) {
            (findViewById<View>(R.id.other_top_overlay_area2) as LinearLayout).removeAllViews()
            findViewById<View>(R.id.other_top_overlay_area2).visibility = View.GONE
            return true
        }
        return false
    }

    fun dismissPopup() {
        if (isPopupShowing()) {
            currentPopup?.dismiss()
        }
    }

    fun getPendingFragmentManager(): PendingFragmentManager {
        // Created on first use, then the same instance is kept for the activity's lifetime, so its
        // deferring state is shared by all callers.
        if (pendingFragmentManager == null) {
            pendingFragmentManager = PendingFragmentManager()
        }
        return pendingFragmentManager!!
    }

    fun findHamburgerButton(): View {
        val hamburger = findViewById<View>(R.id.toolbar_hamb)
        if (findViewById<View>(R.id.toolbar) != null) {
            val lp = hamburger.layoutParams
            val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
            // Takes the first ImageButton child of the toolbar as the real hamburger, then copies
            // its size and left and top position onto the overlay view so that view sits exactly
            // on top. Before layout these values are all 0.
            for (i in 0 until toolbar.childCount) {
                if (toolbar.getChildAt(i) is ImageButton) {
                    val button = toolbar.getChildAt(i) as ImageButton
                    hamburgerButton = button
                    lp.height = button.height
                    lp.width = button.width
                    val marginParams = lp as ViewGroup.MarginLayoutParams
                    marginParams.setMargins(button.left, button.top, 0, 0)
                    hamburger.layoutParams = marginParams
                    break
                }
            }
        }
        return hamburger
    }

    val topOverlayChild: View?
        get() {
            // Returns the last child of the first overlay layer while it is visible, otherwise
            // null; onConfigurationChanged uses it to reach the overlay's pagers.
            if (findViewById<View>(R.id.other_top_overlay_area) != null && findViewById<View>(R.id.other_top_overlay_area).visibility != View.GONE) {
                val group = findViewById<View>(R.id.other_top_overlay_area) as LinearLayout
                if (group.childCount > 0) {
                    return group.getChildAt(group.childCount - 1)
                }
            }
            return null
        }

    val topOverlay2Child: View?
        get() {
            if (findViewById<View>(R.id.other_top_overlay_area2) != null && findViewById<View>(R.id.other_top_overlay_area2).visibility != View.GONE) {
                val group = findViewById<View>(R.id.other_top_overlay_area2) as LinearLayout
                if (group.childCount > 0) {
                    return group.getChildAt(group.childCount - 1)
                }
            }
            return null
        }

    fun resetNonToolbarWindow(view: View?) {
        val app = application as IntentManager
        // With a known inset, it restores the saved status bar colour and pushes the content below
        // the status bar; otherwise it marks the window so onWindowFocusChanged retries.
        if (app.listIndex != 0) {
            window.statusBarColor = originalStatusBarColor
            val parentView = findViewById<View>(R.id.parent_view)
            val lp = parentView.layoutParams as ViewGroup.MarginLayoutParams
            lp.topMargin = app.listIndex
            parentView.layoutParams = lp
        } else {
            nonToolbarWindow = true
        }
        // The toolbar is shown and the caller's view hidden in both cases.
        setToolbarVisible(true)
        view?.visibility = View.GONE
    }

    @TargetApi(30)
    fun showNonToolbarWindow(logo: View, menuIcon: View, setMenuClick: Boolean = true) {
        val app = application as IntentManager
        // Layout stable and fullscreen so the content is drawn under the status bar
        findViewById<View>(android.R.id.content).systemUiVisibility = 1280
        // The original colour is saved only once, so repeated calls do not overwrite it with the
        // translucent colour.
        if (originalStatusBarColor == 0) {
            originalStatusBarColor = window.statusBarColor
        }
        window.statusBarColor = ContextCompat.getColor(this, R.color.alpha_10)
        val menuIconParams = menuIcon.layoutParams as ViewGroup.MarginLayoutParams
        val defaultTop = 24.pixels
        // The menu icon goes below the status bar inset, or 24 scaled pixels when the inset is not
        // known yet.
        menuIcon.setTopMargin(if (app.listIndex != 0) app.listIndex else defaultTop)
        menuIcon.setBottomMargin(0)
        // Centres the logo on the icon vertically: a top margin of 72, icon height 48 and logo
        // height 24 give 72 + (48 - 24) / 2 = 84.
        logo.setTopMargin(menuIconParams.topMargin + (menuIconParams.height - logo.getViewHeight()) / 2)
        val parentView = findViewById<View>(R.id.parent_view)
        val parentParams = parentView.layoutParams as ViewGroup.MarginLayoutParams
        // A parent margin of 0 with the toolbar hidden lets the content start at the very top,
        // under the status bar.
        parentParams.topMargin = 0
        parentView.layoutParams = parentParams
        setToolbarVisible(false)
        menuIcon.visibility = View.VISIBLE
        if (setMenuClick) {
            // The icon forwards its click to the toolbar's hamburger, looking it up first if it
            // has not been found yet.
            menuIcon.setOnClickListener {
                val button = hamburgerButton
                if (button != null) {
                    button.callOnClick()
                } else {
                    findHamburgerButton()
                    hamburgerButton?.callOnClick()
                }
            }
            setupSearchHamburger()
        }
    }

    fun setOrientationLock() {
        val configuration = resources.configuration ?: return
        // Multi-window mode never locks orientation.
        if (isInMultiWindowMode) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }
        val orientation = configuration.orientation
        // Locks to portrait when the short side is under 500 dp: a 411 by 891 dp portrait phone is
        // locked (411 < 500), while an 800 by 1280 dp tablet is not.
        requestedOrientation = if (orientation == Configuration.ORIENTATION_PORTRAIT && configuration.screenWidthDp < 500
                || orientation != Configuration.ORIENTATION_PORTRAIT && configuration.screenHeightDp < 500) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun lockPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun resetFirstMenuUpdate() {
        isAccessibilityAnnounced = true
    }

    fun isPopupShowing(): Boolean {
        val popup = currentPopup
        return popup != null && popup.isShowing()
    }

    private fun getSelf(): TopActivity {
        return this
    }

    override fun onCreate(bundle: Bundle?) {
        // The orientation is requested before super.onCreate so the screen is created in its final
        // orientation.
        setOrientationLock()
        // The saved state is emptied before super.onCreate, so the fragment manager has nothing to
        // restore and the screen is rebuilt from its layout.
        if (bundle != null) bundle.clear()
        super.onCreate(bundle)
        setupBackStackListener()

        val app = application as IntentManager
        // The application keeps a reference to this activity for code that needs the top screen.
        app.topActivity = this

        if (app.isDebugMode() && Build.VERSION.SDK_INT <= 26) {
            WebView.setWebContentsDebuggingEnabled(true)
            if (!TextUtils.isEmpty("36379")) {
                DebugNotifier.show(this, "不動産-アプリcd_Androidビルド通知")
            } else {
                DebugNotifier.show(this, "不動産-アプリcd_Androidビルド通知")
            }
        }
        // Without internet permission onCreate stops here, before the layout is set; the other
        // entry points check the same condition before touching views or menus.
        val hasStorage = CipherHelper.hasInternetPermission(applicationContext)
        if (!hasStorage) {
            return
        }
        if (BuildEnvironment.getBuildType() != BuildVariant.RELEASE) {
            // Non-release builds install CrashHandler as the process-wide handler for uncaught
            // exceptions.
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(applicationContext))
        }
        val eiCookie = UltLogUtils.getEiCookie(this)
        (applicationContext as IntentManager).eiCookie = eiCookie
        customLogSender = UltLogUtils.createSender(this)
        DataSyncHelper.initialize(applicationContext)
        launchIo { AppLogger.flush() }
        // The install and update checks are read before saveLaunchVersion runs.
        isInstallLaunch = LaunchChecker.isInstallLaunch()
        isUpdateLaunch = LaunchChecker.isUpdateLaunch()
        LaunchChecker.saveLaunchVersion()
        app.initialize()
        AppPrefs.ensureOneTimeYid(applicationContext)
        app.updateUserId(FileUtils.getSavedValue(this))
        val action = intent.action
        val dataUri = intent.dataString

        // Login starts before the layout is inflated; it gets the launch action and data so it can
        // recognise deep-link launches.
        initLogin(app, action, dataUri)
        // A VIEW intent with data is tracked as a deep-link open through the Adjust SDK, with the
        // partner id and link added to the event.
        if (Intent.ACTION_VIEW == action && dataUri != null) {
            val uri = intent.data
            val event = AdjustEvent("ADJUST_EVENT_TOKEN")
            AdjustCriteo.injectPartnerIdIntoCriteoEvents("CRITEO_PARTNER_ID")
            AdjustCriteo.injectDeeplinkIntoEvent(event, uri)
            Adjust.trackEvent(event)
            Adjust.appWillOpenUrl(uri)
        }
        // Deferred deep links are looked up only on an install launch.
        if (isInstallLaunch) {
            setupDeepLinkHandler()
        }
        setContentView(R.layout.activity_top)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        app.realEstateManager?.setContext(this)
        // Cleared after the deep-link set-up; handlePushIntent at the end of onCreate may set it
        // true again.
        isFirstLaunch = false
        setTitle("")
        navigationDrawer = supportFragmentManager.findFragmentById(R.id.navigation_drawer_fragment) as NavigationDrawerFragment
        navigationDrawer?.setupDrawer(R.id.navigation_drawer_fragment, findViewById<View>(R.id.drawer_layout) as ControlDrawerLayout)
        if (!app.isInitFailed()) {
            val preferences = AppPrefs.getPreferences(this)
            // A debug preference can cancel the repeating schedules instead of setting them.
            if (preferences.getBoolean(DebugFragment.getScheduleDisabledKey(), false)) {
                DebugFragment.cancelSchedules(this)
            } else if (Build.VERSION.SDK_INT >= 26) {
                RepetitionJobService.scheduleAlarm(this, RepetitionService.getMorningSchedule(), AppConfig.rankFifth)
                RepetitionJobService.scheduleAlarm(this, RepetitionService.getNoonSchedule(), AppConfig.rankFourth)
                RepetitionJobService.scheduleAlarm(this, RepetitionService.getEveningSchedule(), AppConfig.rankThird)
            } else {
                val serviceIntent = Intent(this, RepetitionService::class.java)
                serviceIntent.action = AppConfig.nextKey
                serviceIntent.putExtra("time_schedule_8H_15", RepetitionService.getMorningSchedule().timeInMillis)
                serviceIntent.putExtra("time_schedule_12H_15", RepetitionService.getNoonSchedule().timeInMillis)
                serviceIntent.putExtra("time_schedule_18H", RepetitionService.getEveningSchedule().timeInMillis)
                startService(serviceIntent)
            }
            // Starts the notice request, but only after a successful init.
            InformationApi(this).request()
        }
        launchIo { migrationCoroutine() }
        LaunchCounter.record(this)
        ShortcutCreator.addShortcut(this)
        if (!AppConfig.release) {
            if (DebugFragment.shouldOpenOnStart()) {
                DebugFragment.open(this)
            }
        }
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // A stored widget version triggers a one-time end-of-support toast, and the key is removed
        // so the toast is not shown again.
        if (defaultPreferences.getInt("appWidgetVersion", 0) != 0) {
            SearchViewHelper.showToast(this, "Sample!不動産アプリのウィジェット機能はサポート終了となりました。ご利用ありがとうございました。", 1, 500L)
            val editor = defaultPreferences.edit()
            editor.remove("appWidgetVersion")
            editor.apply()
        }
        if (AppConfig.release) {
            AnalyticsLogger.logDebug("### EMG", "本番")
            // The EMG client's environment follows the release flag.
            EmgClient.initialize(this, EmgClient.EmgEnvironment.Production)
        } else {
            AnalyticsLogger.logDebug("### EMG", "開発")
            EmgClient.initialize(this, EmgClient.EmgEnvironment.Miniy)
        }
        // Store sync runs on an IO-dispatcher coroutine.
        CoroutineScope(Dispatchers.IO).launch {
            DataSyncHelper.syncStores(
                this@TopActivity.applicationContext,
                app.realEstateManager?.recentListingStore,
                app.realEstateManager?.projectStore
            )
        }
        PushPfUtils.registerCallbacks()
        val countManager = applicationContext as? IntentManager
        if (countManager != null) {
            val countLiveData = countManager.cache()
            if (countLiveData != null) {
                // Each count update refreshes the saved-search badge on the first
                // TopChildFragment, if one is attached.
                countLiveData.observe(this, Observer<Map<String, Int>> {
                    val fragment = supportFragmentManager.fragments.filterIsInstance<TopChildFragment>().firstOrNull()
                    if (fragment != null) {
                        SearchViewHelper.refreshSavedBadge(fragment.view)
                    }
                })
            }
        }
        // Runs last, so a push open sets isFirstLaunch after onCreate has cleared it.
        handlePushIntent()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Without internet permission or after a failed init the menu is not inflated, and
        // returning false shows no options menu.
        val hasStorage = CipherHelper.hasInternetPermission(applicationContext)
        if (hasStorage) {
            val app = application as IntentManager
            if (!app.isInitFailed()) {
                menuInflater.inflate(R.menu.menu_top, menu)
                return super.onCreateOptionsMenu(menu)
            }
        }
        return false
    }

    public override fun onDestroy() {
        (application as IntentManager).realEstateManager?.close()
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware menu key is consumed and does nothing.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true
        }

        // While deferring, every other key is consumed so no navigation can start before flush.
        if (getPendingFragmentManager().isDeferring()) return true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes things in this order: popup, sub WebView history, drawer, second
            // overlay, first overlay, registered key listener, and then the default back handling.
            if (isPopupShowing()) {
                dismissPopup()
                return true
            }
            val app = application as IntentManager
            // Inside the WebView page, back walks the sub WebView's history before leaving the
            // page.
            if (WebViewFragment::class.java.name == app.currentFragmentName) {
                val subWeb = app.subWebView
                if (subWeb != null && subWeb.canGoBack()) {
                    subWeb.goBack()
                    return true
                }
            }

            val drawer = navigationDrawer
            if (drawer != null && drawer.isDrawerOpen()) {
                navigationDrawer?.closeDrawer()
                return true
            }
            if (dismissOverlay2()) {
                return true
            }
            if (dismissOverlay()) {
                return true
            }
            val listener = keyListener
            if (listener != null && listener.onKey(null, keyCode, event)) {
                return true
            }
            return super.onKeyDown(keyCode, event)
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent) {
        val hasNetwork = CipherHelper.hasInternetPermission(applicationContext)
        if (hasNetwork) {
            val app = application as IntentManager
            if (!app.isInitFailed()) {
                // New intents are taken only with internet permission and a successful init;
                // setIntent makes later getIntent calls, such as openFromIntent, see the new one.
                super.onNewIntent(intent)
                setIntent(intent)
                val action = intent.action
                val dataUri = intent.dataString
                val isPush = intent.getBooleanExtra("isPushOpen", false)
                val isDeepLink = Intent.ACTION_VIEW == action && dataUri != null
                // A push or deep-link intent sets isFirstLaunch, which keeps the onResume version
                // check from resetting the screen it opens.
                isFirstLaunch = isPush || isDeepLink
                if (isDeepLink) {
                    val uri = getIntent().data
                    val event = AdjustEvent("ADJUST_EVENT_TOKEN")
                    AdjustCriteo.injectPartnerIdIntoCriteoEvents("CRITEO_PARTNER_ID")
                    AdjustCriteo.injectDeeplinkIntoEvent(event, uri)
                    Adjust.trackEvent(event)
                    Adjust.appWillOpenUrl(uri)
                    FragmentNavigator.openFromIntent(this)
                } else if (isPush) {
                    PushNotifyHelper().openContentIntent(applicationContext, intent)
                }
            }
        }
    }

    public override fun onPause() {
        super.onPause()
        // Any voice session is stopped and released on pause.
        voiceSession?.stopWithRelease()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)
        // On the first prepare each item gets a single-space title as a placeholder. A background
        // thread waits 30 ms and posts invalidateOptionsMenu to the main looper, and that second
        // pass applies the stored states.
        if (isFirstMenuPrepare) {
            isFirstMenuPrepare = false
            // Placeholder items first, the real items are applied on a redraw shortly after
            val item = menu.findItem(R.id.menu_item_1)
            val itemState = TileButton()
            itemState.title = " "
            applyMenuItem(item, itemState)
            val item2 = menu.findItem(R.id.menu_item_2)
            val itemState2 = TileButton()
            itemState2.title = " "
            applyMenuItem(item2, itemState2)
            val item3 = menu.findItem(R.id.menu_item_3)
            val itemState3 = TileButton()
            itemState3.title = " "
            applyMenuItem(item3, itemState3)
            val item4 = menu.findItem(R.id.menu_item_4)
            val itemState4 = TileButton()
            itemState4.title = " "
            applyMenuItem(item4, itemState4)
            try {
                thread {
                    Thread.sleep(30)
                    val handler = Handler(Looper.getMainLooper())
                    handler.post { invalidateOptionsMenu() }
                }
            } catch (e: Exception) {
            }
            return true
        }
        // Every later prepare rebuilds all four action views from the stored states.
        applyMenuItem(menu.findItem(R.id.menu_item_1), menuItemOne)
        applyMenuItem(menu.findItem(R.id.menu_item_2), menuItemTwo)
        applyMenuItem(menu.findItem(R.id.menu_item_3), menuItemThree)
        applyMenuItem(menu.findItem(R.id.menu_item_4), menuItemFour)
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = permissionCallback
        if (callback != null) {
            // The callback is used once and cleared. For request code 1, the first grant result
            // chooses between success and denial; any other code, or no results, counts as denied.
            if (requestCode == 1 && grantResults.size > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callback.onPermissionsResult(requestCode, permissions, grantResults)
                    permissionCallback = null
                } else {
                    callback.onPermissionsDenied()
                    permissionCallback = null
                }
            } else {
                callback.onPermissionsDenied()
                permissionCallback = null
            }
        } else {
            // With no callback waiting, the result goes to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    public override fun onResume() {
        super.onResume()

        // Local refreshes and the saved-condition sync run on an IO coroutine each time the screen
        // resumes.
        launchIo {
            DataSyncHelper.refresh(this@TopActivity.applicationContext)
            CheckedConditionStore.loadConditions(this@TopActivity)
            SaveConditionService(this@TopActivity).synchronize(false)
        }

        val hasNetwork = CipherHelper.hasInternetPermission(applicationContext)
        if (hasNetwork) {
            val app = application as IntentManager
            if (!app.isInitFailed()) {
                updateLoginState()
                VersionApiService(this, object : ResultCallback {
                    override fun onResult(isResult: Boolean) {
                        // A false version result, when the screen was not opened by push or deep
                        // link, closes dialogs and both overlays and reopens the page from the
                        // current intent.
                        if (!isFirstLaunch && !isResult) {
                            isFirstLaunch = true
                            loginSessionManager.dismissAll()
                            dismissOverlay2()
                            dismissOverlay()
                            FragmentNavigator.openFromIntent(getSelf())
                        }
                    }
                }).requestVersionInfo()
            }
        }
    }

    public override fun onStart() {
        super.onStart()
        val app = applicationContext as IntentManager
        // Session start and stop are logged as push sessions when the app was launched from a
        // push, and as icon sessions otherwise.
        if (app.isPushLaunched()) {
            CustomLogAnalytics.sessionActivePush(this)
            CustomLogAnalytics.sessionFlowFrom("push")
        } else {
            CustomLogAnalytics.sessionActive(this)
            CustomLogAnalytics.sessionFlowFrom("icon")
        }
    }

    public override fun onStop() {
        super.onStop()

        // The time the user leaves the app is saved on every stop.
        AppPrefs.setDayLeaveAppTime(applicationContext)

        val app = applicationContext as IntentManager
        if (app.isPushLaunched()) {
            CustomLogAnalytics.sessionInactivePush(this)
        } else {
            CustomLogAnalytics.sessionInactive(this)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus changes are the point where the window insets can first be read.
        registerInsetsListener()
        if (nonToolbarWindow) {
            // Retries a reset that found no inset; the flag is cleared afterwards, so there is one
            // retry even if the inset is still unknown.
            resetNonToolbarWindow(null)
            nonToolbarWindow = false
        }
    }

    public override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        // These two result codes end handling before any callback or login processing.
        if (resultCode == 999) return
        if (resultCode == 103) return
        // File chooser results go only to the waiting WebView callback; with none waiting they are
        // dropped.
        if (reqCode == 998) {
            val callback = fileChooserCallback ?: return
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            fileChooserCallback = null
            return
        }
        // Other results go to login handling first, then refresh the drawer login rows, the
        // refresh listener and the overlay controller.
        LoginManager.onActivityResult(this, reqCode, resultCode)
        updateLoginState()
        refreshListener?.onAction()
        notifyActivityResult(reqCode)
        AppLogger.debug("onActivityResult", "requestCode: " + reqCode + "resultCode: " + resultCode)
    }

    @TargetApi(Build.VERSION_CODES.R)
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val x: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val rect = windowManager.currentWindowMetrics.bounds
            x = rect.width()
        } else {
            val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val screenSize = Point()
            display.getSize(screenSize)
            x = screenSize.x
        }
        // Pagers in either overlay get 40 percent of the window width as padding on each side; a
        // 1080 px wide window gives 432 px per side.
        val marginSideSize = (x * 0.4).toInt()
        val pagerIds = listOf(R.id.sub_image_preview, R.id.details_slide_image_preview)
        for (topOverlay in listOf(topOverlayChild, topOverlay2Child)) {
            if (topOverlay != null) {
                for (pagerId in pagerIds) {
                    val pager = topOverlay.findViewById<View>(pagerId) as ViewPager?
                    if (pager != null) {
                        pager.setPadding(marginSideSize, 0, marginSideSize, 0)
                    }
                }
            }
        }
    }

    fun setupSearchHamburger() {
        // Hamburger taps on the search top page are logged before the drawer opens.
        setHamburgerClick {
            if (hamburgerButton != null) {
                AnalyticsLogger.sendClickLog(getSelf(), PageScreen.TOP, "sh", "mu", "0", null)
            }
        }
    }

    fun setupHamburgerClick() {
        // Hamburger taps on the map selection page are logged before the drawer opens.
        setHamburgerClick {
            if (hamburgerButton != null) {
                AnalyticsLogger.sendClickLog(getSelf(), PageScreen.SELECT_MAP, "h_navi", "mu", "0", null)
            }
        }
    }

    fun createAnimationListener(): Animation.AnimationListener {
        // Blocks touches on the fragment container while the overlay fades in and allows them
        // again when the fade ends.
        return object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                val container = findViewById<View>(R.id.container)
                if (container != null) {
                    val containerView = container as FragmentContainerView
                    containerView.nonTouch = true
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                val container = findViewById<View>(R.id.container)
                if (container != null) {
                    val containerView = container as FragmentContainerView
                    containerView.nonTouch = false
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        }
    }

    public override fun onRestart() {
        super.onRestart()
    }

    // Holds back fragment transactions and dialog changes while deferring is on
    inner class PendingFragmentManager {
        /**
         * Deferring stays on from startDeferring until flush; there is no nesting count, so one
         * flush ends it.
         */
        private var deferring = false
        /**
         * Only the last transaction committed while deferring is kept; an earlier one is replaced
         * and never committed.
         */
        private var pendingTransaction: FragmentTransaction? = null
        /**
         * One slot holds the pending dialog for both show and dismiss, so the last request wins;
         * pendingDialogDeferred tells flush which of the two to replay.
         */
        private var pendingDialog: DialogFragment? = null
        private var pendingDialogDeferred = false
        private var pendingDialogTag: String? = null

        fun commitTransaction(fragmentTransaction: FragmentTransaction) {
            // With deferring off the transaction is committed at once and any held one is
            // forgotten.
            if (!deferring) {
                try {
                    fragmentTransaction.commit()
                    pendingTransaction = null
                } catch (e: IllegalStateException) {
                    // A commit that throws IllegalStateException is reported to the crash reporter
                    // and not retried.
                    CrashReporter.recordException(e)
                }
            } else {
                pendingTransaction = fragmentTransaction
            }
        }

        fun dismissDialog(dialog: DialogFragment?) {
            if (!deferring) {
                // A dialog with no Dialog object is not showing, so no dismiss is done.
                if (dialog != null && dialog.dialog != null) {
                    dialog.dismiss()
                    pendingDialog = null
                }
            } else {
                pendingDialog = dialog
                // Dismissing while deferring replaces any show that was waiting.
                pendingDialogDeferred = false
            }
        }

        fun flush() {
            // Deferring is turned off first, so the replayed calls below run immediately instead
            // of being parked again.
            deferring = false
            val transaction = pendingTransaction
            if (transaction != null) {
                commitTransaction(transaction)
            }
            val dialog = pendingDialog
            if (dialog != null) {
                if (pendingDialogDeferred) {
                    showDialogDeferred(dialog, pendingDialogTag)
                } else {
                    dismissDialog(dialog)
                }
            }
        }

        fun showDialogDeferred(dialog: DialogFragment?, tag: String?) {
            // Showing while deferring, or with a null dialog, stores the dialog and tag for flush.
            if (!deferring && dialog != null) {
                dialog.show(supportFragmentManager, tag)
                pendingDialog = null
            } else {
                pendingDialog = dialog
                pendingDialogDeferred = true
                pendingDialogTag = tag
            }
        }

        fun isDeferring(): Boolean {
            return deferring
        }

        /**
         * From now on commits and dialog changes are parked and onKeyDown consumes all keys until
         * flush.
         */
        fun startDeferring() {
            deferring = true
        }
    }

    companion object {
        private val TAG = TopActivity::class.java.simpleName
    }
}
