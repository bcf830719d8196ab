/*
 * Builds the top module for a contract campaign. requestTopModule checks the prefecture and a
 * banner text from SearchConditions. It then fetches properties through requestPayPay and keeps at
 * most two special deals. Because the fetch result is reduced to a plain list, a failed or empty
 * fetch still yields a successful module with no items.
 */
package app.api

import android.content.Context
import app.alert.json.MansionParser
import app.search4.SearchConditions
import app.endpoints.ApiType
import app.estate.ui.PropertyItem
import app.extensions.ResponseWrapper
import app.extensions.asyncDefault
import app.extensions.withDefaultContext
import app.listing2.SearchResultItem
import app.util2.ApiParamBuilder
import app.util2.EstateMapper
import app.util2.toEstateInfo
import jp.co.weltalin.android.realestate.managers.HttpRequester

class NewManContractCampaignService(
    val context: Context,
    val client: HttpRequester,
) {

    suspend fun requestTopModule(
        pf: String?,
    ): Result<TopModule> = withDefaultContext {
        val banner = SearchConditions.textI
        val bannerLabel = SearchConditions.textJ
        // A null prefecture or an empty banner fails the whole module before any request is sent.
        val prefecture = pf ?: return@withDefaultContext ResponseWrapper.failure()

        if (banner.isNullOrEmpty())
            return@withDefaultContext ResponseWrapper.failure()

        // getOrNull().orEmpty() turns a failed fetch into an empty list. Filtering runs before
        // take(2), so from fetched items [plain, deal] one deal is kept.
        val items = asyncDefault { requestPayPay(prefecture) }.await()
            .getOrNull().orEmpty()
            .filter { it.isSpecialDeal }
            .take(2)

        // hasListItem is true only when at least one special deal survived the filter.
        ResponseWrapper.success(
            TopModule(
                banner = banner,
                bannerLabel = bannerLabel,
                items = items,
                hasListItem = items.isNotEmpty()
            )
        )
    }

    private suspend fun requestPayPay(
        pf: String,
    ): Result<List<PropertyItem>> = withDefaultContext {
        val params: MutableMap<String, String> = HashMap()
        ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "smpl")
        params["pf"] = pf
        // n asks the API for two results, the same number the top module can show at most.
        params["n"] = "2"
        params["cont_camp_flg"] = "1"
        params["camp_recommend_flg"] = "1"
        params["recommend_count"] = "2"
        params["recommend_pr_count"] = "1"
        // A missing response returns ResponseWrapper.empty() instead of parsing anything.
        val response = client.request(params)
            ?: return@withDefaultContext ResponseWrapper.empty()

        val searchResultItems: MutableList<SearchResultItem> = ArrayList()
        // Parsed mansions are appended as SearchResultItems, then each one is mapped to a
        // PropertyItem. The raw response is passed along with the list.
        EstateMapper.appendConverted(
            MansionParser.parseMansions(response.json), searchResultItems
        )

        ResponseWrapper.success(
            searchResultItems.map { EstateMapper.toEstateInfo(it) },
            response
        )
    }

    data class TopModule(
        val banner: String,
        val bannerLabel: String,
        val items: List<PropertyItem>,
        val hasListItem: Boolean
    )
}
