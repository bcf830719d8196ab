/*
 * Shows a tab listing recommended properties for the user's prefecture. On view creation it builds
 * the list adapter, asks the view model to load recommendations, and watches loading and error
 * state. When loading ends it attaches one observer on the result list that refreshes the adapter,
 * toggles an empty view and sends a view log with entries for each shown item. Item callbacks open
 * details or toggle favorites and log the tapped position. A connection error shows a retry dialog
 * whose flags, together with the view model's isSkipRecommend, keep a second dialog from opening
 * until a button is pressed.
 */
package savecondition

import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import app.customlog.ViewLogParamList
import app.endpoints.PageScreen
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.extensions.ResourceUtils
import app.extensions.connectionError
import app.tabs.getLifecycleOwner
import app.tabs.isSafeState
import app.util2.AnalyticsLogger
import app.util2.FavoriteHelper
import app.util2.SearchViewHelper
import app.util3.getPrimaryValue
import app.util3.getSecondaryValue

import app.search4.NoticeTexts
import inquiry.AlertDialogs
import jp.co.weltalin.android.customlog.CustomLogList

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.TopChildFragment

class RecommendTabFragment : TopChildFragment() {

    private lateinit var recyclerView: RecyclerView
    private var adapter: RecommendListAdapter? = null
    private var prefecture: Prefecture? = null
    /**
     * Built lazily through a factory that calls requireContext, so the first access must happen
     * while the fragment is attached.
     */
    private val viewModel: RecommendViewModel by lazy {
        ViewModelProvider(this, RecommendViewModelFactory(this)).get(
            RecommendViewModel::class.java
        )
    }
    /**
     * Holds per-item log entries; the result observer clears it on each emission and
     * submitRecommendList appends to it and sends it.
     */
    private var viewLogParams = ViewLogParamList()

    /**
     * Setup runs here rather than in onCreateView because it looks up views inside the inflated
     * layout.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.page = PageScreen.RECOMMEND_VIEW
        setupRecyclerView()
        observeLoadingAndError()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.history_recommend_tab, container, false)
    }

    private fun setupRecyclerView() {
        // With no view there is nothing to wire, so every step below is skipped.
        recyclerView = view?.findViewById(R.id.recycler_view_recommend) ?: return
        topActivity?.let {
            adapter = RecommendListAdapter(this, it)
        }
        adapter?.let {
            recyclerView.adapter = it
            recyclerView.stopScroll()
            it.setOnItemClickListener(createItemListener())
        }
        prefecture = ResourceUtils.getPrefecture(context)
        topActivity?.let {
            // The callback logs whatever list the view model holds at that moment, which may be
            // null; submitRecommendList handles null as an empty list.
            viewModel.handleJump(it, prefecture) { submitRecommendList(viewModel.resultLiveData.value) }
        }
    }
    private fun observeRecommendList() {
        val owner = getLifecycleOwner(this) ?: return
        // Loading can finish several times, and each time calls this method; the guard stops a
        // second observer from duplicating adapter updates and view logs.
        if (viewModel.resultLiveData.hasObservers()) return
        (viewModel.resultLiveData.takeIf { isSafeState() })?.observe(owner) { items ->
            viewLogParams.clear()
            val emptyView = view?.findViewById<ScrollView>(R.id.recommend_empty_layout)
            adapter?.updateItems(viewModel.filterValidItems(items))
            // The search-from-favorites button is wired only when the raw result is empty.
            if (items.isEmpty()) {
                emptyView?.findViewById<LinearLayout>(R.id.search_from_favorite_button)?.setOnClickListener {
                    onSearchFromFavoriteClick()
                }
            }
            // Uses the adapter's list after filtering, not the raw items: five items that all fail
            // filterValidItems still show the empty view, and a null list (`!= false`) counts as
            // empty.
            emptyView?.visibility =
                if (adapter?.listInfoItem?.isEmpty() != false) View.VISIBLE else View.GONE
            submitRecommendList(adapter?.listInfoItem)
        }
    }

    // ===== クリックリスナー =====
    fun createItemListener(): RecommendListAdapter.OnItemClickListener = object : RecommendListAdapter.OnItemClickListener {

        // The position is zero-based but logged one-based, so tapping the third image sends "3"
        // with category hp_link or cost.
        override fun onImageClick(position: Int, list: List<PropertyItem>) {
            topActivity?.let {
                viewModel.jumpPending = true
                val item = list[position]
                adapter?.openDetailFragment(item, item.resolveCondition())
                val category = if (item.isNewApartmentAvailable) "hp_link" else "cost"
                AnalyticsLogger.sendScreenLog(
                    topActivity,
                    PageScreen.RECOMMEND_VIEW,
                    "estlist",
                    category,
                    (position + 1).toString(),
                    null
                )
            }
        }

        // Toggles a favorite: removes it if already saved, otherwise adds it unless the table is
        // full. It returns with no change when there is no activity, no primary value or no
        // favorite table.
        override fun onItemClick(
            info: EstateInfoBase,
            holder: RecommendListAdapter.ItemViewHolder,
            position: Int
        ) {
            val activity = topActivity ?: return
            val primaryValue = info.getPrimaryValue() ?: return
            val favoriteTable = ResourceUtils.getFavoriteTable(activity) ?: return

            val isFav = FavoriteHelper.isFavorite(activity, primaryValue)
            when {
                isFav -> FavoriteHelper.removeGroup(activity, info)
                // A full table shows a dialog and returns before the icon refresh and the favreg
                // log.
                favoriteTable.isFull() -> {
                    AlertDialogs.showFavoriteRegistrationDialog(activity)
                    return
                }
                else -> {
                    FavoriteHelper.addFromGroup(activity, info)
                    SearchViewHelper.playFooterAnimation(parentFragment?.view)
                }
            }
            // Runs after both removal and addition so the icon always matches the new state.
            holder.updateFavoriteIcon(info, true)
            SearchViewHelper.postFavoriteBadgeUpdate(topActivity, parentFragment?.view)
            AnalyticsLogger.sendScreenLog(
                topActivity,
                PageScreen.RECOMMEND_VIEW,
                "estlist",
                "favreg",
                (position + 1).toString(),
                null
            )
        }

        override fun onCloseClick() {
            viewModel.jumpPending = true
        }
    }

    /**
     * An empty or null list still sends a view log, with an empty CustomLogList; otherwise each
     * item's entries are appended before sending.
     */
    private fun submitRecommendList(data: List<PropertyItem>?) {
        if (data?.isNotEmpty() != true) {
            AnalyticsLogger.sendUltViewLog(
                topActivity,
                PageScreen.RECOMMEND_VIEW,
                pageId?.takeIf { it.isNotEmpty() },
                tracker,
                CustomLogList()
            )
            return
        }
        data.forEachIndexed { index, item ->
            trackRecommendItem(index, item)
        }
        AnalyticsLogger.sendUltViewLog(
            topActivity,
            PageScreen.RECOMMEND_VIEW,
            pageId?.takeIf { it.isNotEmpty() },
            tracker,
            AnalyticsLogger.toCustomLogMaps(viewLogParams)
        )
    }

    /**
     * Each item always gets cost and favreg entries, plus img when the adapter reports displayable
     * content and hp_link for new apartments; index 0 with an image and no new apartment adds
     * cost, img and favreg with position "1".
     */
    private fun trackRecommendItem(index: Int, item: PropertyItem) {
        val pos = (index + 1).toString()
        viewLogParams.add("estlist", "cost", pos)
        if (adapter?.hasDisplayableContent(item) == true) viewLogParams.add("estlist", "img", pos)
        viewLogParams.add("estlist", "favreg", pos)
        if (item.isNewApartmentAvailable) viewLogParams.add("estlist", "hp_link", pos)
    }

    // ===== お気に入りから検索 イベント処理 =====
    private fun onSearchFromFavoriteClick() {
        // Logged under "zero" with position "0", since this button only appears for an empty
        // result.
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.RECOMMEND_VIEW,
            "zero",
            "search",
            "0",
            null
        )
        // Pops back to the first back-stack entry inclusive, which empties the back stack; an
        // empty stack leaves it untouched.
        activity?.supportFragmentManager?.let { fm ->
            if (fm.backStackEntryCount > 0) {
                val entry = fm.getBackStackEntryAt(0)
                fm.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }

    private fun observeLoadingAndError() {
        val owner = getLifecycleOwner(this) ?: return

        // Each time loading ends the result observer is requested; the guard in
        // observeRecommendList makes only the first request take effect.
        viewModel.loadingLiveData.observe(owner) { isLoading ->
            val progressBar = view?.findViewById<ProgressBar>(R.id.progress_bar)
            if (isLoading == true) {
                progressBar?.visibility = View.VISIBLE
            } else {
                progressBar?.visibility = View.GONE
                observeRecommendList()
            }
        }

        viewModel.errorLiveData.observe(owner) { error ->
            if (error == connectionError && !viewModel.isSkipRecommend) {
                showRetryDialog()
                viewModel.isSkipRecommend = true
            }
        }
    }

    // ===== ダイアログ処理 =====
    private fun showRetryDialog() {
        val act = context ?: return
        // isConsentGiven marks a dialog as in progress: set before building, set again after show,
        // and cleared by either button or by a BadTokenException.
        if (intentManager?.isConsentGiven != true) {
            intentManager?.isConsentGiven = true
            val message = NoticeTexts.networkRetry
            val dialog = AlertDialog.Builder(act).apply {
                setMessage(message)
                setPositiveButton("再試行") { _, _ ->
                    intentManager?.isConsentGiven = false
                    viewModel.requestRecommendByService(requireContext(), prefecture)
                    viewModel.isSkipRecommend = false
                }
                setNegativeButton("キャンセル") { _, _ ->
                    intentManager?.isConsentGiven = false
                    viewModel.isSkipRecommend = false
                }
                // Not cancelable, so only the two buttons can clear the flags that block further
                // dialogs.
                setCancelable(false)
            }
            try {
                // Shown directly on the main thread, otherwise posted to the main looper; the
                // posted block runs later outside the outer try, so it needs its own
                // BadTokenException handler.
                if (intentManager?.isMainThread == true) {
                    intentManager?.searchDialog = dialog.create()
                    intentManager?.searchDialog?.show()
                    intentManager?.isConsentGiven = true
                } else {
                    Handler(Looper.getMainLooper()).post {
                        try {
                            intentManager?.searchDialog = dialog.create()
                            intentManager?.searchDialog?.show()
                            intentManager?.isConsentGiven = true
                        } catch (_: WindowManager.BadTokenException) { intentManager?.isConsentGiven = false }
                    }
                }
            } catch (_: WindowManager.BadTokenException) { intentManager?.isConsentGiven = false }
        }
    }

    /**
     * The dialog is dismissed before the view goes away so it does not outlive its window.
     * Cancelling the job stops pending work, and clearing the error keeps LiveData from replaying
     * a stale connection error to observers of a recreated view.
     */
    override fun onDestroyView() {
        intentManager?.searchDialog?.let {
            if (it.isShowing) it.dismiss()
        }
        super.onDestroyView()
        viewModel.job.cancel()
        viewModel.postError(null)
    }
}
