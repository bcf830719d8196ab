/*
 * Shows the user's saved properties as one list grouped by estate category, and lets the user
 * open, delete, sort, share or check items for a bulk inquiry, and re-sync them after login.
 * onCreateView builds the login listener, then loadItems creates the adapter. For a logged-out
 * user, loadItems reads keys from the local project store and hands them to ListEntityMerger,
 * whose success path runs applyHistories on a background coroutine. The main-thread half of
 * applyHistories then calls groupItems, which fills the adapter with a TITLE header row before
 * each non-empty category. Two lists must stay in step: adapter.estateList holds headers plus
 * items, while intentManager.bookmarks holds items only, and every add, remove or sort touches
 * both. Checked rows live in adapter.bookmarkMap keyed by item name, per-category totals live in
 * kindCounts, and most view methods return early once onDestroyView has nulled rootView and
 * listView.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import app.estate.ui.BookmarkListAdapter
import app.estate.ui.PropertyItem
import app.estate.ui.SortListAdapter
import app.search3.FavoriteSync
import app.search3.ListEntityMerger
import app.search3.ListingApiService
import app.search4.AppConfig
import app.endpoints.AuthRequestCode
import app.endpoints.ContentType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.ListType
import app.endpoints.PageScreen
import app.endpoints.RowKind
import app.customlog.ViewLogParamList
import app.search.ApiItem
import app.search.Favorite
import app.extensions.ResourceUtils
import app.extensions.launchDefault
import app.extensions.launchMain
import app.dialog.AvailableAreaDialogFragment
import app.telvavia.PagedFragment
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.views.widget.IconTextView
import jp.co.weltalin.android.realestate.views.widget.SelectKindDataRequestLayout
import listeners.OverlayController
import org.json.JSONException
import org.json.JSONObject
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.EstateShare
import app.util2.FavoriteHelper
import app.util2.CityCodeConverter
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import java.util.Locale

/**
 * Also registered with its own ListView as the scroll and item-click listener in onCreateView;
 * both scroll callbacks are empty, so only item clicks have an effect.
 */
class BookmarkListFragment
    : PagedFragment()
    , AbsListView.OnScrollListener
    , AdapterView.OnItemClickListener {

    // Set in onCreateView and nulled in onDestroyView; helpers that touch views return early while
    // it is null.
    private var rootView: View? = null
    // Kept across onDestroyView, so a re-created view reuses the same rows; onResume sets it to
    // null to force loadItems to rebuild when the user changes.
    internal var adapter: BookmarkListAdapter? = null
    private var listView: ListView? = null
    private var listDialog: AlertDialog? = null
    private var deleteDialog: AlertDialog? = null
    // User id captured when the adapter is first built; onResume compares it with the current id
    // to decide between a full reload and a count refresh.
    private var savedUserId: String? = null
    // 40dp converted to pixels and rounded half up, for example density 3.0 gives 120.5, stored as
    // 120.
    private var thumbnailSize: Int = 0
    // First visible row to restore, with savedOffsetY as that row's top in pixels; restoreScroll
    // consumes it once and resets it to INVALID_POSITION.
    private var savedPosition: Int = AbsListView.INVALID_POSITION
    private var savedOffsetY: Int = 0
    private var reloading: Boolean = false
    // Category code of the last toggled section checkbox; requestCheckedItems reads it and then
    // clears it to "", and refreshAfterLogin only continues a request while it is non-empty.
    private var pendingKind: String? = null
    private var selectKindLayout: SelectKindDataRequestLayout? = null
    private var maxCheckDialog: AlertDialog? = null
    // Stops a second delete dialog from opening while one is up; cleared by either dialog's
    // dismiss listener or right after a one-tap delete.
    private var deleteInProgress: Boolean = false
    // Starting state of the "delete all" checkbox in the delete dialog; each tap flips it, so the
    // last choice carries over to the next dialog in this fragment.
    private var keepOverlapChecked: Boolean = true
    // True from onCreateView until onDestroyView; showEmptyState, showContent and sortBy change
    // nothing while it is false.
    private var isVisibleTab: Boolean = false
    private var initialized: Boolean = false
    internal var sortDialog: AlertDialog? = null
    private var loadingDialog: AlertDialog? = null
    private var progressDialog: AlertDialog? = null
    private var toast: Toast? = null
    // Index of the sort option last picked, passed to SortListAdapter to mark the current choice;
    // sortOrder is only set after a sort really ran and drives the toolbar label instead.
    private var sortKey: String = "0"
    private var sortOrder: String = ""
    private val viewModel = ViewLogParamList()
    // The same map instance is handed to BookmarkListAdapter, and groupItems clears and refills
    // that instance rather than replacing it, so the adapter keeps seeing current counts.
    private var kindCounts: MutableMap<EstateCategory, Int>? = LinkedHashMap()
    private var scrollPosition: Int = 0
    // Whether the contact bar is already shown, so updateButtonBar only runs the fade animation
    // when the selection state flips.
    private var hasButtonBar: Boolean = false
    private var loginListener: OverlayController? = null
    // Condition JSON that onCreateView applies to the activity; set through setPendingJson before
    // the view is created.
    private var pendingJson: JSONObject? = null

    // Click handlers are kept as fields so the same instances can be given both to views in
    // onCreateView and to toolbar menu items.
    private val contactClick = View.OnClickListener { view ->
        requestSelected(view)
    }

    private val okClick = View.OnClickListener { view ->
        submitSelectKind(view)
    }

    private val cancelClick = View.OnClickListener { view ->
        hideSelectKind(view)
    }

    private val shareClick = View.OnClickListener { view ->
        shareSelected(view)
    }

    private val sortClick = View.OnClickListener { view ->
        showSortDialog(view)
    }

    init {
        // Page identity used by the analytics calls; onCreateView and onResume assign it again.
        page = PageScreen.BOOKMARK_LIST
    }

    private val syncClick = View.OnClickListener { view ->
        syncFavorites(view)
    }

    private val loginClick = View.OnClickListener { view ->
        onLoginClick(view)
    }

    // Builds or reuses the list adapter. On first use it starts from an empty list in
    // favorite-list mode and, only for a logged-out user, loads from the local store. When the
    // store is empty, the early return skips the assignment at the end, so adapter stays null. For
    // a logged-in user no fetch starts here, and rows arrive later through the login listener's
    // sync. With an existing adapter it only re-syncs intentManager.bookmarks with the adapter's
    // rows.
    private fun loadItems() {
        val activity = topActivity ?: return
        var currentAdapter = adapter
        if (currentAdapter == null) {
            savedUserId = intentManager?.userId
            intentManager?.bookmarks?.clear()
            currentAdapter = BookmarkListAdapter(activity, self(), kindCounts)
            currentAdapter.estateList = ArrayList()
            currentAdapter.setMode(ListType.FAVORITE_LIST.code)
            if (!activity.isLoggedInFlag) {
                val db = dataManager ?: return
                val table = db.projectStore
                val keys = table.all
                if (keys.isEmpty()) {
                    dismissLoading()
                    activity.nonToolbarWindow = false
                    showEmptyState()
                    return
                }
                // The two trailing null arguments are passed as-is. Success moves the history
                // lookup off the main thread, while failure posts its view work to the main
                // looper.
                val merger = ListEntityMerger(activity, object : ListEntityMerger.Callback {
                    override fun onSuccess(items: List<PropertyItem>) {
                        launchDefault {
                            applyHistories(items)
                        }
                    }

                    override fun onFailure() {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post {
                            activity.nonToolbarWindow = false
                            dismissLoading()
                            val retryView = rootView?.findViewById<ImageView>(R.id.retry_button)
                            retryView?.visibility = View.VISIBLE
                            // Retry hides itself and calls the login listener with request code 0,
                            // which that listener treats as an unconditional resync.
                            retryView?.setOnClickListener {
                                retryView.visibility = View.GONE
                                getLoginListener()?.onActivityResult(0)
                            }
                        }
                    }
                }, null, null)
                // The dialog is shown before the request starts, so that dismissLoading in either
                // callback has a dialog to close.
                showLoadingDialog()
                merger.refreshList(keys)
            }
        } else {
            val estates = currentAdapter.estateList
            when {
                // Header rows are filtered out by rowKind, so bookmarks only ever receives ITEM
                // rows.
                estates != null && estates.isNotEmpty() -> {
                    intentManager?.bookmarks?.clear()
                    intentManager?.bookmarks?.addAll(estates.filter { it.rowKind === RowKind.ITEM })
                }
                // A logged-in user with no rows keeps the current bookmarks and gets no empty
                // state here.
                activity.isLoggedInFlag -> {
                }
                else -> {
                    intentManager?.bookmarks?.clear()
                    showEmptyState()
                }
            }
        }
        adapter = currentAdapter
        listView?.adapter = currentAdapter
    }

    // Menu items are reset even when the tab is not visible. The placeholder is only made visible
    // from a one-shot global layout listener, after the top margin has been applied, and that
    // listener removes itself after its first run.
    private fun showEmptyState() {
        val activity = topActivity
        activity?.resetMenuItems()
        val root = rootView ?: return
        if (!isVisibleTab) {
            return
        }
        val contents = root.findViewById<View>(R.id.group_contents)
        contents.visibility = View.GONE
        val nothing = root.findViewById<View>(R.id.nothing)
        nothing.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener can fire after the fragment is detached, and resources needs a
                // context, so it stops early then.
                context ?: return
                val topMargin = resources.getDimension(R.dimen.favorite_tab_button_to_content_spacing).toInt()
                val params = nothing.layoutParams
                if (params is ViewGroup.MarginLayoutParams) {
                    params.setMargins(params.leftMargin, topMargin, params.rightMargin, params.bottomMargin)
                }
                nothing.layoutParams = params
                nothing.visibility = View.VISIBLE
                nothing.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        val imageView = root.findViewById<ImageView>(R.id.nothingMainImage)
        imageView.setImageResource(R.drawable.img_bookmark_list_nothing)
        val searchButton = nothing.findViewById<View>(R.id.search_from_favorite_button)
        searchButton.setOnClickListener { openSearch(it) }
    }

    // Pops back to the first back-stack entry inclusively, which leaves the screen that sits under
    // every stacked fragment; with an empty back stack only the click is logged.
    private fun openSearch(view: View) {
        AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "zero", "search", "0", null)
        val fm = activity?.supportFragmentManager
        if (fm != null && fm.backStackEntryCount > 0) {
            val entry = fm.getBackStackEntryAt(0)
            fm.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    // Works on waitDialog from PagedFragment and only dismisses it when it is showing; showDialog
    // is the mirror that shows it only when it is hidden.
    fun hideDialog() {
        val dialog = waitDialog
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

    fun showDialog() {
        val dialog = waitDialog
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
        }
    }

    fun showContent() {
        val root = rootView ?: return
        if (!isVisibleTab) return
        val contents = root.findViewById<View>(R.id.group_contents)
        contents.visibility = View.VISIBLE
        val nothing = root.findViewById<View>(R.id.nothing)
        nothing.visibility = View.GONE
    }

    // Rebuilds the toolbar from scratch: the sort button is added only when the list has rows,
    // while the login or sync button and the page title are always set.
    fun updateToolbar(activity: TopActivity?) {
        activity ?: return
        activity.resetMenuItems()
        val hasItems = adapter?.estateList?.isNotEmpty() == true
        if (hasItems) {
            updateSortLabel(activity)
        }
        setupLoginButton()
        activity.title = activity.getString(PageScreen.BOOKMARK_LIST.textId)
        activity.invalidateOptionsMenu()
    }

    // Passing "" clears the whole selection map and hands an empty kind to the adapter's checkbox
    // update.
    private fun clearSelection(view: View) {
        clearChecked("")
    }

    // Consumes only the release of the back key, and only while the kind-selection panel is
    // showing, by hiding that panel. Any other key or state returns false, so the back key reaches
    // the activity as usual.
    private fun handleBackKey(
        layout: SelectKindDataRequestLayout,
        view: View,
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK
            && event.action == KeyEvent.ACTION_UP
            && layout.visibility == LinearLayout.VISIBLE) {
            layout.visibility = LinearLayout.GONE
            true
        } else {
            false
        }
    }

    // External-link items open their URL instead of a detail screen. For other items, nothing
    // happens when FragmentNavigator.tryLock() returns true. The item is marked read before the
    // detail fragment replaces the container and is added to the back stack.
    fun openItem(item: PropertyItem) {
        val activity = topActivity ?: return
        val ctx = context ?: return
        if (item.isExternalLink) {
            AvailableAreaDialogFragment.openUrl(activity, item.externalUrl)
            return
        }
        if (FragmentNavigator.tryLock()) {
            return
        }
        activity.setTitleAndColor(item.kind, item.title)
        val fm = activity.supportFragmentManager
        val ft = fm.beginTransaction()
        val estateType = item.kind ?: ""
        val title = item.title ?: ""
        item.read = true
        val typeResult = EstateType.fromCode(estateType)
        var primaryId = item.name ?: ""
        var secondaryId = item.parentId ?: ""
        // A rental property with no room list or a single room opens by roomPropertyId for both
        // ids. For example roomIds ["r1"] opens by roomPropertyId, while roomIds ["r1","r2"] keeps
        // name and parentId.
        if (typeResult === EstateType.RENTAL && item.contentType == ContentType.PROPERTY
            && (ConditionJsonParser.isNullOrEmptyList(item.roomIds) || item.roomIds.size <= 1)) {
            primaryId = item.roomPropertyId ?: ""
            secondaryId = item.roomPropertyId ?: ""
        }
        val frag = EstateDetailFragment4.newInstance(
            primaryId,
            secondaryId,
            estateType,
            title,
            true
        )
        val replaced = ft.replace(R.id.container, frag)
        replaced.addToBackStack(null)
        activity.getPendingFragmentManager().commitTransaction(replaced)
    }

    // Dismiss listener for the single-item delete dialog; clearing the flag lets the next delete
    // tap open a dialog again.
    private fun onDeleteDialogDismiss(di: DialogInterface) {
        deleteInProgress = false
    }

    // The one-tap preference is only ever written as true here, so once it is set, later deletes
    // of these items in onItemClick skip the dialog. The item is removed with persistence (true)
    // before the dialog closes.
    private fun confirmDeleteWithAlert(
        box: CheckBox,
        context: Context,
        b3: PropertyItem,
        view: View,
    ) {
        if (box.isChecked) {
            AppPrefs.setBookmarkOneTapDelete(context, box.isChecked)
        }
        removeItem(b3, true)
        deleteDialog?.dismiss()
    }

    private fun dismissDeleteDialog(view: View) {
        deleteDialog?.dismiss()
    }

    // Logs "1" when the no-alert box becomes checked and "2" when it is cleared. While it is
    // checked, the cancel button loses its click handler and its label turns the darker gray, and
    // clearing the box restores a handler that dismisses the dialog.
    private fun toggleNoAlert(
        box: CheckBox,
        topActivity: TopActivity,
        layout: LinearLayout,
        view: TextView,
        view1: View,
    ) {
        val code = if (box.isChecked) "1" else "2"
        AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "estlist", "no_alert", code, null)
        if (box.isChecked) {
            layout.setOnClickListener(null)
            view.setTextColor(ContextCompat.getColor(topActivity,
                R.color.details_favorite_checkbox_gray2_color))
        } else {
            layout.setOnClickListener { view2 -> dismissDeleteDialogClick(view2) }
            view.setTextColor(ContextCompat.getColor(topActivity,
                R.color.details_favorite_checkbox_gray_color))
        }
    }

    private fun dismissDeleteDialogClick(view: View) {
        deleteDialog?.dismiss()
    }

    // Flips the remembered state, so the next delete dialog opens with the checkbox as the user
    // last left it.
    private fun toggleOverCheck(view: View) {
        keepOverlapChecked = keepOverlapChecked.not()
    }

    private fun onDeleteOverDismiss(di: DialogInterface) {
        deleteInProgress = false
    }

    // When the checkbox is ticked, every row whose isEnabledState is true is removed, not just the
    // tapped one; otherwise only this item is removed and persisted.
    private fun confirmDelete(box: CheckBox, b3: PropertyItem, view: View) {
        if (box.isChecked) {
            deleteAllEnded()
        } else {
            removeItem(b3, true)
        }
        deleteDialog?.dismiss()
    }

    private fun cancelDelete(view: View) {
        deleteDialog?.dismiss()
    }

    // A null map does nothing. The same `seen` map instance is handed to both InquiryUrlBuilder
    // and DataRequestFragment.
    private fun sendRequest(selected: Map<String, PropertyItem>?) {
        val activity = topActivity ?: return
        val seen: MutableMap<String, MutableSet<String>> = HashMap()
        if (selected != null) {
            val inquiry = InquiryUrlBuilder.buildListUrl(activity, selected, seen)
            FragmentNavigator.replaceFragment(activity, DataRequestFragment.create(seen, inquiry), null, true)
        }
    }

    // Does nothing to the list until it has laid out at least one child. The saved position is
    // applied once and then invalidated, so later layouts do not jump back. The wait dialog is
    // hidden in every case.
    private fun restoreScroll() {
        val listView = this.listView
        if (listView != null && listView.childCount > 0 && listView.getChildAt(0) != null) {
            val position = savedPosition
            if (position >= 0) {
                listView.setSelectionFromTop(position, savedOffsetY)
                savedPosition = AbsListView.INVALID_POSITION
            }
        }
        hideDialog()
    }

    // Captures the current position first. If the list has no children, no keys are written, and
    // onCreateView then falls back to INVALID_POSITION and an offset of 0.
    private fun saveScroll(state: Bundle?): Bundle? {
        if (rememberPosition()) {
            state?.putInt("Position", savedPosition)
            state?.putInt("OffsetY", savedOffsetY)
        }
        return state
    }

    private fun hideSelectKind(view: View) {
        selectKindLayout?.visibility = LinearLayout.GONE
    }

    // Sends the items the panel reports as selected, then hides the panel.
    private fun submitSelectKind(view: View) {
        val layout = selectKindLayout ?: return
        sendRequest(layout.getSelectItemMap())
        layout.visibility = View.GONE
    }

    // Runs on a background coroutine from the merger callback. View counts come only from history
    // rows with a non-null, non-zero viewTime, while area and city names come from an unfiltered
    // read of the same store, matched where item name equals estateId. The main-thread half clears
    // both lists before grouping, so a repeated call does not duplicate rows. Null or empty input
    // shows the empty state instead.
    internal fun applyHistories(items: List<PropertyItem>?) {
        val activity = topActivity ?: return
        val dbResults = ResourceUtils.getDetailHistoryStore(activity) ?: return
        val histories = dbResults.findAll()
            .filter { it.viewTime != null && it.viewTime != 0 }
            .toCollection(ArrayList())
        val favorites = ResourceUtils.getDetailHistoryStore(activity)?.findAll()
        if (items != null) {
            for (item in items) {
                item.historyCount = countHistory(item, histories)
                if (favorites != null) {
                    val favorite = favorites.firstOrNull { item.name == it.estateId }
                    if (favorite != null) {
                        item.areaName = favorite.areaName ?: ""
                        item.cityName = favorite.cityName ?: ""
                        CityCodeConverter.instance.normalizeEstateLabel(item)
                    }
                }
            }
        }
        launchMain {
            adapter?.estateList?.clear()
            intentManager?.bookmarks?.clear()
            if (items.isNullOrEmpty()) {
                dismissLoading()
                activity.nonToolbarWindow = false
                showEmptyState()
                return@launchMain
            }
            // Grouping has to fill the adapter before the content is shown and notified.
            // restoreScroll runs last so the saved position can land on rows that now exist.
            groupItems(items, true)
            showContent()
            adapter?.notifyDataSetChanged()
            updateSortLabel(activity)
            loadPropertyAds()
            dismissLoading()
            activity.nonToolbarWindow = false
            restoreScroll()
        }
    }

    // Inflates a fresh button on every call and labels it from sortOrder: codes "0" to "4" pick a
    // sort name, and any other value, including the "" set after login, shows the generic label.
    private fun updateSortLabel(activity: TopActivity?) {
        val view = activity?.layoutInflater?.inflate(R.layout.bookmark_list_sort_btn, null)
        val label = view?.findViewById<TextView>(R.id.bookmark_list_sort_text_view)
        label?.text = when (sortOrder) {
            "0" -> "保存順"
            "1" -> "価格順"
            "2" -> "広い順"
            "3" -> "築年数順"
            "4" -> "名前順"
            else -> "並び替え"
        }
        activity?.setMenuItemOne(null, null, sortClick, view)
        activity?.invalidateOptionsMenu()
    }

    // Fills the second toolbar slot: a refresh icon wired to syncFavorites when logged in, or a
    // user icon wired to onLoginClick otherwise, both drawn at size 30 in white.
    private fun setupLoginButton() {
        val activity = topActivity ?: return
        val view = activity.layoutInflater.inflate(R.layout.bookmark_list_login_btn, null)
        val icon = view.findViewById<ImageView>(R.id.bookmark_list_tool_image)
        val label = view.findViewById<TextView>(R.id.bookmark_list_tool_text)
        if (LoginManager.isLoggedIn()) {
            icon.setImageDrawable(
                SearchViewHelper.createIconDrawable(
                    activity,
                    R.string.icon_refresh,
                    R.color.white,
                    30f
                )
            )
            label.text = "同期"
            activity.setMenuItemTwo(null, null, syncClick, view)
        } else {
            icon.setImageDrawable(
                SearchViewHelper.createIconDrawable(
                    activity,
                    R.string.icon_user,
                    R.color.white,
                    30f
                )
            )
            label.text = "ログイン"
            activity.setMenuItemTwo(null, null, loginClick, view)
        }
    }

    // Appends one TITLE header carrying the category code in kindWord, then the items; the header
    // goes only into estateList, never into bookmarks. An empty list adds nothing, so no section
    // is empty. For example 2 rentals and 1 land give [TITLE rental, r1, r2, TITLE land, l1].
    private fun addSection(label: String, items: List<PropertyItem>) {
        if (items.isEmpty()) return
        val currentAdapter = adapter
        if (currentAdapter != null) {
            val currentList = currentAdapter.estateList
            if (currentList != null) {
                val header = PropertyItem()
                header.kindWord = label
                header.rowKind = RowKind.TITLE
                currentList.add(header)
            }
        }
        adapter?.estateList?.addAll(items)
        intentManager?.bookmarks?.addAll(items)
    }

    // Drops every checked item, not only those of the given kind, then redraws the rows, passes
    // the kind on to the adapter and updates the contact bar.
    private fun clearChecked(kind: String?) {
        adapter?.clearSelectedMap()
        adapter?.notifyDataSetChanged()
        setSearchText(kind)
        updateButtonBar()
    }

    // Checks every ITEM row of the pending category whose isEnabledState is false, after clearing
    // pendingKind. The limit is the rental inquiry maximum when the first candidate is a rental,
    // and the general maximum otherwise, including when there are no candidates. Over the limit, a
    // dialog offers to check only up to the limit; at or under it, all candidates are added to
    // bookmarkMap.
    private fun requestCheckedItems() {
        val activity = topActivity
        val currentAdapter = adapter
        if (!isAdded || activity == null || currentAdapter == null) return
        val kind = pendingKind
        val category = EstateCategory.fromCode(kind)
        pendingKind = ""
        val estates = currentAdapter.estateList
        val selected = ArrayList<PropertyItem>()
        if (estates != null) {
            for (item in estates) {
                val itemCategory = EstateCategory.fromCode(item.kind)
                // contains() compares with equals, so the same item is never collected twice.
                if (!selected.contains(item)) {
                    if (!item.isEnabledState && item.rowKind === RowKind.ITEM) {
                        if (category === itemCategory) {
                            selected.add(item)
                        }
                    }
                }
            }
        }
        val max = if (ConditionJsonParser.isNullOrEmptyList(selected)) {
            AppConfig.maxInquiryCount()
        } else {
            val first = EstateCategory.fromTypeCode(selected[0].kind)
            if (first === EstateCategory.RENTAL) AppConfig.maxRentalInquiryCount() else AppConfig.maxInquiryCount()
        }
        if (selected.size > max) {
            val dialog = AlertDialog.Builder(activity)
                .setTitle("お問い合わせ")
                .setMessage(
                    String.format(
                        Locale.getDefault(),
                        activity.resources.getString(R.string.favorite_alert_request_check_max_format),
                        max
                    )
                )
                .setPositiveButton("最大件数分チェックする") { _, _ ->
                    val map = currentAdapter.bookmarkMap
                    // Candidates are added in list order until the map reaches max, counting items
                    // already checked. For example with max 10, three items already checked and
                    // twelve candidates, only enough new ones are added to reach 10.
                    for (item in selected) {
                        val code = item.name
                        if (code != null && !map.containsKey(code)) {
                            map[code] = item
                        }
                        if (map.size >= max) {
                            break
                        }
                    }
                    currentAdapter.notifyDataSetChanged()
                    updateButtonBar()
                    setSearchText(kind)
                    updateRequestButton()
                }
                .setNegativeButton("キャンセル") { _: DialogInterface, _: Int -> }
                .show()
            maxCheckDialog = dialog
        } else {
            val map = currentAdapter.bookmarkMap
            for (item in selected) {
                item.name?.let { map[it] = item }
            }
            currentAdapter.notifyDataSetChanged()
            updateButtonBar()
            setSearchText(kind)
        }
    }

    // Builds one share text from every checked item. A null map still goes through the loop and
    // produces no text, while an empty map returns at once. Items with no detail key, no detail,
    // or a category outside the six handled ones are skipped, and the share intent is only started
    // when some text was produced.
    private fun shareSelected(view: View) {
        val activity = topActivity ?: return
        AnalyticsLogger.sendClickLog(activity, PageScreen.BOOKMARK_LIST, "bdshare", "_", "0", null)
        val bookmarkMap = adapter?.bookmarkMap
        if (bookmarkMap != null && bookmarkMap.isEmpty()) {
            return
        }
        val names = ArrayList<String>()
        var html = ""
        if (bookmarkMap != null) {
            for ((_, item) in bookmarkMap) {
                val category = EstateCategory.fromCode(item.kind)
                // The key depends on category: a new apartment uses its info estateId, a rental
                // uses its first room id or else its buildingId, and any other category uses the
                // detail bid.
                val detailKey: String = when (category) {
                    EstateCategory.NEW_APARTMENT -> item.newApartmentInfo?.estateId
                    EstateCategory.RENTAL -> item.roomIds.firstOrNull() ?: item.buildingId
                    else -> item.detail?.bid
                } ?: continue
                val info = item.detail ?: continue
                val fields: Map<String, String>? = when (category) {
                    EstateCategory.NEW_APARTMENT -> EstateShare.buildNewApartmentInfoMap(detailKey, item.newApartmentInfo)
                    EstateCategory.RENTAL -> EstateShare.buildRentalInfoMap(activity, detailKey, info, info.name)
                    EstateCategory.USED_APARTMENT -> EstateShare.buildUsedApartmentInfoMap(detailKey, info)
                    EstateCategory.NEW_HOUSE -> EstateShare.buildNewHouseInfoMap(detailKey, info)
                    EstateCategory.USED_HOUSE -> EstateShare.buildUsedHouseInfoMap(detailKey, info)
                    EstateCategory.LAND -> EstateShare.buildLandInfoMap(detailKey, info.crossId, info)
                    else -> continue
                }
                val line = EstateShare.buildShareText(item.kind, fields)
                html += line
                names.add(item.title ?: "")
            }
        }
        // Item titles joined by single spaces become the share title, and a missing title adds an
        // empty word.
        val title = TextUtils.join(" ", names)
        if (html.isNotEmpty()) {
            val intent = EstateShare.createShareIntent(activity, html, title)
            // A failure to start the share activity is caught and reported with a toast instead of
            // crashing.
            try {
                startActivity(intent)
            } catch (e: Exception) {
                SearchViewHelper.showToast(context, "共有機能の起動に失敗しました。", 0)
            }
        }
    }

    // Request code 0 makes the login listener resync without checking login state.
    private fun syncFavorites(view: View) {
        EstateDetailViews.disableForDelay(view)
        AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "hed", "sync", "0", null)
        loginListener?.onActivityResult(0)
    }

    // Requires an adapter, because the !! throws when it is null; with nothing checked nothing
    // happens. When setSelectKinds returns true, the panel is shown so the user can pick a kind;
    // otherwise the request is sent straight from the panel's selection map.
    private fun requestSelected(view: View) {
        val map = adapter!!.bookmarkMap
        if (map.isNotEmpty()) {
            AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "bdrec", "_", "0", null)
            val layout = selectKindLayout
            if (layout != null) {
                if (layout.setSelectKinds(map)) {
                    layout.visibility = View.VISIBLE
                } else {
                    sendRequest(layout.getSelectItemMap())
                }
            }
        }
    }

    // The progress dialog cannot be cancelled, and its key listener consumes the back and search
    // keys so a bulk delete cannot be interrupted.
    private fun showDeleteProgress() {
        val activity = topActivity
        val root = rootView
        if (activity == null || root == null) {
            return
        }
        val dialog = AlertDialog.Builder(activity)
            .setMessage("一括削除処理中です")
            .setCancelable(false)
            .setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH
            }
            .create()
        progressDialog = dialog
        dialog?.show()
    }

    private fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    // While items are checked, the list gets bottom padding equal to the contact bar's height so
    // the bar does not cover the last rows. If the bar has not been measured yet (height 0), a
    // PaddingLayoutListener is registered to apply the padding after layout. The fade runs only
    // when the selection appears or disappears, tracked by hasButtonBar.
    private fun updateButtonBar() {
        val root = rootView ?: return
        val buttonContact = root.findViewById<LinearLayout>(R.id.buttonContactGroup)
        val currentAdapter = adapter
        if (currentAdapter == null) {
            buttonContact.visibility = LinearLayout.GONE
            return
        }
        val hasSelection = currentAdapter.bookmarkMap.isNotEmpty()
        if (hasSelection) {
            if (buttonContact.height == 0) {
                buttonContact.viewTreeObserver.addOnGlobalLayoutListener(PaddingLayoutListener(buttonContact, this))
            } else {
                val list = this.listView
                list?.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, buttonContact.height)
            }
        } else {
            val list = this.listView
            list?.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, 0)
        }
        when {
            hasSelection && hasButtonBar -> {
                buttonContact.visibility = LinearLayout.VISIBLE
            }
            hasSelection -> {
                EstateDetailViews.fadeInOut(buttonContact, true)
                hasButtonBar = true
                buttonContact.visibility = LinearLayout.VISIBLE
            }
            else -> {
                EstateDetailViews.fadeInOut(buttonContact, false)
                hasButtonBar = false
            }
        }
    }

    // Deletes every row whose isEnabledState is true. New-apartment rows whose name equals their
    // parentId are deleted by parent id, and all others by their name.
    private fun deleteAllEnded() {
        val activity = topActivity
        val currentAdapter = adapter
        if (currentAdapter == null || activity == null) {
            return
        }
        showDeleteProgress()
        val estateIds = ArrayList<String>()
        val parentIds = ArrayList<String>()
        val targets = ArrayList<PropertyItem>()
        val estates = currentAdapter.estateList
        if (estates != null) {
            for (item in estates) {
                if (!item.isEnabledState) {
                    continue
                }
                if (EstateType.NEW_APARTMENT.code == item.kind && item.name == item.parentId) {
                    val parentId = item.parentId
                    if (parentId != null) {
                        parentIds.add(parentId)
                    }
                } else {
                    val estateId = item.name
                    if (estateId != null) {
                        estateIds.add(estateId)
                    }
                }
                // Targets are collected first because removeItem mutates estateList, which could
                // not safely change while it is being iterated.
                targets.add(item)
            }
        }
        // Passing false skips the per-item store write and the list notify, so the store is
        // updated once in the batch call that follows.
        for (item in targets) {
            removeItem(item, false)
        }
        FavoriteHelper.deleteFavorites(activity, estateIds, parentIds)
        val remaining = currentAdapter.estateList
        if (remaining == null || remaining.isEmpty()) {
            showEmptyState()
            currentAdapter.notifyDataSetInvalidated()
        } else {
            currentAdapter.notifyDataSetChanged()
        }
        dismissProgress()
    }

    // Reaches the enclosing tab container three levels up; when any of those ancestors is missing,
    // the NullPointerException is caught and ignored.
    private fun adjustTabLayout() {
        val root = rootView ?: return
        try {
            val parentTab = root.parent.parent.parent as View
            val tabLayout = parentTab.findViewById<LinearLayout>(R.id.tab_layout)
            tabLayout.height
            tabLayout.y
        } catch (e: NullPointerException) {
        }
    }

    // Closes and forgets every dialog held by this fragment; onDestroyView calls it first so no
    // dialog outlives the view.
    private fun dismissAllDialogs() {
        listDialog?.let { if (it.isShowing) it.dismiss() }
        listDialog = null
        deleteDialog?.let { if (it.isShowing) it.dismiss() }
        deleteDialog = null
        maxCheckDialog?.let { if (it.isShowing) it.dismiss() }
        maxCheckDialog = null
        sortDialog?.let { if (it.isShowing) it.dismiss() }
        sortDialog = null
        dismissProgress()
        dismissLoading()
    }

    // Recounts view history for the current rows on a background coroutine. It iterates a snapshot
    // copy so that main-thread changes to estateList cannot disturb the loop, and only the final
    // notify runs on the main thread.
    private fun refreshCounts() {
        val activity = topActivity ?: return
        val dbResults = ResourceUtils.getDetailHistoryStore(activity) ?: return
        val currentAdapter = adapter ?: return
        val estates = currentAdapter.estateList ?: return
        if (estates.isEmpty()) {
            return
        }
        val snapshot = ArrayList(estates)
        launchDefault {
            val histories = dbResults.findAll()
            for (item in snapshot) {
                item.historyCount = countHistory(item, histories)
            }
            launchMain { adapter?.notifyDataSetChanged() }
        }
    }

    // Labels come from a string array resource, and the current sortKey tells the adapter which
    // entry to mark. An IllegalArgumentException from sortBy only closes the dialog.
    private fun showSortDialog(h: View) {
        val activity = topActivity ?: return
        AnalyticsLogger.sendClickLog(activity, page, "hed", "sort", "0", null)
        val builder = AlertDialog.Builder(activity)
        val list = ListView(activity)
        val labels = ArrayList<String>()
        for (label in activity.resources.getTextArray(R.array.favoriteListSortParamArray)) {
            labels.add(label.toString())
        }
        list.adapter = SortListAdapter(activity, labels, sortKey)
        list.setOnItemClickListener { _, _, which, _ ->
            try {
                sortBy(which)
            } catch (e: IllegalArgumentException) {
                sortDialog?.dismiss()
            }
        }
        val dialog = builder
            .setTitle("並び替え")
            .setView(list)
            .setNegativeButton("キャンセル") { _: DialogInterface, _: Int -> }
            .setCancelable(true)
            .create()
        sortDialog = dialog
        dialog?.show()
    }

    // Rentals with more than one room are matched by buildingId, and everything else by name. A
    // matching history with a null viewTime counts as 1, and no match counts as 0; for example
    // viewTime 4 gives 4.
    internal fun countHistory(estateInfoItem: PropertyItem, histories: List<ApiItem>): Int {
        val estateId = if (EstateType.RENTAL.code == estateInfoItem.kind) {
            if (estateInfoItem.roomIds.size > 1) estateInfoItem.buildingId else estateInfoItem.name
        } else {
            estateInfoItem.name
        }
        val history = histories.firstOrNull { it.estateId == estateId }
        return if (history != null) history.viewTime ?: 1 else 0
    }

    // Splits estateList at each TITLE row into sublists, sorts each sublist in place, then
    // rebuilds the list as header followed by its items. Codes "0" to "4" choose the comparator,
    // and an unknown code rebuilds without sorting. When the tab is not visible, only the dialog
    // closes.
    private fun sortBy(i: Int) {
        val sort = i.toString()
        sortKey = sort
        val entries = adapter?.estateList
        if (isVisibleTab && entries != null) {
            val sections = ArrayList<Int>()
            val labels = ArrayList<PropertyItem>()
            val grouped = ArrayList<MutableList<PropertyItem>>()
            var index = 0
            entries.forEach { entry ->
                if (entry.rowKind === RowKind.TITLE) {
                    sections.add(index)
                    labels.add(entry)
                }
                index += 1
            }
            var s3 = 0
            sections.forEach {
                // The last section runs to the end of the list, and each other section runs to the
                // next header. For example, headers at 0 and 3 in a list of 5 give ranges [1,3)
                // and [4,5).
                grouped.add(if (s3 == sections.size - 1) entries.subList(sections[s3] + 1, entries.size) else entries.subList(sections[s3] + 1, sections[s3 + 1]))
                s3 += 1
            }
            when (sort) {
                "0" -> {
                    grouped.forEach { it.sortWith(IdComparator()) }
                    AnalyticsLogger.sendClickLog(topActivity, page, "sortlst", "_", "1", null)
                }
                "1" -> {
                    grouped.forEach { it.sortWith(PriceComparator()) }
                    AnalyticsLogger.sendClickLog(topActivity, page, "sortlst", "_", "2", null)
                }
                "2" -> {
                    grouped.forEach { it.sortWith(AreaComparator()) }
                    AnalyticsLogger.sendClickLog(topActivity, page, "sortlst", "_", "3", null)
                }
                "3" -> {
                    // Build-year sorting leaves a section alone when its first row is a new
                    // apartment.
                    grouped.forEach { group ->
                        if (!StringUtils.isSame(group[0].kind, EstateType.NEW_APARTMENT.code)) {
                            group.sortWith(BuildYearComparator())
                        }
                    }
                    AnalyticsLogger.sendClickLog(topActivity, page, "sortlst", "_", "4", null)
                }
                "4" -> {
                    grouped.forEach { it.sortWith(NameComparator()) }
                    AnalyticsLogger.sendClickLog(topActivity, page, "sortlst", "_", "5", null)
                }
            }
            // sortOrder changes only here, after a visible-tab sort, so the toolbar label follows
            // the sort that was actually applied.
            sortOrder = sort
            val newList = ArrayList<PropertyItem>()
            val newSubList = ArrayList<PropertyItem>()
            var sectionIdx = 0
            grouped.forEach { group ->
                newList.add(labels[sectionIdx])
                group.forEach { item ->
                    newList.add(item)
                    newSubList.add(item)
                }
                sectionIdx += 1
            }
            adapter?.estateList = newList
            intentManager?.bookmarks?.clear()
            intentManager?.bookmarks?.addAll(newSubList)
            updateSortLabel(topActivity)
            sortDialog?.dismiss()
            adapter?.notifyDataSetChanged()
            return
        }
        sortDialog?.dismiss()
    }

    // Continues a pending section check, if a category is still recorded in pendingKind, once the
    // fragment and its list exist.
    private fun refreshAfterLogin() {
        if (!isAdded || listView == null) {
            return
        }
        hideDialog()
        val kind = pendingKind
        if (!kind.isNullOrEmpty()) {
            requestCheckedItems()
        }
        reloading = false
        dismissProgress()
    }

    // Every item is marked as an ITEM row and placed in one of six category buckets, and items of
    // any other category are dropped. The shared kindCounts instance is cleared and refilled,
    // never replaced. With appendSections set, sections are added in a fixed order, rental first
    // and land last, and the scroll position resets to 0.
    private fun groupItems(items: List<PropertyItem>, appendSections: Boolean) {
        var kinds = kindCounts
        if (kinds == null) {
            kinds = LinkedHashMap()
        }
        kindCounts = kinds
        kinds.clear()
        val rentals = ArrayList<PropertyItem>()
        val usedAps = ArrayList<PropertyItem>()
        val newAps = ArrayList<PropertyItem>()
        val newHouses = ArrayList<PropertyItem>()
        val usedHouses = ArrayList<PropertyItem>()
        val lands = ArrayList<PropertyItem>()
        items.forEach { item ->
            item.rowKind = RowKind.ITEM
            when (EstateCategory.fromCode(item.kind)) {
                EstateCategory.RENTAL -> rentals.add(item)
                EstateCategory.NEW_APARTMENT -> newAps.add(item)
                EstateCategory.USED_APARTMENT -> usedAps.add(item)
                EstateCategory.NEW_HOUSE -> newHouses.add(item)
                EstateCategory.USED_HOUSE -> usedHouses.add(item)
                EstateCategory.LAND -> lands.add(item)
                else -> {}
            }
        }
        kinds[EstateCategory.RENTAL] = rentals.size
        kinds[EstateCategory.USED_APARTMENT] = usedAps.size
        kinds[EstateCategory.NEW_APARTMENT] = newAps.size
        kinds[EstateCategory.NEW_HOUSE] = newHouses.size
        kinds[EstateCategory.USED_HOUSE] = usedHouses.size
        kinds[EstateCategory.LAND] = lands.size
        if (appendSections) {
            addSection(EstateCategory.RENTAL.code, rentals)
            addSection(EstateCategory.USED_APARTMENT.code, usedAps)
            addSection(EstateCategory.NEW_APARTMENT.code, newAps)
            addSection(EstateCategory.NEW_HOUSE.code, newHouses)
            addSection(EstateCategory.USED_HOUSE.code, usedHouses)
            addSection(EstateCategory.LAND.code, lands)
            scrollPosition = 0
        }
    }

    // Asks the listing API about rental favorites that have no bid. Each is keyed by displayName
    // when present, or else by structureId, and favorites with neither are skipped. Ids are sent
    // space-separated with results set to the number of distinct keys, API errors are not shown to
    // the user, and BookMarkResultCallback receives the id map.
    private fun loadPropertyAds() {
        val activity = topActivity ?: return
        val rentalTypes = ArrayList<String>()
        rentalTypes.add(EstateCategory.RENTAL.code)
        val propertyIds = intentManager?.realEstateManager?.projectStore?.findByEstateKinds(rentalTypes)
        if (propertyIds != null && propertyIds.isNotEmpty()) {
            val idMap = HashMap<String, Favorite>()
            val propertyIdList = ArrayList<String>()
            val adIdList = ArrayList<String>()
            for (favorite in propertyIds) {
                val adId = favorite.bid
                // only favorites without an ad id are requested
                if (adId.isNullOrEmpty()) {
                    val key = favorite.structureId
                    val propertyId = favorite.displayName
                    if (!propertyId.isNullOrEmpty()) {
                        propertyIdList.add(propertyId)
                        idMap[propertyId] = favorite
                        continue
                    }
                    if (key != null) {
                        propertyIdList.add(key)
                        idMap[key] = favorite
                    }
                }
            }
            if (idMap.size > 0) {
                val params = HashMap<String, String>()
                if (propertyIdList.isNotEmpty()) {
                    params["property_id"] = TextUtils.join(" ", propertyIdList)
                }
                if (adIdList.isNotEmpty()) {
                    params["ad_id"] = TextUtils.join(" ", adIdList)
                }
                params["results"] = idMap.size.toString()
                val api = ListingApiService(activity)
                api.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                api.fetch(params, BookMarkResultCallback(idMap, this))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val activity = topActivity ?: return null
        val ctx = context ?: return null
        val resources = activity.resources ?: return null
        val screen = PageScreen.BOOKMARK_LIST
        page = screen
        isVisibleTab = true
        initialized = false
        // isVisibleTab is set before loadItems, so an empty store can already show the empty state
        // during view creation.
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.bookmark_tab_list, container, false)
        rootView = root
        // A saved bundle restores the scroll target, which the layout listener further down
        // applies once rows exist.
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("Position", AbsListView.INVALID_POSITION)
            savedOffsetY = savedInstanceState.getInt("OffsetY", 0)
        }
        thumbnailSize = (resources.displayMetrics.density * 40 + 0.5f).toInt()
        val list = root.findViewById<ListView>(R.id.bookmark_list)
        list.setOnItemClickListener(this)
        listView = list
        // The login listener must exist before loadItems, because the merger's retry button calls
        // it; it is also handed to the activity further down.
        createLoginListenerRefresh()
        loadItems()
        list.setOnScrollListener(this)
        val buttonContact = root.findViewById<LinearLayout>(R.id.buttonContact)
        val text = buttonContact.findViewById<TextView>(R.id.details_request_button_text)
        text.text = HtmlCompat.fromHtml(
            "まとめて<BR/>問い合わせ<SMALL>(無料)</SMALL>",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        buttonContact.setOnClickListener(contactClick)
        // One-shot hook after the first layout: it sizes the contact bar and list padding, then
        // restores scroll, and removes itself so it runs only once.
        buttonContact.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                updateButtonBar()
                adjustTabLayout()
                list.requestLayout()
                restoreScroll()
                buttonContact.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        val share = root.findViewById<LinearLayout>(R.id.button_share)
        EstateDetailViews.showShareButton(activity, resources, share)
        val shareText = share.findViewById<TextView>(R.id.details_favorite_button_text)
        shareText.text = HtmlCompat.fromHtml(
            "<SMALL>家族や友達に</SMALL><BR/>シェア",
            HtmlCompat.FROM_HTML_MODE_COMPACT
        )
        share.setOnClickListener(shareClick)
        val cancel = root.findViewById<LinearLayout>(R.id.button_cancel)
        EstateDetailViews.showShareButton(activity, resources, cancel)
        cancel.findViewById<View>(R.id.details_favorite_button_icon).visibility = View.GONE
        val cancelText = cancel.findViewById<TextView>(R.id.details_favorite_button_text)
        cancelText.text = "選択解除"
        cancel.setOnClickListener { view -> clearSelection(view) }
        SearchViewHelper.fetchViewLogParams(activity, ctx, screen) { params ->
            viewModel.update(params)
        }
        val layout = root.findViewById<SelectKindDataRequestLayout>(R.id.selectKind)
        layout.setCancelButtonOnClickListener(cancelClick)
        layout.setOkButtonOnClickListener(okClick)
        layout.setSelectKinds(null)
        selectKindLayout = layout
        root.setOnKeyListener { keyView: View, keyCode: Int, event: KeyEvent ->
            handleBackKey(layout, keyView, keyCode, event)
        }
        // The root takes focus in touch mode so that its key listener receives the back key that
        // handleBackKey consumes.
        root.isFocusableInTouchMode = true
        root.requestFocus()
        activity.overlayController = loginListener
        val json = pendingJson
        if (json != null) {
            try {
                // A JSONException while applying the pending condition is swallowed, and the view
                // is still returned.
                ConditionJsonParser.applyJsonToManager(json, activity)
            } catch (e: JSONException) {
                // ignore
            }
        }
        return root
    }

    // Shows the loading dialog at once for a logged-in user. Request code 0 always resyncs. A
    // non-zero code resyncs only for LOGIN while logged in, or LOGOUT while logged out; any other
    // combination just clears nonToolbarWindow. Each resync resets the sort and starts
    // FavoriteSync with a SyncErrorCallback.
    private fun createLoginListenerRefresh() {
        val activity = topActivity ?: return
        if (activity.isLoggedInFlag) {
            showLoadingDialog()
        }
        loginListener = object : OverlayController {
            override fun onActivityResult(requestCode: Int) {
                if (!isAdded) {
                    return
                }
                if (requestCode != 0) {
                    val loggedIn = LoginManager.isLoggedIn()
                    // For example, logged in with LOGIN makes the first clause false, so the
                    // resync goes ahead; logged out with LOGIN makes both clauses true, so it
                    // returns.
                    if ((!loggedIn || requestCode != AuthRequestCode.LOGIN.code)
                        && (loggedIn || requestCode != AuthRequestCode.LOGOUT.code)) {
                        topActivity?.nonToolbarWindow = false
                        return
                    }
                }
                topActivity?.nonToolbarWindow = true
                showLoadingDialog()
                sortKey = "0"
                sortOrder = ""
                FavoriteSync.syncFavorites(activity, SyncErrorCallback(this@BookmarkListFragment, activity))
            }

            override fun onEnabled() {
            }

            override fun onDisabled() {
            }
        }
    }

    // Dialogs are closed before the view is torn down. The overlay controller is cleared only when
    // it is still this fragment's listener. The adapter is kept, with each row's image position
    // reset to 0.
    override fun onDestroyView() {
        dismissAllDialogs()
        super.onDestroyView()
        if (topActivity?.overlayController == loginListener) {
            topActivity?.overlayController = null
        }
        selectKindLayout?.visibility = View.GONE
        rootView?.findViewById<ImageView>(R.id.nothingMainImage)?.setImageDrawable(null)
        rootView = null
        listView = null
        isVisibleTab = false
        adapter?.estateList?.forEach { item ->
            item.imagePosition = 0
        }
    }

    // Stores the scroll position in the fields only, so restoreScroll can use it when the view is
    // shown again.
    override fun onPause() {
        super.onPause()
        rememberPosition()
        topActivity?.resetMenuItems()
    }

    // When the user id differs from the one the adapter was built for, the adapter is discarded
    // and rebuilt; otherwise only view counts are refreshed. The toolbar and request button are
    // updated after super.onResume.
    override fun onResume() {
        val activity = topActivity ?: return
        page = PageScreen.BOOKMARK_LIST
        super.refreshNavigation()
        if (savedUserId != intentManager?.userId) {
            adapter = null
            loadItems()
        } else {
            refreshCounts()
        }
        SearchViewHelper.fetchViewLogParams(activity, activity, page) { params ->
            viewModel.update(params)
        }
        super.onResume()
        updateToolbar(activity)
        updateRequestButton()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Re-captures the position into the bundle after the superclass has written its own state.
        saveScroll(outState)
    }

    override fun navigateToPage() {
        // Sends the page view log with the parameters last fetched into viewModel.
        AnalyticsLogger.sendUltViewLog(topActivity, page, null, tracker, AnalyticsLogger.toCustomLogMaps(viewModel))
    }

    override fun onPageScrolled(i: Int, v: Float, i2: Int) {
    }

    override fun onPageSelected(i: Int) {
    }

    // Logs an image interaction on every scroll-state change.
    override fun onPageScrollStateChanged(state: Int) {
        AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "estlist", "img", "0", null)
    }

    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
    }

    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
    }

    // Rows with an empty kind are ignored. The tag stored under the list's id selects the action.
    // Price and title taps only log, then fall through to open the item. Checkbox, contact and
    // delete taps return after handling.
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val ctx = context ?: return
        val item = (parent as ListView).getItemAtPosition(position) as PropertyItem? ?: return
        if (TextUtils.isEmpty(item.kind)) return
        val tag = view.getTag(parent.id) as BookmarkListAdapter.ViewTag? ?: return
        when (tag) {
            BookmarkListAdapter.ViewTag.PRICE -> {
                AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "estlist", "cost", "0", null)
            }
            BookmarkListAdapter.ViewTag.TITLE -> {
                AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "estlist", "title", "0", null)
            }
            BookmarkListAdapter.ViewTag.CHECKBOX -> {
                // The view tag is copied to a String map; a non-empty ERROR value stops handling
                // before the selection bar is updated.
                val map = view.tag as MutableMap<*, *>
                val values = HashMap<String, String>()
                for ((key, value) in map) {
                    if (key is String && value is String) {
                        values[key] = value
                    }
                }
                val error = values["ERROR"]
                if (!error.isNullOrEmpty()) {
                    values.remove("ERROR")
                    return
                }
                updateButtonBar()
                setSearchText(item.kind)
                updateRequestButton()
                return
            }
            BookmarkListAdapter.ViewTag.CHECKBOX_TITLE -> {
                val map = view.tag as MutableMap<*, *>
                val values = HashMap<String, String>()
                for ((key, value) in map) {
                    if (key is String && value is String) {
                        values[key] = value
                    }
                }
                val error = values["ERROR"]
                if (!error.isNullOrEmpty()) {
                    values.remove("ERROR")
                    return
                }
                AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "checkbox", "_", "0", null)
                // An "ON" isSwitch value means the section box was checked, and any other value
                // means it was cleared.
                onItemToggled(item, "ON" == values["isSwitch"])
                updateRequestButton()
                return
            }
            BookmarkListAdapter.ViewTag.CONTACT -> {
                AnalyticsLogger.sendClickLog(topActivity, PageScreen.BOOKMARK_LIST, "estlist", "brochure", "0", null)
                // A single-entry request is built from a bare PropertyItem: name holds the estate
                // id, subtitle the parent id, and layout the kind. It is keyed by estate id, or ""
                // when that is null.
                val single = HashMap<String, PropertyItem>()
                val key = item.name ?: ""
                val propertyItem = PropertyItem()
                propertyItem.name = key
                propertyItem.subtitle = item.parentId
                propertyItem.layout = item.kind
                single[key] = propertyItem
                sendRequest(single)
                return
            }
            BookmarkListAdapter.ViewTag.DELETE -> {
                val activity = topActivity ?: return
                // Ignores the tap while a delete dialog is already up.
                if (deleteInProgress) {
                    AnalyticsLogger.debug(TAG, "** already showing **")
                    return
                }
                deleteInProgress = true
                val dialogView = activity.layoutInflater.inflate(R.layout.bookmark_list_delete_dialog, null)
                val okBtn = dialogView.findViewById<LinearLayout>(R.id.dialog_delete)
                val icon = dialogView.findViewById<IconTextView>(R.id.dialog_delete_icon)
                val cancelBtn = dialogView.findViewById<LinearLayout>(R.id.dialog_cancel)
                val cancelLabel = dialogView.findViewById<TextView>(R.id.dialog_cancel_text)
                icon.text = StringUtils.toIconText(ctx.getString(R.string.icon_trash_box))
                // Rows whose isEnabledState is true get a dialog with the delete-all checkbox. For
                // other rows, the one-tap preference deletes at once, and otherwise the dialog
                // offers the no-alert checkbox.
                if (item.isEnabledState) {
                    val overCheck = dialogView.findViewById<CheckBox>(R.id.dialog_checkbox_over)
                    dialogView.findViewById<CheckBox>(R.id.dialog_checkbox_no_alert).visibility = View.GONE
                    overCheck.isChecked = keepOverlapChecked
                    overCheck.setOnClickListener { toggleOverCheck(it) }
                    val dialog = AlertDialog.Builder(activity)
                        .setTitle("この物件を削除しますか？")
                        .setView(dialogView)
                        .show()
                    deleteDialog = dialog
                    dialog?.setOnDismissListener { di: DialogInterface -> onDeleteOverDismiss(di) }
                    okBtn.setOnClickListener { view2 ->
                        confirmDelete(overCheck, item, view2)
                    }
                    cancelBtn.setOnClickListener { view2 ->
                        cancelDelete(view2)
                    }
                } else {
                    if (AppPrefs.isBookmarkOneTapDelete(ctx)) {
                        removeItem(item, true)
                        deleteInProgress = false
                    } else {
                        val noAlertCheck = dialogView.findViewById<CheckBox>(R.id.dialog_checkbox_no_alert)
                        dialogView.findViewById<CheckBox>(R.id.dialog_checkbox_over).visibility = View.GONE
                        val dialog = AlertDialog.Builder(activity)
                            .setTitle("この物件を削除しますか？")
                            .setView(dialogView)
                            .show()
                        deleteDialog = dialog
                        dialog?.setOnDismissListener { di -> onDeleteDialogDismiss(di) }
                        okBtn.setOnClickListener { view2 -> confirmDeleteWithAlert(noAlertCheck, ctx, item, view2) }
                        cancelBtn.setOnClickListener { view2 -> dismissDeleteDialog(view2) }
                        noAlertCheck.setOnClickListener {
                            toggleNoAlert(noAlertCheck, activity, cancelBtn, cancelLabel, it)
                        }
                    }
                }
                setSearchText(item.kind)
                AnalyticsLogger.sendClickLog(activity, PageScreen.BOOKMARK_LIST, "estlist", "del", "0", null)
                return
            }
            else -> {
            }
        }
        // Rows whose isEnabledState is true are never opened; other rows get the read background
        // before navigation.
        if (item.isEnabledState) {
            return
        }
        view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.details_recent_bg_color_read))
        openItem(item)
    }

    // Fewer than two checked items show the single inquiry label, and two or more show the count,
    // for example 3 gives a label starting "3件".
    private fun updateRequestButton() {
        val root = rootView ?: return
        val buttonContact = root.findViewById<LinearLayout>(R.id.buttonContact) ?: return
        val text = buttonContact.findViewById<TextView>(R.id.details_request_button_text) ?: return
        val currentAdapter = adapter ?: return
        val selection = currentAdapter.bookmarkMap
        text.text = if (selection.size < 2) {
            HtmlCompat.fromHtml(
                "問い合わせ<SMALL>(無料)</SMALL>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        } else {
            HtmlCompat.fromHtml(
                "${selection.size}件まとめて<BR/>問い合わせ<SMALL>(無料)</SMALL>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }
    }

    private fun clearSearchText() {
        adapter?.updateCheckbox("")
    }

    private fun setSearchText(text: String?) {
        adapter?.updateCheckbox(text)
    }

    fun dismissLoading() {
        loadingDialog?.dismiss()
    }

    // Each call creates a new cancelable dialog and stores it over the previous reference, which
    // is the one dismissLoading closes.
    fun showLoadingDialog() {
        val dialog = AlertDialog.Builder(context)
            .setTitle("お気に入り取得")
            .setMessage("取得中です\nしばらくお待ちください。")
            .setCancelable(true)
            .create()
        loadingDialog = dialog
        dialog?.show()
    }

    // Logs the tap and starts login, and the login listener's request-code rules decide whether to
    // resync afterwards.
    private fun onLoginClick(view: View) {
        EstateDetailViews.disableForDelay(view)
        val activity = topActivity ?: return
        AnalyticsLogger.sendClickLog(activity, PageScreen.BOOKMARK_LIST, "hed", "login", "0", null)
        LoginManager.login(activity)
    }

    // pendingKind is set first because isAllItemsUnchecked and requestCheckedItems both read it.
    // When the category has no eligible rows it returns with pendingKind still set. Clearing a box
    // clears the whole selection, while checking it selects the whole category.
    private fun onItemToggled(item: PropertyItem, checked: Boolean) {
        pendingKind = item.kind
        if (isAllItemsUnchecked()) {
            return
        }
        if (!checked) {
            clearChecked(item.kind)
        } else {
            requestCheckedItems()
        }
    }

    // Does not read bookmarkMap: it returns true when no ITEM row of the pending category has
    // isEnabledState false, the same rule requestCheckedItems uses to collect candidates.
    private fun isAllItemsUnchecked(): Boolean {
        val currentAdapter = adapter
        val estates = currentAdapter?.estateList
        val kind = pendingKind
        val category = EstateCategory.fromCode(kind)
        val selected = ArrayList<PropertyItem>()
        if (estates != null) {
            for (item in estates) {
                val itemCategory = EstateCategory.fromCode(item.kind)
                if (!selected.contains(item)) {
                    if (!item.isEnabledState && item.rowKind === RowKind.ITEM) {
                        if (category === itemCategory) {
                            selected.add(item)
                        }
                    }
                }
            }
        }
        return selected.isEmpty()
    }

    // Saves the adapter position of the first visible row and that row's top in pixels, which is
    // negative when the row is partly scrolled off, for example -30. It returns false when the
    // list is missing or has no children.
    private fun rememberPosition(): Boolean {
        if ((listView?.childCount ?: -1) <= 0) {
            return false
        }
        val list = listView
        if (list != null) {
            val childAt = list.getChildAt(0)
            if (childAt != null) {
                savedPosition = list.firstVisiblePosition
                savedOffsetY = childAt.top
                return true
            }
        }
        return false
    }

    // Only acts on items still in estateList. With delayEmptyCheck true, the deletion is persisted
    // and the list is notified or switched to the empty state. With false, as in the bulk delete,
    // both are left to the caller.
    private fun removeItem(item: PropertyItem, delayEmptyCheck: Boolean) {
        val ctx = context ?: return
        val currentAdapter = adapter ?: return
        val estates = currentAdapter.estateList ?: return
        if (!estates.contains(item)) return
        val code = item.name
        if (delayEmptyCheck) {
            FavoriteHelper.removeByCrossId(ctx, code, item.parentId, item.kind)
        }
        if (currentAdapter.bookmarkMap.containsKey(code)) {
            currentAdapter.bookmarkMap.remove(code)
            updateButtonBar()
        }
        estates.remove(item)
        intentManager?.bookmarks?.remove(item)
        val category = EstateCategory.fromCode(item.kind)
        if (category != null) {
            val count = kindCounts?.get(category)
            // A missing count becomes 0 rather than -1.
            val newCount = if (count != null) count - 1 else 0
            kindCounts?.put(category, newCount)
        }
        var sectionHeader: PropertyItem? = null
        var remainingInCategory = true
        // Scans rows of the same category. As soon as an ITEM remains, nothing more is removed;
        // otherwise the last matching non-item row is dropped as the section header.
        for (estate in estates) {
            if (EstateCategory.fromCode(estate.kind) !== category) {
                continue
            }
            if (estate.rowKind === RowKind.ITEM) {
                remainingInCategory = false
                break
            }
            sectionHeader = estate
        }
        if (remainingInCategory) {
            sectionHeader?.let { estates.remove(it) }
        }
        if (delayEmptyCheck) {
            if (estates.isEmpty()) {
                showEmptyState()
                currentAdapter.notifyDataSetInvalidated()
            } else {
                currentAdapter.notifyDataSetChanged()
            }
        }
        val activity = topActivity
        val containerActivity = topActivity
        SearchViewHelper.postFavoriteBadgeUpdate(activity, containerActivity?.findViewById<View>(R.id.top_container))
        updateRequestButton()
        // Any previous toast is cancelled first, so repeated deletes show one message instead of a
        // queue.
        toast?.cancel()
        toast = Toast(ctx)
        val toastView = LayoutInflater.from(ctx).inflate(R.layout.custom_toast, null)
        val message = toastView.findViewById<TextView>(R.id.toastMessage)
        message.text = "お気に入りから削除しました"
        toast?.view = toastView
        toast?.setGravity(Gravity.CENTER, 0, 0)
        toast?.duration = Toast.LENGTH_SHORT
        toast?.show()
    }

    private fun self(): BookmarkListFragment {
        return this
    }

    fun setPendingJson(json: JSONObject?) {
        pendingJson = json
    }

    fun getKindCountMap(): MutableMap<EstateCategory, Int>? {
        return kindCounts
    }

    fun getLoginListener(): OverlayController? {
        return loginListener
    }

    companion object {
        private val TAG = BookmarkListFragment::class.java.simpleName

        /**
         * Returns the parsed value, or defVal when the string is null or not a number; for example
         * "70.5" gives 70.5 and "abc" gives defVal. parseInt below follows the same rule for whole
         * numbers.
         */
        private fun parseDouble(s: String?, defVal: Double): Double {
            var value: Double? = null
            if (s != null) {
                try {
                    value = s.toDouble()
                } catch (e: Exception) {
                }
            }
            return value ?: defVal
        }

        private fun parseInt(s: String?, defVal: Int): Int {
            var value: Int? = null
            if (s != null) {
                try {
                    value = s.toInt()
                } catch (e: Exception) {
                }
            }
            return value ?: defVal
        }

        /**
         * Larger areas sort first, and o1's category alone picks the field. Land compares landArea
         * cut before "㎡", other non-house kinds compare floorArea as given, and houses compare
         * buildingArea cut before "㎡". A missing o1 value defaults to MAX_VALUE and a missing o2
         * value to MIN_VALUE. For example o1 "70㎡" and o2 "50㎡" return -1, and the reverse returns
         * 1.
         */
        private class AreaComparator : Comparator<PropertyItem> {
            override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
                val isLand = EstateCategory.LAND.typeCodes.contains(o1.kind)
                if (isLand) {
                    val area1 = parseDouble(o1.landArea?.substringBefore("㎡"), Double.MAX_VALUE)
                    if (area1 == parseDouble(o2.landArea?.substringBefore("㎡"), Double.MIN_VALUE)) {
                        return 0
                    }
                    val area2 = parseDouble(o1.landArea?.substringBefore("㎡"), Double.MAX_VALUE)
                    if (area2 > parseDouble(o2.landArea?.substringBefore("㎡"), Double.MIN_VALUE)) {
                        return -1
                    }
                } else if (EstateCategory.fromTypeCode(o1.kind) !== EstateCategory.NEW_HOUSE
                    && EstateCategory.fromTypeCode(o1.kind) !== EstateCategory.USED_HOUSE) {
                    if (parseDouble(o1.floorArea, Double.MIN_VALUE) == parseDouble(o2.floorArea, Double.MIN_VALUE)) {
                        return 0
                    }
                    if (parseDouble(o1.floorArea, Double.MIN_VALUE) > parseDouble(o2.floorArea, Double.MIN_VALUE)) {
                        return -1
                    }
                } else {
                    val land1 = parseDouble(o1.buildingArea?.substringBefore("㎡"), Double.MAX_VALUE)
                    if (land1 == parseDouble(o2.buildingArea?.substringBefore("㎡"), Double.MIN_VALUE)) {
                        return 0
                    }
                    val land2 = parseDouble(o1.buildingArea?.substringBefore("㎡"), Double.MAX_VALUE)
                    if (land2 > parseDouble(o2.buildingArea?.substringBefore("㎡"), Double.MIN_VALUE)) {
                        return -1
                    }
                }
                return 1
            }
        }

        /**
         * Ascending by savedOrder; for example 3 against 5 returns -1, so 3 comes first.
         */
        private class IdComparator : Comparator<PropertyItem> {
            override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
                val id1 = o1.savedOrder
                val id2 = o2.savedOrder
                return when {
                    id1 == id2 -> 0
                    id2 > id1 -> -1
                    else -> 1
                }
            }
        }

        /**
         * Titles that StringUtils.isSame treats as equal return 0. A null o1 title returns -1, and
         * otherwise titles are compared as strings, with a null o2 title treated as "".
         */
        private class NameComparator : Comparator<PropertyItem> {
            override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
                if (StringUtils.isSame(o1.title, o2.title)) {
                    return 0
                }
                val title = o1.title
                return if (title != null) title.compareTo(o2.title ?: "") else -1
            }
        }

        /**
         * Both strings are stripped of the two suffix characters and parsed. The result is -1 when
         * o2's number is larger, so smaller numbers come first, and unparsable values become
         * Int.MAX_VALUE and sort last. For example o1 "築5年" and o2 "築10年" return -1.
         */
        private class BuildYearComparator : Comparator<PropertyItem> {
            override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
                val year1 = parseInt(o2.builtYear?.replace("築", "")?.replace("年", ""), Int.MAX_VALUE)
                if (year1 == parseInt(o1.builtYear?.replace("築", "")?.replace("年", ""), Int.MAX_VALUE)) {
                    return 0
                }
                val year2 = parseInt(o2.builtYear?.replace("築", "")?.replace("年", ""), Int.MAX_VALUE)
                return if (year2 > parseInt(o1.builtYear?.replace("築", "")?.replace("年", ""), Int.MAX_VALUE)) -1 else 1
            }
        }

        /**
         * Ascending by priceText parsed as a double, with non-numeric text treated as MAX_VALUE
         * and sorted last; for example "3000" against "abc" returns -1.
         */
        private class PriceComparator : Comparator<PropertyItem> {
            override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
                val priceStr1 = o1.priceText
                val priceStr2 = o2.priceText
                val v2 = parseDouble(priceStr2, Double.MAX_VALUE)
                val v1 = parseDouble(priceStr1, Double.MAX_VALUE)
                if (v2 == v1) {
                    return 0
                }
                return if (parseDouble(priceStr2, Double.MAX_VALUE) > parseDouble(priceStr1, Double.MAX_VALUE)) -1 else 1
            }
        }
    }
}
