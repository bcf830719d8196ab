/*
 * Builds the query-parameter maps that the property search and count APIs receive, and turns a
 * finished map into a request URL. A search condition holds area, line and station, keyword and
 * per-category criteria. It is written as string keys such as bk, pf, geo, st, ln, oaza, p_from or
 * po into a mutable map the caller passes in. Search entry points load the saved condition through
 * ConditionJsonParser, or take one as an argument, and run two stages in order:
 * putBuildingKindParams writes building kind, area and keyword, then putCategoryCriteria writes
 * category criteria, debug overrides and query terms, and calls
 * SearchConditionUtil.mergeOtherCriteria. Some entry points also read app state by casting the
 * application context to IntentManager. putApiUrlParams or putCountApiParams must add the url key
 * before buildUrlWithParams can produce anything.
 */
package app.util2

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import app.endpoints.ApiEndpoint
import app.endpoints.ApiUrls
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import app.listing2.OazaValueObject
import app.listing2.SearchCondition
import app.listing2.labelsByApplicability
import app.realestate.core.CrashReporter
import app.search4.AppConfig
import app.search4.Symbol
import jp.co.weltalin.android.realestate.exceptions.RealEstateException
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.views.DebugFragment
import java.util.Date

/**
 * Holds only constants and a computed getter, so every call works on the map and the context it is
 * given.
 */
object ApiParamBuilder {
    /**
     * Log tag used by trimEstateId when it logs a short or empty ID.
     */
    private val TAG: String = ApiParamBuilder::class.java.simpleName
    private const val GROUP_ID_BASE = "31"
    /**
     * Space-separated values for the group parameter of new houses. putNewHouseCriteria picks the
     * WITH_COND lists when OtherCriteria.isGroupWithCond is set, and the SPECIAL lists when
     * forceRequest is true.
     */
    private const val GROUP_WITH_COND: String = "31 32 33 34"
    private const val GROUP_DEFAULT: String = "31 33"
    private const val GROUP_WITH_COND_SPECIAL: String = "31 32 33 34 37"
    private const val GROUP_NEW_HOUSE_SPECIAL: String = "31 33 37"
    /**
     * Group values for land kinds. putLandCriteria uses GROUP_LAND_COND when isGroupWithCond is
     * set and GROUP_LAND otherwise.
     */
    private const val GROUP_LAND: String = "35"
    private const val GROUP_LAND_COND: String = "32 34 35"
    private const val LOT_GEO_URL = "https://toku.yahooapis.jp/V1/lot/geturl"
    private const val REVIEW_SITE_URL = "https://www.mansion-review.jp/"
    /** On the API server that BuildEnvironment names, as ApiUrls' entries are, when one is named. */
    val lotGeoUrl: String
        get() = BuildEnvironment.apiBaseUrl?.let { ApiEndpoint(LOT_GEO_URL).onServer(it).url } ?: LOT_GEO_URL
    val reviewSiteUrl: String
        get() = REVIEW_SITE_URL
    /**
     * Give callers outside this object the two with-condition group strings, so they can compare
     * them with a group value read back from a map.
     */
    fun getGroupWithCond(): String = GROUP_WITH_COND
    fun getGroupLandCond(): String = GROUP_LAND_COND
    /**
     * 大字コードをスペース区切りの文字列にする
     *
     * @param oazaValueObject 大字コード
     * @return スペース区切りの文字列
     */
    private fun joinOazaNames(oazaValueObject: List<OazaValueObject>?): String? {
        // A null or empty list gives null, and putOazaParam then leaves oaza out. Otherwise the
        // governmentCode of each entry is joined in list order; two entries with codes 101 and 102
        // give "101 102".
        return if (oazaValueObject != null && oazaValueObject.isNotEmpty()) {
            TextUtils.join(
                " ",
                oazaValueObject.map { oazaObj: OazaValueObject -> oazaObj.governmentCode })
        } else null
    }

    /**
     * フリーワードのパラメータを設定
     *
     * @param keyword               フリーワード
     * @param params                マップ
     * @param apiKind               apiType
     * @param isKeywordBuildingName フリーワードを建物名として扱うか
     */
    private fun putKeyword(
        keyword: String?,
        params: MutableMap<String, String>?,
        apiKind: ApiType,
        isKeywordBuildingName: Boolean?
    ) {
        val map = params ?: HashMap()
        // A null or empty keyword returns before any key is written, so an earlier query value
        // stays as it was.
        if (keyword.isNullOrEmpty()) return
        // NEW_API has its own keys: the keyword goes to b_name when it is a building name and to p
        // otherwise. Every other API kind uses name or bld_name for building names and the shared
        // query field for plain keywords.
        if (apiKind === ApiType.NEW_API) {
            if (isKeywordBuildingName == true) {
                map["b_name"] = keyword
            } else {
                map["p"] = keyword
            }
        } else {
            if (isKeywordBuildingName == true) {
                // Among the non-NEW kinds, only USED_API uses name; rental and every other kind
                // use bld_name.
                if (apiKind === ApiType.USED_API) {
                    map["name"] = keyword
                } else {
                    map["bld_name"] = keyword
                }
                // In the building-name case the keyword goes only into the name key. The query
                // entry is then set again from its earlier value alone, so the keyword does not
                // appear in query.
                val queryList: MutableList<String> = ArrayList()
                if (map.containsKey("query")) {
                    queryList.add(map["query"] ?: "")
                }
                map["query"] = TextUtils.join(" ", queryList)
            } else {
                // A plain keyword goes ahead of any existing query text. With keyword "park" and
                // an existing query "pet", query becomes "park pet".
                val queryList: MutableList<String> = ArrayList()
                queryList.add(keyword)
                if (map.containsKey("query")) {
                    queryList.add(map["query"] ?: "")
                }
                map["query"] = TextUtils.join(" ", queryList)
            }
        }
    }

    /**
     * 駅コードをスペース区切りのリストに設定
     *
     * @param lstLineStations 沿線・駅
     * @param apiKind         apiType
     */
    fun putLineStations(
        lstLineStations: List<LineStations>?,
        params: MutableMap<String, String>?,
        apiKind: ApiType
    ) {
        val map = params ?: HashMap()
        // A null or empty list writes nothing, so earlier ln, st or lnc values stay in place.
        if (lstLineStations == null || lstLineStations.isEmpty()) return
        val lineList: MutableList<String> = ArrayList()
        val stationList: MutableList<String> = ArrayList()
        var stationCount = 0
        var lineCount = 0
        // An entry that has a line and no station code counts as a whole-line pick. Every other
        // entry adds only its station code, and an entry with neither a usable line nor a station
        // code adds nothing.
        for (stations in lstLineStations) {
            val line = stations.line
            val station = stations.station
            if (line != null && (station == null || TextUtils.isEmpty(station.code))) {
                if (line.code != null) {
                    lineCount++
                    lineList.add(line.code!!)
                }
            } else {
                if (station?.code != null) {
                    stationCount++
                    stationList.add(station.code!!)
                }
            }
        }
        // Station codes are sent as st whatever the API kind.
        if (stationCount > 0) {
            val codeStation = TextUtils.join(" ", stationList)
            map["st"] = codeStation
        }
        // When both lines and stations are picked, NEW_API sends the lines as lnc, and other kinds
        // send ln together with trans_or=1. When only lines are picked, every kind sends ln. For
        // example, entries {line L1, no station} and {line L2, station S5} on USED_API give
        // st="S5", ln="L1" and trans_or="1".
        if (lineCount > 0) {
            if (stationCount > 0) {
                if (apiKind === ApiType.NEW_API) {
                    val codeLineStation = TextUtils.join(" ", lineList)
                    map["lnc"] = codeLineStation
                } else {
                    val codeLine = TextUtils.join(" ", lineList)
                    map["ln"] = codeLine
                    map["trans_or"] = "1"
                }
            } else {
                val codeLine = TextUtils.join(" ", lineList)
                map["ln"] = codeLine
            }
        }
    }

    /**
     * 都道府県コードを設定
     *
     * @param prefecture 都道府県
     * @param map        マップ
     */
    fun putPrefectureCode(prefecture: Prefecture?, map: MutableMap<String, String>) {
        // pf is written only when both the prefecture and its code are non-empty, and it replaces
        // any pf already in the map.
        if (!TextUtils.isEmpty(prefecture?.code)) {
            map["pf"] = prefecture!!.code!!
        }
    }

    /**
     * 市区町村コードをスペース区切りのリストに設定
     *
     * @param cities 市区町村コード
     */
    fun putCityCodes(cities: List<Cities>?, params: MutableMap<String, String>?) {
        val map = params ?: HashMap()
        // joinCityCodes returns null for a null or empty list, and the elvis return then leaves
        // geo unset.
        val strCities = joinCityCodes(cities) ?: return
        map["geo"] = strCities
    }

    /**
     * パラメータを設定 (単純なパラメータ値)
     *
     * @param lstCities           市区町村情報
     * @param lstOazasValueObject 大字コード
     * @param lstLineStations     沿線・駅
     * @param otherCriteria       条件情報
     * @param lstConditions       こだわり検索条件値リスト
     * @param keyword             フリーワード
     * @param params              パラメータ
     * @param context             コンテキスト
     * @param articleKind         カテゴリー
     */
    fun buildSearchParams(
        lstCities: List<Cities>,
        lstOazasValueObject: List<OazaValueObject>,
        lstLineStations: List<LineStations>,
        otherCriteria: OtherCriteria,
        lstConditions: List<String>,
        keyword: String,
        params: MutableMap<String, String>?,
        context: Context?,
        forceSearchOfApi: Boolean,
        keywordBuilding: Boolean,
        articleKind: String?
    ) {
        // Without a context or a target map the method returns before it reads the saved
        // condition.
        if (context == null) return
        if (params == null) return
        // The method starts from the saved search condition and replaces its cities, oaza,
        // stations, criteria, memo and article kind with the arguments. Fields that are not passed
        // here, such as prefecture, search kind and commute time, keep their saved values.
        val conditionJson =
            ConditionJsonParser.buildCurrentSearchJson(context)
        val valObj = ConditionJsonParser.parseConditionsObject(conditionJson)
        valObj.cities = lstCities
        // The oaza list is stored in railLines because putSearchConditions passes railLines to
        // putOazaParam, so the two must stay paired.
        valObj.railLines = lstOazasValueObject
        valObj.stations = lstLineStations
        valObj.otherCriteria = otherCriteria
        valObj.memo = keyword
        val articleKindObj = ArticleKind()
        articleKindObj.code = articleKind
        valObj.articleKind = articleKindObj
        // forceSearchOfApi becomes putAllParams' forceRequest and keywordBuilding its
        // keywordBuilding flag. putAllParams hands keywordBuilding to putBuildingKindParams as
        // isKeywordSearchMap and to putCategoryCriteria as forceRequest.
        putAllParams(
            valObj,
            articleKind,
            otherCriteria,
            lstConditions,
            params,
            forceSearchOfApi,
            keywordBuilding
        )
    }

    /**
     * エリア検索パラメータを設定
     *
     * @param valueObject        SearchCondition
     * @param params             マップ
     * @param isKeywordSearchMap isKeywordSearchMap
     */
    fun putValueObjectParams(
        valueObject: SearchCondition,
        params: MutableMap<String, String>?,
        isKeywordSearchMap: Boolean = false
    ) {
        // Building kind and area are written with forceSearchOfApi fixed to true.
        // isKeywordSearchMap is then passed as putCategoryCriteria's forceRequest, so on a keyword
        // map new houses get the SPECIAL group lists.
        val map = params ?: HashMap()
        // This code, not the SearchCondition's own criteria type, decides which category writer
        // putCategoryCriteria runs.
        val articleKind = valueObject.articleKind.code
        // 1. 物件種別
        putBuildingKindParams(valueObject, map, true, isKeywordSearchMap)
        // 2. 物件カテゴリー
        putCategoryCriteria(
            articleKind,
            valueObject.otherCriteria,
            valueObject.conditionStrings,
            map,
            isKeywordSearchMap
        )
    }

    /**
     * 物件種別のパラメータを設定
     *
     * @param forceSearchOfApi forceSearchOfApi
     */
    private fun putBuildingKindParams(
        valObj: SearchCondition,
        params: MutableMap<String, String>,
        forceSearchOfApi: Boolean,
        isKeywordSearchMap: Boolean
    ) {
        // The same article kind code is looked up twice. As an EstateType it picks the bk branch;
        // as an ApiType it picks the key names that putSearchConditions and putKeyword use.
        val articleKind = EstateType.findByCode(valObj.articleKind.code)
        val apiKind = ApiType.findByCode(valObj.articleKind.code)
        // A keyword map always sends the same fixed building-kind list, whatever the article kind.
        if (isKeywordSearchMap) {
            val lstBuildingKind = listOf("2", "3", "5", "6")
            val buildingType = TextUtils.join(" ", lstBuildingKind)
            params["bk"] = buildingType
        } else {
            // RENTAL and NEW_APARTMENT send no bk at all.
            if (articleKind === EstateType.RENTAL || articleKind === EstateType.NEW_APARTMENT) {
                // nothing to do
            } else if (articleKind === EstateType.NEW_HOUSE) {
                // 新築一戸建の場合
                val lstNewHouseKind = EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.kindWords
                val strBuildingKind = TextUtils.join(" ", lstNewHouseKind)
                params["bk"] = strBuildingKind
            } else {
                // その他種別
                val bks: MutableList<String> = ArrayList()
                // For other kinds, bk is the kindWords of the EstateCategory that matches the
                // code. No match leaves bk unset without any report, unlike addGroupId.
                val category = EstateCategory.findByKindWord(valObj.articleKind.code)
                if (category != null) {
                    bks.addAll(category.kindWords)
                    val buildingType = TextUtils.join(" ", bks)
                    params["bk"] = buildingType
                }
            }
        }
        // Area and keyword keys follow in every branch, so bk is already in the map when they are
        // written.
        putSearchConditions(valObj, params, apiKind, forceSearchOfApi)
    }

    /**
     * 各エリア検索の共通パラメータ(フリーワードを含む)
     */
    private fun putSearchConditions(
        valObj: SearchCondition,
        params: MutableMap<String, String>,
        apiKind: ApiType,
        forceSearchOfApi: Boolean
    ) {
        // searchKind を見て、パラメータを設定
        if (valObj.isSaleOnly) {
            // 路線・駅、市区町村を設定
            putLineStations(valObj.stations, params, apiKind)
            putCityCodes(valObj.cities, params)
            // 大字
            putOazaParam(valObj.railLines, params)
            // Sale-only search writes lines, cities and oaza first. pf is then left out when ln or
            // st was sent, unless geo was sent as well; with no ln or st, pf is added. These
            // checks also see keys that were in the map before this call.
            if (params.containsKey("ln") || params.containsKey("st")) {
                // 路線・駅を送信していたら都道府県コードは送信しない
                if (params.containsKey("geo")) {
                    // 市区町村コードを送信していたら都道府県コードを送信
                    putPrefectureCode(valObj.prefecture, params)
                }
            } else {
                // 路線・駅を送信していなかったら都道府県コードを送信
                putPrefectureCode(valObj.prefecture, params)
            }
        } else {
            // forceSearchOfApi chooses between two sets of branches. The forced ones send every
            // area kind the condition holds for station, area and keyword searches. The others
            // send only what the chosen search kind needs.
            if (forceSearchOfApi) {
                // Search kinds are compared by code. In this forced branch a kind that matches
                // none of the four tests writes no area keys and no pf.
                if (valObj.searchKind.code == SearchKindType.SEARCH_STATION.code) {
                    // 「路線駅」検索
                    // lnc/stを送信
                    putLineStations(valObj.stations, params, apiKind)
                    putCityCodes(valObj.cities, params)
                    // 大字
                    putOazaParam(valObj.railLines, params)
                    if (params.containsKey("ln") || params.containsKey("st")) {
                        // 路線・駅を送信していたら都道府県コードは送信しない
                        if (params.containsKey("geo")) {
                            // 市区町村コードを送信していたら都道府県コードを送信
                            putPrefectureCode(valObj.prefecture, params)
                        }
                    } else {
                        // 路線・駅を送信していなかったら都道府県コードを送信
                        putPrefectureCode(valObj.prefecture, params)
                    }
                } else if (SearchKindType.matches(valObj.searchKind.code)) {
                    // 「地域」検索
                    putPrefectureCode(valObj.prefecture, params)
                    // Area search writes pf first and keeps it even when lines or stations follow.
                    putCityCodes(valObj.cities, params)
                    putOazaParam(valObj.railLines, params)
                    putLineStations(valObj.stations, params, apiKind)
                } else if (valObj.searchKind.code == SearchKindType.SEARCH_COMMUTE.code) {
                    // 「通勤時間」検索
                    putPrefectureCode(valObj.prefecture, params)
                    // Commute search sends pf plus the three commute fields, with no cities, oaza
                    // or stations.
                    putStationComments(valObj, params)
                } else if (valObj.searchKind.code == SearchKindType.SEARCH_KEYWORD.code) {
                    // 「キーワード」検索
                    putPrefectureCode(valObj.prefecture, params)
                    putCityCodes(valObj.cities, params)
                    putOazaParam(valObj.railLines, params)
                    putLineStations(valObj.stations, params, apiKind)
                }
            } else {
                // Non-forced station search sends lines and stations only. pf is added only if
                // neither ln nor st is in the map afterwards.
                if (valObj.searchKind.code == SearchKindType.SEARCH_STATION.code) {
                    // 「路線駅」検索
                    putLineStations(valObj.stations, params, apiKind)
                    if (params.containsKey("ln") || params.containsKey("st")) {
                        // 路線・駅を送信していたら都道府県コードは送信しない
                    } else {
                        // 路線・駅を送信していなかったら都道府県コードを送信
                        putPrefectureCode(valObj.prefecture, params)
                    }
                } else if (SearchKindType.matches(valObj.searchKind.code)) {
                    // 「地域」検索
                    putPrefectureCode(valObj.prefecture, params)
                    // Non-forced area search sends pf, cities and oaza but no lines or stations.
                    putCityCodes(valObj.cities, params)
                    // 大字
                    putOazaParam(valObj.railLines, params)
                } else if (valObj.searchKind.code == SearchKindType.SEARCH_COMMUTE.code) {
                    // 「通勤時間」検索
                    putPrefectureCode(valObj.prefecture, params)
                    putStationComments(valObj, params)
                } else if (valObj.searchKind.code == SearchKindType.SEARCH_KEYWORD.code) {
                    // Non-forced keyword search sends pf only. putKeyword, run after this chain
                    // for every search kind, then adds the keyword itself.
                    putPrefectureCode(valObj.prefecture, params)
                    // geoを送信しない
                } else {
                    // Any other search kind gets pf alone.
                    putPrefectureCode(valObj.prefecture, params)
                }
            }
        }

        // 「フリーワード」検索(最後にキーワードを設定)
        putKeyword(valObj.memo, params, apiKind, valObj.otherCriteria.isKeywordBuildingName)
    }

    /**
     * 物件種別から API 種別を求めて共通パラメータを設定
     */
    private fun putConditionsWithApiKind(
        valObj: SearchCondition,
        params: MutableMap<String, String>,
        forceSearchOfApi: Boolean
    ) {
        // The ApiType comes from the article kind code, as in putBuildingKindParams, but this path
        // writes no bk.
        putSearchConditions(valObj, params, ApiType.findByCode(valObj.articleKind.code), forceSearchOfApi)
    }

    /**
     * 各エリア検索の共通パラメータ(最初の条件)
     *
     * @param map     マップ
     * @param context コンテキスト
     */
    fun addDefaultConditions(
        map: MutableMap<String, String>,
        context: Context?
    ) {
        // Without a context nothing is written.
        if (context == null) return
        val conditionJson =
            ConditionJsonParser.buildCurrentSearchJson(context)
        val valObj = ConditionJsonParser.parseConditionsObject(conditionJson)
        // forceSearchOfApi is fixed to true, giving the full area variants. The method writes no
        // bk and no category criteria.
        putConditionsWithApiKind(valObj, map, true)
    }

    /**
     * 各エリア検索の共通パラメータ(物件情報系)
     *
     * @param map                マップ
     * @param context            コンテキスト
     * @param forceRequest       forceRequest
     * @param isKeywordSearchMap isKeywordSearchMap
     */
    fun addBuildingConditions(
        map: MutableMap<String, String>,
        context: Context?,
        forceRequest: Boolean,
        isKeywordSearchMap: Boolean = false
    ) {
        if (context == null) return
        val conditionJson =
            ConditionJsonParser.buildCurrentSearchJson(context)
        val valObj = ConditionJsonParser.parseConditionsObject(conditionJson)
        // Writes bk, area and keyword keys from the saved condition. Category criteria come from
        // other entry points such as addKeywordSearchParams.
        putBuildingKindParams(valObj, map, forceRequest, isKeywordSearchMap)
    }

    /**
     * 物件種別(bk)のパラメータを設定
     *
     * @param map                マップ
     * @param context            コンテキスト
     * @param isKeywordSearchMap isKeywordSearchMap
     * @param articleKindString  articleKindString
     */
    fun addGroupId(
        map: MutableMap<String, String>?,
        context: Context?,
        isKeywordSearchMap: Boolean = false,
        articleKindString: String? = null
    ) {
        if (context == null) return
        val params = map ?: HashMap()
        // The application context must be an IntentManager, or this cast throws
        // ClassCastException.
        val manager =
            context.applicationContext as IntentManager
        // An explicit articleKindString wins over the saved article kind. Without it the saved
        // kind must be non-null, or the !! throws.
        val articleKind = EstateType.findByCode(articleKindString ?: manager.articleKind!!.code)
        // Mirrors the bk choice in putBuildingKindParams, but takes the kind from app state
        // instead of a SearchCondition and writes only bk.
        if (isKeywordSearchMap) {
            params["bk"] = TextUtils.join(" ", listOf("2", "3", "5", "6"))
        } else if (articleKind !== EstateType.RENTAL && articleKind !== EstateType.NEW_APARTMENT) {
            if (articleKind === EstateType.NEW_HOUSE) {
                params["bk"] = TextUtils.join(" ", EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.kindWords)
            } else {
                val bks: MutableList<String> = ArrayList()
                val category = EstateCategory.findByKindWord(articleKindString ?: manager.articleKind?.code)
                if (category != null) {
                    bks.addAll(category.kindWords)
                    params["bk"] = TextUtils.join(" ", bks)
                } else {
                    // An unknown kind writes no bk. Instead of throwing, it records a
                    // RealEstateException with debug info through CrashReporter.
                    val e = RealEstateException(
                        ApiParamBuilder::class.java.simpleName +
                                ".addGroupId KindType is null, " + AnalyticsLogger.getDebugInfo(context)
                    )
                    CrashReporter.recordException(e)
                }
            }
        }
    }

    /**
     * 保存済みの価格・面積条件からパラメータを設定
     *
     * @param map     マップ
     * @param context コンテキスト
     */
    fun addPriceAndAreaParams(
        map: MutableMap<String, String>,
        context: Context?
    ) {
        if (context == null) return
        val manager =
            context.applicationContext as IntentManager
        // A null saved kind matches none of the branches below and goes to putCategoryCriteria as
        // null.
        val articleKind = manager.articleKind?.code
        // A fresh OtherCriteria receives only price, rent and the one area range that suits the
        // saved kind, so other saved criteria are not passed on.
        val otherCriteria = OtherCriteria()
        otherCriteria.pFrom = manager.otherCriteria?.pFrom
        otherCriteria.pTo = manager.otherCriteria?.pTo
        otherCriteria.rentFrom = manager.otherCriteria?.rentFrom
        otherCriteria.rentTo = manager.otherCriteria?.rentTo
        // Each kind copies its own area pair: ba for new and used houses, ma for used apartments
        // and la for land. Only new houses and land also copy isPUndFlg, with a missing saved
        // value read as false.
        if (articleKind == EstateCategory.NEW_HOUSE.code) {
            otherCriteria.baFrom = manager.otherCriteria?.baFrom
            otherCriteria.baTo = manager.otherCriteria?.baTo
            otherCriteria.isPUndFlg = manager.otherCriteria?.isPUndFlg ?: false
        } else if (articleKind == EstateCategory.USED_HOUSE.code) {
            otherCriteria.baFrom = manager.otherCriteria?.baFrom
            otherCriteria.baTo = manager.otherCriteria?.baTo
        } else if (articleKind == EstateCategory.USED_APARTMENT.code) {
            otherCriteria.maFrom = manager.otherCriteria?.maFrom
            otherCriteria.maTo = manager.otherCriteria?.maTo
        } else if (articleKind == EstateCategory.LAND.code) {
            otherCriteria.laFrom = manager.otherCriteria?.laFrom
            otherCriteria.laTo = manager.otherCriteria?.laTo
            otherCriteria.isPUndFlg = manager.otherCriteria?.isPUndFlg ?: false
        }
        // lstConditions is null, so the category writers send no po, and forceRequest keeps its
        // default of false.
        putCategoryCriteria(articleKind, otherCriteria, null, map)
    }

    /**
     * パラメータを設定 (SearchManager)
     *
     * @param map               マップ
     * @param context           コンテキスト
     * @param otherCriteria     OtherCriteria
     * @param conditions        こだわり条件
     * @param tmpKeyword        キーワード
     * @param forceRequest      forceRequest
     * @param articleKindString articleKindString
     */
    fun addKeywordSearchParams(
        map: MutableMap<String, String>,
        context: Context?,
        otherCriteria: OtherCriteria? = null,
        conditions: List<String>? = null,
        tmpKeyword: String = "",
        forceRequest: Boolean = false,
        articleKindString: String? = null
    ) {
        if (context == null) return
        val manager =
            context.applicationContext as IntentManager
        // An explicit articleKindString wins. Otherwise the saved kind must be non-null, or the !!
        // throws.
        val articleKind = articleKindString ?: manager.articleKind!!.code
        // Explicit criteria win over the saved ones.
        var strCriteria =
            otherCriteria ?: manager.otherCriteria
        var _conditions = conditions
        // Without explicit conditions, the saved selected codes are turned into conditions by
        // SearchCondition.toConditions and filtered by labelsByApplicability with true. A null
        // code list counts as an empty one.
        if (_conditions == null) {
            val lstCodes = manager.selectedCodes
            _conditions = labelsByApplicability(SearchCondition.toConditions(lstCodes ?: emptyList()), true)
        }
        // Any exception while reading the saved keyword or writing it is caught. A broken saved
        // condition then costs only the keyword, and the category criteria below are still
        // written.
        try {
            var keyword: String? = tmpKeyword
            // An empty tmpKeyword falls back to the memo of the saved condition.
            if (TextUtils.isEmpty(keyword)) {
                val conditionJson =
                    ConditionJsonParser.buildCurrentSearchJson(context)
                val valObj = ConditionJsonParser.parseConditionsObject(conditionJson)
                keyword = valObj.memo
            }
            putKeyword(
                keyword, map, ApiType.findByCode(
                    articleKind
                ), strCriteria?.isKeywordBuildingName
            )
        } catch (ex: Exception) {
            // 例外時はキーワードを設定しない
        }
        // forceRequest decides the new-house group lists and whether used houses get rl_und_flg.
        putCategoryCriteria(
            articleKind,
            strCriteria,
            _conditions,
            map,
            forceRequest
        )
    }

    /**
     * 条件(詳細条件、こだわり条件)のパラメータを設定
     *
     * @param articleKind   カテゴリー
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putCategoryCriteria(
        articleKind: String?,
        otherCriteria: OtherCriteria?,
        lstConditions: List<String>?,
        params: MutableMap<String, String>,
        forceRequest: Boolean = false
    ) {
        // カテゴリーごとでパラメータを設定
        val articleKindEnum = EstateType.findByCode(articleKind)
        // Each article kind has its own writer, and every writer needs a non-null otherCriteria
        // because of the !!. A kind outside this chain writes no criteria, but the override, query
        // and merge steps below still run.
        if (articleKindEnum === EstateType.NEW_APARTMENT) {
            putNewApartmentCriteria(otherCriteria!!, lstConditions, params)
        } else if (articleKindEnum === EstateType.USED_APARTMENT) {
            putUsedApartmentCriteria(otherCriteria!!, lstConditions, params)
        } else if (articleKindEnum === EstateType.NEW_HOUSE) {
            putNewHouseCriteria(
                otherCriteria!!,
                lstConditions,
                params,
                forceRequest
            )
        } else if (articleKindEnum === EstateType.USED_HOUSE) {
            putUsedHouseCriteria(
                otherCriteria!!,
                lstConditions,
                params,
                forceRequest
            )
        } else if (articleKindEnum === EstateType.LAND || articleKindEnum === EstateType.LAND_SELL) {
            // LAND and LAND_SELL share one writer.
            putLandCriteria(otherCriteria!!, lstConditions, params)
        } else if (articleKindEnum === EstateType.RENTAL) {
            putRentalCriteria(otherCriteria!!, lstConditions, params)
        }
        // paramsのoverride
        if (!AppConfig.isRelease) {
            if (!ConditionJsonParser.isNullOrEmptyMap(DebugFragment.overrideMap)) {
                val map = DebugFragment.overrideMap!!
                params.putAll(map)
            }
        }
        // クエリ指定
        if (articleKindEnum !== EstateType.NEW_APARTMENT) {
            if (otherCriteria != null && !ConditionJsonParser.isNullOrEmptyList(otherCriteria.query)) {
                // Criteria query terms go first and any existing query text follows. Query
                // ["a","b"] with an existing query "c" gives "a b c". In putAllParams the keyword
                // was written earlier, so it ends up last.
                val queryList: MutableList<String?> = ArrayList(otherCriteria.query!!)
                if (params.containsKey("query")) {
                    queryList.add(params["query"])
                }
                val strQuery = TextUtils.join(" ", queryList)
                params["query"] = strQuery
            }
        }
        // The merge runs last, after overrides and query terms, so anything it writes replaces
        // what came before.
        SearchConditionUtil.mergeOtherCriteria(otherCriteria, params)
    }

    /**
     * 中古一戸建(オプション)を追加
     *
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putUsedHouseCriteria(
        otherCriteria: OtherCriteria,
        lstConditions: List<String>?,
        params: MutableMap<String, String>,
        forceRequest: Boolean
    ) {
        // Every field read with !! here must be non-null, or the method throws
        // NullPointerException before it finishes.
        ConditionJsonParser.putNonBlankValue(params, "p_from", otherCriteria.pFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "p_to", otherCriteria.pTo!!, "0")
        // info_open is written directly only when it is non-empty and not "99"; the
        // putNonBlankValue call below is then made with the same key and value.
        if (!TextUtils.isEmpty(otherCriteria.infoOpen) && otherCriteria.infoOpen != "99") {
            params["info_open"] = otherCriteria.infoOpen ?: ""
        }
        ConditionJsonParser.putNonBlankValue(params, "info_open", otherCriteria.infoOpen!!, "99")
        ConditionJsonParser.putNonBlankValue(params, "ba_from", otherCriteria.baFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "ba_to", otherCriteria.baTo!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "la_from", otherCriteria.laFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "la_to", otherCriteria.laTo!!, "0")
        // rl must be non-null. A non-empty list is sent space-joined as rl_dtl, so ["1","3"] gives
        // "1 3".
        if (otherCriteria.rl!!.size > 0) {
            val rl = TextUtils.join(" ", otherCriteria.rl!!)
            params["rl_dtl"] = rl
        }
        // Forced requests set rl_und_flg to "0". Otherwise this writer does not touch the key.
        if (forceRequest) {
            params["rl_und_flg"] = "0"
        }
        if (!TextUtils.isEmpty(otherCriteria.age) && otherCriteria.age != "99") {
            params["age"] = otherCriteria.age ?: ""
        }
        ConditionJsonParser.putNonBlankValue(params, "age", otherCriteria.age!!, "99")
        // The walking time goes to min_all_time when isMinAllFlg is set and to min_st_time
        // otherwise. An empty value or "99" sends neither key.
        if (!TextUtils.isEmpty(otherCriteria.minStTime) && otherCriteria.minStTime != "99") {
            if (otherCriteria.isMinAllFlg) {
                params["min_all_time"] = otherCriteria.minStTime ?: ""
            } else {
                params["min_st_time"] = otherCriteria.minStTime ?: ""
            }
        }
        // srf is set to "10" when isSrf10Flg is set.
        if (otherCriteria.isSrf10Flg) {
            params["srf"] = "10"
        }

        // こだわり条件パラメータの追加
        if (lstConditions != null && lstConditions.isNotEmpty()) {
            // The conditions are sent space-joined as po, replacing any earlier po.
            val strConds = TextUtils.join(" ", lstConditions)
            params["po"] = strConds
        }
        ConditionJsonParser.putNonBlankValue(params, "rent_flg", otherCriteria.rentFlg!!, "99")
    }

    /**
     * 中古マンション(オプション)を追加
     *
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putUsedApartmentCriteria(
        otherCriteria: OtherCriteria,
        lstConditions: List<String>?,
        params: MutableMap<String, String>
    ) {
        ConditionJsonParser.putNonBlankValue(params, "p_from", otherCriteria.pFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "p_to", otherCriteria.pTo!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "info_open", otherCriteria.infoOpen!!, "99")
        // Used apartments use the ma range instead of ba and la, and have no rl_und_flg or
        // forceRequest handling.
        ConditionJsonParser.putNonBlankValue(params, "ma_from", otherCriteria.maFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "ma_to", otherCriteria.maTo!!, "0")
        if (otherCriteria.rl!!.size > 0) {
            val rl = TextUtils.join(" ", otherCriteria.rl!!)
            params["rl_dtl"] = rl
        }
        ConditionJsonParser.putNonBlankValue(params, "age", otherCriteria.age!!, "99")
        if (!TextUtils.isEmpty(otherCriteria.minStTime) && otherCriteria.minStTime != "99") {
            if (otherCriteria.isMinAllFlg) {
                params["min_all_time"] = otherCriteria.minStTime ?: ""
            } else {
                params["min_st_time"] = otherCriteria.minStTime ?: ""
            }
        }
        if (otherCriteria.isSrf10Flg) {
            params["srf"] = "10"
        }

        // こだわり条件パラメータの追加
        if (lstConditions != null && lstConditions.isNotEmpty()) {
            val strConds = TextUtils.join(" ", lstConditions)
            params["po"] = strConds
        }
        ConditionJsonParser.putNonBlankValue(params, "rent_flg", otherCriteria.rentFlg!!, "99")
    }

    /**
     * 新築戸建(オプション)を追加
     *
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putNewHouseCriteria(
        otherCriteria: OtherCriteria, lstConditions: List<String>?,
        params: MutableMap<String, String>, forceRequest: Boolean
    ) {
        // Price is written only when at least one bound is non-empty and not "0"; in that case
        // both bounds go through putNonBlankValue.
        if (!TextUtils.isEmpty(otherCriteria.pFrom) && otherCriteria.pFrom != "0"
            || !TextUtils.isEmpty(otherCriteria.pTo) && otherCriteria.pTo != "0"
        ) {
            ConditionJsonParser.putNonBlankValue(params, "p_from", otherCriteria.pFrom!!, "0")
            ConditionJsonParser.putNonBlankValue(params, "p_to", otherCriteria.pTo!!, "0")
        }
        // p_und_flg is always written: "0 1 2" when isPUndFlg is set, "0" otherwise.
        if (otherCriteria.isPUndFlg) {
            params["p_und_flg"] = "0 1 2"
        } else {
            params["p_und_flg"] = "0"
        }
        // rl_und_flg is always written for new houses: "0 1" when isRlUndFlg is set, "0"
        // otherwise.
        if (otherCriteria.isRlUndFlg) {
            params["rl_und_flg"] = "0 1"
        } else {
            params["rl_und_flg"] = "0"
        }
        if (otherCriteria.isSrf10Flg) {
            params["srf"] = "10"
        }
        // グループID
        if (forceRequest) {
            // Forced requests use the SPECIAL lists. forceRequest true with isGroupWithCond false
            // gives group "31 33 37"; both false gives "31 33".
            if (otherCriteria.isGroupWithCond) {
                params["group"] = GROUP_WITH_COND_SPECIAL
            } else {
                params["group"] = GROUP_NEW_HOUSE_SPECIAL
            }
        } else {
            if (otherCriteria.isGroupWithCond) {
                params["group"] = GROUP_WITH_COND
            } else {
                params["group"] = GROUP_DEFAULT
            }
        }

        ConditionJsonParser.putNonBlankValue(params, "info_open", otherCriteria.infoOpen!!, "99")
        ConditionJsonParser.putNonBlankValue(params, "ba_from", otherCriteria.baFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "ba_to", otherCriteria.baTo!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "la_from", otherCriteria.laFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "la_to", otherCriteria.laTo!!, "0")
        if (otherCriteria.rl!!.size > 0) {
            val rl = TextUtils.join(" ", otherCriteria.rl!!)
            params["rl_dtl"] = rl
        }
        if (!TextUtils.isEmpty(otherCriteria.minStTime) && otherCriteria.minStTime != "99") {
            if (otherCriteria.isMinAllFlg) {
                params["min_all_time"] = otherCriteria.minStTime ?: ""
            } else {
                params["min_st_time"] = otherCriteria.minStTime ?: ""
            }
        }
        // こだわり条件パラメータの追加
        if (lstConditions != null && lstConditions.isNotEmpty()) {
            val strConds = TextUtils.join(" ", lstConditions)
            params["po"] = strConds
        }
    }

    /**
     * 新築マンション(オプション)を追加
     *
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putNewApartmentCriteria(
        otherCriteria: OtherCriteria,
        lstConditions: List<String>?,
        params: MutableMap<String, String>
    ) {
        ConditionJsonParser.putNonBlankValue(params, "p_from", otherCriteria.pFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "p_to", otherCriteria.pTo!!, "0")
        // New apartments use "1" rather than "0 1 2" for a set isPUndFlg.
        if (otherCriteria.isPUndFlg) {
            params["p_und_flg"] = "1"
        } else {
            params["p_und_flg"] = "0"
        }
        ConditionJsonParser.putNonBlankValue(params, "mip", otherCriteria.mip!!, "99")
        ConditionJsonParser.putNonBlankValue(params, "ma_from", otherCriteria.maFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "ma_to", otherCriteria.maTo!!, "0")

        // 間取
        if (otherCriteria.rl!!.size > 0) {
            // The layout list is copied so that otherCriteria.rl is not changed. A "5" in it adds
            // "6" at the end, so ["2","5"] gives rl "2 5 6". New apartments use the key rl, not
            // rl_dtl.
            val rlList: MutableList<String> = ArrayList(otherCriteria.rl!!)
            if (rlList.contains("5")) rlList.add("6")
            val rl = TextUtils.join(" ", rlList)
            params["rl"] = rl
        }
        // New apartments send the walking time as min and add bus_inc=1 when isMinAllFlg is set.
        // getConditionKeys maps these keys back.
        if (!TextUtils.isEmpty(otherCriteria.minStTime) && otherCriteria.minStTime != "99") {
            if (otherCriteria.isMinAllFlg) {
                params["min"] = otherCriteria.minStTime ?: ""
                params["bus_inc"] = "1"
            } else {
                params["min"] = otherCriteria.minStTime ?: ""
            }
        }
        // こだわり条件パラメータの追加
        if (lstConditions != null && lstConditions.isNotEmpty()) {
            val strConds = TextUtils.join(" ", lstConditions)
            params["po"] = strConds
        }
        if (otherCriteria.isFid) { //「継続キャンペーンの新築マンションを含める」
            params["cont_camp_flg"] = "1"
        }
    }

    /**
     * 土地系(オプション)を追加
     *
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putLandCriteria(
        otherCriteria: OtherCriteria,
        lstConditions: List<String>?,
        params: MutableMap<String, String>
    ) {
        ConditionJsonParser.putNonBlankValue(params, "p_from", otherCriteria.pFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "p_to", otherCriteria.pTo!!, "0")
        if (otherCriteria.isPUndFlg) {
            params["p_und_flg"] = "0 1 2"
        } else {
            params["p_und_flg"] = "0"
        }

        // グループID
        if (otherCriteria.isGroupWithCond) {
            // A set isGroupWithCond picks GROUP_LAND_COND.
            params["group"] = GROUP_LAND_COND
        } else {
            params["group"] = GROUP_LAND
        }
        ConditionJsonParser.putNonBlankValue(params, "info_open", otherCriteria.infoOpen!!, "99")
        ConditionJsonParser.putNonBlankValue(params, "la_from", otherCriteria.laFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "la_to", otherCriteria.laTo!!, "0")
        if (!TextUtils.isEmpty(otherCriteria.minStTime) && otherCriteria.minStTime != "99") {
            if (otherCriteria.isMinAllFlg) {
                params["min_all_time"] = otherCriteria.minStTime ?: ""
            } else {
                params["min_st_time"] = otherCriteria.minStTime ?: ""
            }
        }
        if (otherCriteria.isSrf10Flg) {
            params["srf"] = "10"
        }
        // こだわり条件パラメータの追加
        if (lstConditions != null && lstConditions.isNotEmpty()) {
            val strConds = TextUtils.join(" ", lstConditions)
            params["po"] = strConds
        }
    }

    /**
     * 賃貸(オプション)を追加
     *
     * @param otherCriteria 詳細条件
     * @param lstConditions こだわり条件
     * @param params        マップ
     */
    private fun putRentalCriteria(
        otherCriteria: OtherCriteria,
        lstConditions: List<String>?,
        params: MutableMap<String, String>
    ) {
        // The rent range is written only when at least one bound is non-empty and not "0".
        if (!TextUtils.isEmpty(otherCriteria.rentFrom) && otherCriteria.rentFrom != "0"
            || !TextUtils.isEmpty(otherCriteria.rentTo) && otherCriteria.rentTo != "0"
        ) {
            ConditionJsonParser.putNonBlankValue(params, "rent_from", otherCriteria.rentFrom!!, "0")
            ConditionJsonParser.putNonBlankValue(params, "rent_to", otherCriteria.rentTo!!, "0")
        }
        // mc_flg is always written, as "1" or "0". no_sd_flg and no_km_flg below are written only
        // when set.
        if (otherCriteria.isMcFlg) {
            params["mc_flg"] = "1"
        } else {
            params["mc_flg"] = "0"
        }
        if (otherCriteria.isNoSdFlg) {
            params["no_sd_flg"] = "1"
        }
        if (otherCriteria.isNoKmFlg) {
            params["no_km_flg"] = "1"
        }
        ConditionJsonParser.putNonBlankValue(params, "info_open", otherCriteria.infoOpen!!, "99")
        // kind must be non-null. A non-empty list is sent space-joined.
        if (otherCriteria.kind!!.size > 0) {
            val kind = TextUtils.join(" ", otherCriteria.kind!!)
            params["kind"] = kind
        }
        ConditionJsonParser.putNonBlankValue(params, "ma_from", otherCriteria.maFrom!!, "0")
        ConditionJsonParser.putNonBlankValue(params, "ma_to", otherCriteria.maTo!!, "0")
        if (otherCriteria.rl!!.size > 0) {
            val rl = TextUtils.join(" ", otherCriteria.rl!!)
            params["rl_dtl"] = rl
        }
        ConditionJsonParser.putNonBlankValue(params, "age", otherCriteria.age!!, "99")
        if (!TextUtils.isEmpty(otherCriteria.minStTime) && otherCriteria.minStTime != "99") {
            if (otherCriteria.isMinAllFlg) {
                params["min_all_time"] = otherCriteria.minStTime ?: ""
            } else {
                params["min_st_time"] = otherCriteria.minStTime ?: ""
            }
        }

        // co/pv/in は cc として送信する
        val lstCampaign: MutableList<String> = ArrayList()

        // こだわり条件パラメータの追加
        if (lstConditions != null && lstConditions.isNotEmpty()) {
            // Working on a copy keeps the caller's list unchanged. The first co, pv and in are
            // moved out of po into the campaign list, so ["co","x","in"] gives po "x" and campaign
            // ["co","in"].
            val lstConditionsTemp: MutableList<String> = ArrayList(lstConditions)
            if (lstConditionsTemp.contains("co")) {
                lstConditionsTemp.remove("co")
                lstCampaign.add("co")
            }
            if (lstConditionsTemp.contains("pv")) {
                lstConditionsTemp.remove("pv")
                lstCampaign.add("pv")
            }
            if (lstConditionsTemp.contains("in")) {
                lstConditionsTemp.remove("in")
                lstCampaign.add("in")
            }
            // If only campaign codes were chosen, po is not written at all.
            if (!lstConditionsTemp.isEmpty()) {
                val strPo = TextUtils.join(" ", lstConditionsTemp)
                params["po"] = strPo
            }
        }
        // A non-empty otherCriteria.cc is sent as cc, and the collected campaign codes are then
        // dropped. Otherwise the campaign codes alone form cc.
        if (!otherCriteria.cc.isNullOrEmpty() || lstCampaign.isNotEmpty()) {
            val strCond = TextUtils.join(
                " ",
                if (!otherCriteria.cc.isNullOrEmpty()) otherCriteria.cc ?: lstCampaign else lstCampaign
            )
            params["cc"] = strCond
        }

        // 構造種別
        if (!otherCriteria.structureType.isNullOrEmpty()) {
            // Structure types are sent space-joined only when the list is non-empty.
            val type = TextUtils.join(" ", otherCriteria.structureType!!)
            params["structure_type"] = type
        }
    }

    /**
     * 大字コードパラメータを設定
     *
     * @param lstOazaValObject 大字コード
     * @param params           マップ
     */
    private fun putOazaParam(
        lstOazaValObject: List<OazaValueObject>?,
        params: MutableMap<String, String>?
    ) {
        val map = params ?: HashMap()
        // A null or empty oaza list leaves oaza unset.
        val listOazaStr = joinOazaNames(lstOazaValObject) ?: return
        map["oaza"] = listOazaStr
    }

    /**
     * 市区町村コードをスペース区切りのリストに設定
     *
     * @param lstCities 市区町村コード
     * @return スペース区切りのリスト
     */
    fun joinCityCodes(lstCities: List<Cities>?): String? {
        // A null or empty list gives null, so putCityCodes writes no geo.
        if (lstCities != null && !lstCities.isEmpty()) {
            val lstCities2: MutableList<Cities> = ArrayList()
            for (cities in lstCities) {
                // Entries with a null code are skipped before joining, so codes 13101, null and
                // 13102 give "13101 13102".
                if (cities.code != null) {
                    lstCities2.add(cities)
                }
            }
            return TextUtils.join(
                " ",
                lstCities2.map { cities: Cities -> cities.code })
        }
        return null
    }

    /**
     * 通勤時間の設定
     * @param valObj SearchCondition
     * @param params マップ
     */
    private fun putStationComments(
        valObj: SearchCondition,
        params: MutableMap<String, String>?
    ) {
        var _params = params
        if (_params == null) _params = HashMap()
        // All three commute keys are written, each null field as an empty value, and they replace
        // any earlier values.
        _params["st_cmt"] = (valObj.commutingTime.stCmt ?: "")
        _params["cmt_from"] = (valObj.commutingTime.cmtFrom ?: "")
        _params["cmt_to"] = (valObj.commutingTime.cmtTo ?: "")
    }

    /**
     * Add all parameters to query param map
     *
     * @param valueObject     SearchCondition
     * @param articleKind     articleKind
     * @param otherCriteria   otherCriteria
     * @param lstConditions   lstConditions
     * @param map             map
     * @param forceRequest    forceRequest
     * @param keywordBuilding keywordBuilding
     */
    fun putAllParams(
        valueObject: SearchCondition,
        articleKind: String?,
        otherCriteria: OtherCriteria,
        lstConditions: List<String>,
        map: MutableMap<String, String>,
        forceRequest: Boolean,
        keywordBuilding: Boolean
    ) {
        // 1. 物件種別
        putBuildingKindParams(valueObject, map, forceRequest, keywordBuilding)
        // 2. 物件カテゴリー
        putCategoryCriteria(articleKind, otherCriteria, lstConditions, map, keywordBuilding)
    }

    /**
     * パラメータURLを作成
     *
     * @param param マップ
     * @return url
     */
    fun buildUrlWithParams(param: Map<String, String>): String {
        // Without a url entry there is no base to build on, and the method returns at once.
        if (!param.containsKey("url")) {
            return ""
        }
        // Every other entry is appended as an encoded query parameter in the map's iteration
        // order, so bk "2 3" becomes bk=2%203. Query parameters already in the base url are kept
        // ahead of the new ones.
        var baseUri = Uri.parse(param["url"])
        for ((key, value) in param) {
            if ("url" != key) {
                baseUri = baseUri.buildUpon().appendQueryParameter(key, value).build()
            }
        }
        return baseUri.toString()
    }

    /**
     * append api url and parameters
     * @param context context
     * @param queryParams queryParams
     * @param apiKind apiKind
     * @param data data
     */
    fun putApiUrlParams(
        context: Context?,
        queryParams: MutableMap<String, String>,
        apiKind: ApiType,
        data: String
    ) {
        // Without a context nothing is written, because the rental branches read the user number
        // through it.
        if (context == null) return
        // Each API kind writes its resolved endpoint url and appId for buildUrlWithParams. Kinds
        // not listed fall back to the buy endpoint, as USED_API does.
        when (apiKind) {
            ApiType.USED_API -> {
                val usedEndpoint =
                    ApiUrls.BUY_BUILD_API_URL.resolve()
                queryParams["url"] = usedEndpoint.url
                queryParams["appid"] = usedEndpoint.appId
                queryParams["data"] = data
            }
            ApiType.NEW_API -> {
                val newEndpoint =
                    ApiUrls.NEW_BUILD_API_URL.resolve()
                queryParams["url"] = newEndpoint.url
                queryParams["appid"] = newEndpoint.appId
                queryParams["layout"] = "json"
                // NEW_API maps the data levels std and smpl to smr, passes other values through,
                // and asks for the JSON layout.
                if (data == "std") {
                    queryParams["data"] = "smr"
                } else if (data == "smpl") {
                    queryParams["data"] = "smr"
                } else {
                    queryParams["data"] = data
                }
            }
            ApiType.RENTAL_API -> {
                val rentPropertyEndpoint =
                    ApiUrls.RENT_PROPERTY_API_URL.resolve()
                queryParams["url"] = rentPropertyEndpoint.url
                queryParams["appid"] = rentPropertyEndpoint.appId
                queryParams["data"] = data
                // Rental search adds the grouping flag, the property count from
                // AppConfig.priceStepText and the stored user number.
                queryParams["structure_grp_flg"] = "true"
                queryParams["prop_cnt"] = AppConfig.priceStepText
                queryParams["user_num"] = AppPrefs.getUserNum(context)
            }
            ApiType.RENTAL_DETAILS_API -> {
                val rentAdsEndpoint =
                    ApiUrls.RENT_ADS_API_URL.resolve()
                queryParams["url"] = rentAdsEndpoint.url
                queryParams["appid"] = rentAdsEndpoint.appId
                // Rental details send no data value, only url, appId and user number.
                queryParams["user_num"] = AppPrefs.getUserNum(context)
            }
            else -> {
                val defaultBuyEndpoint =
                    ApiUrls.BUY_BUILD_API_URL.resolve()
                queryParams["url"] = defaultBuyEndpoint.url
                queryParams["appid"] = defaultBuyEndpoint.appId
                queryParams["data"] = data
            }
        }
        // .src is added for every API kind.
        queryParams[".src"] = "rest_app_android"
    }

    /**
     * append count api url and parameters
     * @param queryParams queryParams
     * @param apiKind count api
     * @param type type
     */
    fun putCountApiParams(
        queryParams: MutableMap<String, String>,
        apiKind: ApiType,
        type: String
    ) {
        when (apiKind) {
            ApiType.NEW_API -> {
                val countNewApiUrl =
                    ApiUrls.NEW_COUNT_BUILD_API_URL.resolve()
                queryParams["url"] = countNewApiUrl.url
                queryParams["appid"] = countNewApiUrl.appId
                queryParams["layout"] = "json"
                // NEW_API counts turn bk and custom into type pf and po into "po oq"; other types
                // pass through unchanged.
                when (type) {
                    "bk" -> queryParams["type"] = "pf"
                    "custom" -> queryParams["type"] = "pf"
                    "po" -> queryParams["type"] = "po oq"
                    else -> queryParams["type"] = type
                }
            }
            // The two rental count kinds share one branch and differ only in url, which here comes
            // from toString() of the ApiUrls entry rather than from resolve().
            ApiType.RENTAL_API, ApiType.RENTAL_STATS_API -> {
                when (apiKind) {
                    ApiType.RENTAL_API -> {
                        queryParams["url"] = ApiUrls.RENT_COUNT_PROPERTY_API_URL.toString()
                    }
                    ApiType.RENTAL_STATS_API -> {
                        queryParams["url"] = ApiUrls.RENT_COUNT_PROPERTY_STATS_API_URL.toString()
                    }
                    else -> {
                    }
                }
                queryParams["appid"] = "YOUR_APP_ID"
                // Rental counts turn custom into bk, and geo also adds geo_limit=0.
                if (type == "custom") {
                    queryParams["type"] = "bk"
                } else if (type == "geo") {
                    queryParams["geo_limit"] = "0"
                    queryParams["type"] = type
                } else {
                    queryParams["type"] = type
                }
            }
            ApiType.RENTAL_DETAILS_API -> {
                val rentAdsEndpoint =
                    ApiUrls.RENT_ADS_API_URL.resolve()
                queryParams["url"] = rentAdsEndpoint.url
                queryParams["appid"] = rentAdsEndpoint.appId
                // Rental detail counts ask for zero result rows and send no type.
                queryParams["results"] = "0"
            }
            else -> {
                val countApiUrl =
                    ApiUrls.BUY_COUNT_BUILD_API_URL.resolve()
                queryParams["url"] = countApiUrl.url
                queryParams["appid"] = countApiUrl.appId
                queryParams["type"] = type
                // Buy counts replace po with three type names and add geo_limit=0 for geo.
                if ("po" == type) {
                    queryParams["type"] = "po_buy oq_buy oq"
                }
                if ("geo" == type) {
                    queryParams["geo_limit"] = "0"
                }
            }
        }
        // .src is added for every count kind.
        queryParams[".src"] = "rest_app_android"
    }

    /**
     * put info open date
     *
     * @param apiKind      apiKind
     * @param dateNextMove dateNextMove
     * @param queryParams  queryParams
     */
    fun putInfoOpenDate(
        apiKind: ApiType?,
        dateNextMove: Date?,
        queryParams: MutableMap<String, String>,
        isKeywordSearchMap: Boolean
    ) {
        // NEW_API expresses the filter as a po code. Other kinds send info_open_from as
        // dateNextMove formatted as yyyyMMdd.
        if (apiKind === ApiType.NEW_API) {
            var strPo: String? = "41001"
            // The code differs between keyword-map and other searches.
            if (!isKeywordSearchMap) {
                strPo = "41028"
            }
            // already po available
            val poParamValue = queryParams["po"]
            // A missing or blank po is replaced by the code. Otherwise the code is appended after
            // Symbol.HALF_WIDTH_SPACE, so an existing po "10" on a non-keyword search gets 41028
            // added after it.
            if (poParamValue == null || poParamValue.isBlank()) {
                queryParams["po"] = strPo!!
            } else {
                queryParams["po"] = poParamValue + Symbol.HALF_WIDTH_SPACE.value + strPo
            }
        } else {
            queryParams["info_open_from"] = DateUtils.formatDate(dateNextMove, "yyyyMMdd")
        }
    }

    /**compare cp ID with the default prefix
     * @param cpId cpId
     * @return true/false
     */
    fun isSameCpId(cpId: String): Boolean {
        // Compares the ID with AppConfig.defaultPrefix through StringUtils.isSameString.
        return StringUtils.isSameString(cpId, AppConfig.defaultPrefix)
    }

    /**
     * APPID
     * @return appId
     */
    fun getAppId(): String {
        // Only release builds return the fixed app id literal; other builds return an empty value.
        return if (AppConfig.isRelease) {
            "YOUR_APP_ID"
        } else "";
    }

    /**trim bid and estate id
     * @param kind kind
     * @param xId xId
     * @return id
     */
    fun trimEstateId(kind: String, xId: String): String {
        var strID = xId
        // IDs that are empty or at most 8 characters long are returned unchanged and only logged.
        if (TextUtils.isEmpty(strID) || strID.length <= 8) {
            AnalyticsLogger.logDebug(
                TAG,
                "kind=$kind xId=$xId bId=$strID"
            )
        } else {
            // Longer IDs lose a prefix that depends on the kind. NEW_APARTMENT drops the first
            // character and the last two, RENTAL drops only a leading "r", and any other kind
            // drops the first character. "a123456789" gives "1234567" as NEW_APARTMENT and
            // "123456789" as any other kind.
            strID =
                if (EstateType.findByCode(kind) === EstateType.NEW_APARTMENT) {
                    strID.substring(1, strID.length - 2)
                } else if (EstateType.findByCode(kind) === EstateType.RENTAL) {
                    if (!TextUtils.isEmpty(strID)) {
                        if (strID.startsWith("r")) {
                            strID.substring(1)
                        } else strID
                    } else strID
                } else {
                    strID.substring(1)
                }
        }
        return strID
    }

    /**
     * 詳細条件の項目リストを取得する
     *
     * @param articleKind   articleKind
     * @param otherCriteria otherCriteria
     * @param isMapSearch   isMapSearch
     * @return list
     */
    fun getConditionKeys(
        articleKind: String,
        otherCriteria: OtherCriteria,
        isMapSearch: Boolean = false
    ): List<String> {
        // Runs the normal category writers on a throwaway map and returns its keys, adding some
        // keys under other names so they can be matched against criteria fields.
        val categoryType = EstateType.findByCode(articleKind)
        val params = HashMap<String, String>()
        val strConditions: List<String> = ArrayList()
        // An empty condition list is passed, so the writers add no po, and forceRequest is false.
        putCategoryCriteria(articleKind, otherCriteria, strConditions, params, false)
        // パラメータに間取rlを追加
        if (categoryType === EstateType.RENTAL
            || categoryType === EstateType.USED_HOUSE
            || categoryType === EstateType.USED_APARTMENT
            || categoryType === EstateType.NEW_HOUSE
        ) {
            // For these four kinds rl_dtl is also reported as rl, and the original key stays.
            if (params.containsKey("rl_dtl")) {
                params["rl"] = (params["rl_dtl"] ?: "")
            }
        }
        // New apartments report min as min_st_time and bus_inc=1 as min_all_flg. Other kinds
        // report min_all_time the same way; a plain min_st_time is already in the map.
        if (categoryType === EstateType.NEW_APARTMENT) {
            if (params.containsKey("min")) {
                params["min_st_time"] = (params["min"] ?: "")
                if (params.containsKey("bus_inc") && StringUtils.isSameString(
                        params["bus_inc"],
                        "1"
                    )
                ) {
                    params["min_all_flg"] = "true"
                }
            }
        } else {
            if (params.containsKey("min_all_time")) {
                params["min_st_time"] = (params["min_all_time"] ?: "")
                params["min_all_flg"] = "true"
            }
        }
        // group_with_cond is listed for land kinds, and for new houses outside map search, whether
        // or not group was written.
        val hasBukkenJyouHou =
            categoryType === EstateType.NEW_HOUSE && !isMapSearch
                    || categoryType === EstateType.LAND
                    || categoryType === EstateType.LAND_SELL
        if (hasBukkenJyouHou) {
            params["group_with_cond"] = "true"
        }
        val hasSrf = categoryType === EstateType.NEW_HOUSE
                || categoryType === EstateType.LAND
                || categoryType === EstateType.LAND_SELL
                || categoryType === EstateType.USED_HOUSE
                || categoryType === EstateType.USED_APARTMENT
        // srf10_flg is listed only when srf was written and the kind is one of these five.
        if (hasSrf) {
            if (params.containsKey("srf")) {
                params["srf10_flg"] = "true"
            }
        }

        // Only the keys are returned, in HashMap iteration order, which is unspecified.
        return ArrayList(params.keys)
    }

}
