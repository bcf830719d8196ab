/*
 * Handles a tap on a bookmark-list row's checkbox by switching the "isSwitch" entry in the tapped
 * view's tag between OFF and ON, then forwarding the tap to the enclosing ListView as an item
 * click. Selecting is refused with a dialog when items are already selected and their category
 * differs from this item's kind; in that case an ERROR entry is added to the tag instead. The
 * adapter's currentKind is state shared between clicks: a successful select replaces it with this
 * item's kind, and the next select is compared against it. If the tag is not a Map, the tap is
 * logged and dropped without any item click.
 */
package app.estate.ui

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.realestate.core.CrashReporter
import app.util2.AnalyticsLogger
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.widget.IconTextView

internal class CheckboxToggleClickListener(
    private val propertyItem: PropertyItem,
    private val bookmarkListAdapter: BookmarkListAdapter,
    private val group: ViewGroup
) : View.OnClickListener {

    override fun onClick(view: View) {
        // A tag that isn't a map, null included, is reported with the item's tagLine to both
        // loggers and ignored, so performItemClick at the end is never reached.
        if (view.tag !is Map<*, *>) {
            AnalyticsLogger.instance.logDebug(
                CheckboxToggleClickListener::class.java.simpleName,
                "Tag not found"
            )
            CrashReporter.instance.recordMessage("${CheckboxToggleClickListener::class.java.simpleName} Tag not found position=${propertyItem.tagLine}")
            return
        }

        // Copy only the String entries of the tag into a new map
        val tagMap = view.tag as MutableMap<*, *>
        // Every non-String key or value is dropped from the copy, and the edits below only reach
        // the view when setTag stores this copy back.
        val tagInfo = LinkedHashMap<String, String>()
        for ((key, value) in tagMap) {
            if (key is String && value is String) {
                tagInfo[key] = value
            }
        }

        val msgMixedPromptTitle = "お問い合わせ"
        val msgClose = "閉じる"

        val isSwitch = tagInfo["isSwitch"]

        // The icon is looked up as a child of the clicked view, so this listener must sit on a
        // view that contains checkboxTextView.
        val iconTextView = view.findViewById<IconTextView>(R.id.checkboxTextView)

        // Only a value matched as OFF enters the select path; ON and any other value take the
        // unselect branch.
        if (StringUtils.Formatter.isEqual(
                "OFF",
                isSwitch
            )
        ) {
            val categoryOfCurrentKind =
                EstateCategory.findByKindWord(bookmarkListAdapter.currentKind)
            val categoryOfMine = EstateCategory.findByKindWord(propertyItem.kind)

            // Items of another estate category can't be selected together
            if (bookmarkListAdapter.selectedMap.isNotEmpty() && (categoryOfCurrentKind != categoryOfMine)) {
                // An empty selectedMap skips this check, so the first selection of any kind
                // passes. With two items of one category selected, tapping an item of another
                // category shows this dialog with that category's label and the count 2.
                val adb = AlertDialog.Builder(bookmarkListAdapter.activity)
                    .setTitle(msgMixedPromptTitle)
                    .setMessage(
                        "[${categoryOfCurrentKind!!.textLabel}]が${bookmarkListAdapter.selectedMap.size}件選択中です。\n異なる物件種別は選択できません。"
                    )
                    .setPositiveButton(msgClose, null)
                val dialog: AlertDialog = adb.show()
                val dialogManager = bookmarkListAdapter.activity.loginSessionManager
                dialogManager.register(dialog)

                // Mark the click as rejected
                tagInfo["ERROR"] = "ERROR"
            } else {
                // A null kind is stored as an empty string, and the next select is compared with
                // this value.
                bookmarkListAdapter.currentKind = propertyItem.kind ?: ""
                iconTextView.setText(
                    StringUtils.Formatter.toDisplayText(
                        bookmarkListAdapter.context.getResources().getString(R.string.icon_check_box)
                    )
                )

                //update toggle switch to ON
                tagInfo.remove("isSwitch")
                tagInfo["isSwitch"] = "ON"
            }

            // The copy written back holds either ON, or OFF plus the ERROR entry.
            view.setTag(tagInfo)
        } else {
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
            tagInfo.remove("isSwitch")
            tagInfo["isSwitch"] = "OFF"

            // The tag is stored before the forwarded item click, so the view passed to
            // performItemClick already carries the new state. The position is tagLine and the id
            // is the item's index in estateList, which is -1 when the item is absent. group must
            // be a ListView and estateList non-null, or the cast or the !! throws.
            view.setTag(tagInfo)
        }


        // Always perform click on the item that contains this checkbox.
        (group as ListView).performItemClick(
            view,
            propertyItem.tagLine,
            bookmarkListAdapter.estateList!!.indexOf(propertyItem).toLong()
        )
    }
}
