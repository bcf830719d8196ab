/*
 * Handles a pick from the keyword search suggestions. It first wipes the fragment's intentManager
 * search state, then writes back the one criterion matching the chosen Location2's model. The list
 * screen is opened last, so it reads the freshly built state.
 */
package jp.co.weltalin.android.realestate.views

import app.endpoints.EstateCategory
import app.endpoints.SearchItemType
import app.endpoints.SearchKindType
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.managers.entity.Station
import app.listing2.Location2
import app.util2.FragmentNavigator
import app.listing.ItemSelectListener

class KeywordSearchListener(
  val fragment: SearchStyleSelectFragment,
  val activity: TopActivity
) : ItemSelectListener {
  /**
   * Every intentManager call is null-safe, so with no intentManager each step is skipped and only
   * the navigation at the end still runs.
   */
  override fun onItemSelected(keywordSearchListValueObject: Location2) {
    // Clear search criteria
    fragment.intentManager?.resetSearchActive()
    fragment.intentManager?.initLineStations()
    fragment.intentManager?.initCities()
    fragment.intentManager?.initCommutingTime()
    fragment.intentManager?.selectedCodes?.clear()
    // Rental listings get the third search label; every other article kind gets the first.
    if (fragment.intentManager?.articleKind?.code == EstateCategory.RENTAL.type) {
      fragment.intentManager?.setSearchLabelThree()
    } else {
      fragment.intentManager?.setSearchLabelOne()
    }
    // Other criteria are reset here, before the when block, so the building-name flag set for
    // ITEM_NAME below is not wiped.
    fragment.intentManager?.initOtherCriteria()
    fragment.intentManager?.clearKeyword()
    val searchKind = SearchKind()
    // Any other model leaves all criteria cleared and searchKind unassigned, yet the list is still
    // opened.
    when(keywordSearchListValueObject.model) {
      // Only this branch sets isSearchActive to true. Its single station takes third as name,
      // second as code and the item's point.
      SearchItemType.ITEM_STATION -> {
        val lineStationsList = ArrayList<LineStations>()
        val lineStations = LineStations()
        val station = Station()
        station.name = keywordSearchListValueObject.third
        station.code = keywordSearchListValueObject.second
        station.point = keywordSearchListValueObject.point
        lineStations.station = station
        lineStationsList.add(lineStations)

        searchKind.code = SearchKindType.SEARCH_STATION_MAP.code
        fragment.intentManager?.searchKind = searchKind
        fragment.intentManager?.isSearchActive = true
        fragment.intentManager?.lineStations = lineStationsList
      }
      SearchItemType.ITEM_CITY -> {
        val citiesList = ArrayList<Cities>()
        val cities = Cities()
        cities.code = keywordSearchListValueObject.first
        cities.name = keywordSearchListValueObject.fifth
        citiesList.add(cities)

        searchKind.code = SearchKindType.SEARCH_AREA.code
        fragment.intentManager?.searchKind = searchKind
        fragment.intentManager?.cities = citiesList
      }
      // ITEM_NAME and ITEM_KEYWORD both run a keyword search on the typed text; only ITEM_NAME
      // also marks it as a building-name search.
      SearchItemType.ITEM_NAME -> {
        fragment.intentManager?.keyword = keywordSearchListValueObject.typedText

        val otherCriteria = fragment.intentManager?.otherCriteria
        otherCriteria?.isKeywordBuildingName = true

        searchKind.code = SearchKindType.SEARCH_KEYWORD.code
        fragment.intentManager?.searchKind = searchKind
      }
      SearchItemType.ITEM_KEYWORD -> {
        fragment.intentManager?.keyword = keywordSearchListValueObject.typedText

        searchKind.code = SearchKindType.SEARCH_KEYWORD.code
        fragment.intentManager?.searchKind = searchKind
      }
      else -> {}
    }

    // Replace fragment
    FragmentNavigator.replaceFragment(this.activity,
        EstateListFragment.createSearchList(), null, true)
  }
}
