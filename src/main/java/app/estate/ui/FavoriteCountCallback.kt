/*
 * Fills in a bookmark row's summary once the request behind this ConditionListener succeeds. A
 * missing body or a parse error leaves the list empty, so nothing changes. A non-empty result
 * marks the item visible and stores values from the first summary. If that summary has items, the
 * image is hidden and the text shown. A failure leaves every view untouched.
 */
package app.estate.ui

import android.view.View
import android.widget.TextView
import app.alert.json.RentalParser
import app.listing.ConditionListener
import app.listing2.OrderDraft
import com.facebook.drawee.view.SimpleDraweeView
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import org.json.JSONException
import org.json.JSONObject

internal class FavoriteCountCallback(
    private val propertyItem: PropertyItem,
    private val imageView: SimpleDraweeView,
    private val textView: TextView
) : ConditionListener {

    override fun onFailure(result: OkHttpCommonManager.Result?) {
    }

    override fun onSuccess(jsonObject: JSONObject?) {
        var list: List<OrderDraft>? = ArrayList()
        try {
            list = RentalParser.parseSummaries(jsonObject ?: throw JSONException("no body"))
        } catch (e: JSONException) {
            // Keeps the empty list when the response can't be parsed
        }

        if (list != null && !list.isEmpty()) {
            propertyItem.isVisible2 = true
            propertyItem.typeText = list[0].items.size.toString()
            propertyItem.typeText = list[0].status

            // If the first summary has no items, the image and text visibility stay as they were.
            if (!list[0].items.isEmpty()) {
                imageView.visibility = View.GONE
                textView.visibility = View.VISIBLE
            }
        }
    }
}
