/*
 * An Application subclass that registers itself as a process-wide singleton and holds the mutable
 * search, display and tracking state shared across screens. onCreate first obtains the push
 * client, then runs super.onCreate, initLibraries, AppInitializer and the migration in that order.
 * initLibraries sets up debugging and tracking and calls initNewSession, which replaces every
 * search selection with a fresh empty object. The database manager, ad id and history labels are
 * set up separately by initialize (through initValueFromFirebase), and onTerminate closes the
 * database. Several getters turn the selected lists into code-to-name maps for lookups.
 */
package jp.co.weltalin.android.realestate.managers

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import app.telvavia.SearchTab
import com.adjust.sdk.Adjust
import com.mapbox.geojson.Point
import app.search4.AppConfig
import app.endpoints.ClosingStatus
import app.endpoints.PushNotificationType
import app.estate.ui.LocationEntry
import app.estate.ui.PropertyItem
import java.util.Date
import java.util.Properties
import jp.co.weltalin.android.ads.acookie.YJACookieLibrary
import jp.co.weltalin.android.customlog.CustomLogEICookieManager
import jp.co.weltalin.android.customlog.CustomLogSender
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.views.DebugFragment
import app.listing2.BannerLines
import app.listing2.CampaignBanner
import app.listing2.ScoreBoard
import app.listing2.OazaValueObject
import push.PushClient
import app.realestate.core.CrashReporter
import app.util2.AdjustTracker
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.BuildEnvironment
import app.util2.AppInitializer
import app.util2.CipherHelper
import app.util2.ImageLoader
import app.util2.MigrationUtils
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.UltLogUtils
import app.util2.YasSetup

open class IntentManager : MultiDexApplication() {

    /**
     * Both resetIsCriteriaChanged (in initNewSession) and resetContextualState set this back to
     * false.
     */
    var isCriteriaChanged: Boolean = false

    var isSearchActive: Boolean = false

    var prefecture: Prefecture? = null

    var searchKind: SearchKind? = null

    var articleKind: ArticleKind? = null

    private var mApproachManager: jp.co.weltalin.approach.ApproachManager? = null

    var cities: MutableList<Cities>? = null

    var areaList: MutableList<OazaValueObject>? = null

    var lineStations: MutableList<LineStations>? = null

    var commutingTime: CommutingTime? = null

    /**
     * The eventType setter turns this on for tracked events, and nothing in this class turns it
     * off again.
     */
    var isBackFrom = false

    var searchMode: String? = null

    /**
     * initNewSession does not clear this list, so selected codes outlive a session reset.
     */
    var selectedCodes: MutableList<String> = ArrayList()

    var otherCriteria: OtherCriteria? = null

    var listIndex: Int = 0

    var planIdList: MutableList<String>? = null

    /**
     * Only setContentsId, which stores the caller's list itself, and initpickupidSearch, which
     * stores a new empty list, can change it.
     */
    var pickupIdSearch: MutableList<String>? = null
        private set

    /**
     * Stays null until initRealEstateManager runs. It is still assigned when the network
     * permission check fails, but then it is left unopened.
     */
    var realEstateManager: DatabaseManager? = null
        private set

    var searchTitle: String? = null

    var customLogWebView: WebView? = null

    var mSender: CustomLogSender? = null

    /**
     * The page name of the detail screen last shown (its property id); the analytics page view reads it and clears it.
     */
    var originUrl: String = ""

    /**
     * Lazily created: the first read builds the manager through UltLogUtils and caches it.
     * Assigning null makes the next read build a new one.
     */
    var mCookieManager: CustomLogEICookieManager? = null
        get() {
            if (field == null) {
                field = UltLogUtils.createCookieManager(this)
            }
            return field
        }

    var progressDialog: AlertDialog? = null

    var searchDialog: AlertDialog? = null

    var isConsentGiven: Boolean = false

    var isInitialized: Boolean = false

    /**
     * Compares loopers, while getThread compares threads. Both are true only on the main thread.
     */
    val isMainThread: Boolean
        get() = android.os.Looper.myLooper() == android.os.Looper.getMainLooper()

    var mAdId: String? = null

    var bukkenListLabel: String = ""

    /**
     * Null until initsearchTypeLabel runs, and each call of that method replaces the whole map.
     */
    var historyTag: MutableMap<String, String>? = null
        private set

    var version: String? = null
        private set

    var isSearch: Boolean = false

    /**
     * Only the IllegalArgumentException handler in initRealEstateManager sets this, and it is
     * never reset. Callers read it through isInitFailed.
     */
    var isFail = false
        private set

    var topActivity: TopActivity? = null

    var eventType: PushNotificationType? = null
        set(eventType) {
            field = eventType
            if (PushNotificationType.isTrackedEvent(eventType)) {
                isBackFrom = true
            }
        }
    var notificationId: String? = null

    var keyword = ""

    var isFavoriteInsert: Boolean = false

    var isNetwork: Boolean = false

    var isAdLabel: Boolean = false

    var isAdEnable: Boolean = false

    var isUpdate: Boolean = false

    var isEnableTracking: Boolean = false

    var isDialogShown: Boolean = false

    var isListUpdated: Boolean = false

    var startDate: Date? = null

    var endDate: Date? = null

    var topBannerLines: BannerLines? = null

    var newMansionBannerLines: BannerLines? = null

    var usedMansionBannerLines: BannerLines? = null

    var newHouseBannerLines: BannerLines? = null

    var landBannerLines: BannerLines? = null

    var usedHouseBannerLines: BannerLines? = null

    var rentBannerLines: BannerLines? = null

    var bannerProperty: CampaignBanner? = CampaignBanner()
        set(bannerProperty) {
            if (bannerProperty == null) {
                field = CampaignBanner()
            } else {
                field = bannerProperty
            }
        }

    var referrer: String = ""

    var detailInfo: LocationEntry? = null

    var location: Point? = null

    var radius: Double? = null

    var visibleBounds: MutableMap<String, String> = HashMap()

    var lastSearch: String = ""

    var displaySearch: String = ""

    var adParamVar: String? = null

    var searchType: String = ""

    var cmnLabel: String = ""

    /**
     * Returns the private LiveData itself, so callers post or observe the shared map directly.
     */
    fun cache(): MutableLiveData<MutableMap<String, Int>> = cache

    /**
     * Returns the live private list; additions and removals by callers are seen by every other
     * caller.
     */
    fun listeners(): MutableList<ApiRequest> = listeners

    private val cache = MutableLiveData<MutableMap<String, Int>>()

    private val listeners = mutableListOf<ApiRequest>()

    var favoriteProperty: MutableList<PropertyItem> = mutableListOf()
        private set

    var stationId: String? = null

    var routeId: String? = null

    var municipalityId: String? = null

    var prefectureId: String? = null

    var areaId: String? = null

    var savedBookmark: ScoreBoard = ScoreBoard()

    /** The favourites list's item rows (no section headers), as BookmarkListFragment shows them. */
    val bookmarks: MutableList<app.estate.ui.PropertyItem> = ArrayList()

    /**
     * Set once the inquiry (request) form is sent; the request history and company map read and clear it.
     */
    var isBookmarkSaved: Boolean = false

    var searchFilter: ScoreBoard = ScoreBoard()

    /** The custom-view settings being edited; the dialog's grouped preview row reads it. */
    var savedFilter: ScoreBoard = ScoreBoard()

    var isShowCoachMarks: Boolean = true

    var isMapDataLoaded: Boolean = true

    /**
     * Runs at construction, before attachBaseContext and onCreate. From then on, getInstance
     * returns this object even though no library has been set up yet.
     */
    init {
        instance = this
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed right after the base context is attached, so secondary dex files are loaded
        // before onCreate runs any code.
        MultiDex.install(this)
    }

    fun getAdId(): String? {
        return mAdId
    }

    /**
     * The name a saved condition of the current search is stored under (its "saveName"): where the
     * search looks, prefecture first.
     */
    fun buildSearchUrl(): String =
        app.util2.SearchViewHelper.describeCondition(app.search3.SearchConditionsBuilder.createConditions(this, null), true)

    /**
     * Keeps a reference to the given list rather than a copy, so later changes the caller makes to
     * it show up here.
     */
    fun setContentsId(contentsId: ArrayList<String>) {
        pickupIdSearch = contentsId
    }

    fun clearKeyword() {
        this.keyword = ""
    }

    /**
     * "0" is the mode every new session starts with (initNewSession calls this).
     */
    fun setSearchLabelOne() {
        searchMode = "0"
    }

    fun setSearchLabelThree() {
        searchMode = "3"
    }

    fun initsearchTypeLabel() {
        val tempMap = HashMap<String, String>()

        tempMap.put(AppConfig.HISTORY_TAG, SearchTab.HISTORY_LIST.title)
        tempMap.put(AppConfig.BOOKMARK_TAG, AppConfig.BOOKMARK_LIST_TAG)
        historyTag = tempMap
    }

    /**
     * Each LineStations entry whose line yields a code/name pair becomes one entry; entries
     * without a line are skipped. With duplicate codes the later entry wins, for example two
     * entries with line code "A" give one key "A". A null list gives an empty map.
     */
    fun getLineEngNameType(): Map<String, String> {
        return lineStations?.mapNotNull {
            val line = it.line
            line?.codeName()
        }?.toMap() ?: emptyMap()
    }

    /**
     * Every area contributes its pair; duplicate government codes keep the last name, and a null
     * list gives an empty map.
     */
    fun getMunicipalities(): Map<String, String> {
        return areaList?.map {
            it.governmentAndName
        }?.toMap() ?: emptyMap()
    }

    /**
     * Order matters here: the database manager exists before the ad id and labels are loaded, and
     * the contextual reset runs last. onCreate does not call this; initialize does.
     */
    fun initValueFromFirebase() {
        initRealEstateManager()
        initAdId()
        initsearchTypeLabel()
        resetContextualState()
    }

    /**
     * Cities whose codeName is null are dropped; on a repeated code the later name wins.
     */
    fun getPrefectures(): Map<String, String> {
        return cities?.mapNotNull {
            it.codeName()
        }?.toMap() ?: emptyMap()
    }

    fun getApproachManager(): jp.co.weltalin.approach.ApproachManager {
        // Built once on the first call and reused afterwards. Release builds set only the app id,
        // while other builds set the mode and app-id keys instead.
        if (null == mApproachManager) {
            val configuration = Properties()

            if (AppConfig.release) {
                configuration.setProperty(
                        "CONFIG_KEY_APPID",
                        "YOUR_APP_ID")
            } else {
                configuration.setProperty("CONFIG_KEY_MODE", "")
                configuration.setProperty("CONFIG_KEY_APPID", "")
            }
            // With an API server named for the build (BuildEnvironment), deferred links and their web fallback come from there.
            BuildEnvironment.apiBaseUrl?.let { configuration.setProperty("CONFIG_KEY_API_HOST", it) }
            BuildEnvironment.apiBaseUrl?.let { configuration.setProperty("CONFIG_KEY_WEB_HOST", it) }

            mApproachManager = jp.co.weltalin.approach.ApproachManager
                    .initialize(this, configuration)
        }
        return mApproachManager!!
    }

    /**
     * Same shape as getLineEngNameType, but keyed by each entry's station instead of its line.
     */
    fun getLineEngNameCode(): Map<String, String> {
        return lineStations?.mapNotNull {
            val station = it.station
            station?.codeName()
        }?.toMap() ?: emptyMap()
    }

    /**
     * Keyed by each entry's line company; entries without one are skipped.
     */
    fun getCorporatedName(): Map<String, String> {
        return lineStations?.mapNotNull {
            val corporated = it.lineCompany
            corporated?.codeName()
        }?.toMap() ?: emptyMap()
    }

    override fun onCreate() {
        // The push client is fetched before super.onCreate, so it exists before any
        // Application-level setup runs.
        initPUSHToken()
        super.onCreate()
        initLibraries()
        AppInitializer.initialize(this)
        MigrationUtils.migrate()
    }

    fun getThread(): Boolean {
        return Thread.currentThread() == mainLooper.thread
    }

    /**
     * Resets only the search selections, search mode, ids, labels and keyword. Banners,
     * favourites, selectedCodes and the database manager are kept. It also detaches any
     * DebugFragment helper listener.
     */
    fun initNewSession() {
        initSearchKind()
        initPrefectures()
        resetSearchActive()
        initCities()
        initAreaList()
        initLineStations()
        initCommutingTime()
        setSearchLabelOne()
        initPlanIdList()
        initpickupidSearch()
        initOtherCriteria()
        clearSaveData()
        clearDetailTitle()
        resetIsCriteriaChanged()
        clearSearchType()
        DebugFragment.setHelperListener(null)
        clearKeyword()
    }

    /**
     * routeId is not cleared here.
     */
    fun clearSaveData() {
        stationId = null
        areaId = null
        municipalityId = null
        prefectureId = null
    }

    override fun onTerminate() {
        super.onTerminate()
        // Android calls onTerminate only in emulated processes, so on devices the database is not
        // closed through this path.
        releaseRealEstateManager()
    }

    fun clearSearchType() {
        searchType = ""
    }

    fun clearDetailTitle() {
        bukkenListLabel = ""
    }

    private fun resetContextualState() {
        lastSearch = ""
        detailInfo = null
        location = null
        radius = null
        isCriteriaChanged = false
        referrer = ""
    }

    private fun initPUSHToken() {
        PushClient.getInstance()
    }

    /**
     * Stetho, with both the dumpapp and inspector modules on one builder, is set up only in
     * non-release builds.
     */
    private fun initLibraries() {
        if (!AppConfig.release) {
            val initializerBuilder = com.facebook.stetho.Stetho.newInitializerBuilder(this)
            initializerBuilder
                    .enableDumpapp(
                            com.facebook.stetho.Stetho.defaultDumperPluginsProvider(this))

            initializerBuilder
                    .enableWebKitInspector(
                            com.facebook.stetho.Stetho.defaultInspectorModulesProvider(this))

            com.facebook.stetho.Stetho.initialize(initializerBuilder.build())
        }

        version = "3.7.9"
        initTrackingLibraries()
        // Runs after the tracking libraries start, so the session-reset state exists before the
        // Adjust callbacks and cookie library are set up.
        initNewSession()
        initArticleKind()
        ImageLoader.initCache(applicationContext)
        AdjustTracker.init(this)
        registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())

        if (AppConfig.release) {
            YJACookieLibrary.init(this)
        } else {
            // Non-release builds pass true as the library's extra flag.
            YJACookieLibrary.init(this, true)
        }
    }

    private fun resetIsCriteriaChanged() {
        isCriteriaChanged = false
    }

    private fun initRealEstateManager() {
        try {
            realEstateManager = DatabaseManager(applicationContext)

            // The database is opened only when CipherHelper.validatePermissionNetwork allows it.
            if (CipherHelper.validatePermissionNetwork(applicationContext)) {
                realEstateManager?.openDatabase()
            }
        } catch (e: java.lang.IllegalArgumentException) {
            AnalyticsLogger.error(
                    IntentManager::class.java.simpleName,
                    "起動でエラーが発生しました" + e.message, e)

            CrashReporter.recordException(e)
            isFail = true
        }
    }

    fun resetSearchActive() {
        isSearchActive = false
    }

    private fun releaseRealEstateManager() {
        // Does nothing when the manager was never created.
        realEstateManager?.closeDatabase()
    }

    private fun initSearchKind() {
        searchKind = SearchKind()
    }

    fun initPrefectures() {
        prefecture = Prefecture()
    }

    fun initCities() {
        cities = ArrayList<Cities>()
    }

    fun initAreaList() {
        areaList = ArrayList<OazaValueObject>()
    }

    fun initLineStations() {
        lineStations = ArrayList<LineStations>()
    }

    fun initOtherCriteria() {
        otherCriteria = OtherCriteria()
    }

    fun initCommutingTime() {
        commutingTime = CommutingTime()
    }

    fun initPlanIdList() {
        planIdList = ArrayList<String>()
    }

    fun initpickupidSearch() {
        pickupIdSearch = ArrayList<String>()
    }

    fun initTrackingLibraries() {
        UltLogUtils.startLogger(this)
        YasSetup.initialize(this)
    }

    fun initArticleKind() {
        articleKind = ArticleKind()
    }

    fun initAdId() {
        // mAdId changes only when a user is logged in; otherwise the previous value remains. Any
        // failure is recorded and swallowed.
        try {
            if (LoginManager.isLoggedIn()) {
                mAdId = LoginManager.getYahooId()
            }
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
    }

    /**
     * Forwards each activity's pause and resume to Adjust; the other lifecycle callbacks are
     * intentionally empty.
     */
    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }
    }

    /**
     * True when the app was opened from a notification (the "isNotification" extra).
     */
    var searchInProgress: Boolean = false

    var searchId: String? = null

    var eiCookie: String? = null

    var loginName: String? = null

    var userId: String? = null
        private set

    var subWebView: WebView? = null

    var currentFragmentName: String? = null

    /**
     * Both this and isPushLaunched return the same searchInProgress flag.
     */
    fun isSearchInProgress(): Boolean = searchInProgress

    fun isPushLaunched(): Boolean = searchInProgress

    fun isInitFailed(): Boolean = isFail

    /**
     * The inverse of AppConfig.release.
     */
    fun isDebugMode(): Boolean = !AppConfig.release

    /**
     * The list opens by default unless the map was chosen in the display settings.
     */
    fun isMapSearchDefault(): Boolean = AppPrefs.getPreferences(this).getBoolean(mapSearchDefaultKey, false)

    fun initialize() {
        initValueFromFirebase()
    }

    fun onLoggedIn() {
        // Refreshes the ad id first, then copies it; when the user is not logged in, loginName
        // gets whatever mAdId already held.
        initAdId()
        loginName = mAdId
    }

    /**
     * The only way to change userId from outside this class.
     */
    fun updateUserId(id: String?) {
        userId = id
    }

    /** A detail screen found its property ended: the stored favourite with that bid is marked closed. */
    fun notifyEstateEnded(bid: String) {
        // Returns silently when the database manager was never created or no favourite has that
        // bid. Otherwise the closed status is written back through update.
        val store = realEstateManager?.projectStore ?: return
        val favorite = store.findByBid(bid) ?: return
        favorite.closingStatus = ClosingStatus.CLOSED.code
        store.update(favorite)
    }

    companion object {

        private val buketTypeKey = "BuketType"

        const val mapSearchDefaultKey = "isMapSearchDefault"

        /**
         * Holds the most recently constructed instance and stays null until the Application object
         * is created.
         */
        private var instance: IntentManager? = null

        @JvmStatic
        fun getInstance(): IntentManager? = instance
    }

}
