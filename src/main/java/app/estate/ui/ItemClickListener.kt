/*
 * Click handler for one room sub-row built by UsedApartmentAdapter.bindRoomList. That method
 * passes the property, the adapter itself, the row's 1-based position string as roomId, and the
 * room. A click does nothing when the property is in its enabled state. Otherwise it sends one
 * analytics screen log chosen by the property's state, then opens this room's detail through
 * adapter.showRoomDetail, with needsReview as the PR flag.
 */
package app.estate.ui

import android.view.View

import app.endpoints.CommentType

import app.util2.AnalyticsLogger
import app.endpoints.PageScreen

class ItemClickListener(
    private val item: PropertyItem,
    private val adapter: UsedApartmentAdapter,
    private val roomId: String?,
    private val groupItem: RoomDetail
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!item.isEnabledState) {
            var isBulkView = item.isPendingState
            // The closed state is checked before the pending and comment states; its log carries
            // the row position as roomId.
            if( item.isClosedState){
                AnalyticsLogger.sendScreenLog(adapter.activity,
                    PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                    "estlstop",
                    "cost",
                    roomId,
                    null)
            }else{
                // This uses the same branch order as handleItemClick, but the default log here
                // sends the room position instead of fixed values.
                when {
                    isBulkView -> {
                        AnalyticsLogger.sendScreenLog(
                            adapter.activity,
                            PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                            "option",
                            item.priceUnit,
                            "0",
                            null
                        )
                        adapter.logFeaturedAction(item)
                    }
                    item.hasComment() -> {
                        adapter.logCommentPrAction(item)
                        when (item.commentType) {
                            CommentType.BROKER_COMMENT -> AnalyticsLogger.sendScreenLog(
                                adapter.activity,
                                adapter.listKind,
                                "com_pr_brkr",
                                AnalyticsLogger.linkName(),
                                AnalyticsLogger.linkPosition(),
                                null
                            )
                            else -> {
                            }
                        }
                    }
                    else -> {
                        AnalyticsLogger.sendScreenLog(
                            adapter.activity,
                            PageScreen.findBySearchKind(adapter.intentManager.searchKind?.code),
                            "estlist",
                            "cost",
                            roomId,
                            null
                        )
                    }
                }
            }
            // This runs after whichever log was sent, so each click on a non-enabled property
            // opens this row's room, not the property's first room.
            adapter.showRoomDetail(groupItem, item.needsReview())
        }
    }

}
