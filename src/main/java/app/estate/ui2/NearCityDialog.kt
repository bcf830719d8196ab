/*
 * Builds a dialog that lists the cities near the current search area, with a property count for
 * each city. If the list fragment already holds a list of cities, that list is shown right away.
 * If not, one geo search is run per distinct prefecture of the nearby cities. The callback copies
 * each matching count into its city, stores the list back on the fragment and shows it. The
 * fragment's currentPage and selectedPosition are read and written along the way.
 */
package app.estate.ui2

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.listing.DataCallback
import app.estate.ui.NearCityAdapter
import app.estate.ui.TreeItem
import app.search3.SearchDispatcher
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.EstateListFragment
import org.json.JSONObject

class NearCityDialog(
    private val mContext: Context,
    private val mIntent: IntentManager,
    private val nearCityList: List<Cities>,
    private val estateListFragment: EstateListFragment
) : android.app.AlertDialog(mContext) {

    /**
     * Counts the prefecture searches sent; the callback compares it to prefectureCodes.size before
     * it shows the list.
     */
    private var selectedCount = 0
    /**
     * Distinct two-character prefixes of the nearby city codes, kept in first-seen order.
     */
    private val prefectureCodes = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.let { win ->
            win.setContentView(R.layout.select_city_dialog)

            val titleText = win.findViewById<TextView>(R.id.title_text_view)
            // Falls back to RENTAL when the intent has no article kind or its code matches no
            // category; the category sets the title colour.
            val category = EstateCategory.findByType(mIntent.articleKind?.code) ?: EstateCategory.RENTAL
            titleText.setBackgroundColor(ContextCompat.getColor(mContext, category.bgColor))
            val areaName = mIntent.cities?.firstOrNull()?.name
            val titlePrefix = "${areaName}の周辺の市区町村"
            titleText.text = titlePrefix

            val listView = win.findViewById<ListView>(R.id.list)
            val adapter: BaseAdapter
            // A city list already cached on the fragment is reused, and no search is made.
            if (estateListFragment.getCities().isNotEmpty()) {
                val list = estateListFragment.getCities()
                adapter = NearCityAdapter(mContext, list, estateListFragment, this)
                listView.visibility = View.VISIBLE
                titleText.text = titlePrefix + StringUtils.Formatter.formatCount(estateListFragment.currentPage)
            } else {
                val nearCityAdapter = NearCityAdapter(mContext, nearCityList, estateListFragment, this)
                val callback = object : DataCallback<List<TreeItem>, List<List<TreeItem>>> {
                    override fun onSuccess(
                        results1: List<TreeItem>?,
                        results2: List<List<TreeItem>>?,
                        count: Int?,
                        originalJson: JSONObject?
                    ) {
                        // A null result list is ignored and leaves the list view as it was.
                        val items = results1 ?: return
                        for (c in nearCityList) {
                            // A result matches a city when its summary equals the city code, and
                            // cities with no match keep their old count.
                            val matched = items.firstOrNull { it.summary == c.code } ?: continue
                            val subtitle = matched.subtitle ?: ""
                            c.count = subtitle
                            if (subtitle.isNotEmpty()) {
                                // Each non-empty count overwrites selectedPosition instead of
                                // adding to it: with currentPage 10, a count of "3" gives 13. The
                                // last matching city sets the final value.
                                estateListFragment.selectedPosition = estateListFragment.currentPage + subtitle.toInt()
                            }
                        }
                        // The list is revealed and cached only when the number of searches sent
                        // equals the number of prefectures.
                        if (selectedCount == prefectureCodes.size) {
                            listView.visibility = View.VISIBLE
                            nearCityAdapter.notifyDataSetChanged()
                            // Caches the updated cities, so the next time this dialog opens it
                            // takes the branch without a search.
                            estateListFragment.setCities(nearCityList)
                            titleText.text = titlePrefix + StringUtils.Formatter.formatCount(estateListFragment.currentPage)
                        }
                    }

                    override fun onError(result: OkHttpCommonManager.Result?) {
                        // On error the list is shown with the counts unchanged.
                        listView.visibility = View.VISIBLE
                    }
                }
                val dispatcher = SearchDispatcher(context, callback)
                dispatcher.setSearchConditions(
                    mIntent.selectedCodes,
                    mIntent.otherCriteria,
                    mIntent.cities,
                    mIntent.lineStations,
                    mIntent.keyword
                )
                // The first two characters of a city code are used as its prefecture code
                for (c in nearCityList) {
                    // A city with a null code adds an empty-string entry, which still leads to a
                    // search of its own.
                    val prefCode = c.code?.substring(0, 2) ?: ""
                    if (!prefectureCodes.contains(prefCode)) {
                        prefectureCodes.add(prefCode)
                    }
                }
                if (prefectureCodes.isNotEmpty()) {
                    for (pCode in prefectureCodes) {
                        val p = Prefecture().apply {
                            this.code = pCode
                            this.name = StringUtils.Formatter.prefectureName(pCode)
                        }
                        // One search per prefecture; the same callback handles each response.
                        dispatcher.searchGeo(p, false, estateListFragment.isRefreshing)
                        selectedCount++
                    }
                }
                adapter = nearCityAdapter
            }

            listView.adapter = adapter

            val checkedList = mIntent.areaList
            // The note appears only when the intent already has checked areas.
            if (checkedList != null && checkedList.isNotEmpty()) {
                val annotationTextView = win.findViewById<TextView>(R.id.annotation_text)
                annotationTextView.visibility = View.VISIBLE
            }

            val cancelButton = win.findViewById<View>(R.id.buttonCancel)
            cancelButton.setOnClickListener { this@NearCityDialog.dismiss() }
        }
    }
}
