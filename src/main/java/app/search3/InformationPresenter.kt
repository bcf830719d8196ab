/*
 * Runs one JSON request for the notices and turns each entry of the answer into a PinCardState
 * card. bind must come before load, because the fragment and adapter start null and the outcome is
 * otherwise dropped. parseResponse clears and refills the list given to setPinCards in place and
 * then only notifies the adapter, so new cards appear only if the adapter shows that same list.
 */
package app.search3

import android.text.SpannableStringBuilder
import app.endpoints.ApiUrls
import app.estate.ui.InformationListAdapter
import app.estate.ui.PinCardState
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.ApiRequest
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.views.InformationFragment
import org.json.JSONObject

/**
 * Loads the notices (appInfo.js) into the list of InformationFragment. Each card holds the notice
 * id (title), date (address), heading (price) and text; it is highlighted when the notice id is
 * stored as read. With no notices the fragment shows its empty state.
 */
class InformationPresenter(private val activity: TopActivity) : ApiRequest(activity) {

    private var fragment: InformationFragment? = null
    private var adapter: InformationListAdapter? = null
    private var pinCards: MutableList<PinCardState> = ArrayList()

    init {
        // The base request shows no error of its own; handleError shows the empty state instead.
        showErrorType = ShowErrorType.NOT_SHOW
    }

    fun bind(fragment: InformationFragment, adapter: InformationListAdapter) {
        this.fragment = fragment
        this.adapter = adapter
    }

    fun setPinCards(pinCards: MutableList<PinCardState>) {
        this.pinCards = pinCards
    }

    fun load() {
        createJsonObjectRequest(mapOf("url" to ApiUrls.APP_INFO_URL.createRequest().buildUrl()))
    }

    override fun getApiName(): String = InformationPresenter::class.java.simpleName

    override fun handleError(result: OkHttpCommonManager.Result?) {
        fragment?.showEmptyState()
    }

    override fun parseResponse(json: JSONObject?) {
        val notices = json?.optJSONArray("information")
        val readIds = intentManager.realEstateManager?.listingStore?.allDisplayFroms ?: emptyList()
        // Cleared first, so a repeated load replaces the cards instead of appending.
        pinCards.clear()
        // A null array gives zero passes, so the !! below runs only when notices is non-null.
        for (i in 0 until (notices?.length() ?: 0)) {
            val notice = notices!!.optJSONObject(i) ?: continue
            val card = PinCardState()
            card.title = notice.optString("id")
            card.address = notice.optString("date")
            card.price = notice.optString("title")
            card.spannableText = SpannableStringBuilder(notice.optString("text"))
            card.highlighted = card.title in readIds
            pinCards.add(card)
        }
        // An answer with no usable notices ends like an error: empty state, and the adapter is not
        // notified.
        if (pinCards.isEmpty()) {
            fragment?.showEmptyState()
        } else {
            adapter?.notifyDataSetChanged()
        }
    }
}
