package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.LinearLayout
import app.endpoints.EstateType
import app.endpoints.ListingCategory
import items.EstateGroupItem
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import app.listing.EstateDetailCallback
import app.listing.EstateDetailListener
import app.listing.EstateMatchListener
import app.customlog.ViewLogParamList
import app.listing2.ApplicationForm
import app.listing2.PropertyDetail
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.search3.EstateCriteriaLabels
import app.search3.KuchikomiApiCombineService
import app.search3.NewApartDetailsService
import inquiry.InquiryUrlBuilder
import java.util.ArrayList
import java.util.HashMap

class EstateDetailFragment3 @JvmOverloads constructor(
        private val needOpenKuchikomi: Boolean = false): BaseFragment(), EstateDetailListener, EstateDetailCallback, BaseFragment.BaseFragmentListener {

    companion object Factory {
        private val TAG: String = EstateDetailFragment3::class.java.simpleName

        fun create(needOpenKuchikomi: Boolean = false): EstateDetailFragment3 =
                EstateDetailFragment3(needOpenKuchikomi)
    }

    private var loader: KuchikomiApiCombineService? = null
    private var estateId: String? = null
    private var bid3: String? = null
    private var articleId: String? = null
    private var estateId2: String? = null
    private var nayoseKey: String? = null
    private var estate: PropertyListing = PropertyListing()
    private var favorite: Boolean = false
    private var favoriteButtons: List<LinearLayout>? = null
    private var displayMode: Int = 0
    private var addressView: View? = null
    private val layoutId: Int = 0
    private val itemsByKind = HashMap<Int, List<PropertyDetail>>()
    private var detailData: ApplicationForm? = null
    private var layoutPending = false

    private val favoriteItem = ViewLogParamList()
    private lateinit var addFavoriteListener: View.OnClickListener
    private lateinit var removeFavoriteListener: View.OnClickListener

    /**
     * Returns without doing anything while the fragment has no context. The same map given to
     * buildDetailUrl is then passed on to proceedInquiry together with the URL.
     */
    private fun startInquiry(form: ApplicationForm, enabled: Boolean) {
        val context = context ?: return
        val hashMap = HashMap<String, Set<String>>()
        val url = InquiryUrlBuilder.buildDetailUrl(estate, hashMap, context)
        proceedInquiry(form, hashMap, url, enabled)
    }

    private fun setupHistoryMatch() {
        // Without a TopActivity nothing is set up and the history section is left as inflated.
        val activity = getTopActivity() ?: return
        val apiService: EstateCriteriaLabels =
                EstateCriteriaLabels(activity, object : EstateMatchListener {
                    override fun onError(result: OkHttpCommonManager.Result?) {}

                    override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
                        // A null list skips showMatchedEstates, so nothing here makes the section
                        // visible after it is hidden below.
                        if (list == null) return

                        showMatchedEstates(list, ListingCategory.DETAILS_BUYBUY_HISTORY)
                    }

                    override fun onGroupsLoaded(list: MutableList<EstateGroupItem>?, origBid: String) {

                    }

                }, estate, ListingCategory.DETAILS_BUYBUY_HISTORY)

        // Must run only while the fragment has a view: a null view makes this cast throw.
        val layout = view?.findViewById(R.id.details_estate_match_history) as LinearLayout
        // Hidden before the request starts; the header is added to both the inline and the
        // floating layout.
        layout.visibility = View.GONE
        layout.addView(createMatchHeader(null, "この物件を見た人が見ている物件", false))

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_history_float)

        propertyview?.addView(createMatchHeader(null, "この物件を見た人が見ている物件", false))
        propertyview?.setOnClickListener(null)

        // Fetch runs last, so both headers are already the first children even if results come
        // back at once.
        apiService.fetch()

    }


    private fun setupNewApartMatch() {
        val prop = PropertyDetail().apply {
            title = EstateType.NEW_APARTMENT.code
            memo = estate.memo
            caption = estate.name
        }
        val layout = view?.findViewById(R.id.details_estate_match_newapart) as LinearLayout
        layout.visibility = View.GONE
        // The fragment itself is passed as the listener, so results arrive through the
        // EstateDetailCallback methods.
        val service = NewApartDetailsService(X3(), this@EstateDetailFragment3, prop, false, ListingCategory.NEW_APART)
        layout.addView(createNewApartHeader())

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_newapart_float)

        propertyview?.addView(createNewApartHeader())
        propertyview?.setOnClickListener(null)

        service.fetch()
    }

    private fun setupSameBuildingMatch() {
        val activity = getTopActivity() ?: return
        val apiService: EstateCriteriaLabels =
                EstateCriteriaLabels(activity, object : EstateMatchListener {
                    override fun onError(result: OkHttpCommonManager.Result?) {}

                    override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
                        if (list == null) return

                        showMatchedEstates(list, ListingCategory.USED_APART_NAYOSE)
                    }

                    override fun onGroupsLoaded(list: MutableList<EstateGroupItem>?, origBid: String) {

                    }

                }, estate, ListingCategory.USED_APART_NAYOSE)

        val layout = view?.findViewById(R.id.details_estate_match_structure) as LinearLayout
        layout.visibility = View.GONE
        layout.addView(createMatchHeader(null, "同じマンションの他の物件", false))

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_structure_float)

        propertyview?.addView(createMatchHeader(null, "同じマンションの他の物件", false))
        propertyview?.setOnClickListener(null)

        apiService.fetch()
    }

    private fun setupSimilarMatch() {
        val activity = getTopActivity() ?: return
        val apiService: EstateCriteriaLabels =
                EstateCriteriaLabels(activity, object : EstateMatchListener {
                    override fun onError(result: OkHttpCommonManager.Result?) {}

                    override fun onEstatesLoaded(list: MutableList<SearchResultItem>?, origBid: String) {
                        // Only groups with at least one item add an entry, and only their first
                        // item. A null or all-empty result still calls showMatchedEstates, with an
                        // empty list, unlike the history and same-building sections.
                        val theList = ArrayList<SearchResultItem>()
                        list?.forEach {
                            if (it.items.isNotEmpty()) {
                                // 先頭の物件にグループ側の値を引き継いで一覧に加える
                                it.items[0].apply {
                                    groupKey = it.groupKey
                                    groupValue = it.groupValue
                                }
                                theList.add(it.items[0])
                            }
                        }


                        showMatchedEstates(theList, ListingCategory.DETAILS_BUYBUY)
                    }

                    override fun onGroupsLoaded(list: MutableList<EstateGroupItem>?, origBid: String) {

                    }

                }, estate, ListingCategory.DETAILS_BUYBUY)

        val layout = view?.findViewById(R.id.details_estate_match) as LinearLayout
        layout.visibility = View.GONE
        // Only this section passes the service and true to the header; the other match sections
        // pass null and false.
        layout.addView(createMatchHeader(apiService, "特徴が似ている物件", true))

        val propertyview = view?.findViewById<LinearLayout>(R.id.details_estate_match_float)
        propertyview?.addView(createMatchHeader(apiService,"特徴が似ている物件" , true))
        propertyview?.setOnClickListener(null)
        apiService.fetch()
    }
}
