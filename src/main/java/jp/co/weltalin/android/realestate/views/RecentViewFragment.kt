/*
 * Shows the recently viewed properties as one page of a paged screen and lets the user delete,
 * check, favorite or request them. On first view creation it reads the recent-listing store; if
 * anything is stored it creates the adapter with an empty list and asks FavoriteSyncService to
 * load the items, which arrive through a listener and are posted to the main thread into addItems.
 * Row clicks are routed by the tag the adapter puts on the clicked view: delete taps and enabled
 * items open a confirmation that ends in removeItem, checkbox taps run updateButtons, and other
 * taps are logged and open the detail page. A null adapter is the shared "list is empty" state
 * that onResume, updateButtons and the delete paths all test, and deleteDialog is shared by every
 * confirmation so a second one is not opened while one is showing.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import app.estate.ui.EstateListAdapter2
import app.estate.ui.EstateListAdapter2.ItemViewTag
import app.estate.ui.PropertyItem
import app.telvavia.PagedFragment
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.endpoints.ListType
import app.endpoints.PageScreen
import inquiry.EstateDetailViews
import inquiry.InquiryUrlBuilder
import app.listing.FavoriteResultListener
import app.search3.FavoriteSyncService
import app.customlog.HistoryLogs
import app.customlog.ViewLogParamList
import app.search.ApiItem
import app.util2.AnalyticsLogger
import app.util2.FavoriteHelper
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.widget.SelectKindDataRequestLayout

/**
 * Implements OnItemClickListener itself so onCreateView can register the fragment as the list's
 * click handler; page is set here and again in onStart and onCreateView.
 */
class RecentViewFragment() : PagedFragment(), AdapterView.OnItemClickListener {

    init {
        page = PageScreen.RECENT_VIEW
    }

    private var rootView: View? = null
    /**
     * Null both before anything is loaded and after the list has been emptied; onResume only
     * offers the delete-all menu item while this is non-null.
     */
    private var adapter: EstateListAdapter2? = null
    private var listView: ListView? = null
    private var selectKindLayout: SelectKindDataRequestLayout? = null
    /**
     * Holds the sync service created in onCreateView so the load started there keeps a reference
     * from the fragment.
     */
    private var loader: FavoriteSyncService? = null
    /**
     * Shared by the per-item delete, the enabled-item delete and the delete-all confirmations;
     * each checks isShowing first so taps never stack two dialogs, and onDestroyView dismisses it.
     */
    private var deleteDialog: AlertDialog? = null
    private var favoriteDialog: AlertDialog? = null
    /**
     * Records whether the button group has already been slid in, so updateButtons animates only on
     * the change between having and not having checked items.
     */
    private var buttonGroupShown = false

    /**
     * Filled in onStart and turned into log parameters by navigateToPage through
     * HistoryLogs.buildLogs.
     */
    private val searchFilter = ViewLogParamList()

    /**
     * Listeners are built once as fields so the same instances are handed to the buttons on every
     * updateButtons call and in onCreateView.
     */
    private val onClearAllClick: View.OnClickListener = View.OnClickListener { clearAllFavorites(it) }

    /**
     * Both lists mirror data delivered to addItems; removeItem prunes them, matching extraInfos
     * entries by crossId against the item name.
     */
    private var extraInfos: ArrayList<ApiItem> = ArrayList()
    private var items: MutableList<PropertyItem> = ArrayList()

    private val onSelectOkClick: View.OnClickListener = View.OnClickListener { onSelectOk(it) }
    private val onSelectCancelClick: View.OnClickListener = View.OnClickListener { onSelectCancel(it) }

    override fun onResume() {
        super.onResume()
        topActivity?.resetMenuItems()
        val group = rootView?.findViewById<RelativeLayout>(R.id.group_contents)
        // The delete-all menu item is added only when the content group is not GONE and an adapter
        // exists, so an empty history shows no delete action.
        if (group != null && group.visibility != View.GONE && adapter != null) {
            topActivity?.setMenuItemThree("全削除", null, View.OnClickListener { onDeleteAllClick(it) }, null)
        }
    }

    override fun onStart() {
        page = PageScreen.RECENT_VIEW
        val tka = topActivity ?: return
        val rv = rootView ?: return
        val group = rv.findViewById<RelativeLayout>(R.id.group_contents) ?: return

        // isNullOrEmpty() == false holds only when selectedItems is non-null and has at least one
        // entry, i.e. checks survived from before the fragment was stopped.
        if (adapter?.selectedItems?.isNullOrEmpty() == false) {
            val buttonGroup = rv.findViewById<LinearLayout>(R.id.button_group)
            var lp = buttonGroup?.layoutParams
            // The bottom margin is forced to 0 and the group made visible directly, without the
            // slide in updateButtons; setting buttonGroupShown stops updateButtons from sliding it
            // in a second time.
            if (lp is ViewGroup.MarginLayoutParams) {
                lp.bottomMargin = 0
                buttonGroup.layoutParams = lp
            }
            buttonGroup?.visibility = View.VISIBLE
            buttonGroupShown = true
        }

        // The fetched values replace those in searchFilter, which sendPageLog reports.
        SearchViewHelper.fetchViewLogParams(tka, tka, page) { searchFilter.update(it) }
        super.onStart()
    }

    override fun onPageSelected(position: Int) {
        val tka = topActivity ?: return
        AnalyticsLogger.sendScreenLog(tka, PageScreen.RECENT_VIEW, "pvlist", "img", "0", null)
    }

    /**
     * Sends the view log with parameters built from the current searchFilter contents, so values
     * fetched in onStart are included only once that fetch has delivered them.
     */
    override fun navigateToPage() {
        AnalyticsLogger.sendUltViewLog(
            topActivity,
            page,
            null,
            tracker,
            HistoryLogs.buildLogs(searchFilter)
        )
    }

    override fun onItemClick(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        val tka = topActivity ?: return
        val appInstance = tka.applicationContext
        val imana = appInstance as IntentManager

        val listView = parent as ListView
        val item = listView.getItemAtPosition(position) as PropertyItem

        // The adapter must store an ItemViewTag under the list's own id on the tapped view; a
        // missing tag makes this non-null cast throw.
        var itemViewTag = view.getTag(parent.id) as ItemViewTag
        when (itemViewTag) {
            ItemViewTag.DELETE -> {
                // isShowing != true is true both when no dialog was created yet and when the
                // previous one has been closed.
                if (deleteDialog?.isShowing != true) {
                    val dialogBuilder: AlertDialog.Builder =
                        AlertDialog.Builder(
                            tka
                        )
                    dialogBuilder.setTitle("この物件を削除しますか？")
                    // Only the positive button deletes; the negative button's handler does nothing
                    // and the dialog simply closes.
                    dialogBuilder.setPositiveButton("削除") { dialog: DialogInterface, which: Int ->
                        onDeleteItemConfirm(item, tka, imana, dialog, which)
                    }
                    dialogBuilder.setNegativeButton("キャンセル") { dialog: DialogInterface, which: Int ->
                        ignoreDialogClick3(
                            dialog,
                            which
                        )
                    }
                    deleteDialog =
                        dialogBuilder.create()
                    deleteDialog!!.show()
                }
            }
            // A checkbox tap changes the adapter's selection, so the button group is recomputed
            // from selectedItems.
            ItemViewTag.CHECKBOX -> updateButtons()
            else -> {
                // Only price, rc, image and title taps are logged; any other tag goes straight to
                // the checks below without a log.
                when (itemViewTag) {
                    ItemViewTag.PRICE -> AnalyticsLogger
                        .sendScreenLog(tka, PageScreen.RECENT_VIEW, "pvlist", "cost", "1", null)
                    ItemViewTag.RC -> AnalyticsLogger
                        .sendScreenLog(tka, PageScreen.RECENT_VIEW, "pvlist", "rc", "0", null)
                    ItemViewTag.IMAGE -> AnalyticsLogger
                        .sendScreenLog(tka, PageScreen.RECENT_VIEW, "pvlist", "img", "0", null)
                    ItemViewTag.TITLE -> AnalyticsLogger
                        .sendScreenLog(tka, PageScreen.RECENT_VIEW, "pvlist", "title", "0", null)
                    else -> {}
                }
                val active = item.isEnabledState

                // Enabled items get the delete confirmation instead of the detail page, and the
                // return keeps navigation from happening after the dialog opens.
                if (active) {
                    if (deleteDialog?.isShowing != true) {
                        val dialogBuilder: AlertDialog.Builder =
                            AlertDialog.Builder(
                                tka
                            )
                        dialogBuilder.setTitle("この物件を削除しますか？")
                        dialogBuilder.setPositiveButton("削除") { dialog: DialogInterface, which: Int ->
                            onDeleteFavoriteConfirm(
                                item,
                                tka,
                                imana,
                                dialog,
                                which
                            )
                        }
                        dialogBuilder.setNegativeButton("キャンセル") { dialog: DialogInterface, which: Int ->
                            ignoreDialogClick2(
                                dialog,
                                which
                            )
                        }
                        deleteDialog =
                            dialogBuilder.create()
                        deleteDialog!!.show()
                    }
                    return
                }
                // 物件詳細へ
                var cpName = item.name ?: ""
                var cpAddress = item.subtitle ?: ""
                val layout = item.layout ?: ""
                val updated = item.updatedAt ?: ""
                // For PROPERTY items with a null or empty photo list, or at most one photo, both
                // the name and address arguments become address3. For example, an item with
                // exactly one photo URL and address3 null passes "" for both.
                if (item.contentType == ContentType.PROPERTY && (ConditionJsonParser
                        .isNullOrEmptyList(item.photoUrls) || item.photoUrls.size <= 1)
                ) {
                    cpName = item.address3 ?: ""
                    cpAddress = item.address3 ?: ""
                }
                val fragment = EstateDetailFragment4.newInstance(
                    cpName, cpAddress, layout, updated,
                    false, true
                )
                FragmentNavigator.replaceFragment(tka, fragment, null, true)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val tka = topActivity ?: return null
        page = PageScreen.RECENT_VIEW
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.history_tab_recent, container, false) ?: return null
        rootView = view

        listView = view.findViewById(R.id.estate_list)
        listView!!.onItemClickListener = this

        // The adapter is a fragment field and outlives the view, so a recreated view reattaches it
        // and invalidates the list instead of reloading from the store.
        if (adapter != null) {
            listView!!.adapter = adapter
            adapter!!.notifyDataSetInvalidated()
        } else {
            val dm = dataManager
            val db = dm?.recentListingStore
            val projects = db?.findAll()
            // With a null store or no stored entries the empty view is shown and the method
            // returns early, skipping updateButtons, the selectKind setup and the key listener for
            // this view.
            if (projects.isNullOrEmpty()) {
                listView!!.visibility = View.GONE
                view.findViewById<View>(R.id.nothing).visibility = View.VISIBLE
                return view
            }
            // The adapter starts empty; rows appear only when the loader calls back and addItems
            // appends to this same list.
            val array = ArrayList<PropertyItem>()
            adapter = EstateListAdapter2(tka, this)
            adapter!!.setEstateSimpleInfoList(array)
            adapter!!.setListMode(ListType.RECENT_LIST.code)
            listView!!.adapter = adapter

            var newLoader =
                FavoriteSyncService(tka, object : FavoriteResultListener {
                    override fun onFavoritesResult(newEstates: List<PropertyItem>?, newInfos: List<ApiItem>?) {
                        // Posting to the main looper makes addItems run on the UI thread whatever
                        // thread the result comes in on.
                        Handler(Looper.getMainLooper()).post { addItems(newEstates, newInfos) }
                    }
                })
            loader = newLoader
            newLoader.loadStoredItems()
        }

        updateButtons()
        val layout = view.findViewById<SelectKindDataRequestLayout>(R.id.selectKind)
        selectKindLayout = layout
        layout.setCancelButtonOnClickListener(onSelectCancelClick)
        layout.setOkButtonOnClickListener(onSelectOkClick)
        layout.setSelectKinds(null)

        // The listener receives keys only while the root view has focus, which the two lines below
        // request.
        view.setOnKeyListener { v, keyCode, event -> onBackKey(layout, v, keyCode, event) }

        view.isFocusableInTouchMode = true
        view.requestFocus()
        return view
    }

    /**
     * Dialogs are dismissed and nulled before the view goes away so the next isShowing check
     * builds a fresh dialog against the new view.
     */
    override fun onDestroyView() {
        val fd = favoriteDialog
        if (fd?.isShowing == true) fd.dismiss()
        favoriteDialog = null
        val dd = deleteDialog
        if (dd?.isShowing == true) dd.dismiss()
        deleteDialog = null
        super.onDestroyView()
        hideSelectLayout()
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(position: Int) {
    }

    private fun updateButtons() {
        val tka = topActivity ?: return
        val listAdapter = adapter
        val buttonGroup = rootView?.findViewById<LinearLayout>(R.id.button_group)
        val requestButton = rootView?.findViewById<View>(R.id.button_request_or_check)
        val favButton = rootView?.findViewById<View>(R.id.button_favorite)
        val cancelButton = rootView?.findViewById<View>(R.id.button_cancel)
        // With no adapter the group is hidden at once without the slide, but buttonGroupShown is
        // left as it was.
        if (listAdapter == null) {
            buttonGroup?.visibility = View.GONE
            return
        }
        val checked = listAdapter.selectedItems
        // While anything is checked, the click handlers are rebound on every call so they capture
        // the current adapter.
        if (!checked.isNullOrEmpty()) {
            if (!buttonGroupShown) {
                EstateDetailViews.slideView(buttonGroup, true)
                buttonGroupShown = true
            }
            buttonGroup?.visibility = View.VISIBLE
            requestButton?.setOnClickListener { onRequestClick(tka, listAdapter, it) }
            favButton?.setOnClickListener { onFavoriteClick(tka, listAdapter, it) }
            cancelButton?.setOnClickListener(onClearAllClick)
        } else if (buttonGroupShown) {
            EstateDetailViews.slideView(buttonGroup, false)
            buttonGroupShown = false
        }
    }

    private fun removeItem(item: PropertyItem) {
        val listAdapter = adapter ?: return
        // Removal only works when the adapter's list is a MutableList that contains this item;
        // otherwise nothing is deleted, not even from the store.
        val array = listAdapter.estates as? MutableList<PropertyItem> ?: return
        if (array.isEmpty() || !array.contains(item)) return
        val name = item.name
        // The store row is deleted by the item name, which is also the key used for selectedItems
        // and the crossId matched in extraInfos.
        intentManager?.realEstateManager?.recentListingStore?.deleteById(name)
        array.remove(item)
        name?.let { listAdapter.selectedItems?.remove(it) }
        listAdapter.notifyDataSetChanged()
        extraInfos.removeAll { it.crossId == name }
        items.remove(item)
        // Emptiness is judged from the store count, not the adapter list, and a missing store
        // counts as 0. Deleting the only stored entry gives count 0, so the adapter is dropped and
        // the empty view shown before updateButtons hides the group.
        val count = intentManager?.realEstateManager?.recentListingStore?.count() ?: 0
        if (count < 1) {
            adapter = null
            listView?.visibility = View.GONE
            val nothing = rootView?.findViewById<LinearLayout>(R.id.nothing)
            nothing?.visibility = View.VISIBLE
        }
        updateButtons()
    }

    private fun addItems(newEstates: List<PropertyItem>?, newInfos: List<ApiItem>?) {
        // The posted callback can run after the fragment is detached; this guard keeps it from
        // touching views then.
        if (!isAdded) {
            return
        }
        // If the adapter was dropped, for example after delete-all, new estates are discarded but
        // any new infos are still appended to extraInfos.
        if (listView != null && adapter != null && newEstates != null) {
            (adapter!!.estates as? MutableList<PropertyItem>)?.addAll(newEstates)
            items.addAll(newEstates)
            adapter?.notifyDataSetInvalidated()
        }
        if (newInfos != null) {
            extraInfos.addAll(newInfos)
        }
        updateButtons()
    }

    /**
     * A true flag shows a dialog whose single message line comes from EstateType.RENTAL.message;
     * otherwise a toast confirms the registration. The dialog is kept in favoriteDialog so
     * onDestroyView can dismiss it.
     */
    private fun showFavoriteResult(hasFullFavorite: Boolean) {
        val context = topActivity ?: return
        if (hasFullFavorite) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setTitle("まとめてお気に入り登録")
            val failMessages = ArrayList<String?>()
            failMessages.add(EstateType.RENTAL.message)
            val message = TextUtils.join("\n", failMessages)
            builder.setMessage(message)
            builder.setPositiveButton("閉じる") { dialog: DialogInterface, which: Int ->
                ignoreDialogClick4(
                    dialog,
                    which
                )
            }
            favoriteDialog = builder.show()
        } else {
            val messages = ArrayList<String?>()
            messages.add("お気に入りに登録しました")
            if (messages.size > 0) {
                SearchViewHelper.showToast(context, TextUtils.join("\n", messages), 1)
            }
        }
    }

    /**
     * A null map does nothing. The same httpParams instance goes to both buildListUrl and
     * DataRequestFragment.create, so anything buildListUrl writes into it reaches the new
     * fragment.
     */
    private fun sendRequest(selectedItems: Map<String, PropertyItem>?) {
        val context = topActivity ?: return
        if (selectedItems != null) {
            val encodeItems = selectedItems
            val httpParams: MutableMap<String, MutableSet<String>> = HashMap()
            val listUrl = InquiryUrlBuilder.buildListUrl(context, encodeItems, httpParams)
            FragmentNavigator.replaceFragment(
                context,
                DataRequestFragment.create(httpParams, listUrl), null, true
            )
        }
    }

    private fun hideSelectLayout() {
        if (selectKindLayout != null) {
            selectKindLayout!!.visibility = View.GONE
        }
    }

    /**
     * Uses the same deleteDialog guard as the per-item confirmations, so delete-all cannot open
     * over another open confirmation.
     */
    private fun showDeleteAllDialog() {
        val tka = topActivity ?: return
        val appInstance = tka.applicationContext
        val imana = appInstance as IntentManager
        if (deleteDialog?.isShowing != true) {
            val dialogBuilder = AlertDialog.Builder(tka)
            dialogBuilder.setTitle("最近見た物件を全件削除してもよろしいですか？")
            dialogBuilder.setPositiveButton("削除") { dialog: DialogInterface, which: Int ->
                onDeleteAllConfirm(
                    tka,
                    imana,
                    dialog,
                    which
                )
            }
            dialogBuilder.setNegativeButton("キャンセル") { dialog: DialogInterface, which: Int ->
                ignoreDialogClick(
                    dialog,
                    which
                )
            }
            deleteDialog = dialogBuilder.create()
            deleteDialog!!.show()
        }
    }

    private fun onDeleteAllConfirm(
        context: TopActivity,
        imana: IntentManager,
        rf: DialogInterface,
        which: Int
    ) {
        // A null adapter means the list is already empty, so the store is not touched.
        if (adapter == null) return
        intentManager?.realEstateManager?.recentListingStore?.deleteAll()
        (adapter?.estates as? MutableList<PropertyItem>)?.clear()
        adapter = null
        listView?.visibility = View.GONE
        val nothing = rootView?.findViewById<LinearLayout>(R.id.nothing)
        nothing?.visibility = View.VISIBLE
        // Resetting the menu removes the delete-all item that onResume added while a list existed.
        context.resetMenuItems()
        val drawer = context.navigationDrawer
        drawer?.updateRecentEnabled(imana)
    }

    /**
     * Unchecks every row rather than deleting anything: updateButtons then sees an empty selection
     * and slides the group out, and the notify redraws the checkboxes.
     */
    private fun clearAllFavorites(viewThis: View) {
        hideSelectLayout()
        adapter?.selectedItems?.clear()
        updateButtons()
        adapter?.notifyDataSetChanged()

        SearchViewHelper.showToast(topActivity, "物件のチェックをオフにしました", 0)
    }

    private fun onRequestClick(context: TopActivity, listAdapter: EstateListAdapter2, viewThis: View) {
        AnalyticsLogger
            .sendScreenLog(context, PageScreen.RECENT_VIEW, "btn", "bdrec", "0", null)
        val selectItems = listAdapter.selectedItems

        // setSelectKinds returning true means the selection needs a kind choice, so the layout is
        // shown and onSelectOk sends later; otherwise the request goes out immediately. A null
        // layout passes null and nothing is sent.
        if (selectKindLayout?.setSelectKinds(selectItems) == true) {
            selectKindLayout?.visibility = View.VISIBLE
        } else {
            sendRequest(selectKindLayout?.getSelectItemMap())
        }
    }

    private fun onFavoriteClick(context: TopActivity, listAdapter: EstateListAdapter2, viewThis: View) {
        val appInstance = context.applicationContext
        val imana = appInstance as IntentManager
        val dm = imana.realEstateManager
        val selectItems = listAdapter.selectedItems
        val estates = listAdapter.estates
        if (estates != null) {
            // Both favorite labels are written into every estate in the list, not only the checked
            // ones.
            for (item in estates) {
                item.cityName = FavoriteHelper.getFavoriteText(context, item.name, true)
            }
        }
        if (estates != null) {
            for (item in estates) {
                item.areaName = FavoriteHelper.getFavoriteText(context, item.name, false)
            }
        }
        var hasFullFavorite = false
        if (!estates.isNullOrEmpty()) {
            // Each checked item, matched by name, is added only if the project store is not full
            // and has no entry with that crossId. If dm or its projectStore is null, the lookup
            // yields null, so the item is added. Once any check finds the store full, the result
            // dialog is shown instead of the toast.
            for (item in estates) {
                if (selectItems != null && selectItems.containsKey(item.name)) {
                    EstateType.findByCode(item.layout)
                    if (dm?.projectStore?.isFull() == true) {
                        hasFullFavorite = true
                    } else if (dm?.projectStore?.findByCrossId(item.name) == null) {
                        FavoriteHelper.addFromItemWithFlags(context, item, false, true)
                    }
                }
            }
        }
        showFavoriteResult(hasFullFavorite)
        AnalyticsLogger
            .sendScreenLog(context, PageScreen.RECENT_VIEW, "btn", "bdfav", "0", null)
    }

    /**
     * Same steps as onDeleteFavoriteConfirm: remove the row and store entry, then let the drawer
     * update its recent entry from the manager.
     */
    private fun onDeleteItemConfirm(
        item: PropertyItem,
        context: TopActivity,
        imana: IntentManager,
        it: DialogInterface,
        whichButton: Int
    ) {
        removeItem(item)
        val drawer = context.navigationDrawer
        drawer?.updateRecentEnabled(imana)
    }

    private fun onDeleteFavoriteConfirm(
        item: PropertyItem,
        context: TopActivity,
        imana: IntentManager,
        it: DialogInterface,
        whichButton: Int
    ) {
        removeItem(item)
        val drawer = context.navigationDrawer
        drawer?.updateRecentEnabled(imana)
    }

    private fun onDeleteAllClick(viewThis: View) {
        showDeleteAllDialog()
    }

    private fun onSelectCancel(viewThis: View) {
        hideSelectLayout()
    }

    /**
     * Sends whatever the layout currently holds as the selected map, then hides the layout.
     */
    private fun onSelectOk(viewThis: View) {
        if (selectKindLayout == null) return
        sendRequest(selectKindLayout!!.getSelectItemMap())
        selectKindLayout!!.visibility = View.GONE
    }

    companion object {
        /**
         * No-op negative and close handlers; the dialog button click alone closes the dialog.
         */
        private fun ignoreDialogClick(rf: DialogInterface, which: Int) {}

        private fun ignoreDialogClick4(rf: DialogInterface, which: Int) {}

        private fun ignoreDialogClick3(rf: DialogInterface, which: Int) {}

        private fun ignoreDialogClick2(rf: DialogInterface, which: Int) {}

        // Back key closes the kind selection layout while it is shown
        private fun onBackKey(
            layout: SelectKindDataRequestLayout,
            v: View?,
            keyCode: Int,
            event: KeyEvent
        ): Boolean {
            // Reacting only to ACTION_UP leaves the down event unhandled. The listener consumes
            // the key only when the layout was visible, so otherwise back falls through to normal
            // handling.
            return (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && layout.visibility == View.VISIBLE).also {
                if (it) {
                    layout.visibility = View.GONE
                }
            }
        }
    }
}
