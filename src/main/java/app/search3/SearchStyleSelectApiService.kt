/*
 * Builds the query for a count-type search and sends it through ApiRequest, forwarding errors and
 * raw JSON to the ConditionListener. requestSearch calls buildParams, then
 * createJsonObjectRequest; results return through the handleError and parseResponse overrides.
 */
package app.search3

import android.content.Context
import app.endpoints.ApiType
import app.listing.ConditionListener
import app.util2.ApiParamBuilder
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

class SearchStyleSelectApiService(
    context: Context,
    private var apiKind: ApiType,
    private var prefectureCode: String,
    private var listener: ConditionListener
) : ApiRequest(context) {

    override fun getApiName(): String {
        return SearchStyleSelectApiService::class.java.simpleName
    }

    /**
     * Parameters are layered: count parameters for apiKind with "bk", then group ID and keyword
     * parameters, then the prefecture.
     */
    fun buildParams(): Map<String, String> {
        val params = HashMap<String, String>()
        ApiParamBuilder.putCountApiParams(
            params,
            apiKind,
            "bk"
        )
        ApiParamBuilder.addGroupId(params, context)
        ApiParamBuilder.addKeywordSearchParams(params, context)

        // Only add the prefecture if the code is not empty
        if (StringUtils.Formatter.length(prefectureCode) > 0) {
            params.put("pf", prefectureCode)
        }

        // Runs after the builders, so any "p" or "query" they added never reaches the request.
        params.remove("p")
        params.remove("query")
        return params
    }

    fun requestSearch() {
        val params = buildParams()
        createJsonObjectRequest(params)
    }

    override fun handleError(result: OkHttpCommonManager.Result?) {
        listener.onFailure(result)
    }

    /**
     * JSON is passed through unparsed and may be null.
     */
    override fun parseResponse(json: JSONObject?) {
        listener.onSuccess(json)
    }
}
