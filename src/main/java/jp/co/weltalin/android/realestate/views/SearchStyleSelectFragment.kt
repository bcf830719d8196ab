/*
 * Builds the search-style screen for the prefecture held by intentManager. onCreateView inflates
 * the layout, requests the prefecture's count, wires each search button to startSearch, launches
 * the usual-condition coroutine and loads the stored recent items. startSearch logs the choice,
 * stores its searchKind on intentManager and replaces this fragment with the chosen screen.
 * rootView and the banner timer and index maps are internal, so the top-level helpers at the end
 * of the file can read and write them. onDestroyView stops what onCreateView started and then
 * drops rootView.
 */
package jp.co.weltalin.android.realestate.views

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.LineNumber
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.search3.FavoriteSyncService
import app.search3.SearchStyleSelectApiService
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import inquiry.KeywordSearchDialog
import jp.co.weltalin.android.realestate.R
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 検索方法選択画面: shows the chosen prefecture with its count and opens the search by area,
 * line/station, commute time, map or keyword. Opened from the home tiles and the prefecture list.
 */
class SearchStyleSelectFragment : TopChildFragment() {

    /**
     * Set in onCreateView from the kind code on intentManager; it stays null when findByKindWord
     * matches nothing, and then the analytics log gets a null type.
     */
    var articleKind: EstateCategory? = null
    private var recentVisible = false
    val recentPropertiesVisible: Boolean
        get() = recentVisible

    /** Recent-property favourite taps are taken only while this screen is usable. */
    var voiceInput = true
    /**
     * Null before onCreateView and after onDestroyView, so the helpers below that use it do
     * nothing outside that span.
     */
    internal var rootView: View? = null
    /**
     * Kept so that onDestroyView can dismiss a dialog that is still open.
     */
    private var keywordDialog: Dialog? = null
    private var usualConditionJob: Job? = null
    /**
     * Keyed by line, these are reached only through the top-level helpers; onDestroyView cancels
     * and clears the timers but leaves the indexes in place.
     */
    internal val bannerTimers = HashMap<LineNumber, Timer?>()
    internal val bannerIndexes = HashMap<LineNumber, Int>()

    /**
     * Only stores the flag that recentPropertiesVisible reads; the views are not touched.
     */
    fun setRecentPropertiesVisible(visible: Boolean) {
        recentVisible = visible
    }

    fun hideRecentProperty() {
        rootView?.findViewById<View>(R.id.recent_properties_area)?.visibility = View.GONE
    }

    /** The page view of this screen, sent again once the recent properties are known. */
    fun putPageViewSearchStyleSelect(recentCount: Int = 0) {
        navigateToPage()
    }

    fun setHeightForRecentPropertyRecyclerView(height: Int) {
        val recycler = rootView?.findViewById<View>(R.id.recent_properties_recyclerview) ?: return
        // The params are assigned back, not just changed, because setting layoutParams makes the
        // view lay itself out again with the new height.
        recycler.layoutParams = recycler.layoutParams.apply { this.height = height }
    }

    /** Opens the result list of the new arrivals of the current prefecture. */
    fun getClickListener(): View.OnClickListener = View.OnClickListener {
        startSearch(SearchKindType.NEW_COUNT, EstateListFragment.createSearchList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // page and pageId are set before super.onCreateView so that they are already in place
        // while the base call runs.
        page = PageScreen.SEARCH_STYLE
        pageId = intentManager?.articleKind?.code
        super.onCreateView(inflater, container, savedInstanceState)
        // With no activity, no view is created, and none of the requests below start.
        val activity = topActivity ?: return null
        val view = inflater.inflate(R.layout.search_style_select_main, container, false)
        rootView = view
        articleKind = EstateCategory.findByKindWord(intentManager?.articleKind?.code)
        val prefecture = intentManager?.prefecture

        view.findViewById<TextView>(R.id.search_style_prefecture_name).text = prefecture?.name
        view.findViewById<View>(R.id.search_style_prefecture_change).setOnClickListener {
            val fragment = PrefecturesFragment.newInstance()
            // The prefecture list is told to return through the back stack rather than starting a
            // new flow.
            fragment.returnToBackStack = true
            FragmentNavigator.replaceFragment(activity, fragment, null, true)
        }
        val apiType = ApiType.fromKind(intentManager?.articleKind?.code)
        val countView = view.findViewById<TextView>(R.id.search_style_prefecture_count)
        // A missing prefecture is sent as an empty code; the count lands in countView through
        // PrefectureCountCallback.
        SearchStyleSelectApiService(activity, apiType, prefecture?.code ?: "",
            PrefectureCountCallback(resources, countView, apiType, this)).requestSearch()

        view.findViewById<View>(R.id.search_style_area).setOnClickListener {
            startSearch(SearchKindType.SEARCH_AREA, AreaSearchFragment.newInstance(false))
        }
        view.findViewById<View>(R.id.search_style_station).setOnClickListener {
            startSearch(SearchKindType.SEARCH_STATION, StationSearchFragment.newInstance())
        }
        view.findViewById<View>(R.id.search_style_commute).setOnClickListener {
            startSearch(SearchKindType.SEARCH_COMMUTE, CommutingTimeFragment.forConditions())
        }
        view.findViewById<View>(R.id.search_style_map).setOnClickListener {
            startSearch(SearchKindType.SEARCH_MAP, MapSearchFragment.newInstance())
        }
        view.findViewById<View>(R.id.search_style_keyword).setOnClickListener { showKeywordDialog() }

        val usualLayout = view.findViewById<View>(R.id.usual_condition_layout)
        // A new Main-dispatcher scope is made for each view; only the Job is kept, and
        // onDestroyView cancels it, since nothing else ends the scope.
        usualConditionJob = CoroutineScope(Dispatchers.Main).launch {
            usualConditionCoroutine(this, view.findViewById(R.id.usual_condition_name), this@SearchStyleSelectFragment,
                usualLayout, view.findViewById(R.id.usual_condition_load_layout),
                view.findViewById(R.id.usual_condition_margin), activity, "")
        }
        // 最近見た物件 (保存した閲覧履歴を API で引き直して最大4件出す)
        FavoriteSyncService(activity, RecentPropertyResultListener(this, activity)).loadStoredItems()
        return view
    }

    /**
     * Every search entry point passes through here, so the log and intentManager.searchKind are
     * always set before the next screen replaces this one.
     */
    private fun startSearch(kind: SearchKindType, fragment: androidx.fragment.app.Fragment) {
        val activity = topActivity ?: return
        AnalyticsLogger.sendScreenLog(activity, PageScreen.SEARCH_STYLE, "select", kind.code, "0", articleKind?.type)
        intentManager?.searchKind = kind.searchKind
        FragmentNavigator.replaceFragment(activity, fragment, null, true)
    }

    /** A typed keyword or a picked suggestion starts the search through KeywordSearchListener. */
    private fun showKeywordDialog() {
        val activity = topActivity ?: return
        // Each tap builds a new Dialog and overwrites keywordDialog, so only the most recent one
        // is dismissed in onDestroyView.
        val dialog = Dialog(activity)
        keywordDialog = dialog
        val picker = KeywordSearchDialog(activity, this, dialog, object : KeywordSearchDialog.OnKeywordListener {
            override fun onKeywordDecided(keyword: String?) {
                // The dialog is closed before the search starts; a typed keyword is wrapped by
                // keywordItem so it follows the same path as a picked suggestion.
                dialog.dismiss()
                KeywordSearchListener(this@SearchStyleSelectFragment, activity)
                    .onItemSelected(KeywordSearchDialog.keywordItem(keyword))
            }
        })
        // Suggestions picked from the list go straight to this listener, without passing through
        // onKeywordDecided.
        picker.itemListener = KeywordSearchListener(this, activity)
        picker.show(intentManager?.keyword, false, true)
    }

    /**
     * The job, the dialog and the banner timers are stopped before the base teardown, and rootView
     * is cleared last, so anything that runs during super.onDestroyView can still reach the view.
     */
    override fun onDestroyView() {
        usualConditionJob?.cancel()
        usualConditionJob = null
        keywordDialog?.dismiss()
        keywordDialog = null
        bannerTimers.values.forEach { it?.cancel() }
        bannerTimers.clear()
        super.onDestroyView()
        rootView = null
    }

    companion object {
        fun newInstance(): SearchStyleSelectFragment = SearchStyleSelectFragment()
    }
}

internal fun getRootView(fragment: SearchStyleSelectFragment): View? = fragment.rootView

internal fun getBannerTimerOf(fragment: SearchStyleSelectFragment, line: LineNumber): Timer? = fragment.bannerTimers[line]

internal fun setBannerTimerStatic(fragment: SearchStyleSelectFragment, line: LineNumber, timer: Timer?) {
    fragment.bannerTimers[line] = timer
}

/**
 * A line with no stored index counts as index 0.
 */
internal fun getBannerIndexOf(fragment: SearchStyleSelectFragment, line: LineNumber): Int = fragment.bannerIndexes[line] ?: 0

internal fun setBannerIndexStatic(fragment: SearchStyleSelectFragment, line: LineNumber, index: Int) {
    fragment.bannerIndexes[line] = index
}
