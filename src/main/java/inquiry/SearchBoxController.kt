/*
 * Runs the map screen's toolbar search box: an EditText with an icon hint, delete and microphone
 * buttons, and a suggestion overlay list below it. Each text change goes through searchKeyword,
 * which stores the text in intentManager.referrer and asks LocalSuggestApiService for matches.
 * updateSuggestions then refills the searchItems list that SearchHistoryAdapter displays. A row
 * tap reaches handleItemClick, which picks its action from the adapter's view type. It opens an
 * area/station jump dialog, requests the current location, or moves the camera to the entry and
 * reorders a three-slot history in cityStore. hideSearch undoes the focus, overlay and keyboard
 * that clicks and showSuggestLayer bring up.
 */
package inquiry

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.camera.CallbackAnimatorListener
import app.camera.CameraOptionsFactory
import app.camera.MarkerHelper
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.LocationEntry
import app.estate.ui.SearchHistoryAdapter
import app.estate.ui2.MapAreaJumpDialogFragment
import app.extensions.pixels
import app.listing.AreaSelectCallback
import app.listing.DrawerCallback
import app.listing.StationListListener
import app.listing.SuggestListener
import app.mapbox.util.cancelCameraAnimations
import app.mapbox.util.createPoint
import app.mapbox.util.easeCameraTo
import app.search.AppConditionEntry
import app.search3.LipGeoCoderApiService
import app.search3.LipSearcherApiService
import app.search3.LocalSuggestApiService
import app.search4.StationIndex
import app.util2.AnalyticsLogger
import app.util2.DateUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.CacheApiClientHolder
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.AbstractMapFragment

/**
 * rightAlive makes the box leave room for one square toolbar icon on the right. isCross is passed
 * only to the jump dialog. isFromStation is passed only to the suggest and station search
 * services.
 */
class SearchBoxController(
    private val topActivity: TopActivity,
    private val mapboxBaseFragment: AbstractMapFragment,
    private var rightAlive: Boolean = false,
    private var isCross: Boolean = false,
    val isFromStation: Boolean = false
) {
    /**
     * The application context must implement IntentManager, or this cast throws at construction.
     * It holds the state shared with the rest of the screen: referrer (the box text) and
     * detailInfo (the entry being acted on).
     */
    private var intentManager: IntentManager = topActivity.applicationContext as IntentManager
    private var mapAreaDialog: MapAreaJumpDialogFragment? = null

    /**
     * Inflated with no parent, so it has no layout params until a toolbar adds it; the one-shot
     * layout listener in init sets its width only after that.
     */
    var editTextParentView: View = LayoutInflater.from(topActivity)
        .inflate(R.layout.menu_item_edittext, null)
        private set
    /**
     * init hands this same list instance to SearchHistoryAdapter, and updateSuggestions edits it
     * in place. Assigning a new list after init would leave the adapter showing the old one.
     */
    private var searchItems: MutableList<LocationEntry> = ArrayList()
    /**
     * The last text passed to searchKeyword from the text watcher, so a change event with
     * identical text does not query again.
     */
    private var currentText: String = ""
    var editTextView: EditText =
        editTextParentView.findViewById<View>(R.id.toolbar_edittext) as EditText
        private set
    /**
     * Assigned in init after the text watcher is registered. No text change happens between the
     * two, which keeps the watcher from touching it before it is set.
     */
    lateinit var deleteView: View
    var microphoneView: View = editTextParentView.findViewById(R.id.input_microphone)
        private set

    private var suggestAdapter: SearchHistoryAdapter? = null
    private var suggestLayer: View? = null
    /**
     * When null, showSuggestLayer places the overlay at editTextView.bottom instead.
     */
    private var bottomOffset: Int? = null

    init {
        val toolbar = topActivity.findViewById<View>(R.id.toolbar) as Toolbar
        val menuWidth = toolbar.width
        val menuHeight = toolbar.height
        val iconMenuMargin = toolbar.paddingRight
        var width: Int
        // Example: toolbar 1080 wide and 168 high with 24 right padding and rightAlive set gives
        // 1080 - (168 + 24) = 888. An inset of 72 then leaves 816. These values come from the
        // toolbar's current measurement, so they are 0 if it has not been laid out.
        width = if (rightAlive) {
            menuWidth - (menuHeight + iconMenuMargin)
        } else {
            menuWidth
        }
        val titleMargin = toolbar.contentInsetStartWithNavigation
        width -= titleMargin
        editTextView.width = width

        val maxWidth = width
        // Runs once on the first layout pass after attachment and then unregisters itself. It
        // forces the parent width to the same value given to the EditText.
        editTextParentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val layoutParams: ViewGroup.LayoutParams? = editTextParentView.layoutParams
                if (null != layoutParams) {
                    layoutParams.width = maxWidth
                    editTextParentView.layoutParams = layoutParams
                }
                editTextParentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // The cast relies on the EditText's text being a SpannableStringBuilder. The image span
        // covers only character 0, so the first of the two leading spaces in the hint is drawn as
        // the search icon.
        val ssb = editTextView.text as SpannableStringBuilder
        val searchBitmap = (SearchViewHelper.createIconDrawable(
            topActivity, R.string.icon_search, R.color.gray, 21f, 22f
        ) as android.graphics.drawable.BitmapDrawable).bitmap
        val imageSpan = ImageSpan(topActivity, searchBitmap)
        ssb.append("  住みたいエリアを入力")
        ssb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        editTextView.hint = ssb
        editTextView.setHintTextColor(ContextCompat.getColor(topActivity, R.color.gray))
        // Set before the TextWatcher is added, so restoring the previous query neither starts a
        // search nor toggles the delete and microphone buttons. The block at the end of init sets
        // those buttons instead.
        editTextView.setText(intentManager.referrer)
        editTextView.isFocusable = true
        val drawer = topActivity.navigationDrawer
        // Opening the navigation drawer closes the search box, its overlay and the keyboard.
        drawer?.setDrawerListener(object : DrawerCallback {
            override fun onDrawerOpened(drawerView: View) {
                hideSearch()
            }

            override fun onDrawerClosed(drawerView: View) {}
            override fun onDrawerStateChanged(newState: Int) {}
        })
        // Enter only hides the keyboard and consumes the event, for both key down and key up; no
        // search is started here. All other keys pass through.
        editTextView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                val imm = topActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editTextView.windowToken, 0)
                true
            } else false
        }
        // Once the map fragment reports mapInitialized, focus changes neither show nor hide the
        // suggestion layer.
        editTextView.setOnFocusChangeListener { _, hasFocus ->
            if (mapboxBaseFragment.mapInitialized) return@setOnFocusChangeListener
            if (!hasFocus) {
                hideSearch()
            } else {
                showSuggestLayer()
            }
        }
        editTextView.setOnClickListener {
            // hideSearch turns focusability off, so a tap must turn it back on before the box can
            // take input again.
            setEditFocusable(true)
            AnalyticsLogger.sendScreenLog(
                topActivity, PageScreen.MAP_SEARCH, "h_navi", "box", "0", null
            )
            // isDrawerShowing is true whenever any top overlay is present, so a tap while an
            // overlay is up does not re-show the layer.
            if (!isDrawerShowing && suggestLayer != null) {
                showSuggestLayer()
            }
        }
        editTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            // Also fires for programmatic setText, such as clearText and the label set after a row
            // tap, so those paths query suggestions as well.
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                if (!isDrawerShowing) {
                    if (suggestLayer != null && editTextView.hasFocus()) {
                        showSuggestLayer()
                    }
                }
                if (currentText != charSequence.toString()) {
                    currentText = charSequence.toString()
                    searchKeyword(currentText)
                }
                if (TextUtils.isEmpty(charSequence)) {
                    deleteView.visibility = View.GONE
                    microphoneView.visibility = View.VISIBLE
                } else {
                    deleteView.visibility = View.VISIBLE
                    microphoneView.visibility = View.GONE
                }
            }

            override fun afterTextChanged(editable: Editable) {}
        })
        // updateSuggestions with an empty list fills the adapter with only its own
        // buildSearchItems rows. That happens only if the map fragment is already added; otherwise
        // the list stays empty.
        searchItems = ArrayList()
        suggestAdapter = SearchHistoryAdapter(topActivity, searchItems)
        updateSuggestions(ArrayList())
        suggestLayer = topActivity.layoutInflater.inflate(R.layout.search_map_suggest_layer, null)
        // The suggestion layout must contain a ListView with the platform list id, or this cast
        // fails.
        val listView = suggestLayer!!.findViewById<View>(android.R.id.list) as ListView
        listView.adapter = suggestAdapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            handleItemClick(position)
        }
        deleteView = editTextParentView.findViewById(R.id.text_delete)
        deleteView.setOnClickListener { editTextView.setText("") }
        // Looks up the same view id as the property initializer, so this reassignment yields the
        // same view.
        microphoneView = editTextParentView.findViewById(R.id.input_microphone)
        microphoneView.setOnClickListener { handleMicClick() }
        // Sets the initial button state for the restored text, which was set before the watcher
        // existed.
        if (TextUtils.isEmpty(editTextView.text)) {
            deleteView.visibility = View.GONE
            microphoneView.visibility = View.VISIBLE
        } else {
            deleteView.visibility = View.VISIBLE
            microphoneView.visibility = View.GONE
        }
    }

    /**
     * After this, focus changes no longer show or hide the suggestion layer; the click and text
     * listeners stay active.
     */
    fun removeFocusListener() {
        editTextView.onFocusChangeListener = null
    }

    /**
     * True whenever the activity has any top overlay child, including the suggestion layer shown
     * by showSuggestLayer.
     */
    val isDrawerShowing: Boolean
        get() = topActivity.topOverlayChild != null

    /**
     * Dispatches on the adapter's view type for the row. Only types 3, 2 and 1 have handlers; a
     * tap on any other type does nothing.
     */
    private fun handleItemClick(position: Int) {
        val adapt = suggestAdapter ?: return
        when (adapt.getItemViewType(position)) {
            // area or station suggestion: opens the jump dialog
            3 -> {
                hideSearch()
                // If the previous dialog is still attached, the tap is ignored, so a second dialog
                // is not stacked on it. The search box has already been hidden by then.
                if (mapAreaDialog != null) {
                    if ((mapAreaDialog as MapAreaJumpDialogFragment).isAdded) return
                }
                mapAreaDialog = MapAreaJumpDialogFragment(object : AreaSelectCallback {
                    override fun onAreaSelected(keyword: String?) {
                        val lipGeoCoderApiService =
                            LipGeoCoderApiService(topActivity, object : StationListListener {
                                override fun onStationsLoaded(listings: List<LocationEntry>?) {
                                    // A null result is dropped silently. An empty result shows the
                                    // failure message. Only the first entry's note is used.
                                    if (listings == null) return
                                    if (listings.isNotEmpty()) {
                                        val latLng = listings[0].note
                                        if (latLng != null && latLng.isNotEmpty()) {
                                            // The note must hold at least two
                                            // comma-separated fields, because arr[1] is read
                                            // unguarded.
                                            val arr =
                                                latLng.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                                    .toTypedArray()
                                            val lat = arr[0]
                                            val lng = arr[1]
                                            val map = mapboxBaseFragment.mapboxMap
                                            if (map != null) {
                                                map.easeCameraTo(CameraOptionsFactory.forCenter(createPoint(lng.toDouble(), lat.toDouble())),
                                                    CallbackAnimatorListener({
                                                        // The animation can end after the fragment is
                                                        // detached, so clearing the text and notifying the
                                                        // fragment happen only while it is still added.
                                                        if (mapboxBaseFragment.isAdded) {
                                                            clearText()
                                                            mapboxBaseFragment.onLocationUpdated()
                                                        }
                                                    })
                                                )
                                            }
                                        }
                                    } else {
                                        SearchViewHelper.showMessageDialog(
                                            topActivity,
                                            "位置情報が正常に取得できませんでした。操作をやり直してください。\n繰り返し失敗する場合、目的地付近の別の地点を選択するか、時間を置いてからやり直してください。",
                                            0
                                        )
                                    }
                                }
                            })
                        // Request errors are not shown to the user, so failures appear only
                        // through what this listener receives.
                        lipGeoCoderApiService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                        lipGeoCoderApiService.search(keyword)
                    }

                    override fun onStationSelected(cityCodeTag: String?, stationName: String?) {
                        val lipSearcherApiService = LipSearcherApiService(topActivity,
                            isFromStation, true)
                        lipSearcherApiService.setListener(object : StationListListener {
                            override fun onStationsLoaded(stationNames: List<LocationEntry>?) {
                                if (stationNames == null) return
                                // The returned stations replace the suggestion list before the
                                // camera moves.
                                updateSuggestions(stationNames)
                                if (stationNames.isEmpty()) {
                                    SearchViewHelper.showMessageDialog(
                                        topActivity,
                                        "位置情報が正常に取得できませんでした。操作をやり直してください。\n繰り返し失敗する場合、目的地付近の別の地点を選択するか、時間を置いてからやり直してください。",
                                        0
                                    )
                                } else {
                                    var locationEntry: LocationEntry? = null
                                    for (entry in stationNames) {
                                        // Takes the first entry whose label plus the suffix "駅"
                                        // equals the selected station name exactly. If none
                                        // matches, it falls back to the first entry.
                                        if (stationName == entry.label + "駅") {
                                            locationEntry = entry
                                            break
                                        }
                                    }
                                    if (locationEntry == null) {
                                        locationEntry = stationNames.first()
                                    }
                                    var latLng = locationEntry.title ?: ""
                                    if (latLng.length <= 0) return
                                    val arr =
                                        latLng.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                                            .toTypedArray()
                                    // A title made only of commas splits to an empty array,
                                    // and both coordinates then fall back to 0.0.
                                    latLng = arr.firstOrNull() ?: "0.0"
                                    // The first field becomes lng and the last becomes lat, and
                                    // createPoint(lat, lng) receives them in that order. Example:
                                    // "35.68,139.76" gives createPoint(139.76, 35.68). A
                                    // single-field title such as "35.68" uses that value for both
                                    // arguments.
                                    val lng = latLng.toDouble()
                                    val lat = (arr.lastOrNull() ?: "0.0").toDouble()
                                    val map = mapboxBaseFragment.mapboxMap
                                    if (map != null) {
                                        map.easeCameraTo(CameraOptionsFactory.forCenter(createPoint(lat, lng)),
                                            CallbackAnimatorListener({
                                                if (mapboxBaseFragment.isAdded) {
                                                    clearText()
                                                    mapboxBaseFragment.onLocationUpdated()
                                                }
                                            })
                                        )
                                    }
                                }
                            }
                        })
                        lipSearcherApiService.setShowErrorTypeOf(ApiRequest.ShowErrorType.NOT_SHOW)
                        lipSearcherApiService.searchByKeyword(cityCodeTag, stationName)
                    }
                }, isCross)
                // The dialog type depends only on whether the row label contains "駅". A row with a
                // null label is treated as an area.
                val locationEntry = adapt.getItem(position) as LocationEntry
                val text = locationEntry.label
                if (text != null && text.contains("駅")) {
                    AnalyticsLogger.sendScreenLog(
                        topActivity,
                        PageScreen.MAP_SEARCH,
                        "h_navi",
                        "station",
                        "0",
                        null
                    )
                    // Always non-null here because the dialog was just assigned above;
                    // showDialogDeferred leaves the timing of the display to the activity's
                    // pending fragment manager.
                    if (mapAreaDialog != null) {
                        mapAreaDialog!!.setDialogType(SearchKindType.SEARCH_STATION)
                    }
                    topActivity.getPendingFragmentManager().showDialogDeferred(
                        mapAreaDialog, "mapAreaJumpDialogFragment"
                    )
                } else {
                    AnalyticsLogger.sendScreenLog(
                        topActivity, PageScreen.MAP_SEARCH, "h_navi", "area", "0", null
                    )
                    if (mapAreaDialog != null) {
                        mapAreaDialog!!.setDialogType(SearchKindType.SEARCH_AREA)
                    }
                    topActivity.getPendingFragmentManager().showDialogDeferred(
                        mapAreaDialog, "mapAreaJumpDialogFragment"
                    )
                }
            }
            // current location
            2 -> {
                hideSearch()
                AnalyticsLogger.sendScreenLog(
                    topActivity, PageScreen.MAP_SEARCH, "h_navi", "here", "0", null
                )
                // The tapped entry is stored in the shared IntentManager before the permission
                // check is requested with true.
                intentManager.detailInfo = adapt.getItem(position) as LocationEntry
                mapboxBaseFragment.checkLocationPermission(true)
            }
            // suggestion or history entry
            1 -> {
                hideSearch()
                // The empty-title check applies only when the item is a LocationEntry. The cast on
                // the next statement requires a LocationEntry in every case.
                val source = adapt.getItem(position)
                if (source is LocationEntry) {
                    val text = source.title
                    if (text == null || text.isEmpty()) return
                }
                intentManager.detailInfo = adapt.getItem(position) as LocationEntry
                if (intentManager.detailInfo != null) {
                    if (intentManager.detailInfo!!.label != null) {
                        // setText goes through the TextWatcher, so this also runs searchKeyword
                        // with the label and updates referrer again.
                        intentManager.referrer = intentManager.detailInfo!!.label!!
                        editTextView.setText(intentManager.referrer)
                    }
                }
                // The entry's count becomes the analytics value. The code field selects the source
                // and kind labels; a null or unlisted code logs both as empty strings.
                var count: String? = null
                if (intentManager.detailInfo != null) {
                    count = intentManager.detailInfo!!.count.toString()
                }
                val code =
                    if (intentManager.detailInfo != null) intentManager.detailInfo!!.code else null
                var logKind = ""
                var logSource = ""
                if (code != null) {
                    when (code) {
                        "1" -> {
                            logSource = "suggest"
                            logKind = "sta"
                        }
                        "2" -> {
                            logSource = "suggest"
                            logKind = "address"
                        }
                        "3" -> {
                            logSource = "suggest"
                            logKind = "landmark"
                        }
                        "4" -> {
                            logSource = "history"
                            logKind = "_"
                        }
                        else -> {
                            logSource = ""
                            logKind = ""
                        }
                    }
                }
                AnalyticsLogger.sendScreenLog(
                    topActivity, PageScreen.SEMAP_AREA, logSource, logKind, count, null
                )
                //CHECK SEARCH MAP HISTORY
                val manager = intentManager.realEstateManager ?: return
                val city = manager.cityStore.findByValue1(
                    intentManager.detailInfo?.label ?: ""
                )
                //INSERT NEW RECORD ON TABLE
                if (city == null) {
                    val city1 = manager.cityStore.getByKey("SearchMapHistory1")
                    val city2 = manager.cityStore.getByKey("SearchMapHistory2")
                    val newCityEntry = AppConditionEntry()
                    newCityEntry.key = "SearchMapHistory1"
                    newCityEntry.value1 = if (intentManager.detailInfo != null) intentManager.detailInfo!!.label else null
                    newCityEntry.value2 = if (intentManager.detailInfo != null) intentManager.detailInfo!!.title else null
                    newCityEntry.value3 = if (intentManager.detailInfo != null) intentManager.detailInfo!!.description else null
                    newCityEntry.createDate = DateUtils.currentTimeMillisString()
                    if (city1 != null && city2 != null) {
                        //UPDATE EXISTING
                        city2.key = "SearchMapHistory3"
                        manager.cityStore.insert(city2)
                        city1.key = "SearchMapHistory2"
                        manager.cityStore.insert(city1)
                        manager.cityStore.insert(newCityEntry)
                    } else {
                        //INSERT NEW
                        if (city1 == null) {
                            newCityEntry.key = "SearchMapHistory1"
                        } else if (city2 == null) {
                            city1.key = "SearchMapHistory2"
                            manager.cityStore.insert(city1)
                        }
                        manager.cityStore.insert(newCityEntry)
                    }
                } else {
                    //UPDATE EXISTING RECORD
                    val formatter = StringUtils
                    // A label already stored moves to the front. Key 2 swaps with key 1; key 3
                    // rotates the three, so A, B, C becomes C, A, B. The !! calls assume every
                    // lower slot exists whenever a higher one does.
                    if (formatter.isEqual(city.key, "SearchMapHistory1")) {
                        // already the newest entry
                    } else if (formatter.isEqual(city.key, "SearchMapHistory2")) {
                        val newCity = manager.cityStore.getByKey("SearchMapHistory1")
                        val newCity2 = manager.cityStore.getByKey("SearchMapHistory2")
                        newCity!!.key = "SearchMapHistory2"
                        newCity2!!.key = "SearchMapHistory1"
                        manager.cityStore.insert(newCity)
                        manager.cityStore.insert(newCity2)
                    } else if (formatter.isEqual(city.key, "SearchMapHistory3")) {
                        val newCity = manager.cityStore.getByKey("SearchMapHistory1")
                        val newCity2 = manager.cityStore.getByKey("SearchMapHistory2")
                        val newCity3 = manager.cityStore.getByKey("SearchMapHistory3")
                        newCity!!.key = "SearchMapHistory2"
                        newCity2!!.key = "SearchMapHistory3"
                        newCity3!!.key = "SearchMapHistory1"
                        manager.cityStore.insert(newCity)
                        manager.cityStore.insert(newCity2)
                        manager.cityStore.insert(newCity3)
                    }
                }
                // The check above already returned when this entry's title ("lat,lon", as the
                // suggest parser and the history keep it) was null or empty, so it is present here.
                val coordinates = intentManager.detailInfo!!.title!!
                // run is inline, so each return inside it leaves handleItemClick itself, not just
                // the block.
                var lat = ""
                var lng: String
                run {
                    val arr =
                        coordinates.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A title with fewer than two comma fields returns early, so no camera
                    // move happens and detailInfo is not cleared.
                    lat = arr.firstOrNull() ?: return
                    lng = arr.getOrNull(1) ?: return
                }
                // Cleared only after both fields parsed, so an early return above leaves the entry
                // in detailInfo.
                intentManager.detailInfo = null
                val map = mapboxBaseFragment.mapboxMap
                if (map != null) {
                    map.easeCameraTo(CameraOptionsFactory.forCenter(MarkerHelper.parseCoordinates(lat, lng, lat.toDouble() !in -90.0..90.0)),
                        CallbackAnimatorListener({
                            if (mapboxBaseFragment.isAdded) mapboxBaseFragment.onLocationUpdated()
                        })
                    )
                }
            }
        }
    }

    /**
     * Does nothing unless both the layer and the map exist. Before showing the overlay it stops
     * camera animation, refreshes pins, closes the pager and clears the estate cache.
     */
    private fun showSuggestLayer() {
        val layerView = suggestLayer ?: return
        val map = mapboxBaseFragment.mapboxMap ?: return
        map.cancelCameraAnimations()
        mapboxBaseFragment.refreshMapPins()
        mapboxBaseFragment.closePager(true)
        mapboxBaseFragment.clearEstateCache()
        val xy = IntArray(2)
        editTextView.getLocationInWindow(xy)
        // editTextView.bottom is measured in the EditText's parent, while the horizontal position
        // xy[0] is measured in the window.
        val offset = if (bottomOffset != null) bottomOffset ?: 0 else editTextView.bottom
        topActivity.showTopOverlay(
            layerView, editTextView.width, 350.pixels, offset, xy[0], null, true
        )
        suggestAdapter?.setItemWidth(editTextView.width)
        // Queries the current text directly and updates currentText, bypassing the watcher's
        // equality check, so reopening the layer refreshes suggestions for text already in the
        // box.
        if (editTextView.text.isNotEmpty()) {
            currentText = editTextView.text.toString()
            searchKeyword(currentText)
        }
    }

    /**
     * Drops the update when the map fragment is not added, keeping the old rows. Non-empty data
     * gets a header row with pageIndex 0 and an empty title. The adapter's buildSearchItems rows
     * always follow. Example: 3 results give 1 header, 3 results, then those rows.
     */
    private fun updateSuggestions(data: List<LocationEntry>) {
        if (!mapboxBaseFragment.isAdded) return
        searchItems.clear()
        if (data.isNotEmpty()) {
            val entry = LocationEntry()
            entry.pageIndex = 0
            entry.label = "候補"
            entry.title = ""
            searchItems.add(entry)
            searchItems.addAll(data)
        }
        searchItems.addAll(suggestAdapter!!.buildSearchItems(true))
        suggestAdapter!!.notifyDataSetChanged()
    }

    private fun searchKeyword(keyword: String?) {
        // Clears the API client cache before every query, including an empty one.
        CacheApiClientHolder.clearCache()
        intentManager.referrer = keyword ?: ""
        if (intentManager.referrer.isEmpty()) {
            // Empty text shows only the adapter's own rows and makes no request.
            updateSuggestions(ArrayList())
        } else {
            val suggestService = LocalSuggestApiService(topActivity, object : SuggestListener {
                override fun onSuggestions(listings: List<LocationEntry>?) {
                    listings ?: return
                    updateSuggestions(listings)
                }
            })
            // keyword is non-null here because referrer, which was built from it, is non-empty.
            suggestService.search(keyword!!, isFromStation)
        }
    }

    private fun handleMicClick() {
        // The article kind's code is sent with the microphone log, or null when no kind is set.
        val jenre = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity, mapboxBaseFragment.page, "voice_ui", "mic", "0", jenre?.code
        )
        startVoiceInput()
    }

    /**
     * Turning focusability off comes before clearFocus. A repeated call changes nothing in
     * setEditFocusable, and redoes only the overlay dismiss and keyboard hide.
     */
    private fun hideSearch() {
        setEditFocusable(false)
        editTextView.clearFocus()
        topActivity.dismissOverlay()
        if (topActivity.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            val imm =
                topActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(editTextView.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Compares only isFocusable, so touch-mode focusability and cursor visibility are written only
     * when isFocusable actually changes.
     */
    private fun setEditFocusable(focusable: Boolean) {
        if (editTextView.isFocusable != focusable) {
            editTextView.isFocusable = focusable
            editTextView.isFocusableInTouchMode = focusable
            editTextView.isCursorVisible = focusable
        }
    }

    /**
     * Station names come from the current prefecture's code, falling back to "13" when no
     * prefecture is set.
     */
    fun startVoiceInput() {
        SearchViewHelper.startVoiceSearch(
            topActivity, editTextView,
            StationIndex.getStations(intentManager.prefecture?.code ?: "13"), mapboxBaseFragment
        )
    }

    /**
     * Clearing goes through the TextWatcher, which sets referrer to empty, resets the list to the
     * adapter's own rows and shows the microphone button.
     */
    fun clearText() {
        editTextView.text.clear()
    }
}
