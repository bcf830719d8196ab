/*
 * Inflates one contract campaign item layout and fills its image and three text views from a
 * PropertyItem once, in the constructor. Callers then take the filled view through getRootView and
 * add it to a parent themselves.
 */
package jp.co.weltalin.android.realestate.views

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import app.estate.ui.PropertyItem
import jp.co.weltalin.android.realestate.R

/**
 * 成約キャンペーンの案件情報の表示
 */
class ContractCampaignViewHolder(inflater: LayoutInflater, model: PropertyItem) {

    /**
     * Inflated with a null parent, so the view starts detached and is not placed anywhere until a
     * caller adds it.
     */
    private val rootView: View = inflater.inflate(R.layout.top_contract_campaign_item, null)
    private val imageView: SimpleDraweeView
    private val nameText: TextView
    private val priceText: TextView
    private val roomText: TextView

    init {
        imageView = rootView.findViewById(R.id.top_contract_campaign_image)
        nameText = rootView.findViewById(R.id.top_contract_campaign_name_text)
        priceText = rootView.findViewById(R.id.top_contract_campaign_price_text)
        roomText = rootView.findViewById(R.id.top_contract_campaign_room_text)

        // Only the first photo URL is shown, and an empty list passes null to the view.
        imageView.setImageURI(model.photoUrls.firstOrNull())
        nameText.text = model.name
        priceText.text = model.extraText
        roomText.text = model.displayLabelValue
    }

    val getRootView: View
        get() {
            return rootView
        }

}
