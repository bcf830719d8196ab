/*
 * Shows the review (kuchikomi) screen for one property, either a rental or a used condominium as
 * chosen by isRent. onCreateView inflates and hides the layout, then loadInitialData fetches a
 * combined catalog and, on the main thread, fills the category list, header, first comments,
 * footer, counts and favourite button before showing the content. Later pages, sort tabs and the
 * category spinner all go through loadComments, which clears the adapter when starting at index 1
 * and otherwise appends. The shared state of sortType, categoryFilter and categoryCode decides
 * what every request asks for. viewLogParams and pageIndex decide what navigateToPage reports
 * after each load.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.telvavia.KuchikomiScoreHolder
import app.customlog.ReviewLogs
import app.customlog.ViewLogParamList
import app.endpoints.ApiUrls
import app.endpoints.ClosingStatus
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SortTab
import app.endpoints.SortType
import app.endpoints.ToggleState
import app.estate.ui.CommentListAdapter
import app.estate.ui.ReviewViewHolder
import app.listing.ActionCallback
import app.listing.KuchikomiCallback
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.Catalog
import app.listing2.SearchQueryBuilder
import app.listing2.UrlParts
import app.search.Favorite
import app.search3.KuchikomiApiCombineService
import app.search3.KuchikomiApiService
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.CipherHelper
import app.util2.DateUtils
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.NoticeTexts
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.BaseFragment.BaseFragmentListener
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import jp.co.weltalin.android.realestate.views.widget.KuchikomiTabView
import java.util.Date
import kotlin.math.min

/**
 * Takes all property identifiers through its constructor. As the review row listener it receives
 * the "useful" feedback taps and the violation report taps from CommentListAdapter rows.
 */
class KuchikomiFragment(
    private val isRent:Boolean, //賃貸or中古マン, trueが賃貸
    private val kind: String,
    private val name:String,
    private val estateId:String,
    private val aggregationCode: String,
    private val shopIdList: List<String>,
    private val cpIdList: List<String>,
    private val propertyId: String,
    private val crossId: String,
    private val xid: String,//中古マンのお気に入り用xid
    private val bid : String,//中古マンのお気に入り用bid
    private val idFlg: ContentType?,
    private val rentAdId: String,
    private val estateDetailListener: BaseFragmentListener?,
    private val isMoveToNoteView: Boolean//メモビューを表示するための引数
): TopChildFragment(),
    ReviewViewHolder.ReviewActionListener {

    private lateinit var commentList: RecyclerView
    private lateinit var headerView: View
    private lateinit var mainView: NestedScrollView
    private lateinit var footerView: View
    private lateinit var filterView: View
    private lateinit var loginSuggestView: View
    private lateinit var footerButton: View

    /**
     * Becomes true once scrollToNote has moved by a positive offset, so later layout passes stop
     * scrolling again.
     */
    private var noteScrolled = false
    private var commentAdapter: CommentListAdapter? = null
    /**
     * Category entries gathered from every item's urls in the initial catalog; used for the
     * spinner labels and for per-category totals.
     */
    private val comments = mutableListOf<UrlParts>()
    private var sortType = SortType.LATEST
    /**
     * Sent as perspectiveDiv; an empty string means no category filter.
     */
    private var categoryFilter = ""
    /**
     * Sent as perspectiveGroup; only "A", "B" or empty, derived from categoryFilter.
     */
    private var categoryCode = ""
    /**
     * Taken from the initial catalog's third value and sent as topicId when registering feedback.
     */
    private var pendingKey = ""
    /**
     * Counts taps on "load more"; it stays 1 until the first tap, and navigateToPage treats 1 as
     * the first page.
     */
    private var pageIndex: Int = 1
    private var viewLogParams = ViewLogParamList()
    /**
     * Kept so onDestroyView can dismiss a still-showing favourite-limit dialog.
     */
    private var dialog: AlertDialog? = null

    init {
        page = PageScreen.KUCHIKOMI
    }

    /**
     * Rental path: does nothing when crossId parses to 0, and shows a limit dialog instead of
     * saving when the project store is full. The icon is switched on only after a save.
     */
    private fun addFavorite(view: ImageView, context: Context) {
        if (StringUtils.parseNumber(crossId) == 0) return
        val dataManager = this.dataManager ?: return
        if (dataManager.projectStore.isFull()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("お気に入り登録")
            builder.setMessage(NoticeTexts.favoriteLimit)
            builder.setPositiveButton("閉じる") { _, _ ->
                // do nothing
            }
            dialog = builder.show()
            return
        }
        // お気に入り検索一覧のお気に入り状態チェック
        if (dataManager.savedSearchStore.exists(bid, kind).not()) {
            FavoriteHelper.setFavoriteFlag(context, bid, kind, true)
        }
        FavoriteHelper.addFromProperty(context, kind, propertyId, crossId, bid, name, estateId, idFlg, isRental = false, isCurrent = false)
        view.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bookmark_on_bg))
    }

    /**
     * Used-condominium path: has the same full-store guard as addFavorite but builds the Favorite
     * record itself, keyed by xid rather than crossId.
     */
    private fun postFavorite(view: ImageView, context: Context) {
        // プロジェクトがいっぱいの時にDBにデータ入らないようにする
        val dataManager = this.dataManager ?: return
        if (dataManager.projectStore.isFull()) {
            val builder = AlertDialog.Builder(context)
            builder.setTitle("お気に入り登録")
            builder.setMessage(NoticeTexts.favoriteLimit)
            builder.setPositiveButton("閉じる") { _, _ ->
                // do nothing
            }
            dialog = builder.show()
            return
        }
        // お気に入り検索一覧のお気に入り状態チェック
        if (dataManager.savedSearchStore.exists(xid, kind).not()) {
            FavoriteHelper.setFavoriteFlag(context, xid, kind, true)
        }
        Favorite().let {
            it.crossId = xid
            it.bid = bid
            it.kind = kind
            it.name = name
            it.closingStatus = ClosingStatus.NOT_CLOSED.code
            it.registeredDate = DateUtils.currentTimeMillisString()
            // An aggregationCode of "2" stores ToggleState.ON; any other value stores OFF.
            if (aggregationCode == "2") {
                it.toggleState = ToggleState.ON.code
            } else it.toggleState = ToggleState.OFF.code
            FavoriteHelper.saveAndSync(context, it) }
        view.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bookmark_on_bg))
    }

    /**
     * Returns without touching the icon when crossId parses to 0, matching the guard in
     * addFavorite.
     */
    private fun removeFavorite(view: ImageView, context: Context) {
        if (StringUtils.parseNumber(crossId) == 0) return
        FavoriteHelper.removeProperty(context, crossId, propertyId, idFlg)
        view.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bookmark_off_bg))
    }

    private fun deleteFavoriteComment(view: ImageView, context: Context) {
        FavoriteHelper.removeByCrossId(context, xid)
        view.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.bookmark_off_bg))
    }

    /**
     * topOffset is a screen y coordinate, and the panel lives below the action bar, so the bar
     * height is subtracted to line the login area up with the tapped row.
     */
    private fun showLoginSuggest(topOffset: Int) {
        val topActivity = this.topActivity ?: return

        val actionBar = topActivity.supportActionBar
        val actionBarHeight = actionBar?.height ?: 0

        val view = loginSuggestView
        view.visibility = View.VISIBLE
        (view.findViewById<View>(R.id.kuchikomi_suggest_login_area).layoutParams as RelativeLayout.LayoutParams).topMargin = topOffset - actionBarHeight

        view.findViewById<View>(R.id.close).setOnClickListener { view.visibility = View.GONE }

        view.findViewById<View>(R.id.kuchikomi_login_button).setOnClickListener {
            // The refresh listener runs once after login completes: it executes any pending
            // navigation, then clears itself so later refreshes do not repeat it.
            topActivity.setRefreshListener(object : ActionCallback {
                override fun onAction() {
                    FragmentNavigator.executePending(topActivity)
                    topActivity.setRefreshListener(null)
                }
            })
            LoginManager.login(topActivity)
        }
    }

    /**
     * Hides the list when the catalog has no entries; otherwise appends them without clearing, so
     * it relies on the adapter being empty before the initial load.
     */
    private fun renderComments(kuchikomiValueObject: Catalog) {
        commentList.visibility = SearchViewHelper.visibilityFor(kuchikomiValueObject.entries.isNotEmpty())
        commentAdapter?.addComments(kuchikomiValueObject.entries)
    }

    /**
     * Rebuilds the impression log for the latest batch: two entries per comment index. For
     * example, 3 comments give 6 parameters with positions 0, 1 and 2.
     */
    private fun logCommentImpressions(comments: List<SearchQueryBuilder>) {
        viewLogParams.clear()
        comments.indices.forEach {
            viewLogParams.add("rvw_cmnt", "btn_good", it.toString())
            viewLogParams.add("rvw_cmnt", "txt_ng", it.toString())
        }
    }

    /**
     * Writes the total as a highlighted number followed by "件". It also writes the "currently
     * loaded" line from the adapter's item count, so it must run after the adapter has been
     * updated. Both filterView and footerView carry these two ids.
     */
    private fun updateCommentCount(totalCount: Int, parent: View) {
        val context = context ?: return
        val spannable = SpannableStringBuilder()
        StringUtils.appendStyled(
            spannable,
            context,
            totalCount.toString(),
            R.style.KuchikomiHighlightBold16dp
        )
        StringUtils.appendStyled(spannable, context, "件", R.style.KuchikomiNormalBold16dp)
        parent.findViewById<TextView>(R.id.kuchikomi_total_comment_count).text = spannable
        parent.findViewById<TextView>(R.id.kuchikomi_current_load).text =
            context.getString(R.string.kuchikomi_current_load, commentList.adapter?.itemCount)
    }

    /**
     * Binds the three sort tabs and the category spinner once the initial catalog and the comments
     * list are available.
     */
    private fun makeFilterView(kuchikomiValueObject: Catalog) {
        val topActivity = this.topActivity ?: return

        // 新着・高評価・低評価順のソートおよびフィルター
        val latest =
            filterView.findViewById<KuchikomiTabView>(R.id.kuchikomi_filter_latest).apply {
                bindSortType(SortTab.LATEST)
            }
        val score =
            filterView.findViewById<KuchikomiTabView>(R.id.kuchikomi_filter_score).apply {
                bindSortType(SortTab.SCORE)
            }
        val scoreAsc =
            filterView.findViewById<KuchikomiTabView>(R.id.kuchikomi_filter_score_ase).apply {
                bindSortType(SortTab.SCORE_ASC)
            }

        val tabs = listOf(
            latest,
            score,
            scoreAsc
        )
        // Each tab is marked selected when it matches the current sortType. A click selects it and
        // deselects the other two. Inside apply, sortType resolves to the tab's own sort type,
        // which changeSort then compares with the fragment's.
        tabs.forEach { filterTab ->
            if (filterTab.sortType == sortType) filterTab.updateSelection(true)
            filterTab.setOnClickListener { filterTab.apply {
                updateSelection(true)
                tabs.filter { it != filterTab }.forEach { it.updateSelection(false) }
                changeSort(topActivity, sortType)
            } }
        }

        // カテゴリ絞り込み
        val iconCloseArrow = StringUtils.toIconText(resources.getString(R.string.icon_indicator_close))
        filterView.findViewById<IconTextView>(R.id.kuchikomi_sort_spinner_icon).setText(iconCloseArrow)
        val spinner = filterView.findViewById<Spinner>(R.id.kuchikomi_sort_spinner)
        // Keeps only the categories whose count from countOf(scheme) is above zero.
        val items = comments.filter { StringUtils.countOf(it.scheme) > 0 }

        // Index 0 is the "show all categories" label, so spinner position n maps to items[n - 1]
        // for n ≥ 1.
        val spinnerCategory = mutableListOf<String>().let { list ->
            list.add("すべてのカテゴリを表示")
            list.addAll(items.map { it.host }.toList())
            list
        }

        ArrayAdapter(topActivity, android.R.layout.simple_spinner_item, spinnerCategory).apply {
            setDropDownViewResource(R.layout.custom_drop_down_spinner_item)
        }.let { spinner.adapter = it }
        spinner.setSelection(0)

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The label at position 0 matches no category host, which makes filter empty and
                // clears the category filter.
                val select = items.firstOrNull { it.host == spinnerCategory.getOrNull(position) }
                val filter = select?.path ?: ""
                // Also ignores the callback fired by setSelection(0) on first layout, because the
                // filter is still empty then, so no extra reload happens.
                if (filter == categoryFilter) return
                AnalyticsLogger.sendScreenLog(spinner.context, PageScreen.KUCHIKOMI, "rvw_sort", "flt_cate", "0")
                categoryFilter = filter
                // Only filters containing "A" or "B" produce a group code. Any other value resets
                // categoryFilter to empty, so the reload is unfiltered.
                categoryCode = when {
                    categoryFilter.contains("A") -> "A"
                    categoryFilter.contains("B") -> "B"
                    else -> ""
                }
                if(categoryCode.isEmpty()) categoryFilter = ""
                // Computed after categoryFilter changes, so it is the new category's total;
                // loadComments caps the request at 10.
                val current = computeCommentTotal(kuchikomiValueObject)
                loadComments(1, current)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                return
            }
        }
    }

    /**
     * Sets up the inquiry button, whose label depends on isRent, and the favourite toggle, whose
     * icon starts from whether the project store holds bid.
     */
    private fun setupFooterButton() {
        // Captured by the click listener below and flipped after each click that changes the saved
        // state, so it tracks the icon state for the life of this view.
        var isFavorite = dataManager?.projectStore?.containsBid(bid) ?: false

        footerButton.visibility = View.VISIBLE
        footerButton.findViewById<View>(R.id.kuchikomi_inquiry_button).also {
            val inquiryText = it.findViewById<TextView>(R.id.kuchikomi_inquiry_text)

            inquiryText.text = when {
                isRent -> inquiryText.context.getString(R.string.kuchikomi_rent_inquiry_content)
                else -> inquiryText.context.getString(R.string.kuchikomi_used_mansion_inquiry_content)
            }
            it.setOnClickListener {
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.KUCHIKOMI, "rvw_req", if(isRent) "inquire" else "request", "0", kind)
                openEstateDetail()
            }
        }
        //お気に入り登録・解除
        footerButton.findViewById<View>(R.id.favorite_image_button_area).also {
            val favoriteIcon = footerButton.findViewById<ImageView>(R.id.kuchikomi_favorite_image)
            if(isFavorite){
                favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(it.resources, R.drawable.bookmark_on_bg))
            }else if(isFavorite.not()){
                favoriteIcon.setImageBitmap(BitmapFactory.decodeResource(it.resources, R.drawable.bookmark_off_bg))
            }

            it.setOnClickListener {
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.KUCHIKOMI, "rvw_req", "favor", "0", kind)
                val context = it.context ?: return@setOnClickListener
                // The state is treated as unchanged when adding would be refused because the store
                // is full or absent. For a rental it is also unchanged when crossId parses to 0,
                // since both rental helpers return early then. Only otherwise is isFavorite
                // flipped.
                val unchanged = (isFavorite.not() && dataManager?.projectStore?.isFull() != false) ||
                    (isRent && StringUtils.parseNumber(crossId) == 0)
                if (isRent && isFavorite) removeFavorite(favoriteIcon, context)
                else if (isRent && isFavorite.not()) addFavorite(favoriteIcon, context)
                else if (isRent.not() && isFavorite) deleteFavoriteComment(favoriteIcon, context)
                else if (isRent.not() && isFavorite.not()) postFavorite(favoriteIcon, context)
                if (unchanged.not()) isFavorite = !isFavorite
            }
        }
    }


    /**
     * Remaining = total − loaded, and the next batch is min(remaining, 10). For example, a total
     * of 25 with 10 loaded gives remaining 15, so the button offers 10 and requests start 11.
     */
    private fun renderFooter(kuchikomiValueObject: Catalog) {
        val total = computeCommentTotal(kuchikomiValueObject)
        val currentCount = total - (commentAdapter?.itemCount ?: 0)
        val loadCount = min(currentCount, 10)
        val shouldShowMore = currentCount > 0
        val moreView = footerView.findViewById<View>(R.id.kuchikomi_load_more_view).also {
            it.visibility = SearchViewHelper.visibilityFor(shouldShowMore)
        }
        if (moreView.visibility == View.VISIBLE) {
            val loadStrView = moreView.findViewById<TextView>(R.id.kuchikomi_load_more_total_comment)
            val loadStr = moreView.context?.getString(R.string.kuchikomi_load_more, loadCount) ?: ""
            loadStrView.text = loadStr
            moreView.setOnClickListener {
                EstateDetailViews.disableForDelay(it)
                // The post-increment logs the page number before the tap, then advances pageIndex
                // so navigateToPage no longer treats later loads as the first page.
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.KUCHIKOMI, "rvw_sort", "btn_more", (pageIndex++).toString(), kind)
                loadComments((commentAdapter?.itemCount ?: 0) + 1, loadCount)
            }
        }

        updateCommentCount(total, footerView)

        val text = footerView.findViewById<TextView>(R.id.kuchikomi_annotation_text)
        text.text = HtmlCompat.fromHtml("一部のクチコミ情報は<u>マンションレビュー（外部サイト）</u>より提供されています", HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Opens the external review site; a missing browser is ignored.
        text.setOnClickListener { v ->
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ApiParamBuilder.reviewSiteUrl)))
            } catch (ignored: ActivityNotFoundException) {
            }
        }
    }

    private fun renderHeader(kuchikomiValueObject: Catalog) {
        val context = context ?: return
        KuchikomiScoreHolder(context, headerView).let {
            it.bind(kuchikomiValueObject, true)
        }
    }

    private fun openEstateDetail() {
        val activity = topActivity ?: return
        val url = InquiryUrlBuilder.buildPairUrl(kind, bid, propertyId, crossId, activity)
        intentManager?.startDate = Date()
        DataRequestFragment.create(url.first, url.second, "").let { postFragment ->
            postFragment.extraIdMap[kind] = setOf(rentAdId)
            FragmentNavigator.replaceFragment(activity, postFragment, null, true)
        }
    }

    /**
     * startIndex is 1-based, and 1 means a fresh list, so the adapter is cleared first. The
     * request size is min(result, 10), and a null result requests 0. Filter, group and sort come
     * from the fragment's current state at call time.
     */
    private fun loadComments(startIndex: Int, result: Int?) {
        val context = context ?: return
        val size = min(result ?: 0, 10)
        if (startIndex == 1) commentAdapter?.clearComments()

        KuchikomiApiService(
            context,
            isRent = isRent,
            estateId = estateId,
            shopIdList = shopIdList,
            cpIdList = cpIdList,
            findType = KuchikomiApiService.FindType.COMMENT,
            listener = object : KuchikomiCallback {
                // Appends the batch, refreshes the counts and the footer from the new adapter
                // size, rebuilds the impression log and then reports the page view, in that order.
                override fun onSuccess(kuchikomiValueObject: Catalog) {
                    val adapter = commentAdapter ?: return
                    adapter.addComments(kuchikomiValueObject.entries)

                    val totalCount = computeCommentTotal(kuchikomiValueObject)
                    updateCommentCount(totalCount, filterView)
                    renderFooter(kuchikomiValueObject)
                    logCommentImpressions(kuchikomiValueObject.entries)
                    navigateToPage()
                }
                override fun onError(result: OkHttpCommonManager.Result) {
                    SearchViewHelper.showErrorToast(context, "情報の取得に失敗しました。お手数ですがやり直してください")
                }
            },
            start = startIndex.toString(),
            results = size.toString(),
            perspectiveDiv = categoryFilter,
            perspectiveGroup = categoryCode,
            sortType = sortType
        ).fetch()
    }

    /**
     * Status other than SUCCESS or FAILURE is ignored.
     */
    private fun loadInitialData() {
        val activity = topActivity ?: return

        KuchikomiApiCombineService(activity).execute(
            isRent = isRent,
            estateId = estateId,
            shopIdList = shopIdList,
            cpIdList = cpIdList,
            listener = object : ResultListener<Catalog> {
                override fun onResult(status: LoadStatus, xResult: Catalog?) {
                    when (status) {
                        LoadStatus.SUCCESS -> {
                            // Posts to the main looper so every view update runs on the UI thread,
                            // whatever thread delivers onResult.
                            Handler(Looper.getMainLooper()).post {
                                xResult?.let {
                                    // The comments list is filled before makeFilterView and
                                    // computeCommentTotal, both of which read it.
                                    comments.clear()
                                    xResult.items.forEach { comments.addAll(it.urls) }
                                    pendingKey = it.third
                                    mainView.visibility = View.VISIBLE
                                    makeFilterView(it)
                                    renderHeader(it)
                                    renderComments(it)
                                    renderFooter(it)
                                    val totalCount = computeCommentTotal(it)
                                    updateCommentCount(totalCount, filterView)
                                    setupFooterButton()
                                    logCommentImpressions(it.entries)
                                    navigateToPage()
                                }
                            }
                        }
                        LoadStatus.FAILURE -> SearchViewHelper.showErrorToast(
                            activity,
                            "情報の取得に失敗しました。お手数ですがやり直してください"
                        )
                        else -> return
                    }
                }
            }
        )
    }

    /**
     * Runs on every global layout while its listener is attached. Because the header may still be
     * laying out, it keeps measuring until a positive offset is found.
     */
    private fun scrollToNote() {
        if (noteScrolled) return
        val loc = IntArray(2)
        (headerView.findViewById<View>(R.id.note_image)).let { targetView ->
            targetView.getLocationOnScreen(loc)
            val y = loc.lastOrNull() ?: 0
            val actionBarHeight = topActivity?.supportActionBar?.height ?: 0

            // ツールバー等の高さを差し引いた分だけスクロールする
            val offset = y - (actionBarHeight + (intentManager?.listIndex ?: 0))
            if (offset > 0) noteScrolled = true

            mainView.smoothScrollBy(0, offset, 200)
        }
    }

    /**
     * Selecting the active sort does nothing. Otherwise it logs which tab was chosen and reloads
     * from index 1, asking for as many comments as are loaded now, capped at 10.
     */
    private fun changeSort(activity: TopActivity, newSort: SortType) {
        if (newSort == sortType) return
        sortType = newSort
        when (newSort) {
            SortType.LATEST -> AnalyticsLogger.sendScreenLog(activity, PageScreen.KUCHIKOMI, "rvw_sort", "txt_new", "1", kind)
            SortType.SCORE -> AnalyticsLogger.sendScreenLog(activity, PageScreen.KUCHIKOMI, "rvw_sort", "txt_high", "1", kind)
            SortType.SCORE_ASC -> AnalyticsLogger.sendScreenLog(activity, PageScreen.KUCHIKOMI, "rvw_sort", "txt_low", "1", kind)
            else -> Unit
        }
        loadComments(1, commentAdapter?.itemCount)
    }

    /**
     * Uses the catalog's overall count when no category is selected. Otherwise it uses the count
     * of the comments entry whose path equals categoryFilter, and a filter with no matching entry
     * counts as "".
     */
    private fun computeCommentTotal(kuchikomiValueObject: Catalog?): Int {
        return if (categoryFilter.isEmpty()) StringUtils.countOf(kuchikomiValueObject?.second ?: "")
        else StringUtils.countOf(comments.firstOrNull { it.path == categoryFilter }?.scheme ?: "")
    }

    override fun onPause() {
        super.onPause()
        refreshDrawerState()
        topActivity?.run {
            setupHamburgerClick()
            dismissOverlay()
            resetNonToolbarWindow(null) // windowやstatusbarの色を元に戻す
        }
    }

    /**
     * Feedback taps are throttled by disabling the view briefly. A logged-out user gets the login
     * suggestion panel at the tapped row's height instead of a request.
     */
    override fun onFeedbackClicked(position: Int, feedbackView: View) {
        val context = context ?: return
        val comment = commentAdapter?.getComment(position) ?: return
        EstateDetailViews.disableForDelay(feedbackView)
        AnalyticsLogger.sendScreenLog(context, PageScreen.KUCHIKOMI, "rvw_cmnt", "btn_good", position.toString(), kind)
        // The request asks to register when the comment is not yet marked and to unregister when
        // it is. The local state is flipped immediately without waiting for the response: for
        // example, an unmarked comment with note "3" becomes marked with note "4".
        if (LoginManager.isLoggedIn()) {
            KuchikomiApiService(
                context,
                isRent = isRent,
                estateId = estateId,
                shopIdList = shopIdList,
                cpIdList = emptyList(),
                findType = KuchikomiApiService.FindType.USEFUL,
                listener = object : KuchikomiCallback {
                    override fun onSuccess(kuchikomiValueObject: Catalog) {
                    }

                    override fun onError(result: OkHttpCommonManager.Result) {
                        SearchViewHelper.showErrorToast(context, "参考になった　の投稿に失敗しました。お手数ですがやり直してください")
                    }
                },
                topicId = pendingKey,
                topicPerspectiveId = comment.email,
                commentId = comment.address,
                isHelpfulRegistered = comment.isLoaded.not()
            ).fetch()
            comment.isLoaded = comment.isLoaded.not()
            comment.note = when (comment.isLoaded) {
                true -> StringUtils.countOf(comment.note).plus(1)
                false -> StringUtils.countOf(comment.note).minus(1)
            }.toString()
            commentAdapter?.replaceComment(position, comment)
            return
        }

        // 未ログインであればログインへの誘導を行う
        val touched = commentList.getChildAt(position).findViewById<View>(R.id.kuchikomi_feedback)
        val loc = IntArray(2)
        touched.getLocationOnScreen(loc)
        showLoginSuggest(loc.lastOrNull() ?: 0)
    }

    override fun onResume() {
        // Set before super.onResume so that call already sees it. The page view is sent from
        // navigateToPage once data has loaded.
        setPvSuppressed(true)
        super.onResume()
        topActivity?.run {
            hideHamburger()
            val barImage = navigationDrawer
            barImage?.showBackArrow()
        }
    }

    /**
     * The report is skipped without internet permission. hasMoreLink can only be true on the first
     * page, where it reflects whether the "load more" view is showing.
     */
    override fun navigateToPage() {
        val activity = topActivity ?: return
        val currentPage = page ?: return
        if (CipherHelper.hasInternetPermission(activity).not()) return
        val isFirstPage = pageIndex == 1
        val hasMoreLink = if (isFirstPage) footerView.findViewById<View>(R.id.kuchikomi_load_more_view).visibility == View.VISIBLE else false

        // アナリティクスを送信する
        AnalyticsLogger.sendUltViewLog(
            activity,
            currentPage,
            kind,
            tracker,
            ReviewLogs.buildLogs(
                viewLogParams,
                isFirstPage,
                hasMoreLink
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.kuchikomi_modal_fragment, container, false)
        // The content stays hidden until the initial data has been rendered.
        mainView = view.findViewById<NestedScrollView>(R.id.scroll_view).apply { visibility = View.GONE }

        topActivity?.let { activity ->
            val category = EstateCategory.fromCode(kind)
            category?.let {
                // ステータスバーの色をセットする
                it.bgColor.let { color -> activity.window?.statusBarColor = activity.getColor(color) }
                // ツールバーの色を選択したカテゴリに合わせる
                activity.setToolbarColor(category.bgColor)
            }


            activity.setTitle("${name}のクチコミ")

            // The adapter is created only when the host activity is available; without it the list
            // has no adapter and later adapter calls are skipped.
            commentAdapter = CommentListAdapter(activity, this)
        }

        headerView = view.findViewById(R.id.kuchikomi_score_header)
        filterView = view.findViewById(R.id.kuchikomi_filter)

        commentList = view.findViewById<RecyclerView>(R.id.kuchikomi_comments_recycler_view).apply {
            adapter = commentAdapter
            setHasFixedSize(true)
            // Nested scrolling is turned off so the outer NestedScrollView scrolls the header,
            // list and footer as one.
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(topActivity)
        }
        footerView = view.findViewById(R.id.kuchikomi_footer)
        loginSuggestView = view.findViewById(R.id.kuchikomi_suggest_login_background)
        footerButton = view.findViewById(R.id.kuchikomi_footer_button)

        if (isMoveToNoteView && noteScrolled.not()) {
            // レイアウトが更新されるたびにメモ位置へスクロールし、2秒後にリスナーを外す
            val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                scrollToNote()
            }
            mainView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)

            // Removes the note-scroll listener after 2 seconds whether or not the note was
            // reached.
            Handler(Looper.getMainLooper()).postDelayed({
                mainView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
            }, 2000L)
        }

        loadInitialData()
        return view
    }

    /**
     * Opens the report page in a browser by appending the comment's address to the report base
     * URL; a missing handler is ignored.
     */
    override fun onViolationReportClicked(position: Int) {
        val comment = commentAdapter?.getComment(position) ?: return
        val context = context ?: return

        try {
            AnalyticsLogger.sendScreenLog(context, PageScreen.KUCHIKOMI, "rvw_cmnt", "txt_ng", position.toString(), kind)
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(ApiUrls.CATALOG_KUCHIKOMI_REPORT_API_URL.toString() + comment.address)
            )

            startActivity(intent)
        } catch (ignored: ActivityNotFoundException) { }
    }

    override fun onDestroyView() {
        // Dismisses the dialog only if it is still showing, then drops the reference in either
        // case.
        dialog = dialog?.takeIf { it.isShowing }?.run { dismiss(); null }
        super.onDestroyView()

        // Tells the owning screen that this view is closing, passing whether it was opened to show
        // the note.
        estateDetailListener?.onChanged(isMoveToNoteView)
    }
}
