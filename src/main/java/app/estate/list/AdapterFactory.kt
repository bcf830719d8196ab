/*
 * Picks the renderer for an estate list from the article kind's code in the list configuration. It
 * passes the same fragment, listener, refresh callback, logger and footer view to each adapter.
 * Rental is the only kind that also branches on the display mode and receives the item action
 * listener. A null or unmatched code leaves the result null, so callers must handle a missing
 * renderer.
 */
package app.estate.list

import android.view.View
import app.endpoints.EstateCategory
import app.listing.ListViewListener
import jp.co.weltalin.android.realestate.views.TopChildFragment

object AdapterFactory {

    /**
     * Returns null when articleKind is null, because the safe call then makes the when subject
     * null and only the empty else branch matches. It also returns null for any code outside the
     * five sale categories and rental.
     */
    fun create(fragment: TopChildFragment, configuration: ListConfig, listViewListener: ListViewListener?, executeNotifyDataSetChanged: (() -> Unit)?, logger: EstateListEventListener?, itemActionListener: ItemActionListener?, groupFooterView: View?): EstateListRenderer? {
        val displayMode = configuration.mode
        val articleKind = configuration.articleKind
        var adapter: EstateListRenderer? = null
        when (articleKind?.code) {
            EstateCategory.LAND.type -> adapter = EstateBuyItemAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView)
            EstateCategory.NEW_APARTMENT.type -> adapter = NewApartmentItemAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView)
            EstateCategory.USED_HOUSE.type -> adapter = BuyWithRoomAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView)
            EstateCategory.USED_APARTMENT.type -> adapter = UsedApartmentListAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView)
            EstateCategory.NEW_HOUSE.type -> adapter = BuyEstateListAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, groupFooterView)
            EstateCategory.RENTAL.type -> {
                // This when has no else branch, so it is exhaustive over DisplayMode; CUSTOM
                // reuses the default rental adapter and only MINI selects the compact one.
                adapter = when (displayMode) {
                    ListConfig.DisplayMode.DEFAULT -> RentalListItemAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, itemActionListener, groupFooterView)
                    ListConfig.DisplayMode.MINI -> RentalMiniListAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, itemActionListener, groupFooterView)
                    ListConfig.DisplayMode.CUSTOM -> RentalListItemAdapter(fragment, configuration, listViewListener, executeNotifyDataSetChanged, logger, itemActionListener, groupFooterView)
                }
            }
            else -> {
            }
        }
        return adapter
    }

}
