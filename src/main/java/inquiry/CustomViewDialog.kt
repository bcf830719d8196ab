/*
 * Builds a settings menu item on the top activity. Clicking it opens a dialog that switches the
 * estate list between its standard rows and a custom row layout built from fields the user picks.
 * Opening the dialog copies the current search filter into a working ScoreBoard. The mode buttons
 * and field checkboxes edit only that copy, and refreshPreview redraws a sample row after each
 * change. Save writes the copy to shared preferences, installs it as the intent manager's search
 * filter and rebuilds the fragment's adapter, while cancel drops it. loadSettings reads the same
 * two preference keys back, and dismissDialog closes whatever dialog is open.
 */
package inquiry

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.endpoints.CustomField
import app.endpoints.PageScreen
import app.estate.ui.RentalListAdapter
import app.listing2.ScoreBoard
import app.util2.AnalyticsLogger
import app.util2.SearchViewHelper

import app.util2.AppPrefs

import java.util.TreeMap

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.views.EstateListFragment

/**
 * Keeps at most one open dialog in dialog. Every read of intentManager uses safe calls, so with a
 * null manager the dialog starts with no selected fields, a limit of 0 and default mode, and save
 * skips installing the filter.
 */
class CustomViewDialog(topActivity: TopActivity, mIntent: IntentManager?, private val fragment: EstateListFragment) {
    /**
     * The previous dialog is cancelled before a new one is created on each click. Save, cancel and
     * dismissDialog set this back to null.
     */
    private var dialog: AlertDialog? = null
    private var activity: TopActivity = topActivity
    private var intentManager: IntentManager? = mIntent

    /**
     * Inflates the menu item view, attaches the dialog-opening listener through setMenuItemFour
     * and invalidates the options menu so the menu is rebuilt with the new item. Adds nothing when
     * the activity has no resources.
     */
    fun addMenuItem() {
        val res = activity.resources ?: return

        // Everything the dialog uses is built inside this listener. Each click therefore starts
        // from the filter current at that moment, not from edits left over from an earlier dialog.
        val listener = View.OnClickListener {
            val layoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            dialog?.cancel()
            dialog = AlertDialog.Builder(activity).create()
            dialog?.show()
            val window = dialog?.window ?: return@OnClickListener
            // The content view is set only after show(), because showing an AlertDialog runs its
            // own setup, which fills the window with the standard alert layout and would overwrite
            // a view set earlier.
            window.setContentView(layoutInflater.inflate(R.layout.estate_list_custom_setting_dialog, null))
            val customViewValueObject = ScoreBoard()
            // Copies the filter's scores into a new TreeMap so checkbox edits change only this
            // working copy; the live search filter stays untouched until save replaces it in one
            // assignment. A missing filter gives an empty map, and a missing limit gives 0.
            customViewValueObject.scores = TreeMap<String, Int>(intentManager?.searchFilter?.scores ?: TreeMap<String, Int>())
            customViewValueObject.limit = intentManager?.searchFilter?.limit ?: 0
            // A null active flag is treated as default mode by the branch below.
            val isUseCustomView = intentManager?.searchFilter?.active
            // Both drawable and text color pairs are resolved once. The initial styling, the
            // custom mode listener and onDefaultModeClicked all share them, swapping them between
            // the two mode buttons.
            val bgShapeDrawableActive = ResourcesCompat.getDrawable(res, R.drawable.background_save_btn, null)
            val textColorShapeDrawableActive = ContextCompat.getColor(activity, R.color.white)
            val bgShapeDrawableNoActive = ResourcesCompat.getDrawable(res, R.drawable.background_cancel_btn, null)
            val textColorShapeDrawableNoActive = ContextCompat.getColor(activity, R.color.text_gray_color)
            val defaultMode = window.findViewById<View>(R.id.default_mode)
            val defaultModeText = defaultMode.findViewById<TextView>(R.id.default_mode_text)
            val customMode = window.findViewById<View>(R.id.custom_mode)
            val customModeText = customMode.findViewById<TextView>(R.id.custom_mode_text)
            // Seeds the working copy's active flag from the filter, so the mode listeners' early
            // returns and refreshPreview see the mode that is actually drawn.
            if (isUseCustomView == true) {
                customMode.setBackground(bgShapeDrawableActive)
                customModeText.setTextColor(textColorShapeDrawableActive)
                defaultMode.setBackground(bgShapeDrawableNoActive)
                defaultModeText.setTextColor(textColorShapeDrawableNoActive)
                customViewValueObject.active = true
            } else {
                defaultMode.setBackground(bgShapeDrawableActive)
                defaultModeText.setTextColor(textColorShapeDrawableActive)
                customMode.setBackground(bgShapeDrawableNoActive)
                customModeText.setTextColor(textColorShapeDrawableNoActive)
                customViewValueObject.active = false
            }
            // Delegates to the companion function and passes every view and style, so it can
            // restyle both buttons and redraw the preview.
            defaultMode.setOnClickListener {
                onDefaultModeClicked(customViewValueObject, defaultMode, bgShapeDrawableActive, defaultModeText, textColorShapeDrawableActive, customMode, bgShapeDrawableNoActive, customModeText, textColorShapeDrawableNoActive, this@CustomViewDialog, window)
            }
            customMode.setOnClickListener {
                // Clicking the mode that is already selected does nothing, so no repeat restyle,
                // preview rebuild or analytics event happens.
                if (customViewValueObject.active) {
                    return@setOnClickListener
                }
                customViewValueObject.active = true
                customMode.setBackground(bgShapeDrawableActive)
                customModeText.setTextColor(textColorShapeDrawableActive)
                defaultMode.setBackground(bgShapeDrawableNoActive)
                defaultModeText.setTextColor(textColorShapeDrawableNoActive)
                refreshPreview(window, customViewValueObject)
                AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "custom", "0", null)
            }

            // Every field checkbox below follows the same pattern. The initial checked state is
            // set before the listener is attached, so restoring it neither renumbers the field nor
            // logs an event. Later toggles update the working copy, redraw the preview and log
            // only when a field is turned on. The let skips a box that findViewById did not find.
            val imgCheckBox = window.findViewById<CheckBox>(R.id.img_checkbox)
            imgCheckBox?.let {
                // The initial state is read from the live filter, whose keys match the working
                // copy at this point.
                imgCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.IMG.key) == true
                imgCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.IMG.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.IMG.logPosition, null)
                    }
                }
            }

            val addressCheckBox = window.findViewById<CheckBox>(R.id.address_checkbox)
            addressCheckBox?.let {
                addressCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.ADDRESS.key) == true
                addressCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.ADDRESS.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.ADDRESS.logPosition, null)
                    }
                }
            }

            val accessCheckBox = window.findViewById<CheckBox>(R.id.access_checkbox)
            accessCheckBox?.let {
                accessCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.ACCESS.key) == true
                accessCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.ACCESS.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.ACCESS.logPosition, null)
                    }
                }
            }

            val price1CheckBox = window.findViewById<CheckBox>(R.id.price1_checkbox)
            price1CheckBox?.let {
                price1CheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.PRICE1.key) == true
                price1CheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.PRICE1.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.PRICE1.logPosition, null)
                    }
                }
            }

            val price2CheckBox = window.findViewById<CheckBox>(R.id.price2_checkbox)
            price2CheckBox?.let {
                price2CheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.PRICE2.key) == true
                price2CheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.PRICE2.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.PRICE2.logPosition, null)
                    }
                }
            }

            val yearsOldCheckBox = window.findViewById<CheckBox>(R.id.yearsOld_checkbox)
            yearsOldCheckBox?.let {
                yearsOldCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.YEARS_OLD.key) == true
                yearsOldCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.YEARS_OLD.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.YEARS_OLD.logPosition, null)
                    }
                }
            }

            val floorNameCheckBox = window.findViewById<CheckBox>(R.id.floorName_checkbox)
            floorNameCheckBox?.let {
                floorNameCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.FLOOR_NAME.key) == true
                floorNameCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.FLOOR_NAME.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.FLOOR_NAME.logPosition, null)
                    }
                }
            }

            // The room layout column is always shown and cannot be turned off.
            val roomLayoutCheckBox = window.findViewById<CheckBox>(R.id.roomLayout_checkbox)
            roomLayoutCheckBox?.let {
                roomLayoutCheckBox.isChecked = true
                // No listener is attached, so this box never adds or removes a key; the working
                // copy keeps whatever the filter already held for it.
                roomLayoutCheckBox.isEnabled = false
            }

            val monopolyAreaCheckBox = window.findViewById<CheckBox>(R.id.monopolyArea_checkbox)
            monopolyAreaCheckBox?.let {
                monopolyAreaCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.MONOPOLY_AREA.key) == true
                monopolyAreaCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.MONOPOLY_AREA.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.MONOPOLY_AREA.logPosition, null)
                    }
                }
            }

            val directionCheckBox = window.findViewById<CheckBox>(R.id.direction_checkbox)
            directionCheckBox?.let {
                directionCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.DIRECTION.key) == true
                directionCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.DIRECTION.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.DIRECTION.logPosition, null)
                    }
                }
            }

            val pickOutsCheckBox = window.findViewById<CheckBox>(R.id.pickOuts_checkbox)
            pickOutsCheckBox?.let {
                pickOutsCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.PICK_OUTS.key) == true
                pickOutsCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.PICK_OUTS.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.PICK_OUTS.logPosition, null)
                    }
                }
            }

            val groupNameCheckBox = window.findViewById<CheckBox>(R.id.groupName_checkbox)
            groupNameCheckBox?.let {
                groupNameCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.GROUP_NAME.key) == true
                groupNameCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.GROUP_NAME.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.GROUP_NAME.logPosition, null)
                    }
                }
            }

            val conMethodCheckBox = window.findViewById<CheckBox>(R.id.conMethod_checkbox)
            conMethodCheckBox?.let {
                conMethodCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.CON_METHOD.key) == true
                conMethodCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.CON_METHOD.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.CON_METHOD.logPosition, null)
                    }
                }
            }

            val parkingCheckBox = window.findViewById<CheckBox>(R.id.parking_checkbox)
            parkingCheckBox?.let {
                parkingCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.PARKING.key) == true
                parkingCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.PARKING.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.PARKING.logPosition, null)
                    }
                }
            }

            val roomImageCheckBox = window.findViewById<CheckBox>(R.id.roomImage_checkbox)
            roomImageCheckBox?.let {
                roomImageCheckBox.isChecked = intentManager?.searchFilter?.scores?.containsKey(CustomField.ROOM_IMAGE.key) == true
                roomImageCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    updateSelection(customViewValueObject, isChecked, CustomField.ROOM_IMAGE.key)
                    refreshPreview(window, customViewValueObject)
                    if (isChecked) {
                        AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cus_slct", CustomField.ROOM_IMAGE.logPosition, null)
                    }
                }
            }

            val saveButton = window.findViewById<View>(R.id.saveButton)
            // Save depends on this order. Preferences are written first. The scroll position is
            // read from the old list before setupAdapter replaces the adapter. The working copy
            // becomes the search filter before setupAdapter is called.
            saveButton.setOnClickListener {
                saveSettings(activity, customViewValueObject)
                // Stays 0 when the fragment has no list view yet.
                var scrollPosition = 0
                val listView = fragment.listView
                if (listView != null) {
                    scrollPosition = fragment.getFirstVisibleIndex(listView)
                }
                intentManager?.searchFilter = customViewValueObject
                // The list takes the adapter of the chosen display (custom rows or standard rows).
                fragment.setupAdapter(false)
                fragment.setRefreshing(false)
                // The callback runs through the fragment's adapter update. In custom mode it
                // replaces the selected items with an empty map and calls
                // updateButtonGroup(false).
                fragment.postCurrentAdapterUpdate {
                    if (customViewValueObject.active) {
                        fragment.selectedItems = HashMap()
                        fragment.updateButtonGroup(false)
                    }
                }
                // Dismissed and forgotten before the list is repositioned, so a later
                // dismissDialog finds nothing to cancel.
                dialog?.dismiss()
                dialog = null
                fragment.toggleListIcon(customViewValueObject.active)
                val listView2 = fragment.listView
                // Restores the first visible index captured before the adapter was replaced,
                // aligned to the top with offset 0.
                listView2?.setSelectionFromTop(scrollPosition, 0)
                val excessListMarginView = fragment.listView
                excessListMarginView?.resetHeaderMargin()
                AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "dete", "0", null)
            }

            val cancelButton = window.findViewById<View>(R.id.cancelButton)
            // Cancelling leaves intentManager.searchFilter and the preferences as they were; the
            // working copy is dropped along with the dialog.
            cancelButton.setOnClickListener {
                dialog?.dismiss()
                dialog = null
                AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "cstm_set", "cancel", "0", null)
            }

            // Draws the preview once for the starting mode before any control is touched.
            refreshPreview(window, customViewValueObject)
            AnalyticsLogger.sendScreenLog(activity, PageScreen.findBySearchKind(intentManager?.searchKind?.code), "filtop", "cstm", "0", null)
        }

        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        // The view is handed to the activity as the menu item's layout, with an icon and a fixed
        // label.
        val layout = activity.getLayoutInflater().inflate(R.layout.menu_item_with_icon, null)
        if (layout != null) {
            val iconView = layout.findViewById<View>(R.id.icon_view) as ImageView
            iconView.setImageDrawable(SearchViewHelper.createIconDrawable(activity, R.string.icon_setting, R.color.white, 32f))
            val textView = layout.findViewById<View>(R.id.text_view) as TextView
            textView.text = "\u8a2d\u5b9a"
            activity.setMenuItemFour(null, null, listener, layout)
            activity.invalidateOptionsMenu()
        }
    }

    /**
     * Cancels the open dialog if there is one, then clears the reference. With no dialog it only
     * sets the field to null again.
     */
    fun dismissDialog() {
        if (dialog != null) {
            dialog!!.cancel()
        }
        dialog = null
    }

    /**
     * Rebuilds a ScoreBoard from the two preference keys that saveSettings writes. A passed-in
     * board is reused after its limit is reset to 0 and its scores cleared, so none of its old
     * entries survive; otherwise a new one is made. Recognised keys are numbered in stored order:
     * two stored keys give ordinals 0 and 1 and a limit of 2. Keys that CustomField.fromKey
     * rejects are skipped without using up a number.
     */
    fun loadSettings(context: Context, argCustomViewValueObject: ScoreBoard?): ScoreBoard {
        val customViewValueObject: ScoreBoard
        if (argCustomViewValueObject != null) {
            argCustomViewValueObject.limit = 0
            argCustomViewValueObject.scores.clear()
            customViewValueObject = argCustomViewValueObject
        } else {
            customViewValueObject = ScoreBoard()
        }
        val sharedPrefs = AppPrefs.getPreferences(context)
        customViewValueObject.active = sharedPrefs.getBoolean("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_USE", false)
        // getString can return null, and then no scores are added.
        val savedKeys = sharedPrefs.getString("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_SAVE", "")?.split(",")
        if (savedKeys != null) {
            for (key in savedKeys) {
                val field = CustomField.fromKey(key)
                if (field != null) {
                    // Stores field.key rather than the raw text. A repeated key overwrites its
                    // earlier entry while limit still advances: two copies of one key leave it
                    // with ordinal 1 and a limit of 2.
                    customViewValueObject.scores[field.key] = customViewValueObject.limit++
                }
            }
        }
        return customViewValueObject
    }

    /**
     * limit counts the next ordinal to hand out. With limit 3, selecting a field stores 3 for it
     * and makes limit 4. Deselecting removes the key but never lowers limit, so turning a field
     * off and on again gives it a new ordinal, higher than those of every field chosen before it.
     */
    private fun updateSelection(customViewValueObject: ScoreBoard, isSelected: Boolean, key: String) {
        if (isSelected) {
            customViewValueObject.scores[key] = customViewValueObject.limit++
        } else {
            customViewValueObject.scores.remove(key)
        }
    }

    // Shows a sample row rendered with the current selection while custom mode is on.
    private fun refreshPreview(w: Window?, customViewValueObject: ScoreBoard) {
        // The companion function always passes a non-null window; this check covers the nullable
        // parameter.
        if (w == null) {
            return
        }

        val customSettingGroup = w.findViewById<View>(R.id.custom_group)
        val customSettingPreview = w.findViewById<ViewGroup>(R.id.preview)
        if (customViewValueObject.active) {
            customSettingGroup.visibility = View.VISIBLE
            // Old sample rows are removed first so repeated refreshes never stack rows in the
            // preview.
            customSettingPreview.removeAllViews()
            val adapter = fragment.adapter
            // With no adapter or no loaded items, the group stays visible but the preview area is
            // left empty.
            if (adapter == null || adapter.items.isEmpty()) {
                return
            }
            val previewAdapter = RentalListAdapter(activity, fragment, null)
            // Shares the fragment's item list instead of loading data. The elvis return covers an
            // adapter that became null after the check above.
            previewAdapter.items = fragment.adapter?.items ?: return
            previewAdapter.setGroupMode(true)
            // The working copy becomes savedFilter just before the sample row is created, and it
            // stays assigned after the dialog closes, whether it was saved or cancelled.
            intentManager?.savedFilter = customViewValueObject
            // Renders the row at position 1 of the fragment's items (position 0 when there is only
            // one) with the grouped layout.
            val view = previewAdapter.createItemView(minOf(1, previewAdapter.items.size - 1), null, null)
            customSettingPreview.addView(view)
        } else {
            // GONE makes the group take no space. The preview's old rows stay in place until
            // custom mode clears them.
            customSettingGroup.visibility = View.GONE
        }
    }

    /**
     * Writes the mode and a comma-joined list of recognised keys with apply(), which updates the
     * in-memory preferences at once and writes to disk in the background. Keys come out in the
     * map's iteration order. For the dialog's working copy that map is a TreeMap, so keys are
     * sorted by key string, not by ordinal, and loadSettings later renumbers them from 0 in that
     * sorted order.
     */
    private fun saveSettings(context: Context, customViewValueObject: ScoreBoard) {
        val sb = StringBuilder()
        val keyIterator: Iterator<*> = customViewValueObject.scores.keys.iterator()
        while (keyIterator.hasNext()) {
            val key = keyIterator.next() as String
            val field = CustomField.fromKey(key)
            if (field != null) {
                // A comma goes only between entries, so three recognised keys give two separators
                // and no trailing comma.
                if (sb.length > 0) {
                    sb.append(",")
                }
                sb.append(field.key)
            }
        }
        val sharedPrefs = AppPrefs.getPreferences(context)
        val editor = sharedPrefs.edit()
        editor.putBoolean("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_USE", customViewValueObject.active)
        editor.putString("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_SAVE", sb.toString())
        editor.apply()
    }

    companion object {
        /**
         * Static counterpart of the custom mode listener. It returns at once when default mode is
         * already selected. Otherwise it clears active, swaps the two buttons' backgrounds and
         * text colors back, hides the custom group through refreshPreview and logs the switch.
         * Being inside the class, it can call the private refreshPreview and read the private
         * activity and intentManager through the passed instance.
         */
        @JvmStatic
        fun onDefaultModeClicked(customViewValueObject: ScoreBoard, defaultMode: View, bgShapeDrawableActive: Drawable?, defaultModeText: TextView, textColorShapeDrawableActive: Int, customMode: View, bgShapeDrawableNoActive: Drawable?, customModeText: TextView, textColorShapeDrawableNoActive: Int, customViewDialog: CustomViewDialog, w: Window) {
            if (!customViewValueObject.active) {
                return
            }
            customViewValueObject.active = false
            defaultMode.setBackground(bgShapeDrawableActive)
            defaultModeText.setTextColor(textColorShapeDrawableActive)
            customMode.setBackground(bgShapeDrawableNoActive)
            customModeText.setTextColor(textColorShapeDrawableNoActive)
            customViewDialog.refreshPreview(w, customViewValueObject)
            AnalyticsLogger.sendScreenLog(customViewDialog.activity, PageScreen.findBySearchKind(customViewDialog.intentManager?.searchKind?.code), "cstm_set", "default", "0", null)
        }
    }
}
