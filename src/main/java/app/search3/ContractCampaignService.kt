/*
 * Fetches a campaign listing for one pf value on a background coroutine and reports it to a
 * ResultListener. requestCampaign cancels any earlier job before it launches a new one, so the job
 * field only ever holds the latest request. fetchCampaign builds the query, calls the synchronous
 * client and parses the reply with MansionParser into a ResponseWrapper.
 */
package app.search3

import android.content.Context
import app.alert.json.MansionParser
import app.endpoints.ApiType
import app.extensions.ResponseWrapper
import app.extensions.asyncDefault
import app.extensions.launchDefault
import app.extensions.withDefaultContext
import app.listing.LoadStatus
import app.listing.ResultListener
import app.listing2.PropertyDetail
import app.util2.ApiParamBuilder
import jp.co.weltalin.android.realestate.managers.SyncApiClientImpl
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive

class ContractCampaignService(private val context: Context) {
    private val searchManager = SyncApiClientImpl(context)
    private var job: Job? = null

    private suspend fun fetchCampaign(pf: String) = withDefaultContext {
        // An empty pf returns a failure wrapper before any parameters are built or any request is
        // sent.
        if (pf.isEmpty()) return@withDefaultContext ResponseWrapper.failure()
        val params = HashMap<String, String>()

        ApiParamBuilder.putApiUrlParams(context, params, ApiType.NEW_API, "dtl")

        params["pf"] = pf
        params["n"] = "10"
        params["cont_camp_flg"] = "1"
        params["camp_recommend_flg"] = "1"
        params["recommend_count"] = "10"
        params["recommend_pr_count"] = "10"

        // A null response becomes an empty wrapper, not a failure.
        val response = searchManager.request(params) ?: return@withDefaultContext ResponseWrapper.empty()
        val parsedEstates = MansionParser.parseMansions(response.json)
        return@withDefaultContext ResponseWrapper.success(parsedEstates, response)
    }

    fun requestCampaign(pf: String, listener: ResultListener<List<PropertyDetail>?>) {
        // Cancels the previous job before the field is overwritten, so an older request cannot be
        // left running untracked.
        cancel()
        job = launchDefault {
            // FAILURE is reported only when the coroutine is already inactive at start.
            if (isActive.not()) {
                listener.onResult(LoadStatus.FAILURE)
                return@launchDefault
            }
            val deferred = asyncDefault { fetchCampaign(pf) }.await()
            // Whatever getOrDefault yields, with an empty list as the fallback, is reported as
            // SUCCESS.
            listener.onResult(LoadStatus.SUCCESS, deferred.getOrDefault(emptyList()))
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }
}
