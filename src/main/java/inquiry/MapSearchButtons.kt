/*
 * Wires up three button areas of the map search screen and keeps the map camera and the shared
 * IntentManager in step with what the user picks. The last-search area opens
 * MapApplyConditionDialog. Its callbacks either look up a keyword or a station through an API
 * service, parse the "latitude,longitude" string they get back and ease the camera there, or copy
 * a chosen SearchCondition into intentManager and remember its keyword in conditionId. The save
 * area reverse-geocodes the camera target, stores the address as the search title and saves the
 * condition once. The conditions area opens ConditionsFragment. updateSavedState only changes the
 * view after bindSavedButtonArea has stored savedButtonArea.
 */
package inquiry

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.camera.CallbackAnimatorListener
import app.camera.CameraOptionsFactory
import app.endpoints.PageScreen
import app.estate.ui.LocationEntry
import app.estate.ui2.MapApplyConditionDialog
import app.listing.ApplyConditionCallback
import app.listing.AreaSelectCallback
import app.listing.StationListListener
import app.listing2.SearchCondition
import app.mapbox.util.createPoint
import app.mapbox.util.easeCameraTo
import app.mapbox.util.getCameraPosition
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.search3.LipGeoCoderApiService
import app.search3.LipSearcherApiService
import app.search3.ReverseGeoCoderApiService
import app.search3.SavedSearchConditionSaver
import app.util2.AnalyticsLogger
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import com.mapbox.geojson.Point
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.views.ConditionsFragment
import jp.co.weltalin.android.realestate.views.MapSearchFragment

/**
 * マップ検索画面の「保存」「条件：こだわり」エリアの管理
 */
class MapSearchButtons(private val activity: TopActivity, private val mapFragment: MapSearchFragment) {
    /**
     * The application object is cast to IntentManager without a check, so a different Application
     * class throws ClassCastException when this class is constructed.
     */
    var intentManager: IntentManager = activity.applicationContext as IntentManager
        private set
    /**
     * 現在の条件が保存されているかのステータス
     */
    var saved: Boolean? = null
        private set

    /**
     * 現在の登録されている条件名
     */
    var conditionId: String? = null

    /**
     * 「保存」ボタン
     */
    private var savedButtonArea: View? = null

    /**
     * 前回の検索
     */
    fun bindLastSearchArea(rootView: View) {
        // If the layout has no such view, nothing is bound.
        val area = rootView.findViewById<View>(R.id.last_search_Area) ?: return
        // Visibility is set only once, at bind time; this class does not refresh it when map
        // conditions change later.
        if (MapApplyConditionDialog.hasMapConditions(intentManager)) {
            area.visibility = View.VISIBLE
        } else {
            area.visibility = View.GONE
        }
        area.setOnClickListener { view ->
            AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "f_navi", "refesave", "0", intentManager.searchKind?.code)
            EstateDetailViews.disableForDelay(view, 500)
            // Area search options are cleared before the dialog is built, so the dialog opens over
            // a map with none of those options showing.
            mapFragment.removeAreSearchOptions(true)
            // The dialog gets two callbacks: AreaSelectCallback for keyword and station lookups
            // that move the camera, and ApplyConditionCallback for choosing a saved condition.
            val dialog = MapApplyConditionDialog(activity, object : AreaSelectCallback {

                override fun onAreaSelected(keyword: String?) {
                    val task = LipGeoCoderApiService(activity, object : StationListListener {

                        override fun onStationsLoaded(stations: List<LocationEntry>?) {
                            // A null list ends silently, while an empty list gets the toast below;
                            // only a non-empty list moves the camera.
                            if (stations == null) {
                                return
                            }
                            if (stations.isNotEmpty()) {
                                val draft = stations[0]
                                val title = draft?.note
                                if (!title.isNullOrEmpty()) {
                                    // "緯度,経度" 形式の文字列を分割する
                                    val latlng = title.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    // "0.0" is used only when the split leaves nothing, for
                                    // example when the note is ",".
                                    val latitude = latlng.firstOrNull() ?: "0.0"
                                    val longitude = latlng.lastOrNull() ?: "0.0"
                                    // createPoint takes longitude first, as GeoJSON does, so the
                                    // parsed values are passed in reverse order.
                                    val center = createPoint(longitude.toDouble(), latitude.toDouble())
                                    val map = mapFragment.mapboxMap
                                    // If the map is not ready yet, the lookup result is dropped.
                                    if (map != null) {
                                        map.easeCameraTo(CameraOptionsFactory.forCenter(center))
                                    }
                                }
                            } else {
                                SearchViewHelper.showToast(activity, "位置情報が正常に取得できませんでした。操作をやり直してください。\n繰り返し失敗する場合、目的地付近の別の地点を選択するか、時間を置いてからやり直してください。", Toast.LENGTH_SHORT)
                            }
                        }
                    })
                    // Request errors are not shown, so the empty-list toast is the only feedback
                    // the user gets.
                    task.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                    task.search(keyword)
                }

                override fun onStationSelected(keyword: String?, stationName: String?) {
                    val task = LipSearcherApiService(activity)
                    task.setListener(object : StationListListener {

                        override fun onStationsLoaded(draftList: List<LocationEntry>?) {
                            if (draftList == null) {
                                return
                            }
                            if (draftList.isEmpty()) {
                                SearchViewHelper.showToast(activity, "位置情報が正常に取得できませんでした。操作をやり直してください。\n繰り返し失敗する場合、目的地付近の別の地点を選択するか、時間を置いてからやり直してください。", Toast.LENGTH_SHORT)
                                return
                            }
                            // The first entry is the fallback. An entry whose label equals the
                            // station name plus "駅" wins, so "渋谷" matches the label "渋谷駅". A null
                            // stationName turns into "null駅" and matches nothing.
                            var station = draftList.first()
                            for (draft in draftList) {
                                if (stationName + "駅" == draft.label) {
                                    station = draft
                                    break
                                }
                            }
                            // This branch reads title, while the area branch reads note. An empty
                            // title ends without a toast.
                            val title = station.title ?: ""
                            if (title.isNotEmpty()) {
                                // "緯度,経度" 形式の文字列を分割する
                                val latlng = title.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                val latitude = latlng.firstOrNull() ?: "0.0"
                                val longitude = latlng.lastOrNull() ?: "0.0"
                                val center = CameraOptionsFactory.forCenter(createPoint(longitude.toDouble(), latitude.toDouble()))
                                val map = mapFragment.mapboxMap
                                if (map != null) {
                                    map.easeCameraTo(center)
                                }
                            }
                        }
                    })
                    task.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                    task.searchByKeyword(keyword, stationName)
                }
            }, object : ApplyConditionCallback {

                override fun onCenterChanged(center: Point) {
                    val map = mapFragment.mapboxMap
                    if (map != null) {
                        // The listing reload runs only after the camera animation ends, so it uses
                        // the new center.
                        map.easeCameraTo(CameraOptionsFactory.forCenter(center), CallbackAnimatorListener({
                            val listPanel = mapFragment.listPanel
                            // While the panel is in manual-search mode, onLocationUpdated is
                            // called with the flag briefly set to false, and the flag is set back
                            // to true afterwards.
                            if (listPanel != null && listPanel.isManualSearch()) {
                                mapFragment.listPanel?.setManualSearch(false)
                                mapFragment.onLocationUpdated()
                                mapFragment.listPanel?.setManualSearch(true)
                            } else {
                                mapFragment.onLocationUpdated()
                            }
                        }))
                    }
                }

                override fun matchesCondition(condition: SearchCondition): Boolean {
                    // A condition counts as the current one when its keyword equals the
                    // conditionId stored by onConditionSelected.
                    return StringUtils.isSame(condition.keyword, conditionId)
                }

                override fun onConditionSelected(condition: SearchCondition) {
                    // The condition's memo goes into intentManager.keyword, while
                    // condition.keyword is kept separately in conditionId.
                    intentManager.selectedCodes = condition.conditionStrings
                    intentManager.otherCriteria = condition.otherCriteria
                    intentManager.keyword = condition.memo
                    // For example, stationName "新宿" gives the caption 条件「新宿」に該当する物件を表示します. A null
                    // or empty name gives the generic caption.
                    val caption = if (condition.stationName.isNullOrEmpty()) {
                        "指定された検索条件に該当する物件を表示します"
                    } else {
                        "条件「" + condition.stationName + "」に該当する物件を表示します"
                    }
                    mapFragment.showCaption(activity, caption)
                    // The qualified this is needed to reach the outer class from inside the
                    // anonymous callback object.
                    this@MapSearchButtons.conditionId = condition.keyword
                }
            }, intentManager)
            // The dialog is registered with the login session manager before it is shown.
            activity.loginSessionManager.addDialog(dialog)
            dialog.show()
        }
    }

    /**
     * 保存ボタン
     */
    fun bindSavedButtonArea(mapRootView: View) {
        // If the view is missing, savedButtonArea stays null and updateSavedState has no visible
        // effect.
        val area = mapRootView.findViewById<View>(R.id.saved_button_area) ?: return
        savedButtonArea = area
        // One saver is created per bind and is shared by the click listener and the initial check
        // below.
        val conditionSaver = SavedSearchConditionSaver(activity)
        savedButtonArea?.setOnClickListener { view ->
            val map = mapFragment.mapboxMap
            // The tap does nothing unless the map, its camera position and its target are all
            // present.
            if (map != null) {
                val cameraPosition = map.getCameraPosition()
                if (cameraPosition != null) {
                    val target = cameraPosition.target
                    if (target != null) {
                        EstateDetailViews.disableForDelay(view, 500)
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "f_navi", "srchsave", "0", null)
                        // searchAroundCenter(false) runs before the reverse-geocoding request for
                        // the same center is started.
                        mapFragment.searchAroundCenter(false)
                        val reverseTask = ReverseGeoCoderApiService(activity)
                        reverseTask.setLocation(target.getLatitude(), target.getLongitude())
                        reverseTask.setAddressCallback { address: String ->
                            if (address.isEmpty()) {
                                SearchViewHelper.showToast(activity, "住所情報を取得できませんでした。", Toast.LENGTH_SHORT)
                                return@setAddressCallback
                            }
                            intentManager.searchTitle = address
                            // A condition is saved only when none exists yet. Otherwise only the
                            // "already saved" toast is shown.
                            if (!conditionSaver.isSavedConditionExists()) {
                                if (conditionSaver.saveConditionForIntent(activity)) {
                                    // The current search kind must map to a PageScreen; if it does
                                    // not, !! throws here after the save has already succeeded.
                                    val screen = PageScreen.findBySearchKind(intentManager.searchKind?.code)!!
                                    AnalyticsLogger.sendScreenLog(activity, screen, "savecnfr", "save", "0", null)
                                    SearchViewHelper.showToast(activity, "検索条件を保存しました", Toast.LENGTH_SHORT)
                                    EstatePushManager.instance?.subscribeSaveTopics(intentManager)
                                    // Passing false greys the button out and makes it unclickable
                                    // once the save has happened.
                                    updateSavedState(false)
                                }
                            } else {
                                SearchViewHelper.showToast(activity, "現在の条件は既に保存されています", Toast.LENGTH_SHORT)
                            }
                        }
                    }
                }
            }
        }
        // If a saved condition already exists at bind time, the button starts greyed out.
        // Otherwise it keeps its layout state and saved stays null.
        if (conditionSaver.isSavedConditionExists()) {
            updateSavedState(false)
        }
    }

    /**
     * こだわりボタン
     */
    fun bindConditionsButtonArea(mapRootView: View) {
        val area = mapRootView.findViewById<View>(R.id.conditions_button_area) ?: return
        area.setOnClickListener { view ->
            if (mapFragment.isPagerExpanded) {
                return@setOnClickListener
            }
            if (mapFragment.isTouchLocked) {
                return@setOnClickListener
            }
            // This area passes 2000 to disableForDelay, while the other areas pass 500.
            EstateDetailViews.disableForDelay(view, 2000)
            AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "f_navi", "kodawari", "0", null)
            mapFragment.searchAroundCenter(false)
            mapFragment.removeAreSearchOptions(false)
            // pendingRefresh is set before the map fragment is replaced, so the flag is in place
            // when the user returns.
            mapFragment.pendingRefresh = true
            val fragment = ConditionsFragment.newInstance()
            // ConditionsFragment receives the map's current visible bounds.
            fragment.setVisibleBounds(mapFragment.visibleBounds)
            FragmentNavigator.replaceFragment(activity, fragment, null, false)
        }
    }

    /**
     * 「保存」ボタンの状態を更新
     */
    fun updateSavedState(isSaved: Boolean) {
        // true makes the area clickable with the highlighted save icon. false makes it unclickable
        // with the "already" icon and gray text, which is the state this class sets after saving.
        saved = isSaved
        if (isSaved) {
            savedButtonArea?.isClickable = true
            savedButtonArea?.findViewById<ImageView>(R.id.saveIcon)?.setImageResource(R.drawable.icon_estate_list_conditions_save)
            savedButtonArea?.findViewById<TextView>(R.id.saveContent)?.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button_highlight))
        } else {
            savedButtonArea?.isClickable = false
            savedButtonArea?.findViewById<ImageView>(R.id.saveIcon)?.setImageResource(R.drawable.icon_estate_list_conditions_save_already)
            savedButtonArea?.findViewById<TextView>(R.id.saveContent)?.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button_gray))
        }
    }
}
