/*
 * Shows the saved search conditions as a horizontal tab strip, with the selected condition's
 * content in a child fragment. The view model's row LiveData drives it: showRows fills the adapter
 * and picks a tab, and selectTab swaps in the content fragment for that tab's key. When the
 * fragment resumes while an activity result is pending and the user is logged in, it first loads
 * the conditions through ConditionSync. The syncing flag blocks ordinary reloads until
 * SaveServiceCallback or the error path clears it. A banner is fetched separately:
 * BannerLoadCallback receives a link, reads an image, and BannerImageCallback puts it in the
 * header.
 */
package savecondition

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.endpoints.PageScreen
import app.estate.search.SaveConditionService
import app.search3.ConditionSync
import app.search3.ZubatokuApiService
import app.tabs.LifecycleState
import jp.co.weltalin.android.realestate.managers.LoginManager
import app.extensions.launchMain
import app.helpers.MyAlertHelper
import app.listing.ConditionListener
import app.listing.ResultCallback
import app.listing2.CampaignBanner
import app.search4.AppConfig
import app.listing2.SearchCondition
import app.util2.ConditionJsonParser
import app.util2.FileUtils
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.EstateListFragment
import jp.co.weltalin.android.realestate.views.TopChildFragment
import org.json.JSONObject

class SaveConditionsV2Fragment : TopChildFragment() {

    companion object {
        fun newInstance(): SaveConditionsV2Fragment = SaveConditionsV2Fragment()

        /** Searches again with the saved condition: it becomes the current search and its list opens. */
        fun open(activity: TopActivity, condition: SearchCondition) {
            // The condition is applied before the list fragment is created and pushed, so the
            // order of these two calls matters.
            ConditionJsonParser.applyConditions(condition, activity)
            FragmentNavigator.replaceFragment(activity, EstateListFragment.createSearchList(true, isFromSavedCondition = true), null, true)
        }
    }

    /**
     * Built on first access; the factory calls requireContext, so the first access must happen
     * while the fragment is attached.
     */
    val viewModel: SaveConditionsV2ViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(this)).get(SaveConditionsV2ViewModel::class.java)
    }

    /**
     * A tap on a tab goes through the same selectTab path as programmatic selection.
     */
    private val tabAdapter = NewArrivalTabAdapter { selectTab(it) }
    /**
     * While true, refreshFromOutside returns at once, so no reload starts during the account sync;
     * it is set in onResume and cleared by resetSyncState or setSyncing(false).
     */
    private var syncing = false

    /**
     * Async callbacks check this before touching the view or dialogs, because they may return
     * after the fragment has left its activity.
     */
    val isAttached: Boolean get() = isAdded && activity != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate so it is ready when onViewCreated passes it to the bottom tabs.
        page = PageScreen.SAVE_CONDITION
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_save_conditions_v2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.save_conditions_tabs).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = tabAdapter
        }
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed, so
        // showRows never runs against a dead view.
        viewModel.getRows().observe(viewLifecycleOwner) { showRows(it) }
        // Without a TopActivity the bottom tabs and banner are skipped, but the tab list still
        // works.
        val activity = topActivity ?: return
        SearchViewHelper.setupBottomTabs(activity, view, page, R.id.bottom_tab_saved, 500L)
        ZubatokuApiService(activity, BannerLoadCallback(activity, this)).load()
    }

    override fun onResume() {
        super.onResume()
        viewModel.setState(LifecycleState.STARTED)
        val activity = topActivity
        // Back from login: the saved conditions are synced with the account first.
        if (activity != null && activity.isActivityResultPending && LoginManager.isLoggedIn()) {
            // The flag is set before the sync starts, so any refreshFromOutside call made
            // meanwhile is ignored, and the content stays hidden until a callback restores it.
            setSyncing(true)
            setContentVisibility(false)
            showWaitDialog()
            ConditionSync.loadConditions(activity, SaveServiceCallback(this, activity, activity))
        } else {
            refreshFromOutside(this)
        }
    }

    override fun onPause() {
        viewModel.setState(LifecycleState.PAUSED)
        super.onPause()
    }

    /** Reloads the rows and the new-arrival counts; the first condition is selected when none is. */
    fun refreshFromOutside(fragment: SaveConditionsV2Fragment) {
        // Example: during a sync both callbacks call resetSyncState first, which clears syncing,
        // so the refreshFromOutside that follows actually reloads.
        if (!fragment.isAttached || syncing) return
        openDialogLoadingData()
        // The third argument is true only while nothing is selected, and the close function
        // dismisses the dialog and redraws the badges when the reload reports back.
        viewModel.reload(SaveConditionsV2ViewModel.ListMode.All, viewModel.getSelectedName() == null, false, CloseLoadingDialogFunction(this))
    }

    /** After the conditions are synced, the alerts registered for them are read again. */
    fun startSyncFromOutside(fragment: SaveConditionsV2Fragment) {
        val activity = fragment.topActivity ?: return
        ConditionSync.classifyConditions(activity, false, RetryServiceCallback(fragment, activity))
    }

    fun setSyncing(syncing: Boolean) {
        this.syncing = syncing
    }

    fun resetSyncState() {
        syncing = false
        setContentVisibility(true)
    }

    fun dismissSyncDialogNow() {
        if (isAttached) dismissWaitDialog()
    }

    fun setContentVisibility(visible: Boolean) {
        // INVISIBLE keeps the content's layout space while it is hidden, unlike GONE.
        view?.findViewById<View>(R.id.save_conditions_content)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun openDialogLoadingData() {
        if (isAttached) showWaitDialog()
    }

    /** Called when the new-arrival counts are checked (on a worker thread): the badges are redrawn. */
    fun closeDialogLoadingData() {
        // The fragment may detach while the worker runs, so attachment is checked again once back
        // on the main thread.
        launchMain {
            if (!isAttached) return@launchMain
            dismissWaitDialog()
            // Prices are updated before notifyDataSetChanged, so the redrawn badges read the new
            // values.
            viewModel.updatePrices()
            tabAdapter.notifyDataSetChanged()
        }
    }

    /** Selects the tab of row and shows its content. */
    fun selectTab(row: NewArrivalTabAdapter.NewArrivalTabItem) {
        // If the key is not in the rows, indexOfFirst gives -1 and that index is passed on as is.
        val index = viewModel.getRows().value.orEmpty().indexOfFirst { it.uniqueKey == row.uniqueKey }
        viewModel.selectRow(index)
        tabAdapter.selectedKey = row.uniqueKey
        // When a content fragment for this key already exists, no transaction runs, so tapping the
        // current tab again or re-emitting the same rows keeps its state.
        if (getTabFragmentsFor(this).any { it.conditionUniqueKey == row.uniqueKey }) return
        childFragmentManager.beginTransaction()
            .replace(R.id.save_conditions_content, SaveConditionContentV2Fragment.newInstance(row.uniqueKey))
            .commitAllowingStateLoss()
    }

    /**
     * Returns an empty list when detached, so callers can iterate without their own check.
     */
    fun getTabFragmentsFor(fragment: SaveConditionsV2Fragment): List<SaveConditionContentV2Fragment> =
        if (fragment.isAttached) fragment.childFragmentManager.fragments.filterIsInstance<SaveConditionContentV2Fragment>() else emptyList()

    private fun showRows(rows: List<NewArrivalTabAdapter.NewArrivalTabItem>) {
        val view = view ?: return
        tabAdapter.items = rows
        view.findViewById<View>(R.id.save_conditions_empty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        if (rows.isEmpty()) {
            // With no rows, every content fragment is removed and no tab is selected.
            getTabFragmentsFor(this).forEach { childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss() }
            return
        }
        // The previous selection is kept while it still exists; for example, if "B" was selected
        // and the rows are now [A, C], A is selected.
        val selected = rows.firstOrNull { it.uniqueKey == viewModel.getSelectedName() } ?: rows.first()
        selectTab(selected)
    }

    // ViewModelに処理を依頼して、一覧を読み込むだけです。
    private fun selectAllCoroutine() =
        launchMain { viewModel.reload(SaveConditionsV2ViewModel.ListMode.All, true) }

    private fun applyFilterCoroutine(sortDesc: Boolean, mode: SaveConditionsV2ViewModel.ListMode, showMap: Boolean) =
        launchMain {
            // The map flag reaches reload only when sortDesc is true; for example, (false, mode,
            // true) reloads with false.
            if (sortDesc) viewModel.reload(
                mode,
                showMap
            ) else if (!sortDesc) viewModel.reload(
                mode,
                false
            )
        }

    /**
     * Wraps the fragment method as a () -> Unit so it can be passed where a plain function is
     * expected.
     */
    class OpenLoadingDialogFunction(private val receiver: SaveConditionsV2Fragment) : Function0<Unit> {


        fun openLoadingDialog(): Unit = receiver.openDialogLoadingData()

        override fun invoke(): Unit = openLoadingDialog()


    }

    /**
     * Passed to reload as its completion callback; invoking it runs closeDialogLoadingData.
     */
    class CloseLoadingDialogFunction(private val receiver: SaveConditionsV2Fragment) : Function0<Unit> {


        fun closeLoadingDialog(): Unit = receiver.closeDialogLoadingData()

        override fun invoke(): Unit = closeLoadingDialog()


    }

    // ViewModelFactory: SaveConditionsV2ViewModelにSaveConditionServiceを渡すための最小ファクトリ
    class ViewModelFactory(private val fragment: SaveConditionsV2Fragment) :
        ViewModelProvider.Factory {

        /**
         * The cast holds because the viewModel property is the only shown caller and asks for
         * SaveConditionsV2ViewModel, which is the only type this factory builds.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            val context = fragment.requireContext()
            return SaveConditionsV2ViewModel(SaveConditionService(context)) as T
        }
    }

    // SaveServiceCallback: 保存（同期）処理の結果/失敗に応じて画面と状態を整えるためのコールバック
    class SaveServiceCallback(
        private val fragment: SaveConditionsV2Fragment,
        private val topActivity: TopActivity,
        private val context: TopActivity
    ) : ConditionListener {

        // 画面スレッドで同期失敗の後片付けをまとめて実行する補助関数
        private fun showSyncErrorOnMain(
            fragment: SaveConditionsV2Fragment,
            context: TopActivity,
            topActivity: TopActivity
        ) {
            // The order matters: syncing is cleared before refreshFromOutside, which would
            // otherwise return early, and the pending flag is cleared so the next onResume does
            // not sync again.
            fragment.dismissSyncDialogNow()
            SearchViewHelper.showToast(context, "同期処理でエラーが発生しました。", 0)
            fragment.setSyncing(false)
            topActivity.isActivityResultPending = false
            fragment.setContentVisibility(true)
            fragment.refreshFromOutside(fragment)
        }

        override fun onSuccess(response: JSONObject?) {
            // Nothing happens once the fragment is detached.
            if (!fragment.isAttached) return
            // Starts the alert classification, whose RetryServiceCallback later dismisses the
            // dialog and refreshes again.
            fragment.startSyncFromOutside(this.fragment)
            fragment.setSyncing(false)
            // Cleared so that the next onResume takes the ordinary refresh path.
            topActivity.isActivityResultPending = false

            fragment.viewModel.clearAndReload()

            // The remaining UI steps run on the main thread because this callback may arrive on
            // another thread.
            launchMain {
                fragment.dismissSyncDialogNow()
                fragment.resetSyncState()

                // This runs after resetSyncState, because the refresh is skipped while syncing is
                // true.
                fragment.refreshFromOutside(fragment)

                // 先頭の条件のタブを選択し、対応するタブの条件を読み込む
                val rows = fragment.viewModel.getRows().value
                // If the rows are null or empty at this moment, no tab is selected here.
                if (rows != null) {
                    val row = rows.getOrNull(0)
                    if (row != null) {
                        fragment.selectTab(row)
                        // Runs the replace committed by selectTab right away, so the next lines
                        // can find the new content fragment.
                        fragment.childFragmentManager.executePendingTransactions()
                        fragment.getTabFragmentsFor(fragment)
                            .forEach{ it.setExpandPending() }
                        val selectedTabFragment = fragment.getTabFragmentsFor(fragment)
                            .find { it.conditionUniqueKey == row.uniqueKey }
                        selectedTabFragment?.loadConditionDefault(row.uniqueKey)
                    }
                }

            }
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            if (!fragment.isAttached) return
            // Attachment is checked before posting, not when the posted block runs on the main
            // looper.
            Handler(Looper.getMainLooper())
                .post { showSyncErrorOnMain(fragment, context, topActivity) }
        }

    }

    // RetryServiceCallback: 同期結果に応じたアラート表示と画面の復帰を担う
    class RetryServiceCallback(
        private val fragment: SaveConditionsV2Fragment,
        private val activity: TopActivity
    ) : ConditionListener {

        override fun onSuccess(response: JSONObject?) {
            val json = response
            launchMain {
                // The raw response, which may be null, goes to the alert helper before the screen
                // is restored and reloaded.
                MyAlertHelper.dispatchAlert(fragment.intentManager, json)
                fragment.dismissSyncDialogNow()
                fragment.resetSyncState()
                fragment.refreshFromOutside(fragment)
            }

        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            // エラーでも最終的には UI を戻す。
            launchMain {
                fragment.dismissSyncDialogNow()
                fragment.setContentVisibility(true)
                fragment.refreshFromOutside(fragment)
                SearchViewHelper.showToast(activity, "同期処理でエラーが発生しました。", 0)
            }

        }
    }

    // BannerLoadCallback: バナーのリンクURLを受け取り、バナー画像を読み込む
    class BannerLoadCallback(
        private val activity: TopActivity,
        private val fragment: SaveConditionsV2Fragment
    ) : ResultCallback<String> {
        override fun onSuccess(result: String) {
            val s = result
            // The received string is kept as the banner's tap target while the image is read
            // asynchronously under CampaignBanner.endKey.
            FileUtils.readImageAsync(
                activity,
                CampaignBanner.endKey,
                BannerImageCallback(activity, fragment, s)
            )
        }

        override fun onFailure() {
            // 本番では非表示、それ以外ではtoast表示。
            if (!AppConfig.isRelease) SearchViewHelper.showToast(
                activity,
                "ズバトクAPIでエラーが発生しました。開発環境のとき、ズバトクAPIを成功させるには、DNS設定の変更が必要です",
                Toast.LENGTH_SHORT
            )
        }

        fun onBannerFinished() {}
    }

    // BannerImageCallback: 取得した画像をsaved_condition_header_bannerにImageViewとして設定

    class BannerImageCallback(
        private val activity: TopActivity,
        private val fragment: SaveConditionsV2Fragment,
        private val link: String?
    ) : Function1<Bitmap?, Unit> {

        // 画像をタップするとリンク先のURLをintentを経由して開く
        private fun openLinkOnClick(link: String?, topActivity: TopActivity, view: View) {
            // With a null or empty link, a tap does nothing.
            link?.takeIf { it.isNotEmpty() }?.let {
                val uri = Uri.parse(it)
                topActivity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            }
        }

        // viewのsaved_condition_header_bannerにImageViewを設定して画像を表示
        fun showBanner(bitmap: Bitmap?) {
            // A null bitmap leaves the banner area unchanged.
            val bitmap = bitmap ?: return
            val imageView = ImageView(activity).apply {
                setImageBitmap(bitmap)
                // adjustViewBounds with WRAP_CONTENT height keeps the image's aspect ratio while
                // its width fills the parent.
                adjustViewBounds = true
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            // The fragment's view may be gone by the time the image arrives; then nothing is
            // shown.
            val conditionsBannerLayout =
                (fragment.view?.findViewById<LinearLayout>(R.id.saved_condition_header_banner))
                    ?: return
            // Each call replaces any earlier banner, so repeated loads do not stack images.
            conditionsBannerLayout.removeAllViews()
            val link = link
            val topActivity = activity
            conditionsBannerLayout.addView(imageView)
            conditionsBannerLayout.visibility = View.VISIBLE
            // The listener sits on the layout; a plain ImageView is not clickable by default, so
            // taps on the image reach it.
            conditionsBannerLayout.setOnClickListener {
                openLinkOnClick(
                    link,
                    topActivity,
                    it
                )
            }

        }

        override fun invoke(p1: Bitmap?) {
            showBanner(p1)
        }
    }

}
