package services

import app.endpoints.ApiUrls
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONObject

/**
 * Reads the notices (appInfo.js) and reports to TopActivity how many of them are unread: those
 * whose id is not among the notices stored as read.
 */
class InformationApi(private val activity: TopActivity) : ApiRequest(activity) {

    init {
        showErrorType = ApiRequest.ShowErrorType.NOT_SHOW
    }

    override fun getApiName(): String {
        return InformationApi::class.java.simpleName
    }

    /**
     * A failed request leaves the unread count as it was.
     */
    override fun handleError(result: OkHttpCommonManager.Result?) {
    }

    override fun parseResponse(json: JSONObject?) {
        val notices = json?.optJSONArray("information") ?: return
        val readIds = (activity.applicationContext as IntentManager).realEstateManager?.listingStore?.allDisplayFroms ?: emptyList()
        var unread = 0
        for (i in 0 until notices.length()) {
            val id = notices.optJSONObject(i)?.optString("id") ?: continue
            if (id !in readIds) {
                unread++
            }
        }
        activity.updateUnreadCount(getApiName(), unread)
    }

    fun request() {
        createJsonObjectRequest(mapOf("url" to ApiUrls.APP_INFO_URL.createRequest().buildUrl()))
    }
}
