/*
 * Fetches recommended listings for a prefecture and estate category and parses them into display
 * items. requestRecommendApi first builds the query map with buildRequestParams and sends it
 * through the HttpRequester. It gives up when there is no response, when the network check fails,
 * or when the code falls outside 200 to 299. Only after those checks does parseEstateList parse
 * the body. The parser is chosen from the condition's article kind, not from the estate type used
 * to build the query. Between calls the service keeps only its context and client.
 */
package app.estate.search

import app.util2.AppPrefs
import android.content.Context
import android.text.TextUtils
import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.search4.AppConfig
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.estate.ui.PropertyItem
import app.extensions.ResponseWrapper
import app.extensions.withDefaultContext
import app.listing2.SearchCondition
import app.listing2.SearchResultItem
import app.util2.CipherHelper
import app.util2.EstateMapper
import app.util2.toEstateInfo
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.HttpRequester
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import org.json.JSONObject
import java.util.HashMap

class RecommendService(
    private val context: Context,
    private val client: HttpRequester = SyncApiClientImpl(context),
) {
    /**
     * Response codes from 200 through 299 inclusive count as usable; anything outside gives an
     * empty result.
     */
    private val minCount = 200
    private val maxCount = 299

    /**
     * Runs inside withDefaultContext. A null response, a failed check or an out-of-range code
     * returns ResponseWrapper.empty(). An article kind that parseEstateList does not handle still
     * returns success, but with a null list.
     */
    suspend fun requestRecommendApi(
        condition: SearchCondition,
        params: Map<String, String>,
        estateType: String?,
        prefecture: Prefecture?
    ): Result<List<PropertyItem>?> = withDefaultContext {
        val map = buildRequestParams(params, estateType, prefecture)
        val response = client.request(map) ?: return@withDefaultContext ResponseWrapper.empty()
        // The check runs after the request has already been sent, so it only decides whether the
        // response is used.
        if (!CipherHelper.validatePermissionNetwork(context) || !(minCount <= response.responseCode && response.responseCode <= maxCount)) {
            return@withDefaultContext ResponseWrapper.empty()
        }

        val kind = ApiType.findByCode(condition.articleKind.code)
        val list = parseEstateList(kind, response.json)
        ResponseWrapper.success(list, response)
    }

    private fun buildRequestParams(
        params: Map<String, String>,
        estateType: String?,
        prefecture: Prefecture?
    ): Map<String, String> {
        // Builds a fresh map, so the caller's params are not modified; caller entries win over
        // every default below that is guarded by containsKey.
        val map = HashMap<String, String>()
        if (params.isNotEmpty()) {
            map.putAll(params)
        }

        // pf is written unconditionally, replacing any caller value; a null prefecture sends an
        // empty value.
        val code = prefecture?.code ?: ""
        map["pf"] = code

        // At most one branch runs, chosen by comparing estateType with each category's type; a
        // type matching none of them sends only the caller's params plus pf.
        if (estateType == EstateCategory.RENTAL.type) {
            if (!map.containsKey("data")) map.put("data", "smr")
            if (!map.containsKey("results")) map.put("results", "24")
            if (!map.containsKey("start")) map.put("start", "1")
            if (!map.containsKey("prop_cnt")) map.put("prop_cnt", AppConfig.AppSettings.getPriceStepText())
            if (!map.containsKey("user_num")) map.put("user_num", AppPrefs.getUserNum(context))
            if (!map.containsKey("structure_grp_flg")) map.put("structure_grp_flg", "true")
        } else if (estateType == EstateCategory.NEW_APARTMENT.type) {
            if (!map.containsKey("data")) map.put("data", "dtl")
            if (!map.containsKey("n")) map.put("n", "24")
            if (!map.containsKey("layout")) map.put("layout", "json")
            if (!map.containsKey("b")) map.put("b", "1")
            if (!map.containsKey(".src")) map.put(".src", "rest_app_android")
        } else if (estateType == EstateCategory.USED_APARTMENT.type) {
            if (!map.containsKey("data")) map.put("data", "group")
            if (!map.containsKey("results")) map.put("results", "24")
            if (!map.containsKey("start")) map.put("start", "1")
            if (!map.containsKey("gr_flg")) map.put("gr_flg", "1")
            if (!map.containsKey("ag_flg")) map.put("ag_flg", "1")
            // bk is the type of the category that findByType finds for estateType, or empty if it
            // finds none, and it overwrites any caller value.
            val bk = EstateCategory.findByType(estateType)?.type ?: ""
            map.put("bk", bk)
        } else if (estateType == EstateCategory.NEW_HOUSE.type) {
            if (!map.containsKey("data")) map.put("data", "group")
            if (!map.containsKey("results")) map.put("results", "24")
            if (!map.containsKey("start")) map.put("start", "1")
            if (!map.containsKey("gr_flg")) map.put("gr_flg", "1")
            if (!map.containsKey("ag_flg")) map.put("ag_flg", "1")
            if (!map.containsKey("group")) map.put("group", "31 32 33 34")
            // bk joins the kind words with single spaces, so words a and b give "a b"; like the
            // other bk values, it overwrites any caller value.
            val bk = TextUtils.join(" ", EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND.kindWords)
            map.put("bk", bk)
        } else if (estateType == EstateCategory.USED_HOUSE.type) {
            if (!map.containsKey("data")) map.put("data", "group")
            if (!map.containsKey("results")) map.put("results", "24")
            if (!map.containsKey("start")) map.put("start", "1")
            if (!map.containsKey("gr_flg")) map.put("gr_flg", "1")
            if (!map.containsKey("ag_flg")) map.put("ag_flg", "1")
            val bk = EstateCategory.findByType(estateType)?.type ?: ""
            map.put("bk", bk)
        } else if (estateType == EstateCategory.LAND.type) {
            if (!map.containsKey("data")) map.put("data", "group")
            if (!map.containsKey("results")) map.put("results", "24")
            if (!map.containsKey("start")) map.put("start", "1")
            if (!map.containsKey("gr_flg")) map.put("gr_flg", "1")
            if (!map.containsKey("ag_flg")) map.put("ag_flg", "1")
            if (!map.containsKey("group")) map.put("group", "32 34 35")
            val bk = TextUtils.join(" ", EstateCategory.LAND.kindWords)
            map.put("bk", bk)
        }
        return map
    }

    /**
     * Follows the same branches as toPageItems but returns a bare list, with no total and no
     * new-arrival flag. A null json or kind gives null, and so does any kind other than the three
     * handled.
     */
    private fun parseEstateList(apiKind: ApiType?, json: JSONObject?): List<PropertyItem>? {
        if (json == null) return null
        val kind = apiKind ?: return null
        return when (kind) {
            ApiType.RENTAL_API -> {
                val results = RentalParser.parseSummaries(json)
                val list = ArrayList<PropertyItem>()
                for (summary in results) {
                    val info = summary.build()
                    val tags = info.tags
                    val first = tags.firstOrNull()
                    // Drop the leading tag when it merely repeats the photo URL or subtitle
                    if (first != null && (first == info.imageUrl || first == summary.subtitle)) {
                        // removeAt changes the built item's tags list in place, so the item is
                        // returned with one tag fewer; for example, tags [x, y] where x equals the
                        // subtitle become [y].
                        info.tags.removeAt(0)
                    }
                    list.add(info)
                }
                list
            }
            ApiType.USED_API -> {
                val props = PropertyJsonParser.parseProperties(json)
                val list = ArrayList<PropertyItem>()
                for (item in props) {
                    list.add(EstateMapper.toEstateInfo(item))
                }
                list
            }
            ApiType.NEW_API -> {
                // As in toPageItems, mansions are first converted and appended into temp as
                // SearchResultItems, then each one is mapped to a display item.
                val temp = ArrayList<SearchResultItem>()
                val mansions = MansionParser.parseMansions(json)
                EstateMapper.appendConverted(mansions, temp)
                val list = ArrayList<PropertyItem>()
                for (item in temp) {
                    list.add(EstateMapper.toEstateInfo(item))
                }
                list
            }
            else -> null
        }
    }
}
