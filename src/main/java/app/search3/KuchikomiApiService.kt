/*
 * Builds and sends review requests for one estate, choosing by FindType between fetching scores,
 * fetching comments, and setting or clearing a "useful" mark on a comment. fetch starts
 * createUrlParameterMap, which assembles the endpoint path, a parameter map and repeated shop and
 * cp query values. It then hands a RequestParam to the inherited okHttpManager, with
 * createCallback as the listener. parseResponse turns the returned JSON into a Catalog for the
 * KuchikomiCallback, and handleError forwards failures to it. Outside release builds, unless the
 * debug screen asks for production data, the estate id and shop ids are replaced by fixed test
 * values.
 */
package app.search3

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.alert.json.TransitJsonParser
import app.endpoints.ApiUrls
import app.endpoints.SortType
import app.extensions.launchDefault
import app.listing.KuchikomiCallback
import app.listing2.Catalog
import app.search4.AppConfig
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.DebugFragment
import org.json.JSONObject

/**
 * estateId is a var because createUrlParameterMap may overwrite it with a test id; start and
 * results are sent verbatim as the start and results query parameters.
 */
class KuchikomiApiService(
    mContext: Context,
    private val isRent: Boolean,
    var estateId: String,
    private val shopIdList: List<String>,
    private val cpIdList: List<String>,
    val findType: FindType,
    private val listener: KuchikomiCallback,
    val start: String = "1",
    val results: String = "10",
    val sortType: SortType = SortType.LATEST,
    val topicId: String = "",
    val topicPerspectiveId: String = "",
    val commentId: String = "",
    val isHelpfulRegistered: Boolean = false,
    val perspectiveDiv: String = "",
    val perspectiveGroup: String = ""
) : ApiRequest(mContext) {
    companion object {}

    /**
     * Decides the URL path, the parser used in parseResponse, the headers and the HTTP method;
     * USEFUL is the only type not sent with GET.
     */
    enum class FindType {
        SCORE,      // 口コミスコア取得
        COMMENT,     // 口コミ取得
        USEFUL      // 口コミ参考になった
    }
    override fun getApiName(): String {
        return KuchikomiApiService::class.java.simpleName
    }

    /**
     * SCORE and COMMENT each use their own parser, and USEFUL always yields an empty Catalog; a
     * null parse result is also replaced by an empty Catalog, so onSuccess never receives null.
     */
    override fun parseResponse(json: JSONObject?) {
        val catalog = when (findType) {
            FindType.SCORE -> TransitJsonParser.parseReviewScores(json)
            FindType.COMMENT -> TransitJsonParser.parseReviewDetail(json)
            else -> Catalog()
        }
        listener.onSuccess(catalog ?: Catalog())
    }

    /**
     * A null result is replaced by a default Result, so onError always gets an object.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result ?: OkHttpCommonManager.Result())
    }

    /**
     * Fixed estate id used instead of the caller's estateId in test setups, chosen by rent versus
     * buy.
     */
    private fun selectApiKey(): String {
        return if (isRent) {
            "000000103559"
        } else {
            "XpMtBUpqkk8aNNS3W5HYn"
        }
    }

    /**
     * Debug-screen toggle between two fixed test shop ids, used only by SCORE requests.
     */
    private fun selectShopId(): String {
        return if (DebugFragment.useFirstTestShop()) {
            "shop0001"
        } else {
            "shop0004"
        }
    }

    /**
     * mContext is a plain constructor parameter, so it is kept here to reach the cache directory
     * inside createUrlParameterMap.
     */
    val context2 = mContext
    val shopIds: List<String> = shopIdList
    val cpIds: List<String> = cpIdList

    /**
     * All URL building and sending runs inside the launchDefault block.
     */
    fun createUrlParameterMap() {
        launchDefault {
            val urlMaps = HashMap<String, String>()

            var url: String = ""

            // This overwrites the estateId property itself, so callers also see the test id after
            // the call.
            if (!AppConfig.isRelease && !DebugFragment.useProductionData()) {
                estateId = selectApiKey()
            }

            // Picks the endpoint path; for example, a rent SCORE request for estateId "123"
            // targets RENT_CATALOG_KUCHIKOMI_API_URL followed by "/123/score".
            when (findType) {
                FindType.SCORE -> {
                    url = if (isRent) {
                        ApiUrls.RENT_CATALOG_KUCHIKOMI_API_URL.toString() + "/" + estateId + "/score"
                    } else {
                        ApiUrls.BUY_CATALOG_KUCHIKOMI_API_URL.toString() + "/" + estateId + "/score"
                    }
                }

                FindType.COMMENT -> {
                    url = if (isRent) {
                        ApiUrls.RENT_CATALOG_KUCHIKOMI_API_URL.toString() + "/" + estateId + "/comments"
                    } else {
                        ApiUrls.BUY_CATALOG_KUCHIKOMI_API_URL.toString() + "/" + estateId + "/comments"
                    }
                }

                // USEFUL ignores isRent and estateId; its path is built only from topicId,
                // topicPerspectiveId and commentId.
                FindType.USEFUL -> {
                    url = ApiUrls.CATALOG_KUCHIKOMI_USEFUL_API_URL.toString() + "/" + topicId + "/topic_perspectives/" + topicPerspectiveId + "/comments/" + commentId + "/useful"
                }
            }

            // These three entries go into every request type; the map, including the url entry, is
            // passed to ApiParamBuilder.buildUrlWithParams to form the request URL.
            urlMaps["url"] = url
            urlMaps["appid"] = "YOUR_APP_ID"
            urlMaps[".src"] = "rest_app_android"

            val param: OkHttpCommonManager.RequestParam

            when (findType) {
                FindType.SCORE -> {
                    // In test setups, a single fixed shop id replaces the caller's shopIds.
                    if (!AppConfig.isRelease && !DebugFragment.useProductionData()) {
                        urlMaps["shop_ids"] = selectShopId()
                    }

                    param = OkHttpCommonManager.RequestParam()
                    val urlParams = ApiParamBuilder.buildUrlWithParams(urlMaps)
                    // The built URL is parsed into a Uri so that repeated keys can be appended to
                    // it.
                    var uri = Uri.parse(urlParams)
                    // shop placement cp
                    if (AppConfig.isRelease || DebugFragment.useProductionData()) {
                        for (shopId in shopIds) {
                            uri = uri.buildUpon().appendQueryParameter("shop_ids", shopId).build()
                        }
                        if (isRent){
                            for (cpId in cpIds) {
                                uri = uri.buildUpon().appendQueryParameter("cp_ids", cpId).build()
                            }
                        }
                    }
                    param.url = uri.toString()
                    param.requestName = getApiName()
                    param.retryParam = timeoutSettings
                    // SCORE uses the JSON-with-body callback type directly, whereas COMMENT uses
                    // the inherited callBackType.
                    param.callbackType = OkHttpCommonManager.CallbackType.CALLBACK_JSON_WITH_BODY
                    param.listener = createCallback()
                    param.cacheDir = context2.cacheDir.absolutePath
                    okHttpManager.get(param)
                }

                FindType.COMMENT -> {
                    if (!AppConfig.isRelease && !DebugFragment.useProductionData()) {
                        // Test setups send two fixed shop ids as one comma-joined value,
                        // "shop0004,shop0005", rather than as repeated parameters.
                        urlMaps["shop_ids"] = TextUtils.join(",", listOf("shop0004", "shop0005"))
                    }

                    urlMaps["results"] = results
                    urlMaps["start"] = start
                    // This when covers every SortType branch, so adding a SortType entry needs a
                    // new branch here.
                    urlMaps["sort"] = when (sortType) {
                        SortType.LATEST -> {
                            "latest"
                        }
                        SortType.OLDEST -> {
                            "oldest"
                        }
                        SortType.SCORE -> {
                            "score"
                        }
                        SortType.SCORE_ASC -> {
                            "score_asc"
                        }
                    }

                    // Perspective filters are sent only when non-empty, so the empty defaults add
                    // no filter.
                    if (perspectiveDiv.isNotEmpty()) {
                        urlMaps["perspective_div"] = perspectiveDiv
                    }

                    if (perspectiveGroup.isNotEmpty()) {
                        urlMaps["perspective_group"] = perspectiveGroup
                    }

                    param = OkHttpCommonManager.RequestParam()
                    val urlParams = ApiParamBuilder.buildUrlWithParams(urlMaps)
                    var uri = Uri.parse(urlParams)
                    // shop placement cp
                    if (AppConfig.isRelease || DebugFragment.useProductionData()) {
                        for (shopId in shopIds) {
                            uri = uri.buildUpon().appendQueryParameter("shop_ids", shopId).build()
                        }
                        if (isRent){
                            for (cpId in cpIds) {
                                uri = uri.buildUpon().appendQueryParameter("cp_ids", cpId).build()
                            }
                        }
                    }
                    param.url = uri.toString()
                    param.requestName = getApiName()
                    param.retryParam = timeoutSettings

                    // The bearer header is added only when logged in; otherwise the request
                    // carries no custom headers.
                    if (LoginManager.isLoggedIn()) {
                        // Headers are a flat name, value, name, value array, wrapped in an outer
                        // array.
                        val headers = arrayOf(
                            "Authorization",
                            "Bearer " + LoginManager.loadAccessToken(),
                            "Content-Type",
                            "application/json"
                        )
                        param.headers = arrayOf(headers)
                    }

                    param.callbackType = callBackType
                    param.listener = createCallback()
                    param.cacheDir = context2.cacheDir.absolutePath
                    okHttpManager.get(param)
                }

                // No shop or cp parameters and no test overrides are applied here.
                FindType.USEFUL -> {
                    param = OkHttpCommonManager.RequestParam()
                    param.url = ApiParamBuilder.buildUrlWithParams(urlMaps)
                    param.requestName = getApiName()
                    param.retryParam = timeoutSettings

                    // Unlike COMMENT, the bearer header is sent whether or not the user is logged
                    // in.
                    val headers = arrayOf(
                        "Authorization",
                        "Bearer " + LoginManager.loadAccessToken(),
                        "Content-Type",
                        "application/json"
                    )
                    param.headers = arrayOf(headers)

                    param.callbackType = callBackNoBodyType
                    param.listener = createCallback()
                    param.cacheDir = context2.cacheDir.absolutePath
                    // When isHelpfulRegistered is true, the mark is registered with POST; when
                    // false, the same URL is sent with DELETE to remove it.
                    if (isHelpfulRegistered) {
                        okHttpManager.post(param)
                    } else {
                        okHttpManager.delete(param)
                    }
                }
            }
        }
    }

    /**
     * Entry point; delegates to createUrlParameterMap.
     */
    fun fetch() {
        createUrlParameterMap()
    }
}
