package jp.co.weltalin.android.realestate.views

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.estate.ui2.NearCityDialog
import app.endpoints.DisplayMode
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import estate.BaseEstateAdapter
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.entity.Cities
import listing.NearCitiesListener
import app.search3.NearByApiService
import app.util2.AnalyticsLogger
import app.util2.FavoriteHelper
import app.util2.SearchViewHelper
import util.TextUtil

class EstateListFragment {
    class ClearItemsAction : (BaseEstateAdapter) -> Unit {
        
        override fun invoke(adapter: BaseEstateAdapter) {
            adapter.getItems().clear()
        }
    }

    class AddEmptyItemIfNone : (BaseEstateAdapter) -> Unit {
        
        override fun invoke(adapter: BaseEstateAdapter) {
            val items = adapter.getItems()
            // Adds at most one excluded placeholder. Running this again on the same list changes
            // nothing.
            if (items.any { it.isExcluded }) {
                return
            }

            val emptyItem = PropertyItem()
            emptyItem.isExcluded = true
            items.add(emptyItem)
        }
    }

    class ItemKeyOrderComparator : Comparator<PropertyItem> {
        override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
            // Orders by comment type background colour. compareValues puts null before any
            // non-null value.
            return compareValues(o1.commentType.bgColor, o2.commentType.bgColor)
        }
    }

    class ItemKeyComparator : Comparator<PropertyItem> {
        override fun compare(o1: PropertyItem, o2: PropertyItem): Int {
            // Same ordering as ItemKeyOrderComparator: by background colour, with null first.
            return compareValues(o1.commentType.bgColor, o2.commentType.bgColor)
        }
    }

    class FavoriteClickListener(
        /**
         * Activity
         */
        private val topActivity: TopActivity,
        /**
         * Manager
         */
        private val managers: DatabaseManager,
        private val intentManager: IntentManager,
        private val estateListFragment: EstateListFragment,
        private val parentView: View
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Blocks repeat clicks while this method runs. The flag is cleared only near the end.
            if (this.sending) {
                return
            }
            this.sending = true

            AnalyticsLogger.sendScreenLog(
                this.topActivity, PageScreen.ESTATE_LIST,
                "bdrec", "bdfav",
                "0",
                null
            )

            val itemMap: MutableMap<String, PropertyItem> =
                mutableMapOf<String, PropertyItem>()

            // Rental results get a trimmed copy below. Other kinds pass the selected items through
            // as they are.
            val isSeparate =
                intentManager.getArticleKind()?.getCode() == EstateCategory.RENTAL.getKindWord()
            // 賃貸の場合は必要な項目のみコピー
            if (isSeparate) {
                // Each copy keeps only layout, station, update time and address. Both name and
                // subtitle are set to the map key.
                estateListFragment.getSelectedItems().forEach { (key, value) ->
                    val newItem = PropertyItem()
                    newItem.setLayout(value.getLayout())
                    newItem.setName(key)
                    newItem.setSubtitle(key)
                    newItem.setStation(value.getStation())
                    newItem.setUpdatedAt(value.getUpdatedAt())
                    newItem.setAddress(value.getAddress())
                    itemMap[key] = newItem
                }
            } else {
                itemMap.putAll(estateListFragment.getSelectedItems())
            }

            var full = false

            val cache: DatabaseManager.ProjectStore = managers.getProjectStore()
            val isRentalSearch: Boolean =
                intentManager.getArticleKind()?.getCode() == EstateCategory.RENTAL.getKindWord()
            // Adds items in map order until the store reports full. Keys the store already holds
            // are skipped, so clicking again does not add duplicates.
            for ((key, value) in itemMap) {
                if (cache.isFull()) {
                    full = true
                    // Items after the break are not added. The favorites may then hold only part
                    // of the selection.
                    break  // 一覧を部分的に追加した場合もあり
                }

                if (!cache.containsCrossId(key)) {
                    FavoriteHelper.addFromItem(topActivity, value, false)
                }
            }

            // Reset runs whether or not every item was added.
            estateListFragment.reset()

            // 上限を超えた場合
            if (full) {
                // Only reached when the store filled up before the loop finished.
                estateListFragment.applyDateFilter(isRentalSearch)
            }

            // 一覧更新
            estateListFragment.refreshList(estateListFragment.getEstateListAdapter())

            // 連続クリック防止
            this.sending = false

            SearchViewHelper.postFavoriteBadgeUpdate(this.topActivity, this.parentView)
        }

        /**
         * 送信中フラグ
         */
        private var sending = false
    }

    class ReloadOnChangeCallback(
        private val estateListFragment: EstateListFragment,
        str: String?
    ) : OkHttpCommonManager.BaseListener(str) {
        override fun onSuccess(result: OkHttpCommonManager.Result?) {
            super.onSuccess(result)
            // The text is saved only after the base listener has handled the success.
            estateListFragment.getSaver().saveText()
        }
    }

    class TaggedCallback(str: String?) : OkHttpCommonManager.BaseListener(str)

    private class ItemCheckPredicate : Function1<PropertyItem, Boolean> {
        override fun invoke(item: PropertyItem): Boolean {
            // Matches bookmarked items only.
            return item.isBookmarked()
        }

        constructor()

        companion object {
            private val instance = ItemCheckPredicate()
        }
    }

    private class RemoveItemsAction(private val removeItems: List<PropertyItem>) :
        Function1<BaseEstateAdapter, Unit> {
        override fun invoke(adapter: BaseEstateAdapter) {
            for (i in removeItems.indices) {
                // remove drops only the first element equal to each entry. An entry that is not in
                // the list is ignored.
                adapter.getItems().remove(removeItems[i])
            }
        }
    }

    private class AddSectionItems(
        private val sectionItems: List<PropertyItem>,
        private val estateListFragment: EstateListFragment
    ) : Function1<BaseEstateAdapter, Unit> {
        override fun invoke(adapter: BaseEstateAdapter) {
            val items = adapter.getItems()

            val item: PropertyItem = PropertyItem()
            val thisItems = sectionItems
            item.setChildren(thisItems)
            // 名前のある項目のみキーで引けるようにする
            val childrenByKey: MutableMap<String, PropertyItem> = LinkedHashMap()
            for (child in thisItems) {
                val key = child.getName()
                if (key != null) {
                    childrenByKey[key] = child
                }
            }
            item.setChildrenByKey(childrenByKey)

            // The group key is taken from the new section item before that item is added to the
            // adapter.
            estateListFragment.setGroupKey(item.getGroupKey())

            items.add(item)
        }
    }

    private class AddItemAction(private val item: PropertyItem) :
        Function1<BaseEstateAdapter, Unit> {
        override fun invoke(adapter: BaseEstateAdapter) {
            adapter.getItems().add(item)
        }
    }

    /**
     * Near by地区取得コールバック
     */
    class NearbyCitiesCallback(
        topActivity: TopActivity,
        intentManager: IntentManager,
        estateListFragment: EstateListFragment,
        parentView: View
    ) : NearCitiesListener {
        class StationAreaCallback(
            private val estateListFragment: EstateListFragment,
            private val parentView: View,
            private val intentManager: IntentManager,
            private val topActivity: TopActivity
        ) : NearCitiesListener {
            override fun onNearCitiesLoaded(nearCities: List<Cities>) {
                // An empty result is handled the same way as onFailure: placeholder set and
                // station navigation hidden.
                if (nearCities.isEmpty()) {
                    this.estateListFragment.setPlaceholderVisibility(74)

                    // 駅検索へのナビを非表示
                    parentView.findViewById<View?>(R.id.select_station_parent)
                        ?.setVisibility(View.GONE)

                    return
                }

                // 駅検索へのナビを表示
                parentView.findViewById<View?>(R.id.select_station_parent)
                    ?.setVisibility(View.VISIBLE)


                // 市区名表示
                val cityArea = parentView.findViewById<View>(R.id.select_city_area)
                cityArea.setVisibility(View.VISIBLE)
                val cityNameText = parentView.findViewById<TextView>(
                    R.id.select_city_area_line_text
                )
                // Shows the first city held by the intent. If there is none, the text is set to
                // null.
                val nameStr: String? =
                    intentManager.getCities()?.firstOrNull()?.getName()
                cityNameText.setText(nameStr)
                parentView.findViewById<TextView>(R.id.select_city_area_line_text)
                    .setTextColor(
                        ContextCompat.getColor(
                            this.topActivity,
                            R.color.link_color
                        )
                    )


                cityArea.setOnClickListener {
                    AnalyticsLogger.sendScreenLog(
                        this.estateListFragment.requireActivity(),
                        PageScreen.findBySearchKind(intentManager.getSearchKind()?.getCode()),
                        "listarea", "area_tap", "0", null
                    )

                    val nearCityDialog = NearCityDialog(
                        this.topActivity, intentManager,
                        nearCities, this.estateListFragment
                    )
                    nearCityDialog.show()
                    // Each tap creates a new dialog and replaces the stored reference with it.
                    estateListFragment.mNearCityDialog = nearCityDialog
                }
            }

            override fun onFailure(result: OkHttpCommonManager.Result?) {
                this.estateListFragment.setPlaceholderVisibility(74)

                // 駅検索へのナビを非表示
                parentView.findViewById<View?>(R.id.select_station_parent)
                    ?.setVisibility(View.GONE)
            }
        }

        /**
         * First step: the nearby cities list arrives here. A second request then goes to
         * NearByApiService, and StationAreaCallback handles its reply.
         */
        override fun onNearCitiesLoaded(nearCities: List<Cities>) {
            val nearByApiService = NearByApiService(
                this.topActivity,
                DisplayMode.MODE2,
                StationAreaCallback(
                    this.estateListFragment,
                    this.parentView,
                    this.intentManager,
                    this.topActivity
                )
            )


            // コードのある市区のみ対象
            val strings: MutableList<String> = mutableListOf<String>()

            // Only cities with a non-empty code are requested. The full list, including cities
            // without a code, is still cached.
            nearCities.forEach { cities ->
                if (TextUtil.length(cities.getCode()) > 0) {
                    val code: String = cities.getCode()!!
                    strings.add(code)
                }
            }

            nearByApiService.setCachedCities(nearCities)
            nearByApiService.requestCities(
                EstateCategory.findByKindWord(
                    intentManager.getArticleKind()?.getCode()
                ),
                strings
            )
        }

        override fun onFailure(result: OkHttpCommonManager.Result?) {
            // Same handling as an empty result in StationAreaCallback.
            this.estateListFragment.setPlaceholderVisibility(74)

            // 駅検索へのナビを非表示
            parentView.findViewById<View?>(R.id.select_station_parent)
                ?.setVisibility(View.GONE)
        }

        /**
         * Activity
         */
        private val topActivity: TopActivity

        /**
         * 条件が入ったインテント
         */
        private val intentManager: IntentManager

        private val estateListFragment: EstateListFragment

        private var parentView: View


        /**
         * Constructor
         */
        init {
            this.topActivity = topActivity
            this.intentManager = intentManager

            this.parentView = parentView

            this.estateListFragment = estateListFragment
        }
    }
}
