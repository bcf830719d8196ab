/*
 * Shows a full-screen dialog of price map settings: a seek bar for how many pins to load, three
 * map style choices, and eight checkboxes, each with a help icon. On creation the views are filled
 * from MapSearchOverlayController. A style choice is applied to the map at once. The pin count and
 * checkboxes are written back to the controller only when the dialog is closed by the cancel
 * button or the back key. The companion lists share one index order, so a checkbox's index picks
 * its getter, setter, help button, title, text, image and read flag.
 */
package app.telvavia

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import app.endpoints.PageScreen
import app.mapbox.util.loadStyle
import app.util2.AnalyticsLogger

import inquiry.MapSearchOverlayController

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.views.AbstractMapFragment
import jp.co.weltalin.android.realestate.views.MapSearchFragment

/**
 * Both collaborators come in through the constructor and are kept in fields; the dialog reads and
 * writes every setting through the controller and changes styles on the fragment's map.
 */
class SearchMapSettingDialog(
    private val mapboxSettingLogic: MapSearchOverlayController,
    private val mapboxBaseFragment: AbstractMapFragment
): DialogFragment() {

    /**
     * Every list here has eight entries in the same order, matching the index branches in
     * saveSettings and bindCheckboxes. A new setting must be added at the same position in each
     * list and in both when blocks, or the indices stop lining up.
     */
    companion object {
        private val TITLE: String
        private val CHECKBOX_IDS: List<Int>
        private val HELP_BUTTON_IDS: List<Int>
        private val HELP_TITLES: List<String>
        private val HELP_EXPLANATIONS: List<String>
        private val HELP_IMAGES: List<Int>
        /**
         * Lives in the companion, so it is shared by every instance of this dialog for as long as
         * the class is loaded. Once a help icon has been opened, it shows as read in later dialogs
         * too. Nothing shown here persists it.
         */
        private val READ_FLAGS: MutableList<Boolean>
        init {
            TITLE = "地図表示設定（価格）"
            CHECKBOX_IDS = listOf(
                R.id.map_setting_checkbox_now,
                R.id.map_setting_checkbox_landmark,
                R.id.map_setting_checkbox_manual_load,
                R.id.map_setting_checkbox_zoom_bar,
                R.id.map_setting_checkbox_my_point,
                R.id.map_setting_checkbox_pinfocus_move,
                R.id.map_setting_checkbox_auto_focus,
                R.id.map_setting_checkbox_matome_pin
            )
            HELP_BUTTON_IDS = listOf(
                R.id.map_setting_help_now,
                R.id.map_setting_help_landmark,
                R.id.map_setting_help_manual,
                R.id.map_setting_help_zoom,
                R.id.map_setting_help_my_point,
                R.id.map_setting_help_move,
                R.id.map_setting_help_auto_focus,
                R.id.map_setting_help_matome_pin
            )
            // One flag per setting, all unread at start.
            READ_FLAGS = mutableListOf(false, false, false, false, false, false, false, false)
            HELP_TITLES = listOf(
                "現在地ボタン",
                "周辺施設ボタン",
                "検索ボタン",
                "ズームバー",
                "MY地点登録",
                "自動移動機能",
                "検索時の一覧の自動表示機能",
                "まとめピンの表示"
            )
            // The empty entry at index 4 is never displayed, because that index's image is -1 and
            // its help click goes to the map overlay instead.
            HELP_EXPLANATIONS = listOf(
                "現在地に地図を移動します。位置情報へのアクセスを許可してください。",
                "地図に周辺施設を表示します。表示する施設をカテゴリごとに指定できます。",
                "地図にある物件を検索します。表示をオフにすると自動で検索します。",
                "地図の縮尺を変更するズームバーを表示します。上下にスライドすることで拡大・縮小が可能です。",
                "",
                "地図にある物件をタップした時に物件が中心になるように表示を移動します。",
                "物件を検索した時に自動で物件の一覧を表示します。",
                "価格表示を設定時のみ検索結果の物件が近い時にまとめて表示します。"
            )
            HELP_IMAGES = listOf(
                R.drawable.map_help_now,
                R.drawable.map_help_land,
                R.drawable.map_help_reload,
                R.drawable.map_help_zoom,
                -1, // no image: this entry opens the map overlay's help instead of a dialog
                R.drawable.map_help_move,
                R.drawable.map_help_auto_focus,
                R.drawable.map_help_matome_pin
            )
        }
    }


    /**
     * Set in onCreateView; methods that need the views return early while it is null.
     */
    private var rootView: View? = null
    /**
     * Only the most recently opened help dialog is kept, so onDestroyView can close it.
     */
    private var helpDialog: AlertDialog? = null


    /**
     * Applies a style immediately rather than waiting for the dialog to close. The style is stored
     * in the controller before the highlight is refreshed, because updateMapTypeHighlight reads
     * the style back from the controller.
     */
    private fun switchMapType(style: String) {
        // Maps the style to the analytics value; for example, the satellite style sends "2". Any
        // style matching none of the three sends "1".
        val type =
            if (style == mapboxBaseFragment.normalStyle) "1"
            else if (style == mapboxBaseFragment.satelliteStyle) "2"
            else if (style == mapboxBaseFragment.stationStyle) "3"
            else "1"
        AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "setting", "maptype", type, null)

        mapboxSettingLogic.setMapStyle(style)
        // Skipped silently when the fragment has no map yet, but the controller still holds the
        // new style.
        mapboxBaseFragment.mapboxMap?.loadStyle(style, mapboxBaseFragment)
        updateMapTypeHighlight()

        // Only the search fragment gets marked data-ready after the style change.
        if (mapboxBaseFragment is MapSearchFragment) {
            mapboxBaseFragment.setDataReady(true)
        }
    }


    /**
     * Updates the count label while the bar moves; the value itself is saved only in saveSettings.
     */
    private class PinCountSeekListener(
        private val textView: TextView,
        private val activity: FragmentActivity
    ): SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // One step stands for five pins, with zero raised to one: progress 4 shows 20 and
            // progress 0 shows 1, the same rule saveSettings uses.
            val count = (progress * 5).let { if (it == 0) 1 else it }
            textView.text = HtmlCompat.fromHtml(
                "地図に表示する物件の数：<big><big><big><font color=\"#009DA3\">$count</font></big></big></big>   件",
                HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

        /**
         * Logs once per drag, not per step.
         */
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "setting", "pin", "0", null)
        }

        /**
         * Nothing to do on release, because the count is stored when the dialog closes.
         */
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    /**
     * Reads the pin count and all checkboxes back into the controller, persists them, and
     * dismisses. Both the cancel button and the back key end up here.
     */
    private fun saveSettings() {
        val rootView = rootView ?: return
        // If reading the seek bar throws, the pin count is left unchanged, but the checkboxes
        // below are still saved.
        try {
            val loadcount: SeekBar = rootView.findViewById(R.id.map_setting_pin_loadcount)
            // The secondary progress marks the last saved position on the bar. For example, a
            // stored count of 23 opens at progress 4 and is saved back as 20.
            loadcount.secondaryProgress = loadcount.progress
            // one seek step stands for five pins, never fewer than one
            mapboxSettingLogic.setPinLoadCount(
                (loadcount.progress * 5).let { if (it == 0) 1 else it })
        } catch (ignore: Exception) {}

        // The index, not the id, selects the setter, so this order must match CHECKBOX_IDS.
        CHECKBOX_IDS.forEachIndexed { index, id ->
            val checkBox: CheckBox = rootView.findViewById(id)
            val visible = checkBox.isChecked
            when (index) {
                0 -> {
                    mapboxSettingLogic.setLocationVisible(visible)
                }
                1 -> {
                    mapboxSettingLogic.setNearLandMarkVisible(visible)
                }
                2 -> {
                    mapboxSettingLogic.setManualSearch(visible)
                }
                3 -> {
                    mapboxSettingLogic.setZoomBarVisible(visible)
                }
                4 -> {
                    mapboxSettingLogic.setMyPointVisible(visible)
                }
                5 -> {
                    mapboxSettingLogic.setAutomove(visible)
                }
                6 -> {
                    mapboxSettingLogic.setAutoListVisible(visible)
                }
                7 -> {
                    mapboxSettingLogic.setMatomePin(visible)
                }
            }
        }

        // Persist first, then apply the changed settings to the map, and only then dismiss.
        mapboxSettingLogic.saveSettings()
        mapboxSettingLogic.updateManualSearchVisibility()

        dismiss()
    }

    /**
     * Colours the image and label of the selected style as selected and the other two as not
     * selected. The current style is taken from the controller.
     */
    private fun updateMapTypeHighlight() {
        val activity = activity ?: return
        val rootView = rootView ?: return

        with (rootView) {
            val imageNormal: ImageView = findViewById(R.id.map_type_normal_image)
            val imagePhoto: ImageView = findViewById(R.id.map_type_photo_image)
            val imageRailway: ImageView = findViewById(R.id.map_type_railway_image)
            val textNormal: TextView = findViewById(R.id.map_type_normal)
            val textPhoto: TextView = findViewById(R.id.map_type_photo)
            val textRailway: TextView = findViewById(R.id.map_type_railway)

            // Branches compare by string equality. A style equal to none of the three leaves the
            // colours as they were.
            when(mapboxSettingLogic.getMapStyle()) {
                mapboxBaseFragment.normalStyle -> {
                    imageNormal.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_select))
                    imagePhoto.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_not_select))
                    imageRailway.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_not_select))

                    textNormal.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    textPhoto.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button))
                    textRailway.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button))

                    textNormal.setBackgroundColor(ContextCompat.getColor(activity, R.color.selector_border_inline))
                    textPhoto.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                    textRailway.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                }
                mapboxBaseFragment.satelliteStyle -> {
                    imageNormal.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_not_select))
                    imagePhoto.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_select))
                    imageRailway.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_not_select))

                    textNormal.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button))
                    textPhoto.setTextColor(ContextCompat.getColor(activity, R.color.white))
                    textRailway.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button))

                    textNormal.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                    textPhoto.setBackgroundColor(ContextCompat.getColor(activity, R.color.selector_border_inline))
                    textRailway.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                }
                mapboxBaseFragment.stationStyle -> {
                    imageNormal.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_not_select))
                    imagePhoto.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_not_select))
                    imageRailway.setBackgroundColor(ContextCompat.getColor(activity, R.color.map_setting_select))

                    textNormal.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button))
                    textPhoto.setTextColor(ContextCompat.getColor(activity, R.color.save_condition_button))
                    textRailway.setTextColor(ContextCompat.getColor(activity, R.color.white))

                    textNormal.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                    textPhoto.setBackgroundColor(ContextCompat.getColor(activity, R.color.white))
                    textRailway.setBackgroundColor(ContextCompat.getColor(activity, R.color.selector_border_inline))
                }
            }
        }
    }

    /**
     * Sets each checkbox from the controller, adds its analytics click logging, and wires its help
     * icon. If the activity, the fragment's topActivity or the root view is missing, nothing is
     * bound.
     */
    private fun bindCheckboxes() {
        val activity = activity ?: return
        val fragmentActivity = mapboxBaseFragment.topActivity ?: return
        val rootView = rootView ?: return

        CHECKBOX_IDS.forEachIndexed { index, id ->
            val fCB: CheckBox = rootView.findViewById(id)

            // The else branch is reached only if CHECKBOX_IDS grows beyond the eight indices
            // handled here.
            val checked = when (index) {
                0 -> {
                    mapboxSettingLogic.isLocationVisible()
                }
                1 -> {
                    mapboxSettingLogic.isNearLandMarkVisible()
                }
                2 -> {
                    mapboxSettingLogic.isManualSearch()
                }
                3 -> {
                    mapboxSettingLogic.isZoomBarVisible()
                }
                4 -> {
                    mapboxSettingLogic.isMyPointVisible()
                }
                5 -> {
                    mapboxSettingLogic.isAutomove()
                }
                6 -> {
                    mapboxSettingLogic.isAutoListVisible()
                }
                7 -> {
                    mapboxSettingLogic.isMatomePin()
                }
                else -> {
                    false
                }
            }
            fCB.isChecked = checked

            // The event value is the index followed by 1; for example, the zoom bar box at index 3
            // sends "31".
            fCB.setOnClickListener { AnalyticsLogger.sendScreenLog(activity, PageScreen.MAP_SEARCH, "setting", "checkbox", "${index}1", null) }

            val helpImage: ImageView = rootView.findViewById(HELP_BUTTON_IDS[index])

            // Shows already-read help as read when the dialog opens.
            if (READ_FLAGS[index])
                helpImage.setImageResource(R.drawable.help_read)

            helpImage.setOnClickListener {
                // A -1 image hands the help off to the search fragment's overlay; on any other
                // fragment type this click shows nothing.
                if (HELP_IMAGES[index] == -1) {
                    (mapboxBaseFragment as? MapSearchFragment)?.mapOverlay?.showFirstHelpDialog(fragmentActivity)
                }
                else {
                    val helpBuilder = AlertDialog.Builder(requireContext())
                    val helpRootView = activity.layoutInflater.inflate(R.layout.map_help_dialog, null)
                    helpBuilder.setView(helpRootView)
                    // Replaces any earlier reference, so only this latest help dialog is tracked
                    // for closing.
                    helpDialog = helpBuilder.create()
                    helpDialog?.window?.setDimAmount(0.8f)

                    helpRootView?.findViewById<TextView>(R.id.title_text)?.text = HELP_TITLES[index]
                    helpRootView?.findViewById<TextView>(R.id.explain_text)?.text = HELP_EXPLANATIONS[index]
                    helpRootView?.findViewById<ImageView>(R.id.explain_image)?.setImageDrawable(
                        ResourcesCompat.getDrawable(fragmentActivity.resources, HELP_IMAGES[index], null))

                    helpRootView.findViewById<View>(R.id.close).setOnClickListener { helpDialog?.dismiss() }

                    helpDialog?.show()
                }
                // The icon is marked read after the click in both branches, even when the overlay
                // shows nothing.
                helpImage.setImageResource(R.drawable.help_read)
                READ_FLAGS[index] = true
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * The full-screen size is applied again once the dialog is on screen, so the window fills the
     * screen with its content in place.
     */
    override fun onResume() {
        super.onResume()
        dialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * A plain Dialog is used so the fragment's own view from onCreateView becomes its content.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity!!)
        // Requesting the feature must happen before content is set on the window, which is why it
        // is done here at creation.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
        dialog.window?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = activity ?: return null
        val rootView = inflater.inflate(R.layout.search_map_setting_dialog, container, false).also { rootView = it }
        // The back key is consumed on release and saves instead of just dismissing, so leaving by
        // back also keeps the changes.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                saveSettings()
                true
            }
            else false
        }

        rootView.findViewById<TextView>(R.id.setting_title)?.let{
            it.text = TITLE
        }

        val loadcount: SeekBar = rootView.findViewById(R.id.map_setting_pin_loadcount)
        // Integer division turns the stored count into bar steps; for example, 23 becomes step 4,
        // while the label below still shows 23 until the bar moves.
        loadcount.secondaryProgress = mapboxSettingLogic.getPinLoadCount() / 5
        loadcount.progress = mapboxSettingLogic.getPinLoadCount() / 5
        val loadcountTV: TextView = rootView.findViewById(R.id.map_setting_checkbox_pin_loadcount)
        loadcountTV.text = HtmlCompat.fromHtml(
            "地図に表示する物件の数：<big><big><big><font color=\"#009DA3\">${mapboxSettingLogic.getPinLoadCount()}</font></big></big></big>   件",
            HtmlCompat.FROM_HTML_MODE_COMPACT)
        // Attached after the initial progress is set.
        loadcount.setOnSeekBarChangeListener(PinCountSeekListener(loadcountTV, activity))

        with (rootView) {
            val imageNormal: ImageView? = findViewById(R.id.map_type_normal_image)
            val imagePhoto: ImageView? = findViewById(R.id.map_type_photo_image)
            val imageRailway: ImageView? = findViewById(R.id.map_type_railway_image)
            val textNormal: TextView? = findViewById(R.id.map_type_normal)
            val textPhoto: TextView? = findViewById(R.id.map_type_photo)
            val textRailway: TextView? = findViewById(R.id.map_type_railway)

            // The image and the label of each style both switch to it. Any that are missing from
            // the layout are skipped.
            imageNormal?.setOnClickListener { switchMapType(mapboxBaseFragment.normalStyle) }
            textNormal?.setOnClickListener { switchMapType(mapboxBaseFragment.normalStyle) }
            imagePhoto?.setOnClickListener { switchMapType(mapboxBaseFragment.satelliteStyle) }
            textPhoto?.setOnClickListener { switchMapType(mapboxBaseFragment.satelliteStyle) }
            imageRailway?.setOnClickListener { switchMapType(mapboxBaseFragment.stationStyle) }
            textRailway?.setOnClickListener { switchMapType(mapboxBaseFragment.stationStyle) }
        }

        // Colours the style choices to match the controller's current style before any click
        // happens.
        updateMapTypeHighlight()

        // Runs once per view, so the boxes are set from the stored settings only when the view
        // is created.
        bindCheckboxes()

        // Closing through this button saves the current choices, the same as the back key.
        rootView.findViewById<View>(R.id.cancelButton)?.setOnClickListener {
            saveSettings()
        }
        return rootView
    }

    /**
     * Closes a help dialog that is still showing so it does not outlive this view, then drops the
     * reference.
     */
    override fun onDestroyView() {
        helpDialog?.let {
            if (it.isShowing)
                it
            else
                null
        }?.dismiss()
        helpDialog = null
        super.onDestroyView()
    }

}
