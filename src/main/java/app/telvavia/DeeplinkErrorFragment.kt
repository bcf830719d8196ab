/*
 * Shows a fallback screen when an estate-detail deeplink cannot be opened, and fills it with
 * recommended listings built from the user's favorites and history. onCreateView fills two queues
 * from dataManager (limit 5, filtered by kind). openPendingDetail then fetches the details of one
 * queued entry at a time, choosing the service by EstateType. Each service's callback feeds
 * candidate listings into recommendList, which is deduplicated and capped, and then calls
 * updateContent. updateContent either requests the next entry or shows the two-per-page
 * recommendation pager, or the plain error view when nothing was collected.
 */
package app.telvavia

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import app.endpoints.ContentType
import app.endpoints.EstateType
import app.endpoints.ListingCategory
import app.endpoints.PageScreen
import app.estate.ui.PropertyItem
import app.estate.ui.RecentEstatePagerAdapter
import inquiry.EstateMapper
import app.listing.DetailViewListener
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing.EstateMatchListener
import app.listing.ResultCallback3
import app.listing2.ListingRecord
import app.listing2.PropertyDetail
import app.listing2.PropertyGroup
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.search.ApiItem
import app.search.Favorite
import app.search3.EstateCriteriaLabels
import app.search3.EstateDetailsNewApartApiService
import app.search3.EstateDetailsApiService
import app.api.RentAdsApiService
import app.search4.AppConfig
import org.json.JSONObject
import app.search3.NewApartDetailsService
import app.util2.AnalyticsLogger
import app.util2.ConditionJsonParser
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.facebook.drawee.view.SimpleDraweeView
import java.util.LinkedList
import java.util.Queue
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.utils.UriUtils
import jp.co.weltalin.android.realestate.views.TopChildFragment

/**
 * The fragment is passed as the callback to the used and new-apartment detail services. Rental
 * results go through DeeplinkRentalCallback, and recommendation lists from EstateCriteriaLabels go
 * through itemCallback.
 */
class DeeplinkErrorFragment : TopChildFragment(), EstateDetailCallback, EstateDetailListener, DetailViewListener {
    /**
     * Must be set through setKind before onCreate runs, because onCreate copies it into pageId and
     * onCreateView passes it to collectFavoritesAndHistory.
     */
    private var kind: String = ""
    private var rootView: View? = null
    /**
     * Both queues are created and filled once in onCreateView and only drained by
     * openPendingDetail. Favorites are always consumed before history.
     */
    private var favoriteQueue: Queue<Favorite>? = null
    private var historyQueue: Queue<ApiItem>? = null
    /**
     * Holds the collected recommendations, unique by xid. It is null until onCreateView runs, and
     * addRecommendItem dereferences it with !!.
     */
    private var recommendList: ArrayList<ListingRecord>? = null
    /**
     * Filled only through addBid from outside this class; nothing in this class reads it.
     */
    private val bids: MutableList<String> = ArrayList()

    init {
        // onCreateView and onResume assign the same page again.
        this.page = PageScreen.ESTATE_DETAIL_DEEPLINK_ERROR
    }

    /**
     * Receives recommendation lists from EstateCriteriaLabels for both the used and the rental
     * flows. A non-null list or an error ends in updateContent, which continues the request chain.
     */
    private val itemCallback = object : EstateMatchListener {
        override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
            if (list == null) return
            // Stops adding as soon as isRecommendFull is true; the remaining items are dropped.
            for (i in list) {
                if (isRecommendFull()) break
                // Skips the listing whose crossId equals origBid, so the source listing is not recommended
                // to itself.
                if (origBid != i.crossId) {
                    addRecommendItem(EstateMapper.mapBuildingSummary(i))
                }
            }
            updateContent()
        }

        override fun onPropertyItems(list: List<PropertyItem>?, bid: String) {
            if (list == null) return
            for (i in list) {
                if (isRecommendFull()) break
                // A non-empty bid is compared with each item's station, and an empty bid with its
                // subtitle. Matching items are skipped.
                val subtype = if (!StringUtils.isNullOrEmpty(bid)) i.station else i.subtitle
                if (bid != subtype) {
                    // Items with more than one photo URL get both subtitle and name replaced by
                    // station before they are mapped.
                    if (i.photoUrls.size > 1) {
                        i.subtitle = i.station
                        i.name = i.station
                    }
                    addRecommendItem(EstateMapper.mapListItem(i))
                }
            }
            updateContent()
        }

        override fun onError(result: OkHttpCommonManager.Result?) {
            updateContent()
        }
    }

    private fun updatePagerCount(viewPager: ViewPager, listSize: Int) {
        val view = rootView ?: return
        val pageNumber = viewPager.currentItem
        // Two listings share a page, so the count rounds up. For listSize 3 it gives (3+1)/2 = 2
        // pages, and currentItem 101 displays 101 % 2 + 1 = "2/2".
        val pageCount = (if (listSize % 2 != 0) listSize + 1 else listSize) / 2
        view.findViewById<TextView>(R.id.recommend_pager_count).text =
            "${StringUtils.formatNumber(pageNumber % pageCount + 1)}/$pageCount"

        // With one listing or fewer, the left arrow's visibility is left as it was. Otherwise it
        // is hidden only at position 0.
        if (listSize > 1 && pageNumber != 0) {
            view.findViewById<ImageView>(R.id.recommend_left_arrow).visibility = View.VISIBLE
        } else if (listSize > 1 && pageNumber == 0) {
            view.findViewById<ImageView>(R.id.recommend_left_arrow).visibility = View.GONE
        }
    }

    // Returns the index of an entry with the same id, the position the item was added at,
    // or -1 when the list is already full.
    private fun addRecommendItem(valueObject: ListingRecord): Int {
        // The hard limit of 10 here applies whatever AppConfig.recommendMaxCount() returns, so the
        // list never grows past 10 entries.
        val size = recommendList!!.size
        var foundIndex = -1
        if (size < 10) {
            val listId = valueObject.xid
            var exists = false
            var index = 0
            for (i in recommendList!!) {
                // Deduplication is by xid only. For example, adding an xid already stored at index
                // 2 returns 2 and leaves the list unchanged.
                if (listId == i.xid) {
                    exists = true
                    foundIndex = index
                    break
                }
                index++
            }
            if (!exists) {
                recommendList!!.add(valueObject)
                return size
            }
        }
        return foundIndex
    }

    private fun showErrorView() {
        val topActivity = this.topActivity ?: return
        val view = rootView ?: return
        
        // Hides the recommendation section, while showRecommend hides recommend_false instead.
        // Both then reveal the shared deeplink_error_layout container.
        view.findViewById<LinearLayout>(R.id.recommend_true).visibility = View.GONE
        
        view.findViewById<SimpleDraweeView>(R.id.error_image).setImageURI(
            UriUtils.resourceIdToUri(R.drawable.shazai, requireContext()),
            requireContext()
        )
        view.findViewById<LinearLayout>(R.id.details_depplink_top_button).setOnClickListener {
            // topActivity is passed for both activity parameters, one used for logging and one for
            // the fragment manager.
            onDeeplinkBackClick(topActivity, this, topActivity, it)
        }
        view.findViewById<LinearLayout>(R.id.deeplink_error_layout).visibility = View.VISIBLE
    }

    private fun showRecommend() {
        val topActivity = this.topActivity ?: return
        val view = rootView ?: return
        // Returns without changing the screen if onCreateView has not yet created the list.
        val rList = recommendList ?: return

        view.findViewById<LinearLayout>(R.id.recommend_false).visibility = View.GONE
        view.findViewById<SimpleDraweeView>(R.id.osusume_image).setImageURI(
            UriUtils.resourceIdToUri(R.drawable.osusume, requireContext()),
            requireContext()
        )

        val viewPager = view.findViewById<ViewPager>(R.id.recommend_pager)
        viewPager.adapter = RecentEstatePagerAdapter(topActivity, rList, this)

        // Starts the pager far from index 0 so the left arrow has room to step back. For 5
        // listings, pageCount is 3 and currentItem becomes 150, which displays as page 150 % 3 + 1
        // = 1.
        if (viewPager.currentItem == 0) {
            var size = rList.size
            viewPager.currentItem = ((if (rList.size % 2 != 0) size + 1 else size) / 2) * 50
        }

        val recommendListCount = (if (rList.size % 2 != 0) rList.size + 1 else rList.size) / 2
        // The arrows are set up only when there is more than one page. Otherwise they keep their
        // layout state and get no click listeners.
        if (recommendListCount > 1) {
            val left = view.findViewById<ImageView>(R.id.recommend_left_arrow)
            val right = view.findViewById<ImageView>(R.id.recommend_right_arrow)
            left.setImageBitmap(BitmapFactory.decodeResource(topActivity.resources, R.drawable.img_arrow_left_gray))

            if (viewPager.currentItem != 0) left.visibility = View.VISIBLE

            right.setImageBitmap(BitmapFactory.decodeResource(topActivity.resources, R.drawable.img_arrow_right_gray))
            right.visibility = View.VISIBLE
            left.setOnClickListener { onRecommendLeftClick(viewPager, this, it) }
            right.setOnClickListener { onRecommendRightClick(viewPager, this, it) }
        }

        // Uses the same page arithmetic as updatePagerCount, inlined for the first display before
        // any page change.
        view.findViewById<TextView>(R.id.recommend_pager_count).text =
            "${StringUtils.formatNumber(viewPager.currentItem % ((if (rList.size % 2 != 0) rList.size + 1 else rList.size) / 2) + 1)}/${(if (rList.size % 2 != 0) rList.size + 1 else rList.size) / 2}"

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Reads the current recommendList size on each selection, so the counter and left
            // arrow follow every swipe as well as arrow clicks.
            override fun onPageSelected(position: Int) {
                val rec = recommendList ?: return
                updatePagerCount(viewPager, rec.size)
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })

        view.findViewById<LinearLayout>(R.id.details_depplink_top_button2).setOnClickListener {
            onTopButtonClick(topActivity, this, it)
        }
        view.findViewById<LinearLayout>(R.id.deeplink_error_layout).visibility = View.VISIBLE
    }

    // Requests the details of the next queued favorite or history entry;
    // returns false when there is nothing left to request.
    private fun openPendingDetail(): Boolean {
        // Without a topActivity the chain stops here, and updateContent falls back to showing a
        // view.
        val topActivity = this.topActivity ?: return false
        var xid: String?
        var name: String?
        var typeCode: String?

        val favorite = favoriteQueue?.poll()
        if (favorite != null) {
            xid = favorite.crossId
            name = favorite.name
            typeCode = favorite.kind
        } else {
            val apiItem = historyQueue?.poll()
            xid = apiItem?.crossId
            name = apiItem?.estateName
            typeCode = apiItem?.estateKind
        }

        // A null id or a type code that maps to no EstateType returns false at once, without
        // polling the later entries.
        if (xid == null) return false
        val estateType = EstateType.Companion.fromCode(typeCode) ?: return false

        if (estateType == EstateType.NEW_APARTMENT) {
            val newApartDetailsService = EstateDetailsNewApartApiService(topActivity, this)
            // Retries are turned off and error display is set to NOT_SHOW on every service. A
            // failure arrives only through the onError callbacks, which move on to the next entry.
            newApartDetailsService.setRetry(false, 0)
            newApartDetailsService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
            newApartDetailsService.fetch(xid, name)
        } else if (estateType == EstateType.RENTAL) {
            val rentalService = RentAdsApiService(
                topActivity,
                DeeplinkRentalCallback(topActivity, this)
            )
            rentalService.setRetry(false, 0)
            rentalService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
            // xid is non-null here, so AD is chosen only for an empty id.
            val contentType = if (StringUtils.isNullOrEmpty(xid)) ContentType.AD else ContentType.PROPERTY
            val ids = arrayListOf(xid)
            rentalService.fetchAds(
                ids,
                contentType,
                true
            )
        } else {
            val usedService = EstateDetailsApiService(topActivity, this, estateType.code)
            usedService.setRetry(false, 0)
            usedService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
            // The raw type code is attached as the request tag alongside the code passed to the
            // constructor.
            usedService.setTag(typeCode)
            usedService.loadDetail(xid)
        }
        // true means a request is in flight and its callback will call updateContent again.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.pageId = kind
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.page = PageScreen.ESTATE_DETAIL_DEEPLINK_ERROR
        // page is assigned before super.onCreateView, so the base class sees this screen's value
        // during its own setup.
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState)

        rootView = layoutInflater.inflate(R.layout.estate_details_deeplink_error, viewGroup, false)
        favoriteQueue = LinkedList()
        historyQueue = LinkedList()
        recommendList = ArrayList()

        if (dataManager != null) {
            EstateMapper.collectFavoritesAndHistory(
                dataManager!!,
                favoriteQueue as LinkedList<Favorite>,
                historyQueue as LinkedList<ApiItem>,
                5,
                kind
            )
        }

        // With no usable favorite or history entry, the error view is shown at once, without any
        // network request.
        if (!openPendingDetail()) {
            showErrorView()
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        SearchViewHelper.recycleView(rootView)
    }

    override fun onResume() {
        this.page = PageScreen.ESTATE_DETAIL_DEEPLINK_ERROR
        // Both values are restored before super.onResume(), so whatever TopChildFragment reads
        // from them while resuming matches this screen.
        this.pageId = kind
        super.onResume()
    }

    fun setKind(kind: String) {
        this.kind = kind
    }

    /**
     * This is the last step of the new-apartment flow. It receives the related buildings for the
     * detail that onDetailLoaded passed to NewApartDetailsService.
     */
    override fun onDetailsLoaded(service: NewApartDetailsService, list: List<PropertyDetail>?) {
        if (list == null) return
        val category = service.estateDetailValueNewApartObject.subtitle
        for (i in list) {
            if (isRecommendFull()) break
            // Items with the source detail's subtitle (the source building itself) are left out.
            if (category != i.subtitle) {
                addRecommendItem(EstateMapper.mapBuildingDetail(i))
            }
        }
        updateContent()
    }

    override fun onDetailNotFound(request: ApiRequest, result: OkHttpCommonManager.Result?) {
    }

    /**
     * This is the first step of the new-apartment flow. The single detail returned by
     * EstateDetailsNewApartApiService is used to start NewApartDetailsService, which reports back
     * to onDetailsLoaded.
     */
    override fun onDetailLoaded(request: ApiRequest, detail: PropertyDetail, isMapAvailable: Boolean) {
        val topActivity = this.topActivity ?: return
        val detailNotNull = detail
        val apartDetailsService = NewApartDetailsService(topActivity, this, detailNotNull, true, ListingCategory.NEW_APART)
        apartDetailsService.setRetry(false, 0)
        apartDetailsService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
        apartDetailsService.fetch()
    }

    /**
     * Used-estate flow. The loaded listing seeds EstateCriteriaLabels, whose results come back
     * through itemCallback. A null detail returns without calling updateContent.
     */
    override fun onEstateLoaded(service: EstateDetailsApiService, detail: PropertyListing?) {
        val topActivity = this.topActivity ?: return
        val detailNotNull = detail ?: return
        EstateCriteriaLabels(topActivity, itemCallback, detailNotNull, ListingCategory.USED).loadRecommendations()
    }

    /**
     * Each failure overload forwards to updateContent, so a failed entry moves the chain on to the
     * next queued one.
     */
    override fun onError(request: ApiRequest, result: OkHttpCommonManager.Result?) {
        updateContent()
    }

    override fun onError(handle: EstateDetailsApiService, result: OkHttpCommonManager.Result) {
        updateContent()
    }

    // Requests the next pending entry until enough recommendations are collected,
    // then shows the recommendations or, when there are none, the error view.
    private fun updateContent(): Boolean {
        // isRecommendFull is checked first, so once the list is full no further entry is polled or
        // requested.
        if (!isRecommendFull() && openPendingDetail()) {
            return false
        }
        val rec = recommendList
        // Recommendations are shown only when at least one was collected and the activity is still
        // attached. Otherwise the error view is shown.
        if (rec != null && !rec.isEmpty() && topActivity != null) {
            showRecommend()
        } else {
            showErrorView()
        }
        return true
    }

    fun addBid(bid: String) {
        bids.add(bid)
    }

    fun getItemCallback(): EstateMatchListener {
        return itemCallback
    }

    fun getBids(): List<String> {
        // Returns the backing list itself, so later addBid calls show up in a list that was handed
        // out earlier.
        return bids
    }

    private fun isRecommendFull(): Boolean {
        val rec = recommendList
        // Returns false before onCreateView creates the list.
        return rec != null && rec.size >= AppConfig.recommendMaxCount()
    }

    class DeeplinkRentalCallback(private val topActivity: TopActivity, private val fragment: DeeplinkErrorFragment) : ResultCallback3<List<PropertyGroup>> {
        override fun onError(result: OkHttpCommonManager.Result?) {
            fragment.updateContent()
        }

        /**
         * Only the first group of a non-empty result seeds the rental recommendations. An empty or
         * null result moves straight on to the next entry.
         */
        override fun onSuccess(items: List<PropertyGroup>?, total: Int?, rawJson: JSONObject?) {
            if (!ConditionJsonParser.isNullOrEmptyList(items)) {
                EstateCriteriaLabels(topActivity, fragment.getItemCallback(), items!![0], ListingCategory.RENTAL).loadRecommendations()
            } else {
                fragment.updateContent()
            }
        }
    }

    companion object {
        /**
         * Plain factory. setKind must still be called on the result before the fragment is
         * created.
         */
        fun create(): DeeplinkErrorFragment {
            return DeeplinkErrorFragment()
        }

        private fun onDeeplinkBackClick(activity2: TopActivity, fragment: DeeplinkErrorFragment, activity: TopActivity, view: View?) {
            AnalyticsLogger.sendScreenLog(activity2, fragment.page, "back", "top", "0", null)
            val backStackManager = activity.supportFragmentManager
            // The log call happens even when the back stack is empty, in which case nothing is
            // popped.
            if (backStackManager.backStackEntryCount > 0) {
                val entry = backStackManager.getBackStackEntryAt(0)
                // The first entry and everything above it are
                // popped, returning to the bottom of the stack.
                backStackManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        private fun onRecommendLeftClick(viewPager: ViewPager, fragment: DeeplinkErrorFragment, v: View?) {
            // Clamped at 0 so the pager index never goes negative. The right arrow has no upper
            // bound.
            if (viewPager.currentItem > 0) {
                viewPager.currentItem = viewPager.currentItem - 1
            }
            val rec = fragment.recommendList ?: return
            fragment.updatePagerCount(viewPager, rec.size)
        }

        private fun onRecommendRightClick(viewPager: ViewPager, fragment: DeeplinkErrorFragment, v: View?) {
            viewPager.currentItem = viewPager.currentItem + 1
            val rec = fragment.recommendList ?: return
            fragment.updatePagerCount(viewPager, rec.size)
        }

        /**
         * Behaves the same as onDeeplinkBackClick: it logs the same event and pops the whole back
         * stack from its first entry.
         */
        private fun onTopButtonClick(activity2: TopActivity, fragment: DeeplinkErrorFragment, v: View?) {
            AnalyticsLogger.sendScreenLog(activity2, fragment.page, "back", "top", "0", null)
            val backStackManager = activity2.supportFragmentManager
            if (backStackManager.backStackEntryCount > 0) {
                val entry = backStackManager.getBackStackEntryAt(0)
                backStackManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }
}
