package jp.co.weltalin.android.realestate.views

import android.widget.AbsListView
import android.widget.TextView
import java.util.ArrayList
import java.util.Date
import listing.SearchCondition
import org.json.JSONObject
import app.util2.AnalyticsLogger

class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {

    private var countText: TextView? = null
    private var TextView: TextView? = null
    var isAnimationEnabled = true

    var itemCount = 0

    private var hidden = false
    private var firstLoad = false
    private var crossBuySearch = false
    private var hasHeader = false

    private var selectedIds: List<Int> = ArrayList()
    private var currentPage2 = 0
    private var conditionJson: JSONObject? = null
    var lastUpdated: Date? = null
        private set

    /**
     * Writes the `hidden` field, not a sort field.
     */
    fun setResetSort(resetSort: Boolean) {
        this.hidden = resetSort
    }
    /**
     * Reports firstLoad.
     */
    fun isLoading() = firstLoad
    fun isRefreshing() = crossBuySearch
    /**
     * setRefreshing and isRefreshing share crossBuySearch, so the isCrossBuySearch passed to
     * createSearchList is read back by isRefreshing.
     */
    fun setRefreshing(refreshing: Boolean) {
        this.crossBuySearch = refreshing
    }
    fun clearPendingRefresh() {
        this.hasHeader = false
    }
    fun setSelectedPosition(position: Int) { currentPage2 = position }

    fun getFirstLabel(): TextView? {
        return countText
    }

    /**
     * Returns the field named TextView, not countText.
     */
    fun getSecondLabel(): TextView? {
        return TextView
    }

    enum class AddMode {
        ADD_FIRST,
        ADD_AFTER_FIRST
    }

    companion object {

        /**
         * 検索リスト
         */
        fun createSearchList(
            isOpFlg: Boolean = true,
            isExistContract: Boolean = false,
            isFromSavedCondition: Boolean = false,
            safeConditions: Boolean = true,
            isCrossBuySearch: Boolean = false,
            isInitSort: Boolean = false,
            isSaveAnimation: Boolean = false
        ): EstateListFragment {
            // Only when isOpFlg is false are the four analytics codes overwritten with empty
            // strings, before the fragment is built; otherwise they are left as they are.
            if (!isOpFlg) {
                // Clear the stored codes
                AnalyticsLogger.let {
                    it.setEstateCode("")
                    it.setSortCode("")
                    it.setListingCode("")
                    it.setRankCode("")
                }
            }
            return EstateListFragment().apply {
                setSortEnabled(isOpFlg)
                setContractExists(isExistContract)
                setFirstLoad(isFromSavedCondition)
                setHeaderVisible(safeConditions)
                setRefreshing(isCrossBuySearch)
                setSearchRunning(isInitSort)
                setPendingRefresh(isSaveAnimation)
            }
        }

        /**
         * All createSearchList defaults, plus the flag set by setResetSort.
         */
        fun createEmpty(): EstateListFragment =
            createSearchList().apply {
                setResetSort(true)
            }

        /**
         * 保存されている検索条件からの検索
         */
        fun createFromConditions(isCrossBuySearch: Boolean, searchConditionsValueObject: SearchCondition): EstateListFragment =
            createSearchList(
                isFromSavedCondition = true,
                isCrossBuySearch = isCrossBuySearch
            ).apply {
                // Applied only after createSearchList has set every flag, including
                // isFromSavedCondition = true.
                applySearchCondition(searchConditionsValueObject)
            }
    }
}
