/*
 * Builds the app's top screen. onCreateView resets the session and back stack and consumes a
 * pending notification target or VIEW deep link. It then inflates top_main and binds the category
 * tiles, the carousel, the cross-map button and the last-search entry. Count tiles fetch totals
 * through TopPageEstateCountApiService with a CountCallback that writes back into countTextCache,
 * so a rebuilt view reuses the cached strings. onResume and onConfigurationChanged re-run the
 * orientation layout: half-width content in landscape, and the tiles wrapped in a scroll view in
 * multi-window mode. rootView exists only between onCreateView and onDestroyView, and handlers
 * that need it return early otherwise.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.TargetApi
import android.app.ActionBar
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.TextAppearanceSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.text.parseAsHtml
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.LineNumber
import app.endpoints.NotificationEvent
import app.endpoints.PageScreen
import app.endpoints.PushNotificationType
import app.extensions.ResourceUtils
import app.extensions.pixels
import app.extensions.setSize
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.widget.TopHorizontalCarouselView
import app.listing2.getConditionType
import org.json.JSONObject
import app.search5.PresetConditionManager
import app.search3.TopPageEstateCountApiService
import savecondition.SaveConditionsV2Fragment
import app.search.SearchConditionValueObject
import app.search4.Symbol
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.DeepLinkHandler
import app.util2.DeviceEnvironment
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import java.text.NumberFormat
import java.util.EnumMap

class TopFragment : TopChildFragment() {

    /**
     * Set by showParamError and held so onDestroyView can close a dialog that is still showing.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * Null before onCreateView and after onDestroyView, which makes the click handlers,
     * resetMenuIcon and the orientation layout do nothing.
     */
    private var rootView: View? = null

    /**
     * View ids of the six tiles that show a count and lead into a search flow;
     * categoryClickListener checks this map first.
     */
    private val countButtonKinds: Map<Int, EstateCategory> = mapOf(
        R.id.search_new_apart to EstateCategory.NEW_APARTMENT,
        R.id.search_used_apart to EstateCategory.USED_APARTMENT,
        R.id.search_rental to EstateCategory.RENTAL,
        R.id.search_new_house to EstateCategory.NEW_HOUSE,
        R.id.search_used_house to EstateCategory.USED_HOUSE,
        R.id.land to EstateCategory.LAND)
    /**
     * Tiles that open a web page instead of a search; they are checked only when the id is not a
     * count tile.
     */
    private val linkButtonKinds: Map<Int, EstateCategory> = mapOf(
        R.id.sell to EstateCategory.SELL,
        R.id.knowledge_chiebukuro to EstateCategory.KNOWLEDGE_CHIEBUKURO)

    /**
     * Formatted count strings per category, written by CountCallback and read by bindPartsView. As
     * a field of the fragment it outlives onDestroyView, so a recreated view shows cached counts
     * without a new request.
     */
    internal val countTextCache = EnumMap<EstateCategory, String>(EstateCategory::class.java)

    init {
        page = PageScreen.TOP
    }

    /**
     * Shared by all eight tiles bound in bindCategoryButtons; it returns early while there is no
     * activity or rootView.
     */
    private val categoryClickListener = View.OnClickListener { v ->
        val activity = topActivity ?: return@OnClickListener
        val ctx = context ?: activity
        val view = rootView ?: return@OnClickListener
        val intentManager = ctx.applicationContext as IntentManager
        if (countButtonKinds.containsKey(v.id)) {
            val selectView = view.findViewById<View>(v.id)
            // Code and name come from the tapped tile's category. The count is whatever the tile's
            // label shows at that moment, which can be the layout's initial text if the count
            // request has not answered yet.
            val articleKind = ArticleKind()
            articleKind.code = countButtonKinds[v.id]?.type
            articleKind.name = countButtonKinds[v.id]?.textLabel

            val count = selectView.findViewById<TextView>(R.id.top_parts_count)
            val countText = count?.text?.toString()
            articleKind.count = countText
            intentManager.articleKind = articleKind
            // Runs after articleKind is assigned; trackSearchCategory reads articleKind from the
            // fragment's intentManager to pick its tag.
            trackSearchCategory()

            val prefecture = currentPrefecture
            // A prefecture counts only with a non-empty code. With one, the user goes straight to
            // choosing a search style; otherwise PrefecturesFragment asks for a prefecture first.
            val isValid = prefecture != null && !prefecture.code.isNullOrEmpty()

            if (isValid) {
                intentManager.prefecture = prefecture
                val fragment = SearchStyleSelectFragment.newInstance()
                FragmentNavigator.replaceFragment(activity, fragment, null, true)
            } else {
                FragmentNavigator.replaceFragment(activity, PrefecturesFragment.newInstance(), null, true)
            }
        } else if (linkButtonKinds.containsKey(v.id)) {
            val categoryType = linkButtonKinds[v.id] ?: return@OnClickListener
            // The toolbar takes the tile's category colour before the web view opens.
            activity.setToolbarColor(categoryType.bgColor)
            if (categoryType.type == EstateCategory.SELL.type) {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.TOP, "re_cate", "sell", "0")
                val fragment = WebViewFragment2.newInstance(
                    PageScreen.TOP_SELL_WEB_VIEW, "https://realestate.example/sell/", false)
                FragmentNavigator.replaceFragment(activity, fragment, null, true)
            } else if (categoryType.type == EstateCategory.KNOWLEDGE_CHIEBUKURO.type) {
                AnalyticsLogger.sendScreenLog(activity, PageScreen.TOP, "re_cate", "know", "0")
                val fragment = WebViewFragment2.newInstance(
                    PageScreen.TOP_KNOWLEDGE_CHIEBUKURO_WEB_VIEW,
                        "https://realestate.example/knowledge/chiebukuro/", false)
                FragmentNavigator.replaceFragment(activity, fragment, null, true)
            }
        }
    }

    /**
     * Logs the tap, then opens the regular search only when the history store reports at least one
     * entry. A missing store gives -1, so nothing opens.
     */
    private val orderHouseClickListener = View.OnClickListener {
        AnalyticsLogger.sendScreenLog(topActivity, PageScreen.TOP, "re_cate", "custom", "0", null)

        // If user has history, do regular search
        val count = dataManager?.searchHistoryStore?.count() ?: -1
        if (count > 0) {
            topActivity?.navigationDrawer?.navigateTo(PageScreen.ESTATE_LIST)
            topActivity?.openSearchFromMenu()
        }
    }

    /**
     * LAND and LAND_SELL share "land", and an unknown or missing code sends "_".
     */
    private fun trackSearchCategory() {
        val ctx = topActivity ?: return
        val intentManager = intentManager
        val articleKind = intentManager?.articleKind
        val estateType = EstateType.fromCode(articleKind?.code)
        val category: String = when (estateType) {
            EstateType.NEW_APARTMENT -> "newman"
            EstateType.USED_APARTMENT -> "usedman"
            EstateType.RENTAL -> "rent"
            EstateType.NEW_HOUSE -> "newhouse"
            EstateType.USED_HOUSE -> "usedhouse"
            EstateType.LAND, EstateType.LAND_SELL -> "land"
            else -> "_"
        }
        AnalyticsLogger.sendScreenLog(ctx, page, "re_cate", category, "0", null)
    }

    override fun onResume() {
        page = PageScreen.TOP
        // The suppression flag follows pendingRestore only around super.onResume. Both are then
        // reset, so later resumes start unsuppressed.
        setPvSuppressed(pendingRestore)
        super.onResume()

        setPvSuppressed(false)
        pendingRestore = false

        topActivity?.setupHamburgerClick()
        topActivity?.setHamburgerAccessibility(false)

        if (rootView != null && topActivity != null) {
            // If the menu icon or the logo view is missing, onResume returns here and the
            // orientation layout below is skipped.
            val window = rootView?.findViewById<View>(R.id.top_menu_icon) ?: return
            val toolbar = rootView?.findViewById<View>(R.id.top_logo) ?: return
            topActivity?.showNonToolbarWindow(toolbar, window)
        }

        updateLayoutForOrientation(resources.configuration)
    }

    override fun onPause() {
        super.onPause()
        // resetMenuIcon hands the menu icon to resetNonToolbarWindow, pairing with the
        // showNonToolbarWindow call in onResume.
        resetMenuIcon()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation(newConfig)
    }

    /**
     * The bar is full width with wrapped height (-1, -2). The content is half the window width in
     * landscape and full width otherwise. The tile area is then wrapped or unwrapped for
     * multi-window mode and its relative rules redone for the orientation.
     */
    private fun updateLayoutForOrientation(newConfig: Configuration?) {
        val ctx = topActivity ?: return
        val root = rootView ?: return
        val isLandscape = newConfig != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        val barView = root.findViewById<RelativeLayout>(R.id.top_navigation_bar)
        val contentView = root.findViewById<LinearLayout>(R.id.top_content)
        val relativeLayout = root.findViewById<RelativeLayout>(R.id.tile_area_parent)
        val toolView = root.findViewById<LinearLayout>(R.id.tile_area)
        val barWidth = if (isLandscape) calcHalfWidth(ctx) else ActionBar.LayoutParams.MATCH_PARENT
        barView.setSize(-1, -2)
        contentView.setSize(barWidth, -2)
        attachViewToLayout(ctx, relativeLayout, toolView)
        applyLayoutRules(relativeLayout, isLandscape)
    }

    /**
     * Width comes from the current window metrics on API 30 and above, and from the default
     * display size before that. Halving truncates, so a 1081 px window gives 540.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private fun calcHalfWidth(topActivity: TopActivity,
                              width: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                                  topActivity.windowManager.currentWindowMetrics.bounds.width()
                              else {
                                  val size = Point()
                                  val wm = topActivity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                                  wm.defaultDisplay.getSize(size)
                                  size.x
                              }
    ): Int {
        return (width * 0.5).toInt()
    }

    /**
     * In multi-window mode the tile area is wrapped in a new NestedScrollView so it can scroll in
     * a short window, unless it is already wrapped. Otherwise the tiles are moved back into
     * relativeLayout and a previously added wrapper is removed. Each move detaches the view
     * first, since addView throws for a view that already has a parent.
     */
    private fun attachViewToLayout(ctx: TopActivity, relativeLayout: RelativeLayout, toolView: View) {
        if (!ctx.isInMultiWindowMode) {
            if (toolView.parent is NestedScrollView) {
                val parent = toolView.parent as? NestedScrollView?
                parent?.removeView(toolView)
                relativeLayout.removeView(parent)
                relativeLayout.addView(toolView)
            }
            return
        }

        if (toolView.parent is NestedScrollView) return

        val nestedScrollView = NestedScrollView(ctx)
        // -1, -1 makes the wrapper match its parent in both directions.
        nestedScrollView.layoutParams = ActionBar.LayoutParams(-1, -1)
        relativeLayout.addView(nestedScrollView)
        val parent = toolView.parent as? ViewGroup
        parent?.removeView(toolView)
        nestedScrollView.addView(toolView)
    }

    /**
     * In landscape the tile area sits below the navigation bar and to the right of top_content. In
     * portrait it sits below top_content and its RIGHT_OF rule is removed. Reassigning
     * layoutParams requests a new layout.
     */
    private fun applyLayoutRules(view: View?, isLandscape: Boolean) {
        if (view == null) return
        val params = view.layoutParams as? RelativeLayout.LayoutParams
        if (params != null) {
            if (isLandscape) {
                params.removeRule(RelativeLayout.BELOW)
                params.addRule(RelativeLayout.BELOW, R.id.top_navigation_bar)
                params.addRule(RelativeLayout.RIGHT_OF, R.id.top_navigation_bar)
                params.addRule(RelativeLayout.RIGHT_OF, R.id.top_content)
            } else if(!isLandscape) {
                params.addRule(RelativeLayout.BELOW, R.id.top_content)
                params.removeRule(RelativeLayout.RIGHT_OF)
            }
            view.layoutParams = params
        }
    }

    private fun resetMenuIcon() {
        val view = rootView
        val topView = view?.findViewById<ImageView>(R.id.top_menu_icon)
        val activity = topActivity
        activity?.resetNonToolbarWindow(topView)
    }

    override fun onDestroyView() {
        // A dialog still showing is dismissed before the view goes, so it does not outlive this
        // screen. rootView is recycled and cleared after super, so later callbacks see null.
        alertDialog?.takeIf { it.isShowing }?.dismiss()
        alertDialog = null
        super.onDestroyView()
        SearchViewHelper.recycleView(rootView)
        rootView = null
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val ctx = topActivity ?: return null
        val appCtx = context ?: ctx
        val intentManager = appCtx.applicationContext as IntentManager
        page = PageScreen.TOP
        // The session and back stack are reset before any notification or deep-link navigation
        // below, so that navigation starts from an emptied stack.
        intentManager.initNewSession()
        clearBackStack()
        refreshDrawerState()

        val eventType = intentManager.eventType
        // The event is logged only when its type is loggable, and cleared so it is handled once.
        // It may send the user straight to saved conditions, bookmarks or history; other targets
        // stay here.
        if (eventType != null) {
            if (PushNotificationType.isLoggable(eventType)) {
                AnalyticsLogger.sendScreenLog(ctx, PageScreen.TOP,
                    eventType.section, "_", eventType.position, null)
                AnalyticsLogger.sendRecvLog(ctx,
                    eventType, null, NotificationEvent.OPEN)
            }
            intentManager.eventType = null
            when (eventType.fragmentType) {
                PageScreen.SAVE_CONDITION -> FragmentNavigator.replaceFragment(ctx, SaveConditionsV2Fragment.newInstance(), null, true)
                PageScreen.BOOKMARK_LIST -> FragmentNavigator.replaceFragment(ctx, BookmarkTabFragment.create(), null, true)
                PageScreen.HISTORY_LIST -> FragmentNavigator.replaceFragment(ctx, HistoryTabFragment.create(), null, true)
                else -> {}
            }
        }

        val intent = ctx.intent

        if (intent != null) {
            val action = intent.action
            val dataString = intent.dataString
            // Only a VIEW intent carrying data goes to the deep-link handler. Its action and data
            // are then cleared on the activity's intent, so the link is not handled again when
            // this view is recreated.
            if (Intent.ACTION_VIEW == action && dataString != null) {
                DeepLinkHandler.handleDeepLink(intent, ctx, UriQueryCallback(ctx, this))

                intent.action = null
                intent.data = null
            }
        }

        val rootView = inflater.inflate(R.layout.top_main, container, false) ?: return null

        // Stored before binding so the click listeners and later lifecycle calls can find it.
        this.rootView = rootView
        bindCategoryButtons(rootView)
        bindTopViews(intentManager, ctx, rootView)
        SearchViewHelper.setupBottomTabs(ctx,
            rootView, page, R.id.bottom_tab_top, 500L)

        return rootView
    }

    private fun bindTopViews(intentManager: IntentManager, ctx: TopActivity, rootView: View) {
        val recentState = intentManager.topBannerLines
        val profileRecords =
            recentState?.getItems(LineNumber.LINE1)?.filterNotNull() ?: emptyList()
        val carousel: TopHorizontalCarouselView? =
            rootView.findViewById(R.id.top_carousel)
        val crossSearch =
            rootView.findViewById<LinearLayout>(R.id.top_menu_open_crossmap)
        val lastSearch =
            rootView.findViewById<LinearLayout>(R.id.top_menu_last_search)
        val text = crossSearch.findViewById<TextView>(R.id.cross_search_text)
        val crossSearchLabel = SpannableString("地図からまとめて探す")
        // The label has 10 characters: the bold style covers offsets 0–2 and the normal style
        // covers 2–10. Changing the text means changing these offsets too.
        crossSearchLabel.setSpan(TextAppearanceSpan(ctx, R.style.TopCrossSearchLabelBold), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        crossSearchLabel.setSpan(TextAppearanceSpan(ctx, R.style.TopCrossSearchLabelNormal), 2, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        text.text = crossSearchLabel
        carousel?.let {
            // Items need a non-blank lastName. city and country are parsed as start and end times
            // in yyyy/MM/dd HH:mm:ss, with blank ones passed as null. Only items for which
            // comparePeriod returns 0 are shown.
            val withAlias = profileRecords.filter { item -> item.lastName.isNotBlank() }
            val valid = withAlias.filter { item ->
                val start = if (item.city.isBlank()) null else DateUtils.parseDate(item.city, "yyyy/MM/dd HH:mm:ss")
                val end = if (item.country.isBlank()) null else DateUtils.parseDate(item.country, "yyyy/MM/dd HH:mm:ss")
                DateUtils.comparePeriod(start, end) == 0
            }
            it.bindData(ctx, valid)
        }
        crossSearch.setOnClickListener { onCrossMapClick(ctx, this, it) }
        val manager = this.intentManager?.realEstateManager
        val searchCondition = manager?.searchHistoryStore?.getLatest()
        // With a previous search the entry appears beside the cross-map button, which shrinks to
        // weight 5.5 with a 4-pixel start margin. The condition text hides when no labels come
        // out.
        if (searchCondition != null) {
            val conditionTextView = lastSearch.findViewById<TextView>(R.id.top_lastsearch_condition_textview)
            val searchText = buildLastSearchText(ctx, searchCondition)
            conditionTextView.visibility = if (searchText.isNotEmpty()) View.VISIBLE else View.GONE
            conditionTextView.text = searchText
            lastSearch.visibility = View.VISIBLE
            lastSearch.setOnClickListener { onLastSearchClick(ctx, this, it) }
            val linearLayoutParams: LinearLayout.LayoutParams? = crossSearch.layoutParams as? LinearLayout.LayoutParams
            if (linearLayoutParams != null) {
                linearLayoutParams.marginStart = 4.pixels
                linearLayoutParams.weight = 5.5f
            }
        } else {
            // Without a previous search the cross-map button takes weight 10, an 8-pixel start
            // margin and centred content; lastSearch keeps the visibility set in the layout.
            val linearLayoutParams: LinearLayout.LayoutParams? = crossSearch.layoutParams as? LinearLayout.LayoutParams
            if (linearLayoutParams != null) {
                linearLayoutParams.marginStart = 8.pixels
                linearLayoutParams.weight = 10.0f
            }
            crossSearch.gravity = Gravity.CENTER
        }
    }

    /**
     * Missing JSON is parsed as an empty object. Labels are joined with Symbol.JP_COMMA, e.g. two
     * labels A and B give A, comma, B. No labels give an empty Spanned, which hides the text view.
     */
    private fun buildLastSearchText(topActivity: TopActivity, lastSearch: SearchConditionValueObject): Spanned {
        val json = lastSearch.conditionJson
        val jsonObject = JSONObject(json ?: "{}")
        val searchConditionsObject = ConditionJsonParser.parseConditionsObject(jsonObject)
        val valid = PresetConditionManager.conditionLabels(topActivity, searchConditionsObject)
            .takeIf { it.isNotEmpty() }
        val text = valid?.joinToString(Symbol.JP_COMMA.value) ?: ""
        return if (text.isBlank()) SpannableString("")
        else buildKeywordSpan(topActivity, text, getConditionType(searchConditionsObject))
    }

    /**
     * Without a category label, the text is parsed as HTML in compact mode. With one, the result
     * is "label text": for a 3-character label, bgColor (used as a colour resource) covers 0–3,
     * and the search-text colour covers 3 to the end, including the space.
     */
    private fun buildKeywordSpan(topActivity: TopActivity, text: String, type : EstateCategory?): Spanned {
        val leftText = type?.textLabel ?: ""
        if (leftText.isBlank()) return text.parseAsHtml(HtmlCompat.FROM_HTML_MODE_COMPACT)

        val leftColor = type?.bgColor ?: R.color.black

        val displayText = "$leftText $text"
        return SpannableString(displayText).apply {
            setSpan(
                ForegroundColorSpan(
                    ResourceUtils.getColor(topActivity, leftColor)
                ), 0, leftText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                ForegroundColorSpan(
                    ResourceUtils.getColor(
                        topActivity,
                        R.color.search_style_select_text_search
                    )
                ),
                leftText.length,
                displayText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Each tile found in the layout gets a click listener and a binding, and a missing id is
     * skipped. order_house uses its own listener but is bound like the others.
     */
    private fun bindCategoryButtons(rootView: View?) {
        if (rootView == null) return
        val newApart: View? = rootView.findViewById(R.id.search_new_apart)
        if (newApart != null) {
            newApart.setOnClickListener(categoryClickListener)
            bindPartsView(newApart, EstateCategory.NEW_APARTMENT)
        }

        val oldApart: View? = rootView.findViewById(R.id.search_used_apart)
        if (oldApart != null) {
            oldApart.setOnClickListener(categoryClickListener)
            bindPartsView(oldApart, EstateCategory.USED_APARTMENT)
        }

        val rental: View? = rootView.findViewById(R.id.search_rental)
        if (rental != null) {
            rental.setOnClickListener(categoryClickListener)
            bindPartsView(rental, EstateCategory.RENTAL)
        }

        val newHouse: View? = rootView.findViewById(R.id.search_new_house)
        if (newHouse != null) {
            newHouse.setOnClickListener(categoryClickListener)
            bindPartsView(newHouse, EstateCategory.NEW_HOUSE)
        }

        val oldHouse: View? = rootView.findViewById(R.id.search_used_house)
        if (oldHouse != null) {
            oldHouse.setOnClickListener(categoryClickListener)
            bindPartsView(oldHouse, EstateCategory.USED_HOUSE)
        }

        val land: View? = rootView.findViewById(R.id.land)
        if (land != null) {
            land.setOnClickListener(categoryClickListener)
            bindPartsView(land, EstateCategory.LAND)
        }

        val sell: View? = rootView.findViewById(R.id.sell)
        if (sell != null) {
            sell.setOnClickListener(categoryClickListener)
            bindPartsView(sell, EstateCategory.SELL)
        }

        val knowledgeChiebukuro: View? = rootView.findViewById(R.id.knowledge_chiebukuro)
        if (knowledgeChiebukuro != null) {
            knowledgeChiebukuro.setOnClickListener(categoryClickListener)
            bindPartsView(knowledgeChiebukuro, EstateCategory.KNOWLEDGE_CHIEBUKURO)
        }

        val orderHouse: View? = rootView.findViewById(R.id.order_house)
        if (orderHouse != null) {
            val category = EstateCategory.REQUEST_HOUSE
            setPartsBackground(orderHouse, category)
            orderHouse.setOnClickListener(orderHouseClickListener)
            bindPartsView(orderHouse, category)
        }
    }

    /**
     * Joins entries as key=value lines in the map's iteration order, e.g. a=1 and b=2 give
     * "a=1\nb=2". An empty map gives an empty string.
     */
    internal fun formatErrorParams(errParams : Map<String, String>) : String {
        val lines = errParams.map { (key, value) ->
            "$key=$value"
        }

        return TextUtils.join("\n", lines)
    }

    /**
     * Does nothing without an activity. The dialog is kept in alertDialog so onDestroyView can
     * close it. The close handler is empty because AlertDialog buttons dismiss the dialog by
     * themselves.
     */
    internal fun showParamError(message: String) {
        topActivity?.let {
            alertDialog = AlertDialog.Builder(it).apply {
                setTitle("パラメータエラー")
                setMessage("リンクパラメータからのパラメータの解析に失敗して、ページ遷移に失敗しました。\n\nエラーの原因のパラメータ:\n$message")
                setPositiveButton("閉じる") { _, _ -> }
            }.show()
        }
    }

    private fun bindPartsView(partsView: View, category: EstateCategory) {
        val ctx = topActivity ?: return
        setPartsBackground(partsView, category)
        // Follows category.isViewEnabled, so a disabled tile ignores clicks even though a listener
        // is set.
        partsView.isEnabled = category.isViewEnabled
        val partsLabel: TextView = partsView.findViewById(R.id.top_parts_textView)
        val label: TextView = partsView.findViewById(R.id.top_parts_count)
        // The request-house tile is relabelled only when a previous search exists; otherwise it
        // keeps the layout's text.
        if (category.type == EstateCategory.REQUEST_HOUSE.type) {

            val searchCondition = intentManager?.realEstateManager?.searchHistoryStore?.getLatest()
            if (searchCondition != null) {

                partsLabel.text = "前回検索した条件"

                val textView: ImageView = partsView.findViewById(R.id.top_parts_icon)
                textView.setImageResource(category.iconId)
                val countText: TextView = partsView.findViewById(R.id.top_parts_count)
                val numberFormat = NumberFormat.getNumberInstance()
                // sortOrder is shown as the count. A null or non-numeric value gives "-", and 1234
                // gives "1,234件" with the default locale's grouping.
                val totalResults = try {
                    searchCondition.sortOrder?.toLong()
                } catch (e: Exception) {
                    null
                }
                val countStr =
                    if (totalResults == null) "-"
                    else numberFormat.format(totalResults) + "件"
                countText.text = countStr
            }
        } else {
            partsLabel.text = category.textLabel
            val textView: ImageView = partsView.findViewById(R.id.top_parts_icon)
            textView.setImageResource(category.iconId)

            // Branches are tried in order, so a counting category never reaches the disabled
            // branch. SELL and KNOWLEDGE_CHIEBUKURO are styled only when they are enabled and not
            // counting.
            if (category.isCountEnabled) {
                // A cached string skips the network request; otherwise loadPartsCount fills both
                // the label and the cache when the count arrives.
                if (countTextCache.containsKey(category)) {
                    label.text = countTextCache[category]
                } else {
                    this.loadPartsCount(label, category)
                }
                val partsType = partsView.findViewById<TextView>(R.id.top_type)
                partsType.visibility = View.VISIBLE
                // Only RENTAL gets the renting tag. Every other counting category gets the buying
                // tag, coloured with the category colour.
                partsType.text = if (category == EstateCategory.RENTAL) "借りる" else "買う"
                partsType.setTextColor(ContextCompat.getColor(ctx, category.bgColor))
            } else if (!category.isViewEnabled) {
                // Disabled tiles show a placeholder and grey both texts with the un-enabled
                // colour.
                label.text = "準備中"
                partsLabel.setTextColor(
                    ContextCompat.getColor(
                        ctx, R.color.EstateKind3_UnEnabled_TextColor
                    )
                )
                label.setTextColor(
                    ContextCompat.getColor(
                        ctx, R.color.EstateKind3_UnEnabled_TextColor

                    )
                )

            } else if(category == EstateCategory.SELL) {
                val partsType = partsView.findViewById<TextView>(R.id.top_type)
                if (partsType != null) {
                    partsType.visibility = View.VISIBLE
                    partsType.text = "売る"
                    partsType.setTextColor(ResourceUtils.getColor(ctx, category.bgColor))
                }

                label.text = category.smallLabel
                // 11 sp, which the WebView check below can override for this tile.
                label.textSize = 11.0f
            } else if(category == EstateCategory.KNOWLEDGE_CHIEBUKURO) {
                label.text = category.smallLabel
                label.textSize = 11.0f
            }
        }

        // When WebView is available, these two tiles reset the label to the resource size. A
        // TextSizeLayoutListener then drops it to the small size if the label wraps after layout.
        if(DeviceEnvironment.isWebViewAvailable() &&
                (category == EstateCategory.KNOWLEDGE_CHIEBUKURO || category == EstateCategory.SELL)) {

            label.textSize = ResourceUtils.getInteger(ctx, R.integer.top_parts_count_text_size).toFloat()

            label.viewTreeObserver.addOnGlobalLayoutListener(
                TextSizeLayoutListener(label, ctx)
            )
        }
    }

    /**
     * Colours the tile's inner top_parts_layout, not the container; without a context nothing
     * changes.
     */
    private fun setPartsBackground(partsContainer: View, category: EstateCategory) {
        val ctx = context ?: topActivity ?: return
        val partsLabel: LinearLayout = partsContainer.findViewById(R.id.top_parts_layout)
        partsLabel.setBackgroundColor(
             ContextCompat.getColor(
                ctx,
                category.bgColor
            )
        )
    }

    private fun loadPartsCount(textView: TextView, category: EstateCategory) {
        val ctx = topActivity ?: return

        // Each call sends a new request. CountCallback keeps this label and this fragment, so the
        // answer lands in both.
        val callback = CountCallback(category, textView, this)

        val apiService = TopPageEstateCountApiService(ctx, callback)
        apiService.requestEstateCount(category)
    }

    private fun clearBackStack() {
        val ctx = topActivity ?: return
        val manager = ctx.supportFragmentManager ?: return
        // Popping inclusively back to the oldest entry empties the whole back stack. Index and
        // state exceptions from the pop are swallowed so the top screen still builds.
        if (manager.backStackEntryCount > 0) {
            try {
                val oldest = manager.getBackStackEntryAt(0)
                manager.popBackStack(oldest.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch (ignored: IndexOutOfBoundsException) {
            } catch (ignored: IllegalStateException) {
            }
        }
    }

    companion object {
        fun newInstance(): TopFragment {
            return TopFragment()
        }

        /**
         * Lives in the companion, so it is shared by every TopFragment instance; onResume resets
         * it to false.
         */
        private var pendingRestore = false

        private fun onCrossMapClick(ctx: TopActivity, topFragment: TopFragment, view: View) {
            AnalyticsLogger.sendScreenLog(ctx, topFragment.page, "hdimg", "mapcross", "0", null)
            FragmentNavigator.replaceFragment(ctx, CrossSearchMapFragment.newInstance(), null, true)
        }

        /**
         * Same history check as orderHouseClickListener: the search opens only when the store
         * reports at least one entry.
         */
        private fun onLastSearchClick(ctx: TopActivity, fragment: TopFragment, view: View) {
            AnalyticsLogger.sendScreenLog(ctx, PageScreen.TOP, "re_cate", "custom", "0", null)

            // If user has history, do regular search
            val count = fragment.dataManager?.searchHistoryStore?.count() ?: -1
            if (count > 0) {
                val drawerManager = ctx.navigationDrawer
                drawerManager?.navigateTo(PageScreen.ESTATE_LIST)
                ctx.openSearchFromMenu()
            }
        }
    }

    /**
     * Resolved again on every read from the context and dataManager, not cached.
     */
    private val currentPrefecture: Prefecture?
        get() = DeepLinkHandler.resolvePrefecture(context, dataManager)
}
