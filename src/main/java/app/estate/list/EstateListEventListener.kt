package app.estate.list

import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem

/**
 * Tracking and UI events raised by the estate list. Every method takes the screen the event came
 * from.
 */
interface EstateListEventListener {
    fun onPageScreenViewTracking(screenCode: PageScreen)
    /**
     * This overload adds dispCd to the otherwise identical overload below.
     */
    fun onCustomEventTracking(screenCode: PageScreen, estateType: String?, dispCd: String?, eventTrackingCustomEvent: PropertyItem?, mCallbackMarker: EstateInfoBase?)
    fun onRefresh(screenCode: PageScreen)
    fun onCustomEventTracking(screenCode: PageScreen, addressKind: String?, eventTrackingCustomEvent: PropertyItem?, mCallbackMarker: EstateInfoBase?)
    fun onTabChange(screenCode: PageScreen, estateKind6: String?)
    fun onPageViewDisappearingTracking(screenCode: PageScreen)
    fun onSellerCommentClick(searchKindType: PageScreen?)
    /**
     * In EstateBuyItemAdapter, estateType is "1" when a favorite is added and "2" when one is
     * removed. The category there is always LAND.
     */
    fun onFavoriteChanged(screenCode: PageScreen?, estateType: String?, category: EstateCategory)
    fun onSortChange(screenCode: PageScreen, strFilter: String?)
    fun onPageChange(screenCode: PageScreen)
    fun onFailure(screenCode: PageScreen)
    fun onSelected(fragmentType: PageScreen, position: Int?)
    fun onCountChange(screenCode: PageScreen, mAddressKind: String?, mAllDispCount: String?)
    fun onLoadMore(screenCode: PageScreen)
    fun onMapMarkerClick(screenCode: PageScreen, mCode: String?)
    fun onDetailClick(screenCode: PageScreen, detailType: String?)
    fun onShareClick(screenCode: PageScreen, estateType: String?, shareType: String?)
    fun onEvent(screenCode: PageScreen, estateType: String?, shareType: String?, sendButtonCode: String?)
    fun onBrokerCommentClick(searchKindType: PageScreen?)
    fun onScrollListener(screenCode: PageScreen)
    fun onEstateItemClick(screenCode: PageScreen, item: PropertyItem?, info: EstateInfoBase?)
    fun onCommentLayoutClick(screenCode: PageScreen, item: PropertyItem?)
    fun onClickRetry(screenCode: PageScreen)
}
