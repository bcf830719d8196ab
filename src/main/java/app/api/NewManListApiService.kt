/*
 * Builds paged requests for a listing endpoint of type NEW_API and turns each response into
 * SearchResultItem objects for a ResultCallback3. makePageRequest records the page index and find
 * mode, fills query parameters from the shared IntentManager criteria or from a given id list, and
 * sends them with createJsonObjectRequest. parseResponse later reads the total and the mansions,
 * clearing the kept list only when the recorded page index is 0, so later pages add to it.
 * Failures go to handleError, which passes them to the same listener.
 */
package app.api

import android.content.Context
import android.text.TextUtils
import app.alert.json.MansionParser
import app.alert.json.TransitJsonParser
import app.endpoints.ApiType
import app.listing.ResultCallback3
import app.listing2.PropertyDetail
import app.listing2.SearchResultItem
import app.util2.ApiParamBuilder
import app.util2.EstateMapper
import app.util2.SearchConditionUtil
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

open class NewManListApiService(context: Context, private var listener: ResultCallback3<List<SearchResultItem>>) : ApiRequest(context) {
    private var totalCount = 0
    /**
     * Kept across responses and handed to the listener itself, so each onSuccess sees every page
     * loaded since the last page-0 response.
     */
    private var results: MutableList<SearchResultItem> = mutableListOf()
    /**
     * Zero-based and read by parseResponse, so the value in force when a response arrives is the
     * one from the most recent makePageRequest.
     */
    private var pageIndex = 0
    private var findType = FindType.NORMAL
    private var enabled = true

    enum class FindType(private val pickup: Boolean) {
        NORMAL(false),
        PICKUP(true),
        ID(false)
    }

    override fun getApiName(): String {
        return NewManListApiService::class.java.simpleName
    }

    @Throws(InterruptedException::class, JSONException::class)
    override fun parseResponse(json: JSONObject?) {
        // The total comes from the response, not from the number of items in results, and goes to
        // onSuccess with the list.
        totalCount = TransitJsonParser.parseTotalResults(json, ApiType.NEW_API)
        val mansions: List<PropertyDetail> = MansionParser.parseMansions(json)
        // Page 0 starts a fresh list; a page-0 response followed by a page-1 response leaves both
        // pages' items in results.
        if (pageIndex == 0) results.clear()
        EstateMapper.appendConverted(mansions, results)
        listener.onSuccess(results, totalCount, json)
    }

    fun makePageRequest(pageIndex2: Int, findType: FindType = FindType.NORMAL, newmanIdList: List<String>? = null) {
        pageIndex = pageIndex2
        this.findType = findType
        val params: MutableMap<String, String> = HashMap()
        // Adds the base URL parameters for NEW_API with the "dtl" value before any mode-specific
        // keys.
        ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "dtl")
        params["n"] = "15"

        // The server page number is one-based: pageIndex2 0 sends b = "1", and 2 sends "3".
        params["b"] = (pageIndex + 1).toString()

        when (findType) {

            FindType.NORMAL -> {
                // A JSONException is swallowed, so the request still goes out without the building
                // conditions.
                try {
                    ApiParamBuilder.addBuildingConditions(params, context, true)
                } catch (e: JSONException) {
                }
                ApiParamBuilder.addKeywordSearchParams(params, context)

                // The safe cast gives null when the application context is not an IntentManager;
                // then no theme_flg is added.
                val manager = context?.applicationContext as? IntentManager
                val criteria = manager?.otherCriteria
                val apiCriteria = criteria?.tmpMyConditionArea
                var sort = false
                // theme_flg is sent only when the temporary area criteria contain "tid" and the
                // manager is present.
                if (apiCriteria != null && apiCriteria.containsKey("tid")) {
                    if (manager != null) {
                        //添加themeflag判断参数
                        if (manager.searchMode.isNullOrEmpty()) {
                            params["theme_flg"] = "1"
                        } else {
                            params["theme_flg"] = "2"
                        }
                    }
                }
                if (apiCriteria != null && apiCriteria.containsKey("sort")) sort = true
                //条件中没有sort时使用默认排序
                if (!sort) {
                    // Sort inputs come from the inherited intentManager property, not from the
                    // local manager variable.
                    val isSpecial = StringUtils.parseInt(intentManager?.searchMode)
                    SearchConditionUtil.putSortParam(context, params, intentManager?.articleKind, intentManager?.searchKind, isSpecial)
                }
            }

            FindType.PICKUP -> {
                // With no pickup ids, this mode sends only the base parameters, n = "15" and b.
                val history = intentManager?.pickupIdSearch
                if (history != null) {
                    val recentIdList = intentManager?.pickupIdSearch
                    // Ids are joined with single spaces, so ["a", "b"] becomes "a b".
                    val idString = TextUtils.join(" ", recentIdList!!)
                    params["bid"] = idString
                    val recentKeywords = intentManager?.pickupIdSearch
                    // n is replaced by the number of pickup ids; unlike NORMAL, this mode never
                    // adds theme_flg.
                    params["n"] = recentKeywords?.size.toString()
                    try {
                        ApiParamBuilder.addBuildingConditions(params, context, true)
                    } catch (e: JSONException) {
                    }
                    ApiParamBuilder.addKeywordSearchParams(params, context)

                    val manager = context?.applicationContext as? IntentManager
                    val criteria = manager?.otherCriteria
                    val apiCriteria = criteria?.tmpMyConditionArea

                    var sort = false
                    if (apiCriteria != null && apiCriteria.containsKey("sort")) sort = true
                    //条件中没有sort时使用默认排序
                    if (!sort) {
                        val isSpecial = StringUtils.parseInt(intentManager?.searchMode)
                        SearchConditionUtil.putSortParam(context, params, intentManager?.articleKind, intentManager?.searchKind, isSpecial)
                    }
                }
            }

            FindType.ID -> {
                // A null list leaves n at "15" and sends no bid, with no search conditions added.
                if (newmanIdList != null) {
                    params.put("n", newmanIdList.size.toString())
                    val idString = TextUtils.join(" ", newmanIdList)
                    params.put("bid", idString)
                }
            }
        }

        // The response comes back through parseResponse, or through handleError on failure.
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onError(result)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}
