/*
 * Holds app-wide constants (limits, timeouts, map defaults, tags, screen codes and a user agent)
 * in one singleton, and exposes many of them again through alias properties and functions. Most
 * aliases read a backing field rather than repeating its literal, so changing a field such as
 * batchSize or maxFavorites changes every alias that reads it. The release flag feeds the
 * release/debug accessors and the user agent, while isProduction reads a separate build setting.
 */
package app.search4

import app.mapbox.util.createPoint
import app.util2.BuildEnvironment
import app.util2.StringUtils

object AppConfig {
    val release: Boolean = StringUtils.isSame("release", "release")
    val maxRetryCount: Int = 3                 // リトライ回数
    val requestTimeout: Int = 30               //Default timeout in second
    /**
     * Built from its own literal rather than from requestTimeout, so changing one leaves the other
     * unchanged.
     */
    val requestTimeoutText:String = 30.toString()              //Default timeoutin second text
    val maxResults: Int = 1000
    val listPageSize:Int = 200
    val historyLimit = 20
    val bookmarkLimit = 30
    val maxImages: Int = 5
    val batchSize: Int = 20
    val minSearchChars: Int = 10
    val pageCount:Int = 10
    val retryDelay:Int = 10
    val maxItems: Int = 50
    val spinnerDelay: Int = 15
    val cacheExpiryDays: Int = 30
    val maxFavorites: Int = 10
    val maxHistory: Int = 50
    val maxPhotos: Int = 6
    val maxPriceText:String = "200"
    val priceStepText:String = "15"
    /**
     * Created once, through createPoint, when the object is first initialized.
     */
    val defaultLocation = createPoint(35.682276, 139.733103)
    val zoomLevelNear = 15.3
    val zoomLevelFar = 14.6


    val addressFetchErrorMessage = "住所情報取得失敗"

    val historyDays:String = 30.toString()
    /**
     * Built from the literal 50, not from historyLimit (20) or maxHistory, so editing those fields
     * does not change this text.
     */
    val historyLimitText:String = 50.toString()

    val allowedCarriers: Array<String> = arrayOf("0078")
    val excludedCarriers: Array<String> = arrayOf("03")
    val freeCallLabel = "(通話料無料)"
    val defaultPrefix = "00"
    val rankFirst: Int = 1
    val rankSecond: Int = 2
    val rankThird: Int = 3
    val rankFourth: Int = 4
    val rankFifth: Int = 5
    /**
     * Reads rankThird, so it is 3 and follows any change to rankThird.
     */
    val defaultRank: Int = rankThird
    val quarterRatio: Double = 1 / 4.toDouble()
    val threeQuarterRatio: Double = rankThird / 4.toDouble()

    val oneAndQuarterRatio: Double = rankFifth / 4.toDouble()
    val oneAndThreeQuarterRatio: Double = 7 / 4.toDouble()

    val twoAndQuarterRatio: Double = 9 / 4.toDouble()
    val twoAndThreeQuarterRatio: Double = 11 / 4.toDouble()

    val threeAndQuarterRatio: Double = 13 / 4.toDouble()
    val threeAndThreeQuarterRatio: Double = 15 / 4.toDouble()

    val fourAndQuarterRatio: Double = 17 / 4.toDouble()
    val fourAndThreeQuarterRatio: Double = 19 / 4.toDouble()

    val fiveRatio: Double = 20 / 4.toDouble()


    val eventTypeKey = "EVENT_TYPE"
    val nextKey = "next"

    private val historyTag = "History"
    private val bookmarkTag = "BookMark"
    val bookmarkListTag = "BookMarkList"
    val bookmarkMapTag = "BookMarkMap"
    private val requestHistoryTag = "RequestHistory"
    val bookmarkCompareTag = "BookmarkCompare"
    val emptyString: String get() = ""
    val HISTORY_TAG: String get() = historyTag
    val BOOKMARK_TAG: String get() = bookmarkTag
    val BOOKMARK_LIST_TAG: String get() = bookmarkListTag
    val BOOKMARK_MAP_TAG: String get() = bookmarkMapTag
    val REQUEST_HISTORY_TAG: String get() = requestHistoryTag
    val BOOKMARK_COMPARE_TAG: String get() = bookmarkCompareTag

    val screenCodeS0401 = "S0401"
    val screenCodeS0402 = "S0402"

    val inquiryParam = "inq=13"

    /**
     * Evaluated on first read and then cached, so release is checked only once; the non-release
     * string carries a .dev package suffix.
     */
    val userAgent: String by lazy {
        if (release) {
            "SampleApp-ANDROID  com.example.android.realestate/3.7.9"
        }else{
            "SampleApp-ANDROID  com.example.android.realestate.dev/3.7.9"
        }
    }

    val isRelease: Boolean get() = release
    /**
     * The property isRelease already compiles to a JVM method isRelease(), so this function needs
     * another JVM name to avoid a signature clash; each getXxx function below is renamed with a
     * Value suffix for the same reason.
     */
    @JvmName("isReleaseNow")
    fun isRelease(): Boolean = release
    fun isReleaseBuild(): Boolean = release
    val isDebug: Boolean get() = !release
    fun isDebugMode(): Boolean = !release

    /** Production means the production API servers (no development server set at start). */
    fun isProduction(): Boolean = BuildEnvironment.isEnabled

    /**
     * Returns a constant true and consults no flag.
     */
    fun isDetailApiEnabled(): Boolean = true

    @JvmName("getListPageSizeValue")
    fun getListPageSize(): Int = listPageSize
    @JvmName("getMaxHistoryValue")
    fun getMaxHistory(): Int = maxHistory
    val MAX_HISTORY: Int get() = maxHistory
    fun maxHistoryCount(): Int = maxHistory
    @JvmName("getHistoryLimitValue")
    fun getHistoryLimit(): Int = historyLimit
    @JvmName("getHistoryLimitTextValue")
    fun getHistoryLimitText(): String = historyLimitText
    @JvmName("getHistoryDaysValue")
    fun getHistoryDays(): String = historyDays
    @JvmName("getBookmarkLimitValue")
    fun getBookmarkLimit(): Int = bookmarkLimit
    @JvmName("getMaxFavoritesValue")
    fun getMaxFavorites(): Int = maxFavorites
    @JvmName("getMaxPhotosValue")
    fun getMaxPhotos(): Int = maxPhotos
    val MAX_PHOTOS: Int get() = maxPhotos
    /** Largest number of stations one search may select. */
    val BATCH_SIZE: Int get() = batchSize
    /**
     * Also returns batchSize, as do BATCH_SIZE and maxOazaCount, so all three change together.
     */
    @JvmName("getMaxStationCountValue")
    fun getMaxStationCount(): Int = batchSize
    val maxOazaCount: Int get() = batchSize
    /**
     * resultLimit and recommendCount both read maxImages (5), while recommendMaxCount reads
     * maxItems (50).
     */
    val resultLimit: Int get() = maxImages
    fun recommendCount(): Int = maxImages
    fun recommendMaxCount(): Int = maxItems
    /**
     * Both inquiry limits return maxFavorites (10), the same field that RequestLimit forwards.
     */
    fun maxInquiryCount(): Int = maxFavorites
    fun maxRentalInquiryCount(): Int = maxFavorites
    @JvmName("getRankThirdValue")
    fun getRankThird(): Int = rankThird
    @JvmName("getRankFourthValue")
    fun getRankFourth(): Int = rankFourth
    @JvmName("getRankFifthValue")
    fun getRankFifth(): Int = rankFifth
    @JvmName("getScreenCodeS0401Value")
    fun getScreenCodeS0401(): String = screenCodeS0401
    @JvmName("getScreenCodeS0402Value")
    fun getScreenCodeS0402(): String = screenCodeS0402
    @JvmName("getEventTypeKeyValue")
    fun getEventTypeKey(): String = eventTypeKey
    @JvmName("getUserAgentValue")
    fun getUserAgent(): String = userAgent
    fun inquiryQuery(): String = inquiryParam
    val REVERSE_GEOCODE_FAILURE_ADDR: String get() = addressFetchErrorMessage

    /** Feature codes a listing or company carries for online viewing and explanation. */
    val onlineTourCode: String get() = screenCodeS0401
    /**
     * onlineMeetingCode, secondaryScreenCode and itExplanationCode return S0402, and the other
     * aliases here return S0401.
     */
    val onlineMeetingCode: String get() = screenCodeS0402
    val alternateScreenCode: String get() = screenCodeS0401
    val secondaryScreenCode: String get() = screenCodeS0402
    fun onlineViewingCode(): String = screenCodeS0401
    fun itExplanationCode(): String = screenCodeS0402

    /**
     * Forwards outer fields: pageSize returns pageCount (10) and pageSizeOnError returns
     * retryDelay (10).
     */
    object AppSettings {
        fun getPriceStepText(): String = priceStepText
        fun pageSize(): Int = pageCount
        fun pageSizeOnError(): Int = retryDelay
    }

    object RequestLimit {
        fun defaultMax(): Int = maxFavorites
        fun rentalMax(): Int = maxFavorites
    }

}
