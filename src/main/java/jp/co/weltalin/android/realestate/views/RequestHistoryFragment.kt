/*
 * Shows the inquiry history kept in mapPinStore as a paged list, a login prompt or an empty-state
 * view, chosen from the stored count and the login state. onCreateView copies every stored item
 * into pendingItems and builds the list and adapter, then updateViewState picks the visible view
 * and, for a logged-in user with history, calls loadNextPage. loadNextPage takes up to pageSize
 * items, groups their ids by estate type and starts one HistoryFetcher per type;
 * applyItemsToAdapter does its work only after every callback of the batch has run. It then sorts
 * the batch bids into matchedIds or otherIds, appends the batch to displayedItems and drops it
 * from pendingItems. The first time items remain, it installs a scroll listener that requests the
 * next page near the end of the list; the dialog and toolbar handlers in the companion object act
 * on this fragment's fields.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.estate.ui.BookMarkRequestHistoryAdapter
import app.extensions.toPixels
import app.listing.ActionCallback
import app.listing.ItemResultListener
import app.listing2.AccountProfile
import app.realestate.core.CrashReporter
import app.search.InquiryHistoryItem
import app.search3.HistoryFetcher
import app.util2.AnalyticsLogger
import app.util2.ApiParamBuilder
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.search4.AppConfig
import inquiry.EstateDetailViews
import inquiry.InquiryHistoryMapper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.LoginManager

class RequestHistoryFragment : TopChildFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the scroll listener and
     * updateViewState check it before touching views.
     */
    private var rootView: View? = null
    /**
     * Login flag used in place of LoginManager outside release builds only; seeded from
     * LoginManager when the view is built and flipped by the toolbar toggle.
     */
    private var loggedIn = false
    private var callDialog: AlertDialog? = null
    /**
     * Set once pendingItems runs empty after a batch is applied; checkLoadMore then stops
     * requesting pages.
     */
    private var allItemsLoaded = false
    private var historyListView: ListView? = null
    private var adapter: BookMarkRequestHistoryAdapter? = null
    /**
     * Stored items not yet shown, in store order; loadNextPage always reads from index 0, and each
     * applied batch is removed, so the front is always the next unseen item.
     */
    private var pendingItems = ArrayList<InquiryHistoryItem>()
    /**
     * Up to pageSize items copied from the front of pendingItems by the latest loadNextPage;
     * replaced on every call.
     */
    private var currentBatch = ArrayList<InquiryHistoryItem>()
    /**
     * Profiles returned by the fetches of the current batch; cleared by loadNextPage and filled by
     * the success callbacks.
     */
    private var fetchedItems = ArrayList<AccountProfile>()
    /**
     * Bids of shown items for which no fetched profile had an equal refreshToken.
     */
    private var otherIds = ArrayList<String>()
    private val pageSize = 10
    /**
     * True until the scroll listener is installed; reset whenever the view is rebuilt.
     */
    private var scrollListenerNeeded = true
    /**
     * Bids equal to the refreshToken of a fetched profile; a bid is added once per matching
     * profile, so it can appear more than once.
     */
    private var matchedIds = ArrayList<String>()
    // Number of fetch requests still running for the current batch
    private var pendingRequests: Int? = 0
    private var displayedItems = ArrayList<InquiryHistoryItem>()

    /**
     * Built once per fragment so onResume registers the same instances each time; they forward to
     * the companion handlers with this fragment.
     */
    private val loginToggleListener = View.OnClickListener { onLoginToggleClick(this@RequestHistoryFragment, it) }
    private val deleteAllListener = View.OnClickListener { onDeleteAllClick(this@RequestHistoryFragment, it) }

    init {
        page = PageScreen.REQUEST_HISTORY
    }

    /**
     * Starts the next page when the last visible row nears the end of the adapter.
     * ListView.getAdapter includes the header added in onCreateView, so with 10 items the count is
     * 11: firstVisibleItem 0 and visibleItemCount 9 give 0 + 9 + 1 = 10 >= 10, and a load starts.
     */
    private fun checkLoadMore(firstVisibleItem: Int, visibleItemCount: Int) {
        val listView = this.historyListView ?: return

        if (firstVisibleItem + visibleItemCount + 1 >= listView.adapter.count - 1 && !this.allItemsLoaded) {
            // A page whose fetches are still running must finish first, since loadNextPage
            // replaces currentBatch and fetchedItems.
            if (this.pendingRequests != 0) return
            this.loadNextPage()
        }
    }

    /**
     * Called from every fetch callback and once at the end of loadNextPage, but returns until
     * pendingRequests is zero, so a batch is applied after all its fetches have succeeded or
     * failed.
     */
    private fun applyItemsToAdapter() {
        if (this.pendingRequests != 0) return
        // Each bid is compared with every fetched refreshToken; a failed fetch adds no profiles,
        // so its items end up in otherIds.
        for (item in this.currentBatch) {
            var matched = false
            for (account in this.fetchedItems) {
                if (StringUtils.isEqual(item.bid, account.refreshToken)) {
                    this.matchedIds.add(item.bid!!)
                    matched = true
                }
            }
            if (!matched) {
                this.otherIds.add(item.bid!!)
            }
        }
        // The batch is appended, so earlier pages stay in the list.
        this.displayedItems.addAll(this.currentBatch)
        this.adapter!!.notifyDataSetChanged()
        // Removing the applied batch makes the next loadNextPage start at the first item not yet
        // shown.
        synchronized(this.pendingItems) {
            this.pendingItems.removeAll(this.currentBatch)
        }
        // An empty remainder sets allItemsLoaded; otherwise the scroll listener is added the first
        // time only, so the first page never depends on scrolling.
        if (ConditionJsonParser.isNullOrEmptyList(this.pendingItems)) {
            this.allItemsLoaded = true
        } else if (this.scrollListenerNeeded) {
            this.scrollListenerNeeded = false
            this.historyListView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(absListView: AbsListView, scrollState: Int) {}
                override fun onScroll(absListView: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // Scroll events may arrive after the fragment is detached or its view
                    // destroyed, so the load check runs only while all three are present.
                    if (this@RequestHistoryFragment.isAdded && this@RequestHistoryFragment.rootView != null && this@RequestHistoryFragment.historyListView != null) {
                        this@RequestHistoryFragment.checkLoadMore(firstVisibleItem, visibleItemCount)
                    }
                }
            })
        }
    }

    /**
     * Removes the toolbar items that onResume adds.
     */
    override fun onStop() {
        super.onStop()
        topActivity?.resetMenuItems()
    }

    /**
     * Opens a call dialog for an agent and keeps it in callDialog so the companion handlers and
     * onDestroyView can dismiss it.
     */
    fun showCallDialog(agentName: String, telNum: String, kind: String) {
        val activity = topActivity ?: return
        val dialogView = LayoutInflater.from(activity).inflate(R.layout.inquire_call_dialog, null)
        
        // The window's content is swapped for the custom layout after show() has run, and the
        // window background made transparent so only the layout draws.
        callDialog = AlertDialog.Builder(activity).show().apply {
            window!!.setContentView(dialogView)
            window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val titleView: TextView = dialogView.findViewById(R.id.infoDialog_title)
        val category = EstateCategory.getKind(kind)
        // An unknown kind gives a null category, so the title falls back to the EstateKind7 color.
        titleView.setBackgroundColor(ContextCompat.getColor(activity, category?.bgColor ?: R.color.EstateKind7_BGColor))

        dialogView.findViewById<TextView>(R.id.call_caption).text = agentName

        val btnTelno: LinearLayout = dialogView.findViewById(R.id.call_btn_telno)
        // Dialing goes through onCallClick, which also dismisses this dialog.
        btnTelno.setOnClickListener { onCallClick(activity, this, telNum, it) }
        btnTelno.findViewById<TextView>(R.id.details_tel_button_text).text = telNum
        btnTelno.findViewById<ImageView>(R.id.details_tel_button_request_img).visibility = View.GONE
        btnTelno.findViewById<TextView>(R.id.details_tel_button_request_text).text = "電話する"

        dialogView.findViewById<TextView>(R.id.call_remark).visibility = View.GONE
        dialogView.findViewById<ImageView>(R.id.call_image_close).setOnClickListener { onCallDialogClose(this, it) }

        val btnCancel: LinearLayout = dialogView.findViewById(R.id.call_btn_cancel)
        btnCancel.setOnClickListener { onCancelClick(this, it) }
        // The cancel button reuses the favorite-button layout, so its icon is hidden and it gets
        // the disabled backgrounds and a border of toPixels(2) height.
        btnCancel.findViewById<View>(R.id.details_favorite_button_icon).visibility = View.GONE
        btnCancel.findViewById<TextView>(R.id.details_favorite_button_text).text = "キャンセル"
        btnCancel.background = ResourcesCompat.getDrawable(resources, R.drawable.background_favorite_btn_disabled, null)

        val border: LinearLayout = btnCancel.findViewById(R.id.border)
        border.background = ResourcesCompat.getDrawable(resources, R.drawable.background_favorite_btn_disabled_shadow, null)
        val params = border.layoutParams
        params.height = toPixels(2)
        border.layoutParams = params

        // Clears the bookmark-saved flag on intentManager, when there is one, each time a call
        // dialog opens.
        intentManager?.isBookmarkSaved = false
    }

    /**
     * page is assigned before super.onResume so the base class sees this screen; the login toggle
     * and delete-all items are added only outside release builds.
     */
    override fun onResume() {
        page = PageScreen.REQUEST_HISTORY
        super.onResume()
        if (!AppConfig.isRelease) {
            topActivity?.setMenuItemThree("ログイン切り替え", null, loginToggleListener, null)
            topActivity?.setMenuItemFour("全削除", null, deleteAllListener, null)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without an activity or data manager no view is built and null is returned.
        val activity = topActivity ?: return null
        val dm = dataManager ?: return null
        val screen = PageScreen.REQUEST_HISTORY
        super.onCreateView(inflater, container, savedInstanceState)

        // All list state is reset only while no view exists; onDestroyView clears rootView, so
        // each new view starts again from the full stored history.
        if (rootView == null) {
            val createdView = inflater.inflate(R.layout.bookmark_tab_request_history, container, false)
            rootView = createdView
            pendingItems = ArrayList()
            pendingItems.addAll(dm.mapPinStore.getAll())
            scrollListenerNeeded = true
            pendingRequests = 0
            allItemsLoaded = false
            otherIds = ArrayList()
            matchedIds = ArrayList()
            fetchedItems = ArrayList()
            displayedItems = ArrayList()

            if (!AppConfig.isRelease) {
                SearchViewHelper.showToast(activity, "開発環境で問い合わせ履歴を確認したい場合、上部Toolbarの「ログイン切り替え」をご利用ください。\n（リリースフラグOffのときのみ利用可能です）", Toast.LENGTH_LONG)
                // Seeds the toolbar toggle flag from the real login state.
                loggedIn = LoginManager.isLoggedIn()
            }

            val listView = createdView.findViewById<ListView>(R.id.history_area_main)
            historyListView = listView
            // The adapter receives displayedItems, otherIds and matchedIds; applyItemsToAdapter
            // adds to these same list objects and then notifies it.
            val listAdapter = BookMarkRequestHistoryAdapter(activity, this, screen, displayedItems, otherIds, matchedIds)
            adapter = listAdapter
            try {
                // The caption is a non-selectable list header and, when the web history area is
                // empty, a second copy is placed there; an IllegalStateException from either is
                // sent to CrashReporter and setup continues.
                listView.addHeaderView(createCaptionView(inflater), null, false)
                val webLayout = createdView.findViewById<LinearLayout>(R.id.web_request_history)
                if (webLayout.childCount == 0) {
                    webLayout.addView(createCaptionView(inflater))
                }
            } catch (e: IllegalStateException) {
                CrashReporter.recordMessage(e.message ?: "")
            }
            listView.adapter = listAdapter
            listAdapter.notifyDataSetInvalidated()

            updateViewState()
        }

        // Registered on every onCreateView so the activity's refresh action reruns
        // updateViewState; onDestroyView removes it.
        activity.setRefreshListener(object : ActionCallback {
            override fun onAction() {
                updateViewState()
                if (!AppConfig.isRelease) {
                    SearchViewHelper.showToast(activity, "ログイン画面から戻ってきたので、Viewの描画再判定を行います", Toast.LENGTH_SHORT)
                }
            }
        })

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        topActivity?.setRefreshListener(null)
        // An open call dialog is dismissed before the view goes away.
        if (callDialog?.isShowing == true) callDialog?.dismiss()
        rootView = null
    }

    /**
     * Each call inflates a new caption with its own button listener, so the list header and the
     * web area get separate copies.
     */
    private fun createCaptionView(inflater: LayoutInflater): View {
        val captionView = inflater.inflate(R.layout.bookmark_tab_request_history_caption, null, false)
        val webButton = captionView.findViewById<View>(R.id.request_history_web_view_button)
        webButton.setOnClickListener { onWebViewButtonClick(this, it) }
        captionView.let {
            return it
        }
    }

    /**
     * Picks one of three views: the history list, the login prompt or the empty view.
     */
    private fun updateViewState() {
        val ctx = context ?: return
        val localRootView = rootView
        // Without an attached fragment and a view, only a toast asking to reopen the screen is
        // shown.
        if (!isAdded || localRootView == null) {
            SearchViewHelper.showToast(ctx, "描画に失敗しました。画面を開きなおしてください。", Toast.LENGTH_SHORT)
            return
        }

        val dm = dataManager
        // A missing data manager gives -1, which takes the empty-store branch.
        val count = dm?.mapPinStore?.count() ?: -1L
        val loggedInNow = LoginManager.isLoggedIn()

        if (count > 0) {
            // Outside release builds the login state can be toggled from the toolbar
            if (if (!AppConfig.isRelease) loggedIn else loggedInNow) {
                localRootView.findViewById<View>(R.id.history_area_main).visibility = View.VISIBLE
                localRootView.findViewById<View>(R.id.nothing).visibility = View.GONE
                localRootView.findViewById<View>(R.id.plz_login).visibility = View.GONE
                // Requests the next batch from pendingItems; batches already applied were removed,
                // so it continues after them.
                loadNextPage()
            } else {
                localRootView.findViewById<View>(R.id.history_area_main).visibility = View.GONE
                localRootView.findViewById<View>(R.id.nothing).visibility = View.GONE
                localRootView.findViewById<View>(R.id.plz_login).visibility = View.VISIBLE
                
                localRootView.findViewById<ImageView>(R.id.plz_login_image).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.img_request_history_nothing, null)
                )
                // Login button handling, which either starts login or redraws, is in
                // onLoginButtonClick.
                localRootView.findViewById<View>(R.id.login_button).setOnClickListener { onLoginButtonClick(this, it) }
            }
        } else {
            localRootView.findViewById<View>(R.id.history_area_main).visibility = View.GONE
            localRootView.findViewById<View>(R.id.nothing).visibility = View.VISIBLE
            localRootView.findViewById<View>(R.id.plz_login).visibility = View.GONE
            
            // With an empty store and a real login, the login appeals are hidden and the web
            // history link area is shown with a white background and no border; this branch reads
            // LoginManager even outside release builds.
            if (loggedInNow) {
                localRootView.findViewById<View>(R.id.login_appeal).visibility = View.GONE
                localRootView.findViewById<View>(R.id.login_appeal_zero).visibility = View.GONE
                localRootView.findViewById<View>(R.id.nothing_note).visibility = View.GONE
                val webRequestHistory = localRootView.findViewById<View>(R.id.web_request_history)
                webRequestHistory.visibility = View.VISIBLE
                webRequestHistory.findViewById<View>(R.id.request_history_web_view).setBackgroundColor(ContextCompat.getColor(ctx, R.color.white))
                webRequestHistory.findViewById<View>(R.id.request_history_web_view_border).visibility = View.GONE
            }

            localRootView.findViewById<ImageView>(R.id.nothing_main_image).setImageDrawable(
                ResourcesCompat.getDrawable(resources, R.drawable.img_request_history_nothing, null)
            )
        }
    }

    /**
     * Takes the next batch and requests its profiles. With 23 items left endIndex is 10, with 3
     * left it is 3; the batch is copied so later removal from pendingItems leaves it intact.
     */
    private fun loadNextPage() {
        val activity = topActivity
        val endIndex = if (this.pendingItems.size < this.pageSize) this.pendingItems.size else this.pageSize
        this.currentBatch = ArrayList(this.pendingItems.subList(0, endIndex))
        this.fetchedItems = ArrayList()
        
        // fetchedItems is cleared before this return, so profiles from the previous page never
        // carry over.
        if (activity == null || ConditionJsonParser.isNullOrEmptyList(this.currentBatch)) return

        // Group the ids of the batch by estate type
        val requestMap = HashMap<String, MutableSet<String>>()
        for (item in this.currentBatch) {
            val itemJson = item.value!!
            // Each item's value is parsed to get the token that selects the API kind; value, token
            // and bid must be non-null here.
            val profile = InquiryHistoryMapper.parseItemJson(itemJson)
            val token = profile.token!!
            when (ApiType.getKind(token)) {
                // New apartments send the bid trimmed by ApiParamBuilder.trimEstateId for their
                // code, rentals send the bid unchanged, and every other kind sends the parsed
                // refreshToken under the used-apartment code.
                ApiType.NEW_API -> {
                    val category = EstateCategory.NEW_APARTMENT
                    if (!requestMap.containsKey(category.type)) {
                        requestMap[EstateType.NEW_APARTMENT.code] = HashSet()
                    }
                    val estateType = EstateType.NEW_APARTMENT
                    val idSet = requestMap[estateType.code] ?: continue
                    val code = estateType.code
                    val id = item.bid!!
                    idSet.add(ApiParamBuilder.trimEstateId(code, id))
                }
                ApiType.RENTAL_API -> {
                    val category2 = EstateCategory.RENTAL
                    if (!requestMap.containsKey(category2.type)) {
                        requestMap[EstateType.RENTAL.code] = HashSet()
                    }
                    val idSet2 = requestMap[EstateType.RENTAL.code] ?: continue
                    val id2 = item.bid!!
                    idSet2.add(id2)
                }
                else -> {
                    val category3 = EstateCategory.USED_APARTMENT
                    if (!requestMap.containsKey(category3.type)) {
                        requestMap[EstateType.USED_APARTMENT.code] = HashSet()
                    }
                    val idSet3 = requestMap[EstateType.USED_APARTMENT.code] ?: continue
                    val refreshToken = profile.refreshToken!!
                    idSet3.add(refreshToken)
                }
            }
        }
        // One request per estate type; the adapter is filled once all of them have finished
        for ((key, value) in requestMap) {
            // Each request adds one before it is issued and its success or failure callback
            // removes one, so the count equals the callbacks still to come.
            this.pendingRequests = this.pendingRequests!! + 1
            HistoryFetcher(activity, object : ItemResultListener {
                override fun onSuccess(list: List<AccountProfile>?) {
                    val fragment = this@RequestHistoryFragment
                    fragment.pendingRequests = fragment.pendingRequests!! - 1
                    // A null list adds no profiles; the batch is still applied, with its items
                    // unmatched.
                    if (list != null) this@RequestHistoryFragment.fetchedItems.addAll(list)
                    this@RequestHistoryFragment.applyItemsToAdapter()
                }

                override fun onFailure() {
                    val fragment = this@RequestHistoryFragment
                    fragment.pendingRequests = fragment.pendingRequests!! - 1
                    this@RequestHistoryFragment.applyItemsToAdapter()
                }
            }, false).request(key, value, "")
        }
        // Applies the batch at once when no request is outstanding; otherwise the last callback
        // does it.
        applyItemsToAdapter()
    }

    companion object {
        /**
         * Flips only the toolbar login flag, not the real session, then redraws.
         */
        private fun onLoginToggleClick(fragment: RequestHistoryFragment, view: View) {
            val activity = fragment.topActivity ?: return
            if (fragment.loggedIn) {
                fragment.loggedIn = false
                SearchViewHelper.showToast(activity, "非ログイン状態", Toast.LENGTH_LONG)
            } else {
                fragment.loggedIn = true
                SearchViewHelper.showToast(activity, "ログイン状態", Toast.LENGTH_SHORT)
            }
            fragment.updateViewState()
        }

        private fun onCallClick(topActivity: TopActivity, fragment: RequestHistoryFragment, phoneNumber: String, view: View) {
            // Logs the call tap with EstateType.RENTAL.code as the type.
            AnalyticsLogger.sendScreenLog(topActivity, fragment.page, "dialog", "call", "0", EstateType.RENTAL.code)
            // ACTION_DIAL opens a dialer with the number filled in; if no app can take it,
            // startActivity throws and a toast is shown, and the dialog is dismissed in either
            // case.
            val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            try {
                fragment.startActivity(callIntent)
            } catch (e: Exception) {
                SearchViewHelper.showToast(topActivity, "電話番号を扱えるアプリがありません", Toast.LENGTH_SHORT)
            }
            fragment.callDialog!!.dismiss()
        }

        private fun onCallDialogClose(fragment: RequestHistoryFragment, view: View) {
            fragment.callDialog!!.dismiss()
        }

        private fun onCancelClick(fragment: RequestHistoryFragment, view: View) {
            fragment.callDialog!!.dismiss()
        }

        private fun onWebViewButtonClick(fragment: RequestHistoryFragment, view: View) {
            // disableForDelay is applied to the tapped button before logging and switching to
            // WebViewFragment2 on the inquiry history web URL.
            EstateDetailViews.disableForDelay(view)
            AnalyticsLogger.sendScreenLog(fragment.topActivity, fragment.page, "inqhist_lst", "web", "0", null)
            val webFragment = WebViewFragment2.newInstance(PageScreen.REQUEST_HISTORY_WEB_VIEW, ApiUrls.INQUIRY_HISTORY_WEB_URL.toString(), false)
            FragmentNavigator.replaceFragment(fragment.topActivity, webFragment, null, true)
        }

        private fun onLoginButtonClick(fragment: RequestHistoryFragment, view: View) {
            val activity = fragment.topActivity ?: return
            AnalyticsLogger.sendScreenLog(activity, fragment.page, "inqhist_zero", "login", "0", null)
            // A logged-out user is sent to LoginManager.login; a logged-in one just gets a redraw.
            if (!LoginManager.isLoggedIn()) {
                LoginManager.login(activity)
            } else {
                fragment.updateViewState()
            }
        }

        private fun onDeleteAllClick(fragment: RequestHistoryFragment, view: View) {
            val activity = fragment.topActivity ?: return
            val dm = fragment.dataManager ?: return
            SearchViewHelper.showToast(activity, "問い合わせ履歴を全削除します。", Toast.LENGTH_SHORT)
            // Clears the whole store and redraws; with a count of 0 updateViewState shows the
            // empty view.
            dm.mapPinStore.clear()
            fragment.updateViewState()
        }
    }
}
