package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.search4.AppConfig
import app.customlog.NavigationLogs
import app.customlog.ViewLogParamList
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.estate.ui.EstateInfoBase
import app.estate.ui.EstateListAdapter5
import app.estate.ui.PropertyItem
import app.estate.ui.TreeItem
import app.estate.ui2.ViewAnimationHelper
import app.extensions.toPixels
import app.listing.LoadStatus
import app.listing.ResultListener
import app.realestate.core.CrashReporter
import app.search3.EstateListLoader
import app.search3.KuchikomiScoreApiBatchService
import app.search3.SavedSearchConditionSaver
import app.search3.SearchCacheWriter
import app.util2.AnalyticsLogger
import app.util2.DialogUtil
import app.util2.FragmentNavigator
import app.util2.LoginUtil
import app.util2.SearchConditionCodec
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.PushTopicManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.views.widget.OverScrollListView
import org.json.JSONObject
import java.util.Locale

class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {
    /**
     * ADD_FIRST applies to the first page of results and ADD_AFTER_FIRST to the pages after it.
     */
    enum class AddMode {
        ADD_FIRST, ADD_AFTER_FIRST
    }

    private var messageTextView: TextView? = null

    private var rootView: View? = null

    private var dateVisible = false

    private var estateLoader: EstateListLoader? = null

    private var listAdapter: EstateListAdapter5? = null

    var listView: OverScrollListView? = null
        private set

    private var totalCount = 0

    private var loadedCount = 0

    private var lastCount = 0

    private var pageCount = 0

    private var isLoading = false

    private var fromSavedCondition = false

    private var isBusy = false

    private var initialized = false

    private var firstIndex = 0

    private var lastChildTop = 0

    private var lastChildHeight = 0

    private var mapState: KuchikomiScoreApiBatchService? = null

    private var headerTextView: TextView? = null

    private var hidden = false

    private var alertDialog: AlertDialog? = null

    private var cachedItems: MutableList<PropertyItem>? = null

    private var pageOffset = 0

    private var itemCount = 0

    private var searchCode: String? = null

    private var hasHeader = false

    private var condition: JSONObject? = null

    private var isError = false

    private var scrolled = false

    private var isRevisit = false

    private var hasHeaderShown = true

    private var animationEnabled = true

    private var addMode = AddMode.ADD_FIRST

    private var commentPrList: MutableList<PropertyItem>? = ArrayList()

    var checkedEstateMap: MutableMap<String, PropertyItem> = HashMap()
        private set

    private var isFirstPage = true

    private var selectedIds: MutableList<Int> = ArrayList()

    private var areaName = ""

    var cities: List<Cities> = ArrayList()

    private val favoriteManager = ViewLogParamList()

    private fun applyHeaderHeight(heightDp: Int) {
        if (!isViewReady()) {
            return
        }
        val list = listView ?: return
        val view = rootView ?: return
        // Top padding equals the header height so the first row starts below the header.
        val pixels = toPixels(heightDp)
        list.setPadding(0, pixels, 0, list.paddingBottom)

        //first header
        val group = view.findViewById<RelativeLayout>(R.id.group_header)
        // If the header does not use margin params, only the list padding changes and the header
        // keeps its height.
        val params = group.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            params.height = pixels
            group.layoutParams = params

            //dummy
            view.findViewById<RelativeLayout>(R.id.dummy)?.layoutParams = params
        }
    }

    private fun showStation(station: TreeItem) {
        updateStationsSelected(listOf(station))
    }

    private fun hideTopTabArea() {
        if (!this.hasHeaderShown) {
            rootView?.findViewById<View>(R.id.top_tab_area)?.visibility = View.GONE
            this.hasHeader = true
            // When the tab area is gone, only the 24dp header remains above the list.
            applyHeaderHeight(24)
            listView?.setMaxMinusMargin(0)
        }
    }

    private fun updateSortText() {
        val manager = intentManager ?: return
        val view = rootView ?: return
        // The sort type is used as an index into the labels. An unknown index leaves the current
        // text unchanged.
        val sortPosition = StringUtils.parseInt(manager.sortType)
        val text = SearchConditionUtil.getSortLabels(
                resources,
                manager.articleKind?.code ?: "")?.getOrNull(sortPosition)
        text?.let {
            (view.findViewById<View>(R.id.sortText) as TextView).text = it.toString()
        }

        // 物件種別の既定の並び順が選ばれているか
        this.dateVisible = false
        val kind = intentManager?.articleKind?.code
        val type = EstateType.findByCode(kind)
        if (type != null && intentManager?.sortType == SearchConditionUtil.getDefaultSort(topActivity, type)) {
            this.dateVisible = true
        }
    }

    private fun onKodawariClick(fragment: EstateListFragment, view: View) {
        if (fragment.isBusy) {
            return
        }
        val activity = fragment.topActivity ?: return

        // Paging restarts from the first page, and the current condition is kept before opening
        // the conditions screen.
        fragment.isFirstPage = true

        fragment.setIntentBk(SearchConditionCodec.buildIntentBk(activity))
        fragment.pageOffset = 0

        AnalyticsLogger.sendClickLog(activity,
                PageScreen.findBySearchKind(fragment.intentManager?.searchKind?.code),
                "filtop",
                "kodawari",
                "0",
                null)
        FragmentNavigator.replaceFragment(activity,
                ConditionsFragment.newInstance(fragment.isFirstPage,
                        fragment.fromSavedCondition,
                        hidden = fragment.hidden),
                "cs",
                true)
    }

    private fun setupButtons() {
        val fragment = this

        val view = rootView ?: return
        val activity = topActivity ?: return
        val manager = intentManager ?: activity.applicationContext as? IntentManager
        ?: return

        val databaseManager = dataManager ?: manager.databaseManager ?: return


        // リクエストボタン
        view.findViewById<View>(R.id.button_request).setOnClickListener(object : View.OnClickListener {

            private var requestedLock: Boolean = false

            override fun onClick(v: View) {
                // The lock is held only while this call runs and is released after navigation is
                // requested.
                if (isViewReady() && !requestedLock) {
                    requestedLock = true
                    AnalyticsLogger.sendClickLog(activity,
                            PageScreen.ESTATE_LIST,
                            "bdrec",
                            "_",
                            "0",
                            null)

                    // The same map instance goes to both the URL builder and the next fragment.
                    val destinations = mutableMapOf<String, Set<String>>()
                    val pickup = mutableMapOf<String, EstateInfoBase>()

                    // For rentals each checked key becomes a new entry whose name and subtitle are
                    // the key and whose layout is the kind name. Other kinds pass the checked
                    // items unchanged.
                    if (manager.articleKind?.code == EstateCategory.RENTAL.type) {
                        fragment.checkedEstateMap.forEach {
                            val info: EstateInfoBase = PropertyItem()
                            info.layout = it.value.kindName
                            info.name = it.key
                            info.subtitle = it.key
                            pickup[it.key] = info
                        }
                    } else {
                        pickup.putAll(fragment.checkedEstateMap)
                    }

                    val url = InquiryUrlBuilder.build(activity,
                            pickup,
                            destinations)

                    FragmentNavigator.replaceFragment(activity,
                            LayoutType.newInstance(destinations, url),
                            null,
                            true)
                    requestedLock = false
                }
            }
        })

        // お気に入りボタン
        databaseManager.let { database ->
            view.findViewById<View>(R.id.button_favorite).run {
                visibility = View.VISIBLE
                setOnClickListener(FavoriteClickListener(activity, database, manager, fragment, view))
            }
        }

        // キャンセルボタン
        view.findViewById<View>(R.id.button_cancel).setOnClickListener { onCancelClick(activity, fragment, it) }
    }

    private fun updateFragmentNavigationItems() {
        val adapter = listAdapter ?: return
        val items = adapter.items
        if (items.isEmpty()) {
            return
        }
        val newItems = ArrayList<PropertyItem>()
        // Excluded items are removed in a single adapter action. When none exist, nothing is run
        // or redrawn.
        items.forEach {
            if (it.isExcluded) {
                newItems.add(it)
            }
        }
        if (newItems.isEmpty()) {
            return
        }
        runOnAdapter(adapter, RemoveItemsAction(newItems))
    }

    private fun onCancelClick(topActivity: TopActivity, fragment: EstateListFragment, view: View) {
        AnalyticsLogger.sendClickLog(topActivity,
                PageScreen.ESTATE_LIST,
                "bdrec",
                "cancel",
                "0")
        // The map is replaced rather than cleared, so anyone still holding the old map keeps its
        // entries.
        fragment.checkedEstateMap = HashMap()

        fragment.listAdapter?.notifyDataSetChanged()
        fragment.refreshListState()
        DialogUtil.showToast(topActivity, "物件のチェックをオフにしました", Toast.LENGTH_SHORT)
    }

    private fun showRequestDialog(list: List<PropertyItem>) {
        val context = context ?: return
        val adapter = listAdapter
        if (adapter == null || !adapter.isDetailed) {
            return
        }
        val c = EstateCategory.findByKindWord(intentManager?.articleKind?.code)
        val listener = object : ResultListener<List<PropertyItem>> {
            override fun onResult(status: LoadStatus, result: List<PropertyItem>?) {
                when (status) {
                    LoadStatus.SUCCESS -> {
                        runOnAdapter(requireListAdapter())
                        onListLoaded(list, c)
                    }
                    else -> {

                    }
                }
            }
        }
        val service = KuchikomiScoreApiBatchService(context)
        service.requestCatalog(c == EstateCategory.RENTAL, list, listener)
        // The service is kept in a field after the request is sent.
        mapState = service
    }

    private fun saveSearchState() {
        val activity = topActivity ?: return
        // Failures while saving are recorded but not rethrown, so pausing continues and the
        // progress indicator is still hidden.
        try {
            SearchCacheWriter(activity).saveSearchResult(totalCount.toString())
            PushTopicManager.getInstance().subscribeSearchTopics(intentManager)
            SavedSearchConditionSaver(activity).deleteCurrentCondition()
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
    }

    override fun onPause() {
        super.onPause()
        saveSearchState()
        topActivity?.hideProgress()
    }

    fun setIntentBk(intentBk: JSONObject) {
        this.condition = intentBk
    }

    private fun runOnAdapterHelper(action: ((EstateListAdapter5) -> Unit)?, adapter: EstateListAdapter5) {
        action?.invoke(adapter)
        // The adapter is redrawn even when no action is given.
        adapter.notifyDataSetChanged()
    }

    fun openShareDialog() {
        val activity = topActivity ?: return
        SearchConditionCodec.share(buildSearchCondition(), activity)
    }

    override fun onResume() {
        pageId = this.intentManager?.articleKind?.code
        updateFragmentType()
        // Page views are suppressed before the parent resume runs.
        setPvSuppressed(true)

        super.onResume()
        refreshAfterChange(false, totalCount)
        updateFragmentNavigationItems()
    }

    // 賃貸のときだけ表示切替メニューを出す
    fun toggleListIcon(hide: Boolean) {
        val activity = topActivity ?: return
        val resources = activity.resources
        // The toggle menu is shown only when there are results and the kind is rental.
        if (totalCount == 0) {
            return
        }
        if (intentManager?.articleKind?.code != EstateCategory.RENTAL.type) {
            return
        }
        if (hide) {
            activity.setToolbarMenuViews(null, null, null, null)
            activity.invalidateOptionsMenu()
            return
        }
        val miniDrawable = ResourcesCompat.getDrawable(resources,
                R.drawable.icon_menu_item_list_simple_white, null) as? BitmapDrawable ?: return
        val normalDrawable = ResourcesCompat.getDrawable(resources,
                R.drawable.icon_menu_item_list_normal_white, null) as? BitmapDrawable ?: return
        val menuView = activity.layoutInflater.inflate(R.layout.menu_item_with_icon_42dp, null)
        menuView.findViewById<ImageView>(R.id.icon_view)?.let {
            // The error flag decides which of the two icons is shown first.
            it.setImageDrawable(if (isError) miniDrawable else normalDrawable)
            it.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
        }
        menuView.findViewById<TextView>(R.id.text_view)?.text = "表示切替"
        menuView.setOnClickListener { onModeToggleClicked(this, activity, miniDrawable, normalDrawable, it) }
        activity.setToolbarMenuViews(null, null, null, menuView)
        activity.invalidateOptionsMenu()
    }

    fun getFirstVisibleIndex(listView: ListView): Int {
        // Moving past the first child needs a second child on screen, so with one child or no next
        // child the platform's first position is returned as is.
        return if ((listView.childCount > 1) && (listView.childCount > (listView.firstVisiblePosition + 1))) {
            // 先頭の子が半分以上隠れているかチェックする
            val childView = listView.getChildAt(0)

            // The first child counts as scrolled away once less than half of it is still showing,
            // e.g. height 200 and bottom 80 gives 80 < 100, so the next position is returned. Zero
            // height or bottom is treated as not hidden.
            val isScrollViewPages = (childView != null) && (childView.height > 0) && (childView.bottom > 0) && (childView.bottom < (childView.height / 2))

            if (isScrollViewPages) {
                listView.firstVisiblePosition + 1
            } else {
                listView.firstVisiblePosition
            }
        } else {
            listView.firstVisiblePosition
        }
    }

    override fun navigateToPage() {
        val activity = topActivity ?: return
        val currentPage = page ?: return
        // Page views are sent only for logged-in users. An empty page id is sent as null.
        if (!LoginUtil.isLoggedIn(activity)) {
            return
        }
        val id = pageId
        AnalyticsLogger.sendPageView(activity,
                currentPage,
                if (id != null && id.isNotEmpty()) id else null,
                tracker,
                NavigationLogs.buildParams(
                        favoriteManager, !isRevisit))
    }

    /**
     * リクエスト選択数の上限を超えていないかチェックする
     * @return 選択できる場合はtrue
     */
    fun checkMaxSelection(): Boolean {
        // Without an activity no dialog can be shown, so the selection is refused.
        val activity = topActivity ?: return false

        // Unlimited selections skip the limit and the dialog entirely.
        if (SearchConditionCodec.isUnlimited(checkedEstateMap)) return true

        var max_request_count = AppConfig.RequestLimit.defaultMax()
        //対象の上限数を設定する
        checkedEstateMap.forEach {
            // Each entry overwrites the limit, so the category of the entry visited last decides
            // it. An empty map keeps the default limit.
            max_request_count = when (EstateCategory.findByType(it.value.kindName)) {
                EstateCategory.RENTAL -> AppConfig.RequestLimit.rentalMax()
                else -> AppConfig.RequestLimit.defaultMax()
            }
        }
        // This runs before another item is added, so reaching the limit already blocks it: with a
        // limit of 10 and 10 checked, it returns false and shows the dialog.
        if (checkedEstateMap.size >= max_request_count) {
            val alertDialogBuilder = AlertDialog.Builder(activity)

            // アラートダイアログの設定
            val maxRequestCountAlertMessage = String.format(Locale.getDefault(), activity.resources.getString(R.string.list_alert_request_check_max_format), max_request_count)
            alertDialogBuilder.setMessage(maxRequestCountAlertMessage)
            alertDialogBuilder.setPositiveButton("閉じる") { dialog, which ->
                dismissMaxDialog(dialog, which)
            }
            // アラートダイアログの生成
            this.alertDialog = alertDialogBuilder.show()
            return false
        }
        return true
    }

    fun startFooterAnimation() {

        // The footer hint animates only while nothing is checked.
        if (checkedEstateMap.isNotEmpty()) return
        val vs = ViewAnimationHelper()
        val root = rootView!!
        val footerView = root.findViewById<View>(R.id.anim_footer)
        val listener = object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
                // FooterView表示
                listView!!.stopOverScroll()
                footerView.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // FooterView非表示
                footerView.visibility = View.INVISIBLE
            }
        }
        // Fades the footer from full opacity to zero, then hides it when the animation ends.
        vs.setupFadeAnimation(footerView, 700, 1500, 1f, 0f, listener)
        vs.start()
    }

    /**
     * The result code is stored as the new sort type. Paging counters are reset before the sort
     * check, so they are cleared even when no sort values exist.
     */
    override fun onActivityResult(position: Int, resultCode: Int, intent: Intent?) {
        totalCount = 0
        loadedCount = 0
        lastCount = 0
        pageCount = 0
        this.isFirstPage = true
        this.pageOffset = 0
        this.isLoading = false
        // Throws if the intent manager or its article kind code is null.
        val titles = SearchConditionUtil.getSortValues(resources, intentManager!!.articleKind?.code!!)
        if (titles != null && titles.isNotEmpty()) {
            intentManager!!.sortType = resultCode.toString()
            updateSortText()
            this.firstIndex = 0
            this.lastChildTop = 0
            this.lastChildHeight = 0
            val adapter = this.listAdapter ?: return
            this.updateLoadingState(false)
            // The checked items and selected ids are dropped because the reordered list reloads
            // from the first page.
            this.checkedEstateMap = HashMap()
            this.refreshListState()
            selectedIds = ArrayList()
            runOnAdapter(adapter, ClearItemsAction)
            this.animationEnabled = false
            this.hasHeader = false
            this.hideTopTabArea()

            // Cached and PR items are cleared so the next load starts again in ADD_FIRST mode.
            this.cachedItems?.clear()
            this.commentPrList?.clear()
            this.itemCount = 0
            this.addMode = AddMode.ADD_FIRST
            markLoadFinished()
        } else {
            AnalyticsLogger.debugLog(EstateListFragment::class.java.simpleName,
                    "position=$resultCode params not found")
        }
    }
}
