/*
 * Declares the callbacks a list screen sends to an event logger. Each callback carries the
 * PageScreen it came from, along with the item, id or code involved. The buy-list adapter calls
 * only the seller-comment, broker-comment and favourite-change callbacks, and in those calls the
 * PageScreen may be null.
 */
package app.estate.list

import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem

interface EstateListEventListener {
    fun onPageLoaded(pageScreen: PageScreen?)
    fun onPageError(pageScreen: PageScreen)
    fun onPageSelected(pageScreen: PageScreen, selectedId: Int?)
    fun onRetry(pageScreen: PageScreen)
    fun onDetailRequested(pageScreen: PageScreen?, href: String?)
    fun onItemSelected(pageScreen: PageScreen?, selectedId: String?, item: PropertyItem, subItem: EstateInfoBase?)
    fun onItemDetailShown(pageScreen: PageScreen?, item: PropertyItem)
    fun onPageExit(pageScreen: PageScreen?)
    fun onItemAction(pageScreen: PageScreen, item: PropertyItem, actionItem: EstateInfoBase)
    /**
     * The adapter calls this, or onSellerCommentClick, when the favourite checkbox of an item with
     * a comment is tapped, choosing by the item's commentType. Any other comment type triggers
     * neither.
     */
    fun onBrokerCommentClick(pageScreen: PageScreen?)
    fun onSellerCommentClick(pageScreen: PageScreen?)
    fun onMapRequested(pageScreen: PageScreen, href: String)
    fun onCommentRequested(pageScreen: PageScreen?, code: String?, option: String?, item: PropertyItem, subItem: EstateInfoBase)
    fun onShareRequested(pageScreen: PageScreen?, selectedId: String, value: String?)
    fun onSearchRequested(pageScreen: PageScreen?, selectedId: String?, link: String)
    fun onListShown(pageScreen: PageScreen?)
    fun onLogEvent(pageScreen: PageScreen, selectedId: String, sectionCode: String, actionCode: String)
    fun onTabChanged(pageScreen: PageScreen?, tabCode: String)
    fun onPageShown(pageScreen: PageScreen)
    /**
     * selectedId is "1" when a favorite is added and "2" when one is removed.
     */
    fun onFavoriteChanged(pageScreen: PageScreen?, selectedId: String, category: EstateCategory)
    /**
     * The PageScreen may be null, so implementations must handle a missing screen.
     */
    fun onSortChanged(pageScreen: PageScreen?, sortCode: String)
    fun onPageHidden(pageScreen: PageScreen)
}
