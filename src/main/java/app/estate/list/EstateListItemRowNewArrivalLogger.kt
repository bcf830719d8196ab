/*
 * Turns list-screen events from EstateListEventListener into AnalyticsLogger.sendScreenLog calls,
 * each pairing the event with a section code, an action code and a value. Most callbacks log at
 * once on the calling thread. onItemSelected, onItemAction and onCommentRequested instead start a
 * coroutine with launchDefault, read the current list through itemsProvider, work out a flat
 * position for the touched entry, and switch to Dispatchers.Main before logging. If itemsProvider
 * is unset when those three fire, they log nothing.
 */
package app.estate.list

import android.content.Context
import app.endpoints.EstateCategory
import app.endpoints.PageScreen
import app.estate.ui.EstateInfoBase
import app.estate.ui.PropertyItem
import app.extensions.launchDefault
import app.util2.AnalyticsLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EstateListItemRowNewArrivalLogger(
    private val context: Context
) : EstateListEventListener {
    /**
     * Supplies the list that the position lookups search. If the provider or the list it returns
     * is null, the lookup yields -1 and the event is dropped.
     */
    var itemsProvider: (() -> List<PropertyItem>?)? = null

    override fun onPageLoaded(pageScreen: PageScreen?) {
        // AnalyticsLogger.sortCode is read on each call, so the value logged is whatever it holds
        // when the page loads.
        AnalyticsLogger.sendScreenLog(
            context,
            pageScreen,
            "com_pr",
            "add",
            AnalyticsLogger.sortCode
        )
    }

    override fun onPageError(pageScreen: PageScreen) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlist", "img_dtl", "0")
    }

    override fun onPageSelected(pageScreen: PageScreen, selectedId: Int?) {
        // An id of -1 is treated the same as no selection, so both send a null value.
        AnalyticsLogger.sendScreenLog(
            context,
            pageScreen,
            "estlist",
            "hp_link",
            selectedId?.takeIf { it != -1 }?.toString()
        )
    }

    override fun onRetry(pageScreen: PageScreen) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlstop", "img", "0")
    }

    override fun onDetailRequested(pageScreen: PageScreen?, href: String?) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "option", href, "0")
    }

    override fun onItemSelected(
        pageScreen: PageScreen?,
        selectedId: String?,
        item: PropertyItem,
        subItem: EstateInfoBase?
    ) {
        // The list search runs inside the coroutine, and the log call switches to Main at the end.
        // The search matches items with equals, not by reference.
        launchDefault {
            val list = itemsProvider?.invoke()
            val pos = list?.indexOfFirst { it == item } ?: -1
            // An item that is not in the current list produces no log at all.
            if (pos == -1) return@launchDefault
            // With no sub-item, the group's own index is logged. For example, the third group logs
            // "2".
            if (subItem == null) {
                withContext(Dispatchers.Main) {
                    AnalyticsLogger.sendScreenLog(
                        context,
                        pageScreen,
                        "estlist",
                        "cost",
                        pos.toString()
                    )
                }
                return@launchDefault
            }
            // This is -1 if the group has no items list or the sub-item is not in it.
            val subPos = list?.getOrNull(pos)?.items?.indexOfFirst { it == subItem } ?: -1
            // Flat position across groups: published groups count all rooms, others at most two.
            val count = if (pos == 0) {
                // In the first group the offset is the raw subPos, which can be -1. A later group
                // with a missing sub-item falls to the else branch and logs 0.
                subPos
            } else if (pos > 0 && subPos >= 0) {
                (0 until pos).sumOf { idx ->
                    val previous = list?.getOrNull(idx)
                    // Published groups count every item, and other groups count at most two. For
                    // example, with groups [published with 3 items, unpublished with 5 items],
                    // sub-item 1 of group 2 gives 3 + 2 + 1 = 6.
                    if (previous != null && previous.isPublished) previous.items!!.size else previous?.items?.size?.coerceAtMost(2) ?: 0
                } + subPos
            } else {
                0
            }
            // The log call is made back on the main dispatcher after the list is searched.
            withContext(Dispatchers.Main) {
                AnalyticsLogger.sendScreenLog(
                    context,
                    pageScreen,
                    "estlist",
                    "cost",
                    count.toString()
                )
            }
        }
    }

    override fun onItemDetailShown(pageScreen: PageScreen?, item: PropertyItem) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlist", "more", "0")
    }

    override fun onPageExit(pageScreen: PageScreen?) {
        // Uses AnalyticsLogger.rankCode as read at exit time.
        AnalyticsLogger.sendScreenLog(context, pageScreen, "com_pr_brkr", "add", AnalyticsLogger.rankCode)
    }

    override fun onItemAction(
        pageScreen: PageScreen,
        item: PropertyItem,
        actionItem: EstateInfoBase
    ) {
        // Uses the same flat-position rule as onItemSelected but has no null sub-item branch,
        // because actionItem is required. It logs under "artimg".
        launchDefault {
            val list = itemsProvider?.invoke()
            val pos = list?.indexOfFirst { it == item } ?: -1
            if (pos == -1) return@launchDefault
            val subPos = list?.getOrNull(pos)?.items?.indexOfFirst { it == actionItem } ?: -1
            val count = if (pos == 0) {
                subPos
            } else if (pos > 0 && subPos >= 0) {
                (0 until pos).sumOf { idx ->
                    val previous = list?.getOrNull(idx)
                    if (previous != null && previous.isPublished) previous.items!!.size else previous?.items?.size?.coerceAtMost(2) ?: 0
                } + subPos
            } else {
                0
            }
            withContext(Dispatchers.Main) {
                AnalyticsLogger.sendScreenLog(
                    context,
                    pageScreen,
                    "estlist",
                    "artimg",
                    count.toString()
                )
            }
        }
    }

    override fun onBrokerCommentClick(pageScreen: PageScreen?) {
        // Both codes come from AnalyticsLogger's current values.
        AnalyticsLogger.sendScreenLog(context, pageScreen, "com_pr_brkr", AnalyticsLogger.brokerEstateCode, AnalyticsLogger.brokerCategoryCode)
    }

    override fun onSellerCommentClick(pageScreen: PageScreen?) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "com_pr", "chkbx", AnalyticsLogger.categoryCode)
    }

    /**
     * Map requests are not logged.
     */
    override fun onMapRequested(pageScreen: PageScreen, href: String) {}

    override fun onCommentRequested(
        pageScreen: PageScreen?,
        code: String?,
        option: String?,
        item: PropertyItem,
        subItem: EstateInfoBase
    ) {
        // Uses the same position rule as onItemAction. The caller's option is passed to
        // sendScreenLog as an extra argument; code is not used.
        launchDefault {
            val list = itemsProvider?.invoke()
            val pos = list?.indexOfFirst { it == item } ?: -1
            if (pos == -1) return@launchDefault
            val subPos = list?.getOrNull(pos)?.items?.indexOfFirst { it == subItem } ?: -1
            val count = if (pos == 0) {
                subPos
            } else if (pos > 0 && subPos >= 0) {
                (0 until pos).sumOf { idx ->
                    val previous = list?.getOrNull(idx)
                    if (previous != null && previous.isPublished) previous.items!!.size else previous?.items?.size?.coerceAtMost(2) ?: 0
                } + subPos
            } else {
                0
            }
            withContext(Dispatchers.Main) {
                AnalyticsLogger.sendScreenLog(
                    context,
                    pageScreen,
                    "estlist",
                    "favreg",
                    count.toString(),
                    option
                )
            }
        }
    }

    override fun onShareRequested(pageScreen: PageScreen?, selectedId: String, value: String?) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlstop", "favreg", selectedId, value)
    }

    /**
     * Search and list-shown events are not logged.
     */
    override fun onSearchRequested(pageScreen: PageScreen?, selectedId: String?, link: String) {}

    override fun onListShown(pageScreen: PageScreen?) {}

    override fun onLogEvent(
        pageScreen: PageScreen,
        selectedId: String,
        sectionCode: String,
        actionCode: String
    ) {
        // The caller's section and action codes are passed through, and selectedId is sent as the
        // value.
        AnalyticsLogger.sendScreenLog(context, pageScreen, sectionCode, actionCode, selectedId)
    }

    override fun onTabChanged(pageScreen: PageScreen?, tabCode: String) {
        // Logs the same fixed codes whatever tabCode is.
        AnalyticsLogger.sendScreenLog(context, pageScreen, "struct", "1", "1")
    }

    override fun onPageShown(pageScreen: PageScreen) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "com_pr", AnalyticsLogger.estateCode, AnalyticsLogger.categoryCode)
    }

    override fun onFavoriteChanged(
        pageScreen: PageScreen?,
        selectedId: String,
        category: EstateCategory
    ) {
        // Any category not listed here maps to a null action code, and it is still logged with
        // selectedId.
        val code = when (category) {
            EstateCategory.USED_HOUSE -> "check_used_house"
            EstateCategory.NEW_HOUSE -> "check_new_house"
            EstateCategory.NEW_APARTMENT -> "check_new_apartment"
            EstateCategory.USED_APARTMENT -> "check_used_apartment"
            EstateCategory.LAND -> "check_land"
            EstateCategory.RENTAL -> "check_rent"
            else -> null
        }
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlist", code, selectedId)
    }

    override fun onSortChanged(pageScreen: PageScreen?, sortCode: String) {
        // The new sort code is sent as the value under the "cost" action.
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlstop", "cost", sortCode)
    }

    override fun onPageHidden(pageScreen: PageScreen) {
        AnalyticsLogger.sendScreenLog(context, pageScreen, "estlist", "de_map", "0")
    }
}
