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
     * order is 0-based and is logged 1-based. If the item, name, subtitle or summary2 is null, the
     * click is still logged but no screen opens.
     */
    override fun onItemClick(item: PropertyItem?, order: Int) {
        ViewLogBuilder.sendDetailLog(context, "oth_room", "detail", (order + 1).toString())
        FragmentNavigator.replaceFragment(fragment.topActivity, EstateDetailFragment4.newInstance(item?.name
            ?: return, item?.subtitle ?: return, EstateCategory.RENTAL.type, item?.summary2 ?: return),
            null, false)
    }
}
