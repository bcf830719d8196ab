/*
 * Routes a geographic count search to one of three count services based on a property kind code,
 * and passes the caller's DataCallback to the chosen service. setSearchConditions stores the
 * conditions, which are handed to each newly created service, so they must be set before
 * searchGeo. A non-empty searchCode overrides the kind taken from the application's IntentManager.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.api.BuyCountApiService
import app.api.RentCountApiService
import app.api.NewManCountApiService
import app.endpoints.EstateCategory
import app.estate.ui.TreeItem
import app.listing.DataCallback
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture

class SearchDispatcher(
    private val mContext: Context,
    private val listener: DataCallback<List<TreeItem>, List<List<TreeItem>>>
) {
    private val intentManager: IntentManager
    private var keywords: List<String>? = null
    private var criteria: OtherCriteria? = null
    private var cities: List<Cities>? = null
    private var lineStations: List<LineStations>? = null
    private var keyword = ""
    var searchCode = ""

    fun setSearchConditions(
        keywords: List<String>?,
        criteria: OtherCriteria?,
        cities: List<Cities>?,
        lineStations: List<LineStations>?,
        tmpKeyword: String
    ) {
        this.keywords = keywords
        this.criteria = criteria
        this.cities = cities
        this.lineStations = lineStations
        this.keyword = tmpKeyword
    }

    init {
        // The application object must be an IntentManager, or this cast throws at construction.
        this.intentManager = this.mContext.applicationContext as IntentManager
    }

    /**
     * New apartments go to NewManCountApiService and rental to RentCountApiService. Every other
     * code, including null, goes to BuyCountApiService, the only path that receives isERabu and
     * the code.
     */
    private fun dispatchSearch(source: SearchSource, prefecture: Prefecture?, isERabu: Boolean) {
        // 種別コードが未指定なら現在の物件種別のコードを使う
        var searchCode: String?
        if (TextUtils.isEmpty(this.searchCode)) {
            searchCode = intentManager.articleKind?.code
        } else {
            searchCode = this.searchCode
        }

        if (searchCode == EstateCategory.NEW_APARTMENT.type) {
            val countApi = NewManCountApiService(mContext, this.listener)

            countApi.setSearchConditions(keywords, criteria, cities, lineStations, this.keyword)
            countApi.searchByType(source, prefecture)

        } else if (searchCode == EstateCategory.RENTAL.type) {
            val rentApi = RentCountApiService(this.mContext, this.listener)
            rentApi.setSearchConditions(keywords, criteria, cities, lineStations, keyword)
            rentApi.makeCountRequest(source, prefecture)
        } else {
            val buyApi = BuyCountApiService(this.mContext, this.listener)
            buyApi.setSearchCriteria(keywords, criteria, cities, lineStations, keyword)
            buyApi.fetchCount(source, prefecture, isERabu, searchCode)
        }
    }

    /**
     * Passed through to the count services; this class itself uses only GEO.
     */
    enum class SearchSource {
        BK,
        PF,
        LN,
        ST,
        GEO,
        CUSTOM
    }

    fun searchGeo(
        prefecture: Prefecture?,
        simple: Boolean = false,
        isERabu: Boolean = false
    ) {
        // Simple mode always uses BuyCountApiService whatever the kind code, and ignores isERabu.
        if (simple) {
            val buyApi = BuyCountApiService(mContext, listener)
            buyApi.setSearchCriteria(keywords, criteria, cities, lineStations, keyword)
            buyApi.fetchCountSimple(SearchSource.GEO, prefecture)
        } else {
            this.dispatchSearch(SearchSource.GEO, prefecture, isERabu)
        }
    }
}
