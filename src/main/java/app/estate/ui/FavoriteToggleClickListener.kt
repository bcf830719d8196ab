/*
 * Both currentKind and selectedMap live on the adapter and are shared by every row's listener, so
 * each click sees the selections made by earlier ones. The selection is keyed by item name. A
 * select first checks the category, then the limit, and only then changes the icon, the tag and
 * the map. An unselect always succeeds. Every tap that has a Map tag ends in the same forwarded
 * item click.
 */
package app.estate.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.realestate.core.CrashReporter
import app.search4.AppConfig
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

/**
 * Click listener for the checkbox of a row in the bookmark list.
 * Switches the "isSwitch" state kept in the view's tag, allows only one estate category
 * and at most the configured number of selected items, and forwards the click to the list
 * for the row of [propertyItem].
 */
internal class FavoriteToggleClickListener(
    private val propertyItem: PropertyItem,
    private val bookmarkListAdapter: BookmarkListAdapter,
    private val group: ViewGroup
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A tag that isn't a map is logged with the item's tagLine, and the tap returns before
        // selectedMap or the item click is touched.
        if (view.tag !is Map<*, *>) {
            AnalyticsLogger.instance.logDebug(
                FavoriteToggleClickListener::class.java.simpleName,
                "Tag not found"
            )
            CrashReporter.instance.recordMessage("${FavoriteToggleClickListener::class.java.simpleName} Tag not found position=${propertyItem.tagLine}")
            return
        }

        // Copy only the String entries of the tag into a new map
        val tagMap = view.tag as MutableMap<*, *>
        // Only String pairs survive the copy, and changes reach the view only through the later
        // setTag.
        val tagInfo = LinkedHashMap<String, String>()
        for ((key, value) in tagMap) {
            if (key is String && value is String) {
                tagInfo[key] = value
            }
        }

        val msgFavoriteLimit = "同時にチェックができるのは最大で"
        val msgItemsSuffix = "物件です"
        val msgMixedPromptTitle = "お問い合わせ"
        val msgClose = "閉じる"

        val tag = tagInfo
        val isSwitch = tag["isSwitch"]

        if (StringUtils.Formatter.isEqual(
                "OFF",
                isSwitch
            )
        ) {
            val categoryOfCurrentKind =
                EstateCategory.findByKindWord(bookmarkListAdapter.currentKind)
            val categoryOfMine = EstateCategory.findByKindWord(propertyItem.kind)
            // The limit follows the category of the selection already in progress, not the tapped
            // item's. A rental selection is capped by getBookmarkLimit, and any other category,
            // including a kind that matches none, by getHistoryLimit.
            val maxAllowedSelectionCount: Int =
                if (categoryOfCurrentKind == EstateCategory.RENTAL) {
                    AppConfig.getBookmarkLimit()
                } else {
                    AppConfig.getHistoryLimit()
                }

            // Items of another estate category can't be selected together
            if (bookmarkListAdapter.selectedMap.isNotEmpty() && (categoryOfCurrentKind != categoryOfMine)) {
                // Because this check comes before the limit, a full selection of another category
                // reports the category mismatch rather than the limit.
                val dialogBuilder = AlertDialog.Builder(bookmarkListAdapter.activity)
                    .setTitle(msgMixedPromptTitle)
                    .setMessage(
                        "[${categoryOfCurrentKind!!.textLabel}]が${bookmarkListAdapter.selectedMap.size}件選択中です。\n異なる物件種別は選択できません。"
                    )
                    .setPositiveButton(msgClose, null)
                val dialog: AlertDialog = dialogBuilder.show()
                val dialogManager = bookmarkListAdapter.activity.loginSessionManager
                dialogManager.register(dialog)

                // Mark the click as rejected
                tag["ERROR"] = "ERROR"
            } else if (bookmarkListAdapter.selectedMap.size >= maxAllowedSelectionCount) {
                // Worked case: with a limit of 5 and five items selected, 5 >= 5 rejects a sixth,
                // and the message is the prefix, 5, then the suffix. A limit of 0 rejects every
                // select.
                val msg = msgFavoriteLimit + maxAllowedSelectionCount + msgItemsSuffix

                val dialogBuilder = AlertDialog.Builder(bookmarkListAdapter.activity)
                    .setTitle(msgMixedPromptTitle)
                    .setMessage(msg)
                    .setPositiveButton(msgClose, null)
                val dialog: AlertDialog = dialogBuilder.show()
                val dialogManager = bookmarkListAdapter.activity.loginSessionManager
                dialogManager.register(dialog)

                // Mark the click as rejected
                tag["ERROR"] = "ERROR"
            } else {
                // A null kind becomes an empty string, and later selects are compared against it.
                bookmarkListAdapter.currentKind = propertyItem.kind ?: ""

                // The cast requires this listener to be set on the IconTextView itself. Both
                // states set the same check-box icon string, so only the text color set here
                // differs between them.
                val c = ContextCompat.getColor(
                    bookmarkListAdapter.context,
                    R.color.favorite_checkbox_on_color
                )
                (view as IconTextView).setTextColor(c)
                view.setText(
                    StringUtils.Formatter.toDisplayText(
                        bookmarkListAdapter.context.getResources().getString(R.string.icon_check_box)
                    )
                )

                //update toggle switch to ON
                tag.remove("isSwitch")
                tag["isSwitch"] = "ON"

                // The name must be non-null here. An item whose name is already a key is not put,
                // so items sharing a name count once and the first stays in the map.
                if (!bookmarkListAdapter.selectedMap.containsKey(propertyItem.name)) {
                    bookmarkListAdapter.selectedMap.put(
                        propertyItem.name!!,
                        propertyItem
                    )
                }
            }

            // The tag is stored before the item click below, so the ListView receives the view
            // with ON, or with OFF plus ERROR.
            view.setTag(tag)
        } else {
            val iconTextView = view as IconTextView
            iconTextView.setTextColor(
                ContextCompat.getColor(
                    bookmarkListAdapter.context,
                    R.color.favorite_checkbox_off_color_exclusive_for_fav_list
                )
            )
            iconTextView.setText(
                StringUtils.Formatter.toDisplayText(
                    bookmarkListAdapter.context.getResources().getString(R.string.icon_check_box)
                )
            )


            //update toggle switch to OFF
            tag.remove("isSwitch")
            tag["isSwitch"] = "OFF"

            // The position passed to performItemClick is tagLine, and the id is the item's index
            // in estateList, or -1 if it is absent.
            view.setTag(tag)
            // Removal is by name, so it also clears the entry of any other item stored under the
            // same name.
            bookmarkListAdapter.selectedMap.remove(propertyItem.name)
        }


        // Always perform click on the item that contains this checkbox.
        (group as ListView).performItemClick(
            view,
            propertyItem.tagLine,
            bookmarkListAdapter.estateList!!.indexOf(propertyItem).toLong()
        )
    }
}
