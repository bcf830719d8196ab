package jp.co.weltalin.android.realestate.views

import android.content.Context
import app.endpoints.EstateCategory
import app.estate.ui.PropertyItem
import app.listing.ItemClickListener
import app.logging2.ViewLogBuilder
import app.util2.FragmentNavigator

/**
 * 他の部屋の項目クリック時にログを送り、その部屋の画面へ遷移する。
 */
internal class OtherRoomClickListener(private val context: Context, private val fragment: RentalDetailFragment) : ItemClickListener<PropertyItem> {

    /**
     * order is 0-based and is logged 1-based. The room opens by its property id (xid and bid) and its
     * building's name, as OrderDraft.build fills them; with no item, the click is logged but no screen opens.
     */
    override fun onItemClick(item: PropertyItem?, order: Int) {
        ViewLogBuilder.sendDetailLog(context, "oth_room", "detail", (order + 1).toString())
        FragmentNavigator.replaceFragment(fragment.topActivity, EstateDetailFragment4.newInstance(item?.propertyId
            ?: return, item?.propertyId ?: return, EstateCategory.RENTAL.type, item?.headline ?: return),
            null, false)
    }
}
