/*
 * Builds and drives the app's slide-out navigation menu. The host must call setupDrawer with the
 * drawer layout; that creates an ActionBarDrawerToggle whose open, close and state callbacks pass
 * events to an optional DrawerCallback, log page views once per open, refresh the unread badge and
 * announce the login row for accessibility. onCreateView inflates the menu and wires each row to a
 * companion handler. A handler usually logs the tap, calls navigateTo to highlight the row, trim
 * the back stack and close the drawer, and then swaps in the target screen's fragment.
 * selectMenuItem first resets every row, then re-derives the previous-search and recent-listing
 * rows from the IntentManager stores, and then highlights the chosen screen. showBackArrow and
 * restoreDrawerToggle swap the toolbar icon between a close cross and the drawer indicator.
 */
package jp.co.weltalin.android.realestate.views

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.endpoints.ClosingStatus
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.listing.DrawerCallback
import app.listing2.SearchCondition
import app.realestate.core.CrashReporter
import savecondition.SaveConditionsV2Fragment
import app.search.SearchConditionValueObject
import app.util2.AccessibilityHelper
import app.util2.AnalyticsLogger
import app.util2.BuildEnvironment
import app.util2.CityCodeConverter
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.views.widget.ControlDrawerLayout
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import jp.co.weltalin.yconnect.sso.DeleteIdActivity
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the drawer's content view, layout and toggle. Most public methods return early on a null
 * mainView, drawerLayout or drawerContentView, so they do nothing until both onCreateView and
 * setupDrawer have run.
 */
class NavigationDrawerFragment : Fragment() {

    /**
     * Remember the position of the selected item.
     */
    private var selectedPosition: Int = 0

    /**
     * Created only in setupDrawer. Before that, configuration changes, option items and the
     * back-arrow methods pass through or do nothing.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    /**
     * The drawer handed to setupDrawer. closeDrawer, setLockMode, setCallSuperOnBack, isDrawerOpen
     * and the back-arrow methods all act on it.
     */
    private var drawerLayout: ControlDrawerLayout? = null

    /**
     * Root of the inflated menu, assigned in onCreateView. Every row lookup in this class starts
     * from it, so lookups are skipped while it is null.
     */
    private var mainView: View? = null

    /**
     * The drawer child view, found in the activity by the id given to setupDrawer. closeDrawer and
     * isDrawerOpen need it to address the drawer.
     */
    private var drawerContentView: View? = null

    /**
     * This class sets it to true only around the popBackStackToRoot call made by
     * navigateTo(ESTATE_LIST), and back to false right after. A TOP navigation pops with it left
     * false.
     */
    var skipBackStack = false

    // スライドメニューの開閉を処理済みか
    var drawerOpenHandled = false

    /**
     * Optional outside listener. Each drawer open, close and state change reaches it after the
     * toggle's own handling, except opens under a host that is not a TopActivity.
     */
    private var drawerListener: DrawerCallback? = null

    /**
     * Saves selectedPosition under the companion key so onCreate can restore it when the fragment
     * is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION, selectedPosition)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only restored when there is saved state; a fresh instance keeps position 0.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwarded so the toggle can resync its indicator after a configuration change. The safe
        // call covers the case where setupDrawer has not run.
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home item when its drawer indicator is enabled and toggles the
        // drawer. Any other item falls through to the default handling.
        if (drawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param id           The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    fun setupDrawer(id: Int, drawerLayout: ControlDrawerLayout) {
        // Without a host activity nothing is set up, and the toggle and drawer fields stay null.
        val activity = activity ?: return
        // Looked up in the activity rather than in mainView, because the id names this fragment's
        // container in the activity layout.
        drawerContentView = activity.findViewById(id)
        this.drawerLayout = drawerLayout
        // Binding the toggle to this toolbar makes the toolbar's navigation icon open and close
        // the drawer. It also lets showBackArrow later replace that icon.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The overrides below run only while this toggle is registered as a drawer listener.
        // Within this class, that registration happens in restoreDrawerToggle.
        drawerToggle = object : ActionBarDrawerToggle(
            activity,              // Host activity
            drawerLayout,                    // DrawerLayout object
            toolbar,
            R.string.slide_menu_open,    // "open drawer" description for accessibility
            R.string.slide_menu_close    // "close drawer" description for accessibility
        ) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                // Open handling needs a TopActivity for unreadCount and logging. With any other
                // host it stops after the toggle's own work, and drawerListener is not told about
                // the open.
                val activity = this@NavigationDrawerFragment.activity as? TopActivity ?: return

                drawerListener?.onDrawerOpened(drawerView)

                // Guard so the logging and refreshing below happen once per open cycle.
                // onDrawerClosed resets the flag.
                if (!drawerOpenHandled) {
                    drawerOpenHandled = true

                    // Two page views are sent per open cycle, TOP first and then SLIDE_MENU.
                    AnalyticsLogger.sendPageViewLog(activity, PageScreen.TOP, null)
                    AnalyticsLogger.sendPageViewLog(activity, PageScreen.SLIDE_MENU, null)

                    // Favourite badge refresh is handed to SearchViewHelper with the drawer view
                    // it should update.
                    SearchViewHelper.postFavoriteBadgeUpdate(activity, drawerView)

                    // 未読数バッジ更新
                    val badgeText = drawerView.findViewById<TextView>(R.id.information_badge_text_view)
                    if (badgeText != null) {
                        val badge = activity.unreadCount
                        // Example: unreadCount 3 shows the formatted count padded with two spaces
                        // on each side, on a red rounded background. A count of 0 or less clears
                        // the text and background and makes the view INVISIBLE, which keeps its
                        // space in the row, unlike GONE.
                        if (badge > 0) {
                            val countText = StringUtils.Formatter.formatBadgeCount(badge)
                            badgeText.text = "  $countText  "
                            badgeText.background = ResourcesCompat.getDrawable(resources, R.drawable.background_rounded_corner_red, null)
                            badgeText.visibility = View.VISIBLE
                        } else {
                            badgeText.text = ""
                            badgeText.background = null
                            badgeText.visibility = View.INVISIBLE
                        }
                    }

                    // Only has an effect while touch exploration is on; see updateLoginItem.
                    updateLoginItem()
                }
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)

                // Scrolls the menu back to its top so the next open starts there. This only
                // applies when the root view is a ScrollView; otherwise the safe cast yields null
                // and nothing happens.
                val scrollView = mainView as? ScrollView
                scrollView?.fullScroll(View.FOCUS_UP)
                // Reset so the next open logs and refreshes again.
                drawerOpenHandled = false

                drawerListener?.onDrawerClosed(drawerView)
            }

            override fun onDrawerStateChanged(newState: Int) {
                super.onDrawerStateChanged(newState)

                drawerListener?.onDrawerStateChanged(newState)

                // Runs on every idle, dragging or settling change, so the delete row follows the
                // current login state even mid-gesture.
                updateDeleteIdVisibility()
            }
        }

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout?.post { drawerToggle?.syncState() }
    }

    /**
     * Inflates the menu, wires each row to its companion handler, then applies the initial
     * selection, the login-dependent rows and the debug row. Returns null, which gives no view,
     * when the host is not a TopActivity.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity as? TopActivity ?: return null
        // The application object is used as the IntentManager that supplies the version string and
        // the search and recent-listing stores.
        val intentManager = activity.applicationContext as IntentManager

        mainView = inflater.inflate(R.layout.navigation_drawer_main, container, false)

        if (mainView == null) {
            return null
        }

        // A click listener on the root makes it clickable, so taps on empty menu space are
        // consumed here instead of reaching views behind the drawer.
        mainView!!.setOnClickListener { onEmptyClick(it) }

        // 通知
        mainView!!.findViewById<IconTextView>(R.id.push_setting_icon_view)?.text = StringUtils.Formatter.toIcon(getString(R.string.icon_push))

        // トップ
        val topLayout = mainView!!.findViewById<View>(R.id.item_top)
        // Handlers live in the companion object and receive the activity and this fragment
        // explicitly, rather than capturing the fragment.
        topLayout?.setOnClickListener { onTopClick(activity, this@NavigationDrawerFragment, it) }
        // Marks TOP as selected at creation. mainView is already assigned, so selectMenuItem does
        // its work here instead of returning early.
        selectMenuItem(PageScreen.TOP)

        // 前回の検索条件
        mainView!!.findViewById<IconTextView>(R.id.prev_search_icon_view)?.text = StringUtils.Formatter.toIcon(getString(R.string.icon_search))
        // The whole previous-search area opens the search. The inner item_prev_search row gets its
        // own listener later, in updatePrevSearchEnabled.
        mainView!!
            .findViewById<View>(R.id.item_prev_search_area)
            ?.setOnClickListener { onSearchClick(activity, this@NavigationDrawerFragment, it) }

        // 前回直前に見た物件
        mainView!!
            .findViewById<View>(R.id.item_recent_show)
            ?.setOnClickListener { onRecentClick(activity, this@NavigationDrawerFragment, it) }
        mainView!!.findViewById<IconTextView>(R.id.prev_recent_icon_view)?.text = StringUtils.Formatter.toIcon(getString(R.string.icon_check_mark))

        // お気に入り
        mainView!!
            .findViewById<View>(R.id.item_favorite)
            ?.setOnClickListener { onFavoriteClick(activity, this@NavigationDrawerFragment, it) }
        mainView!!.findViewById<IconTextView>(R.id.favorite_icon_view)?.text = StringUtils.Formatter.toIcon(getString(R.string.icon_heart))

        // 保存条件
        mainView!!
            .findViewById<View>(R.id.item_save_condition)
            ?.setOnClickListener { onSaveConditionClick(activity, this@NavigationDrawerFragment, it) }

        // 閲覧履歴
        mainView!!
            .findViewById<View>(R.id.item_history)
            ?.setOnClickListener { onHistoryClick(activity, this@NavigationDrawerFragment, it) }

        // お知らせ
        mainView!!
            .findViewById<View>(R.id.item_information)
            ?.setOnClickListener { onInformationClick(activity, this@NavigationDrawerFragment, it) }
        mainView!!.findViewById<IconTextView>(R.id.information_icon_view)?.text = StringUtils.Formatter.toIcon(getString(R.string.icon_information))

        // 便利ツール
        mainView!!.findViewById<View>(R.id.item_tool)?.setOnClickListener { onToolClick(activity, this@NavigationDrawerFragment, it) }
        mainView!!.findViewById<IconTextView>(R.id.push_tool_icon_view)?.text = StringUtils.Formatter.toIcon(getString(R.string.icon_tool))

        // 口コミを書く・見る
        mainView!!
            .findViewById<View>(R.id.item_kuchikomi)
            ?.setOnClickListener { onKuchikomiClick(activity, this@NavigationDrawerFragment, it) }

        // ログイン、ログアウト
        mainView!!
            .findViewById<View>(R.id.item_login)
            ?.setOnClickListener { onLoginClick(this@NavigationDrawerFragment, activity, it) }
        // The logout row shares onLoginClick, which picks login or logout from the state at tap
        // time.
        mainView!!
            .findViewById<View>(R.id.logout)
            ?.setOnClickListener { onLoginClick(this@NavigationDrawerFragment, activity, it) }

        // プッシュ通知設定
        mainView!!.findViewById<View>(R.id.push_setting)?.setOnClickListener { onPushSettingClick(this@NavigationDrawerFragment, activity, it) }

        activity.updateLoginState()

        // バージョン
        mainView!!.findViewById<TextView>(R.id.version_value_text_view)?.text = intentManager.version

        // おすすめの通信環境
        mainView!!
            .findViewById<View>(R.id.item_recommended_environment)
            ?.setOnClickListener { onRecommendedEnvironmentClick(activity, this@NavigationDrawerFragment, it) }

        // ヘルプ
        mainView!!.findViewById<View>(R.id.item_help)?.setOnClickListener { onHelpClick(activity, this@NavigationDrawerFragment, it) }

        // 要望フィードバック
        mainView!!.findViewById<View>(R.id.item_request)?.setOnClickListener { onRequestClick(activity, this@NavigationDrawerFragment, it) }

        // 利用規約
        mainView!!.findViewById<View>(R.id.item_agreement)?.setOnClickListener { onAgreementClick(activity, this@NavigationDrawerFragment, it) }

        // プライバシーポリシー
        mainView!!.findViewById<View>(R.id.item_policy)?.setOnClickListener { onPolicyClick(activity, this@NavigationDrawerFragment, it) }

        // 個人情報の取り扱い
        mainView!!.findViewById<View>(R.id.item_privacy)?.setOnClickListener { onPrivacyClick(activity, this@NavigationDrawerFragment, it) }

        // ガイドライン
        mainView!!.findViewById<View>(R.id.item_guide)?.setOnClickListener { onGuideClick(activity, this@NavigationDrawerFragment, it) }

        // 著作権
        mainView!!.findViewById<View>(R.id.item_copyright)?.setOnClickListener { onCopyrightClick(activity, this@NavigationDrawerFragment, it) }

        // Shows the delete-ID row only for logged-in users. The toggle's state callback runs this
        // again.
        updateDeleteIdVisibility()

        // デバッグメニュー
        val debugLayout = mainView!!.findViewById<View>(R.id.item_debug)
        if (debugLayout != null) {
            // The debug row is wired when BuildEnvironment.isEnabled() is false and removed from
            // the layout when it is true. onDebugClick checks the same flag again before opening
            // anything.
            if (!BuildEnvironment.isEnabled()) {
                debugLayout.setOnClickListener { onDebugClick(this@NavigationDrawerFragment, activity, it) }
            } else {
                debugLayout.visibility = View.GONE
            }
        }

        return mainView
    }

    /**
     * Does nothing until setupDrawer has supplied both the layout and the drawer content view.
     */
    fun closeDrawer() {
        val drawer = drawerLayout ?: return
        val drawerContent = drawerContentView ?: return
        drawer.closeDrawer(drawerContent)
    }

    /**
     * Shared step for every menu handler. It can restore the latest search, then highlights the
     * screen's row, clears the back stack for TOP and ESTATE_LIST, and closes the drawer. For
     * other screens it only highlights and closes; the calling handler shows the fragment
     * afterwards.
     */
    fun navigateTo(screen: PageScreen) {
        val context = context ?: return

        // 一覧へ遷移する時は前回の検索条件を復元する
        if (screen == PageScreen.ESTATE_LIST) {
            // For a list navigation, the most recent search-history entry is read back so the list
            // can be shown with that search again.
            val intentManager = context.applicationContext as IntentManager
            val latestCondition = intentManager.realEstateManager?.searchHistoryStore?.getLatest()
            val searchQuery = latestCondition?.conditionJson
            // With no saved search or an empty JSON string, nothing is selected or popped; the
            // drawer just closes and the method returns. The caller's own follow-up, such as
            // openSearchFromMenu, still runs.
            if (latestCondition == null || searchQuery.isNullOrEmpty()) {
                closeDrawer()
                return
            }

            try {
                // searchQuery was checked above to be non-empty, so the empty fallback only
                // satisfies the nullable type.
                val condition = (latestCondition.conditionJson ?: "")
                // Pushes the stored condition into the app's search state through
                // ConditionJsonParser, with the context used to reach it.
                ConditionJsonParser.applyJsonToManager(JSONObject(condition), context)
            } catch (e: JSONException) {
                // Malformed JSON is reported, and navigation continues without the restored
                // condition.
                CrashReporter.recordException(e)
            }
        }

        // Runs for every screen, including LOGIN, which selectMenuItem leaves unhighlighted.
        selectMenuItem(screen)

        if (screen == PageScreen.TOP) {
            popBackStackToRoot()
        } else if (screen == PageScreen.ESTATE_LIST) {
            // Raised only across the pop below and lowered right after it.
            skipBackStack = true
            popBackStackToRoot()
            skipBackStack = false
        }

        closeDrawer()
    }

    /**
     * Pops the oldest entry inclusively, which removes it and everything added after it. Example:
     * entries with ids 4, 7 and 9 give popBackStack(4, INCLUSIVE), which clears all three.
     */
    private fun popBackStackToRoot() {
        val activity = activity ?: return
        val fragmentManager = activity.supportFragmentManager

        // An empty stack means the root is already showing, so nothing is popped.
        if (fragmentManager.backStackEntryCount > 0) {
            val first = fragmentManager.getBackStackEntryAt(0)
            val id = first.id
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * First pass: every PageScreen with a menu row is reset to the on colour and made clickable.
     * The previous-search and recent rows are then re-derived. Last, the given screen's row is
     * painted in the select colour and disabled.
     */
    fun selectMenuItem(screen: PageScreen?) {
        val context = context ?: return
        val intentManager = context.applicationContext as IntentManager
        val mainView = mainView ?: return

        // 一度全項目を非選択状態に戻す
        for (item in PageScreen.values()) {
            // -1 marks screens that have no row in this menu, so they are skipped.
            if (item.textId == -1) {
                continue
            }

            // Every textId other than -1 is expected to exist in this layout, because the result
            // is used without a null check.
            val textView = mainView.findViewById<TextView>(item.textId)
            textView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_on))
            // The clickable row is taken to be the text view's direct parent.
            val layout = textView.parent as? View
            layout?.isEnabled = true
            layout?.isClickable = true

            // Icons may be ImageViews, which are tinted by colour filter, or IconTextViews, which
            // are recoloured as text; any other view type keeps its colour.
            if (item.iconId != -1) {
                val iconView = mainView.findViewById<View>(item.iconId)
                if (iconView is ImageView) {
                    iconView.setColorFilter(ContextCompat.getColor(context, R.color.slide_font_color_on))
                } else if (iconView is IconTextView) {
                    iconView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_on))
                }
            }
        }

        // Runs after the reset loop, because the loop re-enables the previous-search and recent
        // rows and these calls may disable them again.
        updatePrevSearchEnabled(intentManager)

        // 前回の検索条件
        showPrevSearchDetail(intentManager, screen)

        // 前回直前見た
        updateRecentEnabled(intentManager)

        // 指定の項目を選択状態にする
        if (screen == null || screen.textId == -1) {
            // A null screen, or one without a row, leaves every item in the reset state.
            return
        }

        // ログインは選択状態にしない
        if (screen == PageScreen.LOGIN) {
            // LOGIN is never highlighted, so its row stays clickable after navigateTo(LOGIN).
            return
        }

        val textView = mainView.findViewById<TextView?>(screen.textId)
        if (textView != null) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_select))
            val layout = textView.parent as? View
            // Disabling the active row means tapping the current screen again fires no handler.
            layout?.isEnabled = false
            layout?.isClickable = false
        }

        // An iconId of -1 equals View.NO_ID, for which findViewById returns null, so neither
        // branch below runs.
        val iconView = mainView.findViewById<View>(screen.iconId)
        if (iconView is ImageView) {
            iconView.setColorFilter(ContextCompat.getColor(context, R.color.slide_font_color_select))
        } else if (iconView is IconTextView) {
            iconView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_select))
        }
    }

    /**
     * Greys out the previous-search text and icon, hides the detail panel and makes the area and
     * the row non-clickable. Falls back to mainView when no view is passed, and does nothing if
     * both are null.
     */
    private fun disablePrevSearchItem(view: View?, intentManager: IntentManager) {
        val view = view ?: mainView ?: return
        val context = context ?: return

        val textView = view.findViewById<TextView>(R.id.prev_search_text_view)
        textView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_off))
        val iconView = view.findViewById<View>(R.id.prev_search_icon_view)
        if (iconView is ImageView) {
            iconView.setColorFilter(ContextCompat.getColor(context, R.color.slide_font_color_off))
        } else if (iconView is IconTextView) {
            iconView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_off))
        }

        // Hiding the panel also decides the next showPrevSearchDetail path: a GONE panel is
        // refilled after a delay.
        view.findViewById<View>(R.id.item_prev_search_detail).visibility = View.GONE

        val areaLayout = view.findViewById<View>(R.id.item_prev_search_area)
        // White replaces the background_navi_prev_search drawable that bindPrevSearchDetail sets.
        areaLayout.setBackgroundColor(ContextCompat.getColor(intentManager, R.color.white))
        areaLayout.isEnabled = false
        areaLayout.isClickable = false

        val searchLayout = view.findViewById<View>(R.id.item_prev_search)
        searchLayout.isEnabled = false
        searchLayout.isClickable = false
    }

    /**
     * Fills the previous-search detail only when a latest search exists and the screen is not one
     * of the four list-result or map screens named below. In every other case it disables the row.
     */
    fun showPrevSearchDetail(intentManager: IntentManager, screen: PageScreen? = null) {
        val view = mainView ?: return
        val detailLayout = view.findViewById<View>(R.id.item_prev_search_detail)
        val areaLayout = view.findViewById<View>(R.id.item_prev_search_area)

        // 前回の検索条件
        val latestCondition = intentManager.realEstateManager?.searchHistoryStore?.getLatest()

        // The four list-result and map screens always disable the row, even when history exists.
        if (latestCondition == null || screen == PageScreen.LIST_RESULT_CITY || screen == PageScreen.LIST_RESULT_STATION || screen == PageScreen.LIST_RESULT_COMMUTING || screen == PageScreen.MAP_SEARCH) {
            disablePrevSearchItem(view, intentManager)
        } else {
            // A hidden panel is shown and filled 500 ms later through postDelayed. A panel that is
            // already visible is refreshed immediately.
            if (detailLayout.visibility == View.GONE) {
                detailLayout.postDelayed({
                    detailLayout.visibility = View.VISIBLE
                    // The IntentManager doubles as the Context argument, for colours and
                    // drawables.
                    bindPrevSearchDetail(intentManager, view, latestCondition, areaLayout, intentManager)
                }, 500L)
            } else {
                detailLayout.visibility = View.VISIBLE
                bindPrevSearchDetail(intentManager, view, latestCondition, areaLayout, intentManager)
            }
        }
    }

    /**
     * Runs only while touch exploration is active. It moves accessibility focus to the login
     * text's parent or to the login row, then announces that row's text.
     */
    private fun updateLoginItem() {
        // Uses the application-wide IntentManager instance as the Context for the helper, rather
        // than the fragment's activity.
        val activity = IntentManager.getInstance() ?: return

        val helper = AccessibilityHelper
        if (!helper.isTouchExplorationActive(activity)) {
            return
        }

        val mainView = mainView ?: return

        // ログイン状態
        if (LoginManager.isLoggedIn()) {
            // ログイン済の場合、ログイン表示の文字列を読み上げる
            val tvLogin = mainView.findViewById<TextView>(R.id.login_text_view) ?: return
            // Focus goes to the text's parent view, while the announcement reads the text view
            // itself.
            val scrollView = tvLogin.parent as View
            helper.postFocusAfterDelay(activity, scrollView, 0L) {
                helper.announceForAccessibility(activity, tvLogin.text.toString())
            }
        } else {
            // ログインしていない場合、「ログイン」項目の文字列を読み上げる
            val liLogin = mainView.findViewById<View>(R.id.item_login) ?: return
            // Zero delay: focus and announcement are posted rather than run inline.
            helper.postFocusAfterDelay(activity, liLogin, 0L) {
                val tvLoginText = liLogin.findViewById<TextView>(R.id.login_text)

                helper.announceForAccessibility(activity, tvLoginText?.text.toString())
            }
        }
    }

    /**
     * The row is visible and clickable only while logged in, and GONE otherwise. Each time it is
     * visible its listener is set again, replacing the earlier one.
     */
    private fun updateDeleteIdVisibility()
    {
        val mainView = mainView ?: return
        val liDeleteId = mainView.findViewById<View>(R.id.item_delete_yid) ?: return
        liDeleteId.visibility = if (!LoginManager.isLoggedIn()) View.GONE else View.VISIBLE

        if (liDeleteId.visibility == View.VISIBLE) {
            liDeleteId.setOnClickListener { onDeleteIdClick(this@NavigationDrawerFragment, it) }
        }
    }

    /**
     * Fills the previous-search panel from a saved condition: category badge, search-method icon
     * and label, condition summary, and result-count link. If the stored JSON cannot be parsed,
     * the whole row is disabled instead.
     */
    private fun bindPrevSearchDetail(
        context: Context,
        view: View,
        condition: SearchConditionValueObject,
        areaLayout: View,
        intentManager: IntentManager
    ) {
        // Enabled first; the parse-failure path below reverses this through disablePrevSearchItem.
        areaLayout.isEnabled = true
        areaLayout.isClickable = true
        areaLayout.setBackgroundResource(R.drawable.background_navi_prev_search)
        val searchCondition: SearchCondition
        try {
            // A null JSON becomes an empty object, which parses, so only malformed text reaches
            // the catch.
            val conditionJson = (condition.conditionJson ?: "{}")
            val jsonObject = JSONObject(conditionJson)
            searchCondition =
                ConditionJsonParser.parseConditionsObject(jsonObject)
            // Runs on the parsed condition before any of its fields are read for display below.
            CityCodeConverter.instance.normalizeConditionAlt(searchCondition)
        } catch (ex: JSONException) {
            // Returns before touching any label, so the hidden panel keeps its earlier contents.
            disablePrevSearchItem(view, intentManager)
            return
        }

        // 種別
        val category: EstateCategory? =
            EstateCategory.fromCode(searchCondition.articleKind.code)
        // An unknown category code gives null, and the category area is hidden.
        if (category != null) {
            val imageView =
                view.findViewById<ImageView>(R.id.image_view_search_kind)
            // The rent icon is the default, kept for any category without its own branch below.
            var drawableId = R.drawable.icon_bookmark_check_rent_colored
            when (category) {
                EstateCategory.USED_APARTMENT -> drawableId =
                    R.drawable.icon_bookmark_check_usedapart_colored
                EstateCategory.USED_HOUSE -> drawableId =
                    R.drawable.icon_bookmark_check_usedhouse_colored
                EstateCategory.NEW_APARTMENT -> drawableId =
                    R.drawable.icon_bookmark_check_newapart_colored
                EstateCategory.NEW_HOUSE -> drawableId =
                    R.drawable.icon_bookmark_check_newhouse_colored
                EstateCategory.LAND -> drawableId = R.drawable.icon_bookmark_check_land_colored
                else -> {
                }
            }
            imageView.setImageResource(drawableId)
            val tvKindText =
                view.findViewById<TextView>(R.id.text_view_search_kind)
            tvKindText.text = category.textLabel
            // Text colour comes from the category's bgColor resource, matching the coloured icon.
            tvKindText.setTextColor(ContextCompat.getColor(context, category.bgColor))
            view.findViewById<View>(R.id.search_kind_area).visibility = View.VISIBLE
        } else {
            view.findViewById<View>(R.id.search_kind_area).visibility = View.GONE
        }

        // 検索方法
        val searchKind: SearchKindType? =
            SearchKindType.fromCode(searchCondition.searchKind.code)

        // For an unknown search-kind code, the icon and label keep whatever they showed before.
        if (searchKind != null) {
            val iconView =
                view.findViewById<ImageView>(R.id.prev_search_detail_search_kind_icon_view)
            var drawableId = R.drawable.search_area_black
            // SEARCH_COMMUTE shares the line-station icon and CROSS_MAP the area icon. Every other
            // kind, SEARCH_DETAIL_CONDITION included, falls to the line-station icon.
            when (searchKind) {
                SearchKindType.SEARCH_STATION -> drawableId = R.drawable.search_linestation_black
                SearchKindType.SEARCH_AREA -> drawableId = R.drawable.search_area_black
                SearchKindType.SEARCH_COMMUTE -> drawableId = R.drawable.search_linestation_black
                SearchKindType.SEARCH_STATION_MAP -> drawableId = R.drawable.search_rosen_black
                SearchKindType.SEARCH_MAP -> drawableId = R.drawable.search_map_black
                SearchKindType.SEARCH_KEYWORD -> drawableId = R.drawable.search_keyword_black
                SearchKindType.CROSS_MAP -> drawableId = R.drawable.search_area_black
                else -> drawableId = R.drawable.search_linestation_black
            }
            val icon: Drawable? = ResourcesCompat.getDrawable(context.resources, drawableId, null)
            iconView.setImageDrawable(icon)
            val tvText =
                view.findViewById<TextView>(R.id.prev_search_detail_search_kind_icon_text)

            // Fixed per-kind labels; a kind with no branch gets an empty label.
            var typeLabel = ""
            if (searchKind == SearchKindType.SEARCH_STATION) {
                typeLabel = "路線・駅から探す"
            } else if (searchKind == SearchKindType.SEARCH_AREA) {
                typeLabel = "市区町村から探す"
            } else if (searchKind == SearchKindType.SEARCH_COMMUTE) {
                typeLabel = "通勤・通学時間から探す"
            } else if (searchKind == SearchKindType.SEARCH_STATION_MAP) {
                typeLabel = "路線図から探す"
            } else if (searchKind == SearchKindType.SEARCH_MAP) {
                typeLabel = "地図から探す"
            } else if (searchKind == SearchKindType.SEARCH_KEYWORD) {
                typeLabel = "キーワードから探す"
            } else if (searchKind == SearchKindType.CROSS_MAP) {
                typeLabel = "地図からまとめて探す"
            } else if (searchKind == SearchKindType.SEARCH_DETAIL_CONDITION) {
                typeLabel = "こだわり条件から探す"
            }
            tvText.text = typeLabel
        }

        // 検索条件
        val tvConditionText =
            view.findViewById<TextView>(R.id.prev_search_detail_text_condition)
        val conditionBuilder = StringBuilder()
        val viewHelper = SearchViewHelper
        // Builds up to two lines: the describeCondition summary, then describeSearchCondition's
        // text on a new line only when both are non-empty. Example: "A" and "B" give "A\nB"; ""
        // and "B" give "B".
        var conditionText = viewHelper.describeCondition(searchCondition, true)
        conditionBuilder.append(conditionText)
        conditionText = viewHelper.describeSearchCondition(context, searchCondition, "")
        if (conditionText.length > 0) {
            if (conditionBuilder.length > 0) {
                conditionBuilder.append("\n")
            }
            conditionBuilder.append(conditionText)
        }
        tvConditionText.text = conditionBuilder.toString()

        // 検索結果件数
        val tvCountText =
            view.findViewById<TextView>(R.id.prev_search_detail_text_count)
        // The count text comes from the record's sortOrder field. A null, empty or "0" value hides
        // the link.
        val count = condition.sortOrder ?: ""
        if (count.isNotEmpty() && count != "0") {
            tvCountText.visibility = View.VISIBLE
            // Any other value must be integer text for toInt before it is formatted.
            val countHtml = "検索結果<b>" + StringUtils.Formatter.formatNumber(count.toInt()) + "</b>を見る"
            val underlineHtml = "<u>$countHtml</u>"
            // FROM_HTML_MODE_COMPACT turns the b and u tags into spans: the number is shown in
            // bold and the whole phrase is underlined.
            tvCountText.text = HtmlCompat.fromHtml(underlineHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            tvCountText.visibility = View.GONE
        }
    }

    /**
     * With zero stored searches, or no store, the row is greyed and its click blocked. Otherwise
     * item_prev_search gets onPrevSearchClick. This method never re-enables the row;
     * selectMenuItem's reset loop does that before calling it.
     */
    fun updatePrevSearchEnabled(intentManager: IntentManager) {
        val context = activity ?: return
        val mainView = mainView ?: return

        // 検索条件の有無
        val count = intentManager.realEstateManager?.searchHistoryStore?.count() ?: 0

        if (count == 0) {
            val textView = mainView.findViewById<TextView>(R.id.prev_search_text_view)
            textView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_off))
            (textView.parent as? View)?.let {
                it.isEnabled = false
                it.isClickable = false
            }

            val iconView = mainView.findViewById<View>(R.id.prev_search_icon_view)
            if (iconView is ImageView) {
                iconView.setColorFilter(
                    ContextCompat.getColor(context, R.color.slide_font_color_off)
                )
            } else if (iconView is IconTextView) {
                iconView.setTextColor(ContextCompat.getColor(context, R.color.slide_font_color_off))
            }
        } else {
            val searchLayout = mainView.findViewById<View>(R.id.item_prev_search)
            // The host activity is passed along; onPrevSearchClick casts it to TopActivity.
            searchLayout.setOnClickListener { onPrevSearchClick(this@NavigationDrawerFragment, context, it) }
        }
    }

    /**
     * Greys and disables the recent row when no stored listing has closed equal to
     * ClosingStatus.NOT_CLOSED.code. With no store, or findAll returning null, the row stays as
     * selectMenuItem left it.
     */
    fun updateRecentEnabled(intentManager: IntentManager) {
        val mainView = mainView ?: return

        val recentListingStore = intentManager.realEstateManager?.recentListingStore
        val records = recentListingStore?.findAll()
        if (records == null) {
            return
        }

        // Keeps only records whose closed value equals the NOT_CLOSED code.
        val closedListings = records.filter { it.closed == ClosingStatus.NOT_CLOSED.code }

        // Example: three records, none with the NOT_CLOSED code, disable the row. If one matches,
        // the row stays enabled.
        if (records.isEmpty() || closedListings.size == 0) {
            val textView = mainView.findViewById<TextView>(R.id.prev_recent_text_view)
            textView.setTextColor(
                ContextCompat.getColor(intentManager, R.color.slide_font_color_off)
            )
            (textView.parent as? View)?.let {
                it.isEnabled = false
                it.isClickable = false
            }

            val iconView = mainView.findViewById<View>(R.id.prev_recent_icon_view)
            if (iconView is ImageView) {
                iconView.setColorFilter(
                    ContextCompat.getColor(intentManager, R.color.slide_font_color_off)
                )
            } else if (iconView is IconTextView) {
                iconView.setTextColor(
                    ContextCompat.getColor(intentManager, R.color.slide_font_color_off)
                )
            }
        }
    }

    /**
     * Passes the flag to ControlDrawerLayout; this does nothing before setupDrawer.
     */
    fun setCallSuperOnBack(callSuperOnBack: Boolean) {
        drawerLayout?.setCallSuperOnKeyDown(callSuperOnBack)
    }

    fun setDrawerListener(drawerListener: DrawerCallback?) {
        this.drawerListener = drawerListener
    }

    /**
     * Expects one of DrawerLayout's LOCK_MODE_* values; this does nothing before setupDrawer.
     */
    fun setLockMode(lockMode: Int) {
        drawerLayout?.setDrawerLockMode(lockMode)
    }

    fun getDrawerListener(): DrawerCallback? {
        return drawerListener
    }

    fun getMainView(): View? {
        return mainView
    }

    /**
     * Returns false until setupDrawer has provided both the layout and the content view.
     */
    fun isDrawerOpen(): Boolean {
        val drawerContent = drawerContentView ?: return false
        return drawerLayout?.isDrawerOpen(drawerContent) ?: false
    }

    /**
     * True while the drawer indicator is shown. showBackArrow turns it off and restoreDrawerToggle
     * turns it back on; false before setupDrawer.
     */
    fun isDrawerToggleOn(): Boolean {
        return drawerToggle?.isDrawerIndicatorEnabled ?: false
    }

    /**
     * ドロワートグルを戻るアイコンに差し替える
     */
    fun showBackArrow(listener: View.OnKeyListener? = null) {
        val activity = activity ?: return

        drawerToggle?.isDrawerIndicatorEnabled = false

        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        // The cross is drawn from the icon-font string with a text size of 24 inside a size of 42,
        // as passed to createIconDrawable.
        drawerToggle?.setHomeAsUpIndicator(SearchViewHelper.createIconDrawable(activity, R.string.icon_cross, textSize = 24.0F, size = 42.0F))
        // The toggle calls this listener for toolbar navigation taps only while its drawer
        // indicator is disabled, which is the state set just above.
        drawerToggle?.setToolbarNavigationClickListener { handleBackPress(listener, activity, it) }
    }

    /**
     * Reverses showBackArrow: clears the action bar's up and home display, unlocks the drawer and
     * turns the indicator back on. Does nothing before setupDrawer.
     */
    fun restoreDrawerToggle() {
        val drawerToggler = drawerToggle ?: return

        (activity as? AppCompatActivity)?.supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false)
            it.setDisplayShowHomeEnabled(false)
        }

        drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        drawerToggler.isDrawerIndicatorEnabled = true

        // Removing before adding keeps the toggle registered exactly once, so repeated calls do
        // not deliver each drawer event twice.
        drawerLayout?.removeDrawerListener(drawerToggler)
        drawerLayout?.addDrawerListener(drawerToggler)
    }

    /**
     * Handlers get the activity and fragment as arguments. Most of them log the tap under
     * SLIDE_MENU, call navigateTo to highlight the row and close the drawer, then replace the
     * content through FragmentNavigator.
     */
    companion object {

        // 選択中の項目位置を保存するキー
        private const val STATE_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position"

        /**
         * Two screen logs are sent: one before navigateTo and one with an extra null argument
         * afterwards. The tool, review, favourite, save-condition and history handlers send the
         * same pair.
         */
        private fun onInformationClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            val logger = AnalyticsLogger
            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "info", "0")
            navigator.navigateTo(PageScreen.INFORMATION)

            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "info", "0", null)
            FragmentNavigator.replaceFragment(activity, InformationFragment.create(), null, true)
        }

        /**
         * 便利ツールボタンをタップした。便利ツールスクリーンを表示する
         */
        private fun onToolClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            val logger = AnalyticsLogger

            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "tool", "0")
            navigator.navigateTo(PageScreen.TOOL_LIST)

            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "tool", "0", null)

            FragmentNavigator.replaceFragment(activity, ToolListFragment.newInstance(), null, true)
        }

        private fun onKuchikomiClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            val logger = AnalyticsLogger

            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "review", "0")
            navigator.navigateTo(PageScreen.KUCHIKOMI_MYPAGE)

            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "review", "0", null)

            // Opens a fixed page in WebViewFragment2 under the KUCHIKOMI_MYPAGE screen; the help,
            // request, agreement, policy, privacy and guideline handlers follow the same pattern.
            val f = WebViewFragment2.newInstance(PageScreen.KUCHIKOMI_MYPAGE, "https://realestate.example/personal/review/", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * ログインorログアウトボタンをタップした。ログイン状態に応じた処理を行う
         */
        private fun onLoginClick(
            navigator: NavigationDrawerFragment,
            activity: TopActivity,
            view: View
        ) {
            // Here navigateTo only closes the drawer: selectMenuItem never highlights LOGIN, and
            // LOGIN is neither TOP nor ESTATE_LIST.
            navigator.navigateTo(PageScreen.LOGIN)

            // The same row acts as login or logout depending on the state at tap time, and each
            // branch logs its own label.
            if (!LoginManager.isLoggedIn()) {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "login", "0")
                LoginManager.login(activity)
            } else {
                AnalyticsLogger
                    .sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "logout", "0")
                LoginManager.logout(activity, true)
            }
        }

        /**
         * プッシュ通知設定ボタンをタップした。プッシュ通知設定スクリーンを表示する
         */
        private fun onPushSettingClick(navigator: NavigationDrawerFragment, activity: TopActivity, view: View) {
            // Unlike most handlers, this one logs once, and only after navigateTo.
            navigator.navigateTo(PageScreen.PUSH_SETTING)

            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "push", "0", null)

            FragmentNavigator.replaceFragment(activity, PushSettingViewFragment.newInstance(), null, true)
        }

        /**
         * おすすめの通信環境ボタンをタップした。推奨環境画面へ
         */
        private fun onRecommendedEnvironmentClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "env", "0")
            navigator.navigateTo(PageScreen.RECOMMENDED_ENVIRONMENT)

            FragmentNavigator.replaceFragment(activity, RecommendedEnvironmentFragment.create(), null, true)
        }

        /**
         * ヘルプボタンをタップした。ヘルプ画面を表示する
         */
        private fun onHelpClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "help", "0")
            navigator.navigateTo(PageScreen.HELP)

            val f = WebViewFragment2.newInstance(PageScreen.HELP, "https://support.example/SccRealestate/s/", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * 要望・フィードバック画面を表示する
         */
        private fun onRequestClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "opinion", "0")
            navigator.navigateTo(PageScreen.REQUEST)

            val f = WebViewFragment2.newInstance(PageScreen.REQUEST, "https://support.example/voc/s/realestate-app", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * 利用規約ボタンをタップした。利用規約画面へ
         */
        private fun onAgreementClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "agree", "0")
            navigator.navigateTo(PageScreen.AGREEMENT)

            val f = WebViewFragment2.newInstance(PageScreen.AGREEMENT, "https://www.company.example/ja/company/terms/", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * プライバシーポリシーボタンをタップした。プライバシーポリシー画面を表示する
         */
        private fun onPolicyClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "policy", "0")
            navigator.navigateTo(PageScreen.POLICY)

            val f = WebViewFragment2.newInstance(PageScreen.POLICY, "https://www.company.example/ja/company/privacypolicy/", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * 個人情報の取り扱いボタンをタップした。個人情報の取り扱い画面を表示する
         */
        private fun onPrivacyClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "privacy", "0")
            navigator.navigateTo(PageScreen.PRIVACY)

            val f = WebViewFragment2.newInstance(PageScreen.PRIVACY, "https://privacy.company.example/ja/", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * 掲載ガイドラインボタンをタップした。ガイドライン画面へ
         */
        private fun onGuideClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "guide", "0")
            navigator.navigateTo(PageScreen.GUIDELINE)

            val f = WebViewFragment2.newInstance(PageScreen.GUIDELINE, "https://www.company.example/ja/company/terms/#anc2", false)
            FragmentNavigator.replaceFragment(activity, f, null, true)
        }

        /**
         * 著作権ボタンをタップした。著作権表示画面へ
         */
        private fun onCopyrightClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "copy", "0")
            navigator.navigateTo(PageScreen.COPYRIGHT)

            FragmentNavigator.replaceFragment(activity, CopyrightFragment.newInstance(), null, true)
        }

        /**
         * デバッグメニューをタップした。デバッグ画面へ遷移する
         */
        private fun onDebugClick(navigator: NavigationDrawerFragment, activity: TopActivity, view: View) {
            // navigateTo always runs. The fragment is shown only when BuildEnvironment.isEnabled()
            // is false, the same condition under which the debug row was wired.
            navigator.navigateTo(PageScreen.DEBUG)

            if (!BuildEnvironment.isEnabled()) {
                FragmentNavigator.replaceFragment(activity, DebugFragment.helper.createFragment(), null, true)
            }
        }

        /**
         * Target of the root view's click listener set in onCreateView.
         */
        private fun onEmptyClick(view: View) {
            // 何もしないダミーイベント
        }

        /**
         * TOPボタンをタップした。TOP画面を表示する
         */
        private fun onTopClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            // An IllegalStateException from logging or navigation is swallowed, and the tap has no
            // further effect.
            try {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "top", "0", null)
                navigator.navigateTo(PageScreen.TOP)
            } catch (ex: IllegalStateException) {
                // IllegalStateException は無視する
            }
        }

        /**
         * 一覧スクリーンに遷移し検索メニューを表示する
         */
        private fun onSearchClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "srch", "0")

            // If navigateTo throws, openSearchFromMenu is skipped.
            try {
                navigator.navigateTo(PageScreen.ESTATE_LIST)
                activity.openSearchFromMenu()
            } catch (ex: IllegalStateException) {
                // IllegalStateException は無視する
            }
        }

        /**
         * 直前に見た物件を表示する
         */
        private fun onRecentClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "before", "0")
            // Highlights the detail row and closes the drawer; the activity then decides what to
            // show.
            navigator.navigateTo(PageScreen.ESTATE_DETAIL)
            activity.showUnclosedInquiry()
        }

        /**
         * お気に入り一覧スクリーンに遷移する
         */
        private fun onFavoriteClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            val logger = AnalyticsLogger
            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "favorite", "0")
            navigator.navigateTo(PageScreen.BOOKMARK_LIST)

            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "favorite", "0", null)

            FragmentNavigator.replaceFragment(activity, BookmarkTabFragment.create(), null, true)
        }

        /**
         * 前回の検索条件のリスナ
         */
        private fun onPrevSearchClick(navigator: NavigationDrawerFragment, activity: FragmentActivity, view: View) {
            // Same flow as onSearchClick but without a screen log. The activity parameter is cast
            // to TopActivity before opening the search.
            try {
                navigator.navigateTo(PageScreen.ESTATE_LIST)
                (activity as TopActivity).openSearchFromMenu()
            } catch (ex: IllegalStateException) {
                // IllegalStateException は無視する
            }
        }

        private fun onSaveConditionClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            val logger = AnalyticsLogger
            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "save", "0")
            // Follows the log, navigate, log pattern of the companion's list handlers.
            navigator.navigateTo(PageScreen.SAVE_CONDITION)
            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "save", "0", null)

            FragmentNavigator.replaceFragment(activity, SaveConditionsV2Fragment.newInstance(), null, true)
        }

        private fun onHistoryClick(activity: TopActivity, navigator: NavigationDrawerFragment, view: View) {
            val logger = AnalyticsLogger
            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "history", "0")
            navigator.navigateTo(PageScreen.HISTORY_LIST)
            logger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "history", "0", null)

            FragmentNavigator.replaceFragment(activity, HistoryTabFragment.create(), null, true)
        }

        private fun onDeleteIdClick(navigator: NavigationDrawerFragment, view: View)
        {
            // Returns silently when the fragment is detached or hosted by another activity type.
            val activity = navigator.activity as? TopActivity ?: return

            AnalyticsLogger.sendScreenLog(activity, PageScreen.SLIDE_MENU, "menu", "delete", "0")
            // Closes the drawer without navigateTo, so no row is highlighted, then starts a
            // separate activity.
            navigator.closeDrawer()
            // DeleteIdActivityに遷移
            activity.startActivity(Intent(activity, DeleteIdActivity::class.java))
        }

        /**
         * If a key listener was given to showBackArrow, it receives a synthetic KEYCODE_BACK with
         * null view and event, and the activity's back handling is skipped. Without one, the
         * activity handles back as usual.
         */
        private fun handleBackPress(listener: View.OnKeyListener?, activity: FragmentActivity, it: View) {
            // 戻るアイコンを押した際の処理
            if (listener != null) {
                listener.onKey(null, KeyEvent.KEYCODE_BACK, null)
            }
            else {
                activity.onBackPressed()
            }
        }
    }
}
