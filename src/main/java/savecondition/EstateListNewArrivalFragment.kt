/*
 * Shows the new-arrival listings for one saved search condition and handles paging, section
 * headers, the footer and view logging. newInstance stores the condition key and an optional
 * search date in the arguments, and onCreate reads them back. onViewCreated finds the condition,
 * builds the row renderer and wires the RecyclerView, and it also observes the view model's rows.
 * Each change to the rows refreshes the adapter, the header, the background and the impression
 * log. onResume starts the first fetch, and scrolling near the end requests the next page. The
 * retry and no-result dialogs share intentManager's isConsentGiven flag, so only one of them shows
 * at a time.
 */
package savecondition

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.customview.CustomViewSettingsLoader
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.list.AdapterFactory
import app.estate.list.EstateListItemRowNewArrivalLogger
import app.estate.list.EstateListRenderer
import app.estate.list.ItemActionListener
import app.estate.list.ListConfig
import app.estate.search.SaveConditionService
import app.estate.ui.PropertyItem
import app.estate.ui.buildCountLabel
import app.util2.EstateKindColors
import app.extensions.launchMain
import app.helpers.NewArrivalHelper
import app.listing2.ScoreBoard
import app.listing2.SearchCondition
import app.listing2.getConditionType
import app.tabs.ParentViewHolder
import app.tabs.ResearchLinkHelper
import app.tabs.SpacingItemDecoration
import app.tabs.ValueClamper
import app.tabs.layoutHeight
import app.tabs.layoutMarginBottom
import app.tabs.getLifecycleOwner
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.FavoriteHelper
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.customlog.ViewLogParamList
import app.search4.NoticeTexts
import java.util.Date
import java.util.LinkedHashMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.TopChildFragment
import savecondition.NewArrivalListViewModel.Row
import savecondition.NewArrivalListViewModel.RowType

/**
 * Sets page to NEW_ARRIVAL when the fragment is constructed, and relies on intentManager and
 * topActivity from the parent class for shared dialog and filter state.
 */
class EstateListNewArrivalFragment : TopChildFragment() {

    /**
     * 新着物件リスト画面の表示
     */
    companion object {
        /**
         * Argument key for the saved condition's unique key, read back in onCreate.
         */
        private const val ARGS_CONDITION_UNIQUE_KEY = "CONDITION_UNIQUE_KEY"
        /**
         * Argument key for the search date, stored as a yyyyMMdd string.
         */
        private const val ARGS_SEARCH_DATE = "SEARCH_DATE"
        /**
         * Item rows get view types above this value, and the spacing decoration uses it to tell
         * item rows from the small RowType ordinals.
         */
        private const val max_view_type = 999999

        /**
         * The condition object is set directly on the new instance, while the key and the date
         * also go into the arguments so onCreate can restore them.
         */
        fun newInstance(
            uniqueKey: String,
            searchConditionsValueObject: SearchCondition,
            searchDate: Date?
        ): EstateListNewArrivalFragment {
            return EstateListNewArrivalFragment().apply {
                this.conditionUniqueKey = uniqueKey
                this.savedSearchCondition = searchConditionsValueObject
                arguments = Bundle().apply {
                    putString(ARGS_CONDITION_UNIQUE_KEY, conditionUniqueKey)
                    searchDate?.let {
                        // A null date adds no SEARCH_DATE entry, so onCreate leaves searchDate
                        // null.
                        val searchDateStr = DateUtils.formatDate(it, "yyyyMMdd")
                        putString(ARGS_SEARCH_DATE, searchDateStr)
                    }
                }
            }
        }
    }

    // 変数_start
    private val clickLog = ViewLogParamList()

    /**
     * Only used by updateOptionsMenu, which adds the menu item when this is not blank.
     */
    private var pageUrl: String = ""

    // 保存条件のユニークキー
    private var conditionUniqueKey: String? = null

    // 検索条件の保存時間
    private var searchDate: Date? = null

    // 見出しの初回設定フラグ
    private var initialLoad = true

    // 保存条件
    private var savedSearchCondition: SearchCondition? = null

    // 新着物件リスト
    private lateinit var recyclerView: RecyclerView

    // 新着物件リストアダプター
    val adapter: RecyclerView.Adapter<ParentViewHolder> = object : RecyclerView.Adapter<ParentViewHolder>() {

        // override_start onCreateViewHolder
        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ParentViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // An item row's view type is a key in propertyItemByKey, so that check must come
            // before rowTypeOf, which only accepts RowType ordinals.
            val view = if (propertyItemByKey.containsKey(viewType)) {
                // Returns early: item views come from the renderer, not from a layout in this
                // adapter.
                return ParentViewHolder(estateItemRowBuilder.inflateItemView(parent), parent)
            } else {
                when (rowTypeOf(viewType)) {
                    RowType.Loading -> {
                        inflater.inflate(R.layout.saved_conditions_loading_row, parent, false)
                    }
                    RowType.ResearchLink -> {
                        ResearchLinkHelper.inflateResearchLink(inflater, parent)
                    }
                    RowType.FullLoading -> {
                        inflater.inflate(
                            R.layout.progress_loading_center_layout,
                            parent,
                            false
                        )
                    }
                    else -> {
                        // Any other row type gets an empty placeholder view.
                        View(topActivity!!) //defense
                    }
                }
            }
            return ParentViewHolder(view, parent)
        }
        // override_end

        // override_start onBindViewHolder
        override fun onBindViewHolder(holder: ParentViewHolder, position: Int) {
            // A missing row falls back to ordinal 0. Only ResearchLink and Item rows are bound
            // here.
            val type = rowTypeOf(getRow(position)?.type?.ordinal ?: 0)
            when (type) {
                RowType.ResearchLink -> {
                    // Shows the new-arrival count, and a tap on the link opens the search
                    // condition editor.
                    ResearchLinkHelper.bindResearchLink(
                        holder.itemView,
                        viewModel.newArrivalCount
                    ) {
                        openSearchConditionEditor()
                    }
                }
                RowType.Item -> {
                    val row = getRow(position) ?: return
                    val builder = estateItemRowBuilder
                    val condition = searchCondition
                    val item = row.data as PropertyItem
                    val view = holder.itemView
                    // Passes the row's per-type index so the renderer can place this item among
                    // the other item rows.
                    builder.getItemView(
                        condition,
                        item,
                        row.indexByType,
                        view,
                        holder.parentView,
                        true
                    )
                }
                else -> Unit
            }
        }
        // override_end

        // override_start getItemViewType
        override fun getItemViewType(position: Int): Int {
            // Item rows get a view type unique to their PropertyItem. Other rows use their RowType
            // ordinal, which onCreateViewHolder maps back with rowTypeOf.
            val row = getRow(position) ?: return 0
            return if (row.type == RowType.Item) {
                row.getRowIndex()
            } else {
                row.type.ordinal
            }
        }
        // override_end

        // override_start getItemCount
        override fun getItemCount(): Int {
            return rows().size
        }
        // override_end

        // 新着物件リストデータの取得 PRIVATE
        private fun rows(): List<Row> {
            // Reads the view model's current rows and treats a null value as an empty list, so the
            // count is 0 before the first load.
            return viewModel.rowsData.value ?: emptyList()
        }

        // 位置をもとに新着物件リストデータ取得 PRIVATE
        private fun getRow(position: Int): Row? {
            return rows().getOrNull(position)
        }

        fun rowTypeOf(viewType: Int): RowType {
            // Indexes RowType.values(), so it is only valid for ordinals and never for the keys
            // above max_view_type.
            return RowType.values()[viewType]
        }

        // 物件ごとに固有のビュータイプを割り当てる
        fun Row.getRowIndex(): Int {
            // Rows whose data is not a PropertyItem get 0. An item already in the map reuses its
            // key, so an item that is bound again keeps the same view type.
            val item = this.data as? PropertyItem ?: return 0
            val existingKeys = propertyItemByKey
                .filterValues { it.data == item }
                .keys
            return if (existingKeys.isNotEmpty()) {
                existingKeys.first()
            } else {
                // Keys are added in ascending order, so the last key in insertion order is the
                // largest one. The first item gets 1000000 and the next new item gets 1000001.
                val nextKey = (propertyItemByKey.keys.lastOrNull() ?: max_view_type) + 1
                propertyItemByKey[nextKey] = this
                nextKey
            }
        }

        // Maps each item view type to the row that first claimed it. It is insertion-ordered, so
        // getRowIndex can take the last key to find the next free number.
        private val propertyItemByKey: LinkedHashMap<Int, Row> = linkedMapOf()
    }

    // 行の下余白 PRIVATE
    private val itemDecoration = object : SpacingItemDecoration() {
        override fun getItemSpacing(viewType: Int): Insets {
            // Item view types are all above 999999, so this branch gives item rows a 20-unit
            // bottom gap. The Loading row gets 100 and every other row gets none.
            return if (viewType >= max_view_type) {
                Insets.of(0, 0, 0, 20)
            } else if (viewType == RowType.Loading.ordinal) {
                Insets.of(0, 0, 0, 100)
            } else {
                Insets.NONE
            }
        }
    }

    // 変数_end

    // object変数_start
    private var customViewSettingsLoader: CustomViewSettingsLoader? = null

    // 資産カテゴリ・絞り込み条件
    private lateinit var searchCondition: SearchCondition

    // リスト表示のデータ管理 PRIVATE
    private lateinit var estateItemRowBuilder: EstateListRenderer

    /**
     * Created lazily and scoped to this fragment. The factory calls requireContext, so the first
     * access must happen while the fragment is attached.
     */
    private val viewModel: NewArrivalListViewModel by lazy {
        ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val service = SaveConditionService(requireContext())
                return NewArrivalListViewModel(service) as T
            }
        })[NewArrivalListViewModel::class.java]
    }

    init {
        page = PageScreen.NEW_ARRIVAL
    }

    /**
     * Built in onViewCreated from the saved condition and passed to AdapterFactory.
     */
    private lateinit var estateListConfiguration: ListConfig

    // 各種見出し_start
    private var showDate = true
    private lateinit var sectionArea: View
    private lateinit var sectionNameLabel: TextView
    private lateinit var sectionCountLabel: TextView
    private lateinit var sectionDateLabel: TextView
    /**
     * Set by bindRowExtras when a rental search reports new arrivals but has no items. Once set,
     * it stops loadMoreIfNeeded from requesting more.
     */
    private var noRentalResults = false
    // 各種見出し_end

    // override_start FragmentOnResume
    override fun onResume() {
        super.onResume()
        // Asks for page position 1 with clearList true. requestNewArrival skips the fetch if items
        // are already loaded, so returning to the screen does not reload the list.
        requestNewArrival(1, true)
        updateOptionsMenu(false, viewModel.newArrivalCount)
    }
    // override_end onResume

    // override_start FragmentOnViewCreated
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Stops setup if the fragment has no host activity.
        val activity = topActivity ?: return

        // 保存条件が見つからなければ「データなし」ポップアップ
        val condition = viewModel.findSearchCondition(conditionUniqueKey)
        // An unknown key shows the no-result dialog and skips the rest of the setup, so the list
        // and header fields stay uninitialised.
        if (condition == null) {
            showNoResultDialog()
            return
        }
        searchCondition = condition
        // Falls back to an empty id, and navigateToPage then sends no page id.
        pageId = getConditionType(condition)?.type ?: ""

        // 各種見出し_start
        sectionArea = view.findViewById(R.id.section_area)
        sectionNameLabel = view.findViewById(R.id.section_name_label)
        sectionCountLabel = view.findViewById(R.id.section_count_label)
        sectionDateLabel = view.findViewById(R.id.section_date_label)
        // 各種見出し_end

        // 絞込み条件を読み込み
        customViewSettingsLoader = CustomViewSettingsLoader(activity, intentManager)

        // Replaces the shared search filter with the loaded custom settings, or with a new
        // ScoreBoard when loading yields null.
        intentManager?.searchFilter =
            customViewSettingsLoader?.load(activity, intentManager?.searchFilter) ?: ScoreBoard()

        // Must run after searchCondition is assigned, because it reads that lateinit field.
        val isCrossBuy = isCrossBuyEnabled()
        intentManager?.otherCriteria?.isCrossBuySearch = isCrossBuy

        // ListConfigurationを生成
        estateListConfiguration = ListConfig(PageScreen.SAVE_CONDITION).also {
            it.searchCondition = SearchKindType.fromCode(searchCondition.searchKind.code)
            it.articleKind = searchCondition.articleKind
            // Only a filter whose active flag is exactly true selects CUSTOM mode. A missing
            // filter or a null flag stays DEFAULT.
            it.mode = if (intentManager?.searchFilter?.active != true) ListConfig.DisplayMode.DEFAULT else ListConfig.DisplayMode.CUSTOM
            it.commutingTime = searchCondition.commutingTime
        }

        val rowLogger = EstateListItemRowNewArrivalLogger(activity)
        // The lambda reads the view model each time it is called, so the logger always sees the
        // current items, not a copy taken here.
        rowLogger.itemsProvider = { viewModel.getItems() }

        // EstateListItemRowBuilder インスタンスを生成
        estateItemRowBuilder = AdapterFactory.create(
            this,
            estateListConfiguration,
            FavoriteHelper.createAnimationCallback(activity, view),
            { adapter.notifyDataSetChanged() },
            rowLogger,
            object : ItemActionListener {
                // Any item action rebuilds the impression log from the current rows and resends
                // the view log, and it does nothing if no rows are loaded yet.
                override fun onItemAction(item: PropertyItem) {
                    val rows = viewModel.rowsData.value ?: return
                    trackEstateImpressions(rows)
                    navigateToPage()
                }
            },
            view.findViewById(R.id.group_footer)
        ) ?: return

        // Gives the renderer the request parameters built from the condition and the date restored
        // in onCreate.
        estateItemRowBuilder.updateSearchParams(viewModel.service.buildParamsFor(searchCondition, searchDate))

        // 一覧（上部）、フッター（下部）
        val groupFooterRootView = view.findViewById<View>(R.id.group_footer_root)

        // 新着物件リスト
        recyclerView = view.findViewById(R.id.recycler_view)

        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.addItemDecoration(itemDecoration)

        recyclerView.setOnScrollChangeListener { _: View?, _: Int, _: Int, _: Int, oldScrollY: Int ->
            // 物件一覧をスクロール
            // フッタービュー_start
            val footerHeight = groupFooterRootView.layoutHeight
            // Works out the footer's next bottom margin from its height, zero and the previous
            // scroll offset, starting from the current margin.
            val nextMargin = ValueClamper.advance(footerHeight, 0, oldScrollY) {
                groupFooterRootView.layoutMarginBottom
            }
            groupFooterRootView.layoutMarginBottom = nextMargin.toInt()
            // フッタービュー_end
            // 見出し_start
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                ?: return@setOnScrollChangeListener

            // visibleItems is a span, not a count. With positions 10 to 17 on screen it is 7.
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
            val visibleItems = layoutManager.findLastVisibleItemPosition() - firstVisibleItem
            val totalItem = adapter.itemCount

            // firstVisibleItemPositionに応じた見出し設定
            val rows = viewModel.getItems()
            // The adapter position is used as an index into the item list. If that index has no
            // item, the listener returns before the load-more check.
            val item = rows.getOrNull(firstVisibleItem) ?: return@setOnScrollChangeListener
            estateItemRowBuilder.bindSectionHeader(
                item, sectionNameLabel, sectionCountLabel, sectionDateLabel,
                showDate, intentManager
            )
            // 見出し_end
            if (totalItem <= visibleItems + firstVisibleItem + 5) {
                loadMoreIfNeeded()
            }
        }

        // 見出し：資産カテゴリ色設定
        val sectionAreaView = view.findViewById<View>(R.id.section_area)
        // Uses the category's header colour, or white when the fragment has no context.
        val bgColor = context?.let {
            EstateKindColors.headerBackgroundColor(it, EstateCategory.findByType(searchCondition.articleKind.code))
        } ?: Color.WHITE
        sectionAreaView.setBackgroundColor(bgColor)

        // ViewModelから物件データを受け取る
        getLifecycleOwner(this)?.let { lifecycleOwner ->
            viewModel.rowsData.observe(lifecycleOwner) { rowsData: List<Row>? ->

                bindRowExtras(viewModel.getItems())

                updateListBackground(rowsData)

                if (viewModel.getItems().isNotEmpty()) {
                    // The content group and the list are only made visible here, and only once
                    // there are items to show.
                    view.findViewById<View>(R.id.group_contents)?.visibility = View.VISIBLE
                    recyclerView.visibility = View.VISIBLE
                }

                adapter.notifyDataSetChanged()

                // 見出し：初回設定
                if (initialLoad && viewModel.getItems().isNotEmpty()) {
                    initialLoad = false

                    val firstItem = viewModel.getItems()[0]
                    estateItemRowBuilder.bindSectionHeader(
                        firstItem, sectionNameLabel, sectionCountLabel, sectionDateLabel,
                        showDate, intentManager
                    )
                }

                // ULTログ収集
                trackEstateImpressions(rowsData!!)

                // ビューログ送信
                navigateToPage()
            }
        }

        // 下部タブ_start
        SearchViewHelper.setupBottomTabs(activity, view, page, R.id.bottom_tab_saved, 500L)
        // 下部タブ_end

        estateItemRowBuilder.setupRequestButton(view, this)

        // Called last, after the request button is set up.
        estateItemRowBuilder.updateButtonGroupVisibility()
    }
    // override_end FragmentOnViewCreated

    // override_start navigateToPage
    override fun navigateToPage() {
        val activity = topActivity ?: return
        val page_name = page ?: return
        val customSchema = AnalyticsLogger.toCustomLogMaps(clickLog)

        // Sends the collected click-log entries with the page, and sends no page id when pageId is
        // null or empty.
        AnalyticsLogger.sendUltViewLog(
            activity, page_name,
            if (pageId != null && pageId!!.isNotEmpty()) pageId else null, tracker, customSchema
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            conditionUniqueKey = args.getString(ARGS_CONDITION_UNIQUE_KEY)
            val searchDateStr = args.getString(ARGS_SEARCH_DATE)
            if (searchDateStr != null) {
                // Parses the same yyyyMMdd format that newInstance wrote.
                searchDate = DateUtils.parseDate(searchDateStr, "yyyyMMdd")
            }
        }
    }
    // override_end

    // override_start onCreateView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Marks this condition's new arrivals as read when the view is created.
        NewArrivalHelper.markReadNewArrival(topActivity, savedSearchCondition)
        return inflater.inflate(
            R.layout.fragment_estate_list_new_arrival, container,
            false
        )
    }
    // override_end onCreateView

    // 表示中のダイアログを消す
    override fun onDestroyView() {
        // Closes both dialogs that intentManager holds, so that neither one outlives this view.
        intentManager?.progressDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        intentManager?.searchDialog?.let {
            if (it.isShowing) {
                it.dismiss()
            }
        }
        super.onDestroyView()
    }

    // 一覧末尾まで到達時の追加読み込み判定 PRIVATE
    private fun loadMoreIfNeeded() {
        // Skips the request while a request is in flight or after a rental search came back empty.
        if (viewModel.requesting || noRentalResults) return

        if (viewModel.isLoading) {
            // Positions start at 1, so with 20 items loaded the next request starts at 21.
            requestNewArrival(viewModel.getItems().size + 1, false)
        }
    }

    // 検索条件編集へ遷移 PRIVATE
    private fun openSearchConditionEditor() {
        //ULTログ：リサーチ
        AnalyticsLogger.sendScreenLog(context, page, "btn", "search", "0")
        // The screen log is sent even when no activity is available to open the editor.
        val activity = topActivity ?: return
        SaveConditionsV2Fragment.open(activity, searchCondition)
    }

    // 新着物件を取得 PRIVATE
    private fun requestNewArrival(position: Int, clearList: Boolean) {
        // Without a condition key there is nothing to request, so no dialog is shown either.
        if (conditionUniqueKey == null) {
            return
        }
        launchMain {
            // With clearList, the call is only an initial load and is skipped once items exist.
            // This check runs inside the coroutine, when it actually starts.
            if (clearList && viewModel.getItems().isNotEmpty()) return@launchMain
            // The failure callbacks may run off the main thread, so each one relaunches on main
            // before showing its dialog. A retry reuses the same position and clearList.
            viewModel.requestNewArrival(
                savedSearchCondition, position, searchDate,
                // ネットワークエラー時
                { launchMain { showRetryDialog(position, clearList) } },
                { launchMain { showNoResultDialog() } }
            )
        }
    }

    // リトライダイアログ表示 PRIVATE
    private fun showRetryDialog(position: Int, clearList: Boolean) {
        // isConsentGiven acts as a shared "dialog showing" flag. If it is already set, or the
        // fragment is detached, no second dialog is shown.
        if ((intentManager?.isConsentGiven ?: false) || context == null) {
            return
        }

        // Set before building the dialog, so that callbacks arriving close together do not both
        // get past the check above.
        intentManager?.isConsentGiven = true
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(NoticeTexts.networkRetry)

        // Clears the flag, then repeats the same request.
        builder.setPositiveButton("再試行") { _: DialogInterface?, _: Int ->
            intentManager?.isConsentGiven = false
            requestNewArrival(position, clearList)
        }

        builder.setNegativeButton("キャンセル") { _: DialogInterface?, _: Int ->
            intentManager?.isConsentGiven = false

            val itemListViewContacts = view?.findViewById<View>(R.id.group_contents)
            // After a cancelled initial load the list area is hidden. After a cancelled page load
            // it stays visible with the rows already loaded.
            itemListViewContacts?.visibility = if (clearList) View.GONE else View.VISIBLE

            recyclerView.visibility = if (clearList) View.GONE else View.VISIBLE
        }

        // The dialog cannot be dismissed without a button, so one of the two handlers always
        // clears the flag.
        builder.setCancelable(false)

        try {
            // Shows the dialog directly on the main thread and posts it to the main looper
            // otherwise.
            if (intentManager?.isMainThread ?: false) {
                intentManager?.searchDialog = builder.create()
                intentManager?.searchDialog?.show()
                intentManager?.isConsentGiven = true
            } else {
                Handler(Looper.getMainLooper()).post {
                    try {
                        intentManager?.searchDialog = builder.create()
                        intentManager?.searchDialog?.show()
                        intentManager?.isConsentGiven = true
                    } catch (ignored: WindowManager.BadTokenException) {
                        intentManager?.isConsentGiven = false
                    }
                }
            }
        } catch (ignored: WindowManager.BadTokenException) {
            // If the window token is gone, the flag is cleared so that later dialogs can still
            // appear.
            intentManager?.isConsentGiven = false
        }
    }

    // ULTログ設定 PRIVATE
    private fun trackEstateImpressions(estateItems: List<Row>) {
        // Rebuilt from scratch on each call, so entries never pile up across updates.
        clickLog.clear()

        // A running index over every logged sub-item across all rows, not a per-row index.
        var i = 0
        for (rowListContent in estateItems) {
            when (rowListContent.type) {
                RowType.Item -> {
                    // An Item row whose data is not a PropertyItem ends the whole pass, so later
                    // rows add nothing.
                    val item = rowListContent.data as? PropertyItem
                        ?: return
                    run {
                        // An unpublished item with more than two sub-items logs only two. For
                        // example, five sub-items log indexes i and i+1, then one "more" entry
                        // below.
                        val size = if (item.items.size > 2 && !item.isPublished) 2 else item.items.size
                        for (j in 0 until size) {
                            val indexStr = i.toString()
                            val articleKind = intentManager?.articleKind
                            if (articleKind != null) {
                                val code = articleKind.code
                                if (code != null) {
                                    // Maps the shared article kind to its check label. Codes
                                    // outside these six categories still add an entry.
                                    val value = when (code) {
                                        EstateCategory.USED_HOUSE.type -> "check_used_house"
                                        EstateCategory.NEW_HOUSE.type -> "check_new_house"
                                        EstateCategory.NEW_APARTMENT.type -> "check_new_apartment"
                                        EstateCategory.USED_APARTMENT.type -> "check_used_apartment"
                                        EstateCategory.LAND.type -> "check_land"
                                        EstateCategory.RENTAL.type -> "check_rent"
                                        else -> ""
                                    }

                                    clickLog.add("estlist", value, "0")
                                }
                            }

                            clickLog.add("estlist", "cost", indexStr)

                            if (item.isNewApartmentAvailable) {
                                clickLog.add("estlist", "hp_link", indexStr)
                            }

                            if (item.isPlaceholderImage) {
                                clickLog.add("estlist", "artimg", indexStr)
                            }

                            clickLog.add("estlist", "favreg", indexStr)

                            i++
                        }
                    }

                    // Matches the cap above, so "more" is logged only when sub-items were left
                    // out.
                    if (!item.isPublished && item.items.size > 2) {
                        clickLog.add("estlist", "more", "0")
                    }
                }

                else -> {}
            }
        }
    }

    private fun bindRowExtras(items: List<PropertyItem>) {
        // A rental search that reports new arrivals but has no items sets the flag that blocks
        // further paging.
        if (StringUtils.isEqual(intentManager?.articleKind?.code, EstateCategory.RENTAL.type)
            && viewModel.newArrivalCount > 0
            && items.isEmpty()
        ) {
            noRentalResults = true
        }

        // Each item's label is computed with the full item list, the condition's article kind and
        // the new-arrival count.
        items.forEach { item ->
            val ratingText = item.buildCountLabel(items, searchCondition.articleKind, viewModel.newArrivalCount)
            item.ratingText = ratingText
        }
    }

    // 物件行があれば一覧の背景色を切り替える PRIVATE
    private fun updateListBackground(rows: List<Row>?) {
        val activity = topActivity ?: return
        // A null row list counts as having no items, so the list gets the white background.
        val hasItems = rows?.any {
            it.type == RowType.Item || it.type == RowType.FullLoading
        }
        val color = if (hasItems == true) {
            ContextCompat.getColor(activity, R.color.details_list_bg_color)
        } else {
            ContextCompat.getColor(activity, R.color.white)
        }
        recyclerView.setBackgroundColor(color)
    }

    // オプションメニュー PRIVATE
    private fun updateOptionsMenu(isRefresh: Boolean, count: Int) {
        val activity = topActivity ?: return

        // A refresh only invalidates the menu. Otherwise the menu item is added only when the
        // count is nonzero and a page URL exists.
        if (isRefresh) {
            activity.invalidateOptionsMenu()
        } else if (count != 0 && pageUrl.isNotBlank()) {
            activity.setMenuItemOne(pageUrl, null, null, null)
            activity.invalidateOptionsMenu()
        }
    }

    // 横断検索設定 PRIVATE
    private fun isCrossBuyEnabled(): Boolean {
        // Reads the flag from the saved condition, so searchCondition must already be assigned.
        return searchCondition.otherCriteria.isCrossBuySearch
    }

    // 「データなし」ポップアップ PRIVATE
    private fun showNoResultDialog() {
        // Check if dialog was already shown
        if ((intentManager?.isConsentGiven ?: false) || context == null) {
            return
        }

        intentManager?.isConsentGiven = true // Set flag to true

        val builder = AlertDialog.Builder(requireContext())
        // Shares the isConsentGiven guard with showRetryDialog, so the retry and no-result dialogs
        // never stack.
        builder.setMessage("申し訳ございません。\n物件が見つかりませんでした。")

        builder.setPositiveButton("戻る") { _, _ ->
            intentManager?.isConsentGiven = false

            // 戻る（バックスタックから削除）
            val fragmentManager = requireActivity().supportFragmentManager
            // Pops to the first back stack entry inclusive, which clears the whole back stack.
            // With an empty back stack, the button only closes the dialog.
            if (fragmentManager.backStackEntryCount > 0) {
                val entry = fragmentManager.getBackStackEntryAt(0)
                fragmentManager.popBackStack(
                    entry.id,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE
                )
            }
        }
        builder.setCancelable(false)

        try {
            if (intentManager?.isMainThread ?: false) {
                // Kept in the progressDialog slot so that onDestroyView can dismiss it.
                intentManager?.progressDialog = builder.create()
                intentManager?.progressDialog?.show()
                intentManager?.isConsentGiven = true
            } else {
                Handler(Looper.getMainLooper()).post {
                    try {
                        intentManager?.progressDialog = builder.create()
                        intentManager?.progressDialog?.show()
                        intentManager?.isConsentGiven = true
                    } catch (e: WindowManager.BadTokenException) {
                        intentManager?.isConsentGiven = false
                    }
                }
            }
        } catch (e: WindowManager.BadTokenException) {
            // Clears the flag when the window token is invalid, the same as in showRetryDialog.
            intentManager?.isConsentGiven = false
        }
    }
    // objectEnd
}
