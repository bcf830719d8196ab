/*
 * Fetches review scores and review comments for one rental or used-apartment property and gives
 * the caller a single merged Catalog. execute starts a job that runs requestScores and
 * requestComments in parallel. Each of those picks a rent or used parameter builder, sends the map
 * through SyncApiClientImpl and parses the JSON with TransitJsonParser. Every builder branches on
 * the same test. When the build is not a release and DebugFragment's hidden-shop switch is off,
 * the estate ID is replaced by a fixed ID, shop_ids goes into the map and appid is left out;
 * otherwise the caller's shop and cp IDs are appended to the URL. execute and cancel share the job
 * field, and execute cancels any earlier job before storing the new one.
 */
package app.search3

import android.content.Context
import android.net.Uri
import app.alert.json.TransitJsonParser
import app.search4.AppConfig
import app.endpoints.ApiUrls
import app.endpoints.ContentKind
import app.endpoints.EstateType
import app.extensions.ResponseWrapper
import app.extensions.asyncDefault
import app.extensions.launchMain
import app.extensions.withDefaultContext
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.Catalog
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.HttpRequester
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import jp.co.weltalin.android.realestate.views.DebugFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

/**
 * 口コミAPIを結合させるserviceクラス
 *
 * @param context Context
 */
class KuchikomiApiCombineService(private val context: Context) {
    /**
     * Holds the latest merge job; it is null before the first execute and after cancel.
     */
    private var job: Job? = null
    private val requestManager = SyncApiClientImpl(context)
    /**
     * buildUri uses these fixed estate IDs instead of the caller's estateId in non-release builds
     * with the hidden-shop switch off: this one for rental, the next for used apartments.
     */
    private val rentEstateId = "000000103559"
    private val usedEstateId = "XpMtBUpqkk8aNNS3W5HYn"

    /**
     * 口コミAPI種別によって使用する店舗IDを変更するための関数
     *
     * @param kuchikomiApiType ContentKind 口コミAPI種別
     * @return String 店舗ID
     */
    private fun shopIdsFor(kuchikomiApiType: ContentKind): String {
        // SCORE gives one shop ID chosen by isSingleShop, while COMMENT joins both IDs into
        // "shop0004,shop0005". Only the debug branch of the builders calls this.
        return when (kuchikomiApiType) {
            ContentKind.SCORE -> {
                if (DebugFragment.helper.isSingleShop()) "shop0001"
                else "shop0004"
            }
            ContentKind.COMMENT -> {
                listOf("shop0004", "shop0005").joinToString(",")
            }
        }
    }

    /***
     * 賃貸口コミ用のurl・ParamのHashMapを製作する関数
     *
     * @param estateId String 物件ID
     * @param shopIdList List<String> 店舗IDのリスト
     * @param cpIdList List<String> cpのIDのリスト
     * @return HashMap<String, String> urlをセットしたurl・ParamのHashMap
     */
    private fun buildCommentRentParams(
        estateId: String,
        shopIdList: List<String>,
        cpIdList: List<String>
    ): HashMap<String, String> {
        // In the debug branch addAppId writes nothing, so the map holds results, start, sort and
        // the comma-joined shop_ids. Otherwise it holds appid plus the three defaults.
        val param = HashMap<String, String>().apply {
            addAppId(this)
            addDefaultParams(this)
            if (!AppConfig.isRelease() && !DebugFragment.helper.isHiddenShop()) {
                // debug用
                put("shop_ids", shopIdsFor(ContentKind.COMMENT))
            }
        }
        var url = buildUri(ContentKind.COMMENT, estateId, estateKind = EstateType.RENTAL)
        // This test is the exact negation of the one above, so shop IDs reach the request either
        // as one map entry or as URL query parameters, never both.
        if (AppConfig.isRelease() || DebugFragment.helper.isHiddenShop()) {
            // appendQueryParameter repeats the key rather than replacing it, so shopIdList
            // ["a","b"] and cpIdList ["c"] give ?shop_ids=a&shop_ids=b&cp_ids=c. Each build
            // returns a new Uri, which is why url is reassigned. Empty lists leave the URL exactly
            // as buildUri made it.
            for (shopId in shopIdList) {
                url = url.buildUpon().appendQueryParameter("shop_ids", shopId).build()
            }
            for (cpId in cpIdList) {
                url = url.buildUpon().appendQueryParameter("cp_ids", cpId).build()
            }
        }
        // The endpoint travels inside the parameter map under "url" together with ".src", because
        // requestManager.request receives only this map.
        param["url"] = url.toString()
        param[".src"] = "rest_app_android"
        return param
    }

    /***
     * 賃貸スコア用のurl・ParamのHashMapを製作する関数
     *
     * @param estateId String 物件ID
     * @param shopIdList List<String> 店舗IDのリスト
     * @param cpIdList List<String> cpのIDのリスト
     * @return HashMap<String, String> urlをセットしたurl・ParamのHashMap
     */
    private fun buildScoreRentParams(
        estateId: String,
        shopIdList: List<String>,
        cpIdList: List<String>
    ): HashMap<String, String> {
        // Unlike the comment builder, the score map gets no results/start/sort. In the debug
        // branch it holds only a single shop ID from shopIdsFor.
        val param = HashMap<String, String>().apply {
            addAppId(this)
            if (!AppConfig.isRelease() && !DebugFragment.helper.isHiddenShop()) {
                // debug用
                put("shop_ids", shopIdsFor(ContentKind.SCORE))
            }
        }
        var url = buildUri(ContentKind.SCORE, estateId, estateKind = EstateType.RENTAL)
        if (AppConfig.isRelease() || DebugFragment.helper.isHiddenShop()) {
            for (shopId in shopIdList) {
                url = url.buildUpon().appendQueryParameter("shop_ids", shopId).build()
            }
            for (cpId in cpIdList) {
                url = url.buildUpon().appendQueryParameter("cp_ids", cpId).build()
            }
        }
        param["url"] = url.toString()
        param[".src"] = "rest_app_android"
        return param
    }

    /***
     * 中古口コミ用のurl・ParamのHashMapを製作する関数
     *
     * @param estateId String 物件ID
     * @param shopIdList List<String> 店舗IDのリスト
     * @return HashMap<String, String> urlをセットしたurl・ParamのHashMap
     */
    private fun buildCommentUsedParams(
        estateId: String,
        shopIdList: List<String>
    ): HashMap<String, String> {
        // Matches the rental comment builder except that the URL uses the used-apartment base and
        // no cp_ids are added.
        val param = HashMap<String, String>().apply {
            addAppId(this)
            addDefaultParams(this)
            if (!AppConfig.isRelease() && !DebugFragment.helper.isHiddenShop()) {
                // debug用
                put("shop_ids", shopIdsFor(ContentKind.COMMENT))
            }
        }
        var url = buildUri(ContentKind.COMMENT, estateId, estateKind = EstateType.USED_APARTMENT)
        if (AppConfig.isRelease() || DebugFragment.helper.isHiddenShop()) {
            for (shopId in shopIdList) {
                url = url.buildUpon().appendQueryParameter("shop_ids", shopId).build()
            }
        }
        param["url"] = url.toString()
        param[".src"] = "rest_app_android"
        return param
    }

    /***
     * 中古スコア用のurl・ParamのHashMapを製作する関数
     *
     * @param estateId String 物件ID
     * @param shopIdList List<String> 店舗IDのリスト
     * @return HashMap<String, String> urlをセットしたurl・ParamのHashMap
     */
    private fun buildScoreUsedParams(
        estateId: String,
        shopIdList: List<String>
    ): HashMap<String, String> {
        val param = HashMap<String, String>().apply {
            addAppId(this)
            if (!AppConfig.isRelease() && !DebugFragment.helper.isHiddenShop()) {
                // debug用
                put("shop_ids", shopIdsFor(ContentKind.SCORE))
            }
        }
        // Used-apartment scores take only shop IDs, so cpIdList never reaches this request.
        var url = buildUri(ContentKind.SCORE, estateId, estateKind = EstateType.USED_APARTMENT)
        if (AppConfig.isRelease() || DebugFragment.helper.isHiddenShop()) {
            for (shopId in shopIdList) {
                url = url.buildUpon().appendQueryParameter("shop_ids", shopId).build()
            }
        }
        param["url"] = url.toString()
        param[".src"] = "rest_app_android"
        return param
    }

    /**
     * appIdをセットする関数
     *
     */
    private fun addAppId(param: HashMap<String, String>) {
        // appid is written only outside the debug branch. Release builds use
        // ApiParamBuilder.getAppId(), and non-release builds with hidden-shop on use a fixed
        // string.
        if (AppConfig.isRelease() || DebugFragment.helper.isHiddenShop()) {
            param["appid"] =
                if (AppConfig.isRelease()) (ApiParamBuilder.getAppId())
                else ("YOUR_DEBUG_APP_ID")
        }
    }

    /**
     * 表示用口コミの最大数や最新口コミを指定する関数
     *
     */
    private fun addDefaultParams(param: HashMap<String, String>) {
        // All values are strings. Only the two comment builders call this, so score requests never
        // carry these three keys.
        param["results"] = "10"
        param["start"] = "1"
        param["sort"] = "latest"
    }

    /**
     * 口コミ/スコア別のuriをセットする関数
     *
     */
    private fun buildUri(
        kuchikomiApiType: ContentKind,
        estateId: String,
        estateKind: EstateType
    ): Uri {
        // Chooses the base URL by estate kind, rental or used apartment.
        val kuchikomiApiUrl = when (estateKind) {
            EstateType.RENTAL -> ApiUrls.RENT_CATALOG_KUCHIKOMI_API_URL.toString()
            EstateType.USED_APARTMENT -> ApiUrls.BUY_CATALOG_KUCHIKOMI_API_URL.toString()
            else -> ""
        }
        var commentUrl = estateId
        // Example: for a rental with estateId "X" in a release build, the result is "<rent
        // base>/X/<SCORE or COMMENT path>". In the debug branch, X is replaced by rentEstateId.
        if (!AppConfig.isRelease() && !DebugFragment.helper.isHiddenShop()) {
            commentUrl = when (estateKind) {
                EstateType.RENTAL -> rentEstateId
                EstateType.USED_APARTMENT -> usedEstateId
                else -> ""
            }
        }

        // Only the path is built here; the builders add query parameters afterwards through
        // buildUpon.
        return Uri.parse("$kuchikomiApiUrl/$commentUrl/${kuchikomiApiType.path}")
    }

    /**
     * スコアのリクエストを送り、レスポンスをcatalog型に成形する関数
     *
     * @param isRent Boolean 賃貸であるか
     * @param estateId String 物件ID
     * @param shopIdList List<String> 店舗IDのリスト
     * @param cpIdList List<String> cpのIDのリスト
     * @return Result<Catalog> スコアのパース結果
     */
    private suspend fun requestScores(
        isRent: Boolean,
        estateId: String,
        shopIdList: List<String>,
        cpIdList: List<String>
    ): Result<Catalog> = withDefaultContext {
        // When isRent is true, the rental builder is used and cp IDs are passed on. When false,
        // the used-apartment builder is used and cpIdList is dropped.
        val requestParam = when (isRent) {
            true -> buildScoreRentParams(estateId, shopIdList, cpIdList)
            false -> buildScoreUsedParams(estateId, shopIdList)
        }

        // A null response ends the call with ResponseWrapper.empty(). execute then falls back to
        // an empty Catalog whenever getOrNull yields null.
        val scoreResponse =
            requestManager.request(requestParam)
                ?: return@withDefaultContext ResponseWrapper.empty()

        // JSON that parses to null still counts as success. It carries a new empty Catalog
        // alongside the raw response.
        return@withDefaultContext ResponseWrapper.success(
            TransitJsonParser.parseReviewScores(
                scoreResponse.json
            ) ?: Catalog(), scoreResponse
        )
    }

    /**
     * 口コミのリクエストを送り、レスポンスをcatalog型に成形する関数
     *
     * @param isRent Boolean 賃貸であるか
     * @param estateId String 物件ID
     * @param shopIdList List<String> 店舗IDのリスト
     * @param cpIdList List<String> cpのIDのリスト
     * @return Result<Catalog> 口コミのパース結果
     */
    private suspend fun requestComments(
        isRent: Boolean,
        estateId: String,
        shopIdList: List<String>,
        cpIdList: List<String>
    ): Result<Catalog> = withDefaultContext {
        // The branch is the same as for scores, but it uses the comment builders, which also add
        // the results/start/sort defaults.
        val requestParam = when (isRent) {
            true -> buildCommentRentParams(estateId, shopIdList, cpIdList)
            false -> buildCommentUsedParams(estateId, shopIdList)
        }

        // Only the comment request sends the access token, and only when logged in; the score
        // request uses the default.
        val commentResponse =
            requestManager.request(
                requestParam,
                LoginManager.isLoggedIn()
            ) ?: return@withDefaultContext ResponseWrapper.empty()

        // The comment Catalog is parsed with parseReviewDetail. execute later copies only its
        // entries and third onto the score Catalog.
        return@withDefaultContext ResponseWrapper.success(
            TransitJsonParser.parseReviewDetail(
                commentResponse.json
            ) ?: Catalog(), commentResponse
        )
    }

    /**
     * 実行中の処理をキャンセルする関数
     *
     */
    fun cancel() {
        // Cancelling stops a pending merge before the listener hears of it, provided the job
        // notices at a suspension point or at the isActive check before the result is delivered.
        // Clearing the field makes a second cancel do nothing.
        job?.cancel()
        job = null
    }

    /**
     * スコアと口コミの結果を結合させる関数
     *
     */
    fun execute(
        isRent: Boolean,
        estateId: String,
        shopIdList: List<String>,
        cpIdList: List<String> = emptyList(),
        listener: ResultListener<Catalog>
    ) {
        // A new call cancels the previous job and replaces it, so cancel() reaches the latest one.
        job?.cancel()
        // The new job replaces the field right away, so a later cancel or execute targets this run
        // and not the one cancelled just above.
        job = launchMain {
            // If the job is already cancelled when its body starts, the listener gets FAILURE and
            // no request is sent.
            if (!isActive) return@launchMain listener.onResult(LoadStatus.FAILURE)

            // スコアと口コミのリクエストを並行して行う(コルーチンで)
            val deferredScores = asyncDefault { requestScores(isRent, estateId, shopIdList, cpIdList) }
            // Both requests start before either is awaited. The wait is therefore roughly the
            // slower of the two, not their sum.
            val deferredComments = asyncDefault { requestComments(isRent, estateId, shopIdList, cpIdList) }

            // A failed or empty part becomes an empty Catalog rather than failing the whole load.
            // If both parts fail, the listener still gets SUCCESS with an empty Catalog.
            val scoreResult = deferredScores.await().getOrNull() ?: Catalog()
            val commentResult = deferredComments.await().getOrNull() ?: Catalog()

            // 結果をマージ
            scoreResult.entries = commentResult.entries
            // The merged result is the score Catalog with entries and third overwritten from the
            // comment Catalog. Every other field comes from the score response.
            scoreResult.third = commentResult.third

            // This second check makes a job cancelled while the requests were in flight report
            // FAILURE instead of a result.
            if (!isActive) return@launchMain listener.onResult(LoadStatus.FAILURE)

            // The listener receives SUCCESS and the merged score Catalog.
            listener.onResult(LoadStatus.SUCCESS, scoreResult)
        }
    }

}
