/*
 * Keeps the user's saved map points in step with pins drawn on a Mapbox map. The points live in
 * my_point.txt through FileUtils as a flat string list, four entries per point (lon, lat, memo,
 * pin color code), and every save or delete rewrites the whole list. A long tap opens the
 * set-point dialog and starts a reverse geocode whose result becomes the memo when the user types
 * none. Apply either saves directly or, once five points are stored, first asks the user to delete
 * one. Drawn pins are tracked in pointAnnotations so adds skip duplicates and removals can find
 * the annotation; pins go through pointAnnotationManager, which stays null until
 * setupAnnotationManager runs.
 */
package inquiry

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import app.camera.MarkerHelper
import app.endpoints.PageScreen
import app.mapbox.util.createAnnotationManager
import app.mapbox.util.getLatitude
import app.mapbox.util.getLongitude
import app.mapbox.util.getPoint

import app.search4.AppConfig

import app.estate.ui2.DeleteMyPointDialog
import app.estate.ui.MyPointAdapter
import app.util2.AnalyticsLogger
import app.util2.CityCodeConverter
import app.util2.FileUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils

import app.search3.ReverseGeoCoderApiService

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.MyPointInfo
import jp.co.weltalin.android.realestate.views.AbstractMapFragment

/**
 * Controller for MY地点 (user-saved location pins) on the Mapbox map.
 * Manages the PointAnnotationManager, first/second help dialogs, set-point dialog,
 * pin color selector, address fetching, and add/delete/show/move actions.
 */
class MyPointController(
    private val topActivity: TopActivity,
    private val mapboxBaseFragment: AbstractMapFragment
) {

    /**
     * The application context is cast to IntentManager; its articleKind code goes with every
     * analytics log sent here.
     */
    private val intentManager = topActivity.applicationContext as IntentManager
    private var pointAnnotationManager: PointAnnotationManager? = null
    /**
     * Keys are Points parsed from the stored lat/lon strings. Lookups loop over the keys and
     * compare latitude and longitude rather than relying on map key equality.
     */
    private val pointAnnotations = HashMap<Point, PointAnnotation>()

    /**
     * Pin color code "1" to "5". It is never reset, so the next set-point dialog preselects the
     * last color chosen. It is written into the saved record and sent in the point_color log.
     */
    private var pinColor = "1"
    /**
     * Filled asynchronously by the reverse geocode callback and used as the memo when the memo
     * field is empty. If apply comes before the callback, the memo is saved empty.
     */
    private var address = ""
    /**
     * Set-point dialog. It serves as the re-entry guard in showSetPointDialog and is dismissed by
     * the cancel, save and delete-first paths.
     */
    private var dialog: Dialog? = null

    /**
     * Title and explanation pairs for the two help pages. The second pair is read through the
     * controller passed to showSecondHelpDialog.
     */
    private val firstTitle = "MY地点登録（1/2ページ）"
    private val firstExplain = "地図をロングタップするとMY地点を登録できます。メモとピンの色を指定できます。"
    private val secondTitle = "MY地点登録（2/2ページ）"
    private val secondExplain = "MY地点は最大5つまで登録でき、簡単に移動ができます。"

    // First help dialog (1/2)
    fun showFirstHelpDialog(topActivity: TopActivity) {
        val builder = AlertDialog.Builder(topActivity)
        val dialogView = topActivity.layoutInflater.inflate(R.layout.map_help_dialog, null)
        builder.setView(dialogView)

        val alertFirst: AlertDialog = builder.create()
        // Every dialog built in this controller is registered with loginSessionManager right after
        // it is created or shown.
        topActivity.loginSessionManager.registerDialog(alertFirst)
        alertFirst.window?.setDimAmount(0.8f)

        dialogView?.findViewById<TextView>(R.id.title_text)?.text = firstTitle
        dialogView?.findViewById<TextView>(R.id.explain_text)?.text = firstExplain
        dialogView?.findViewById<ImageView>(R.id.explain_image)?.setImageDrawable(
            ResourcesCompat.getDrawable(topActivity.resources, R.drawable.map_help_my_point_1, null)
        )

        val closeButton = dialogView.findViewById<TextView>(R.id.close)
        // The first page's close button becomes "next". It opens page two, which dismisses page
        // one only after page two is showing, so one help page is always on screen.
        closeButton.text = "次へ"
        closeButton.setOnClickListener {
            showSecondHelpDialog(topActivity, this, alertFirst)
        }

        alertFirst.show()
    }

    /**
     * Builds page two from the same layout as page one. alertFirst may be null, in which case only
     * the new page is shown.
     */
    private fun showSecondHelpDialog(
        topActivity: TopActivity,
        myPointController: MyPointController,
        alertFirst: AlertDialog?
    ) {
        val builder = AlertDialog.Builder(topActivity)
        val dialogView = topActivity.layoutInflater.inflate(R.layout.map_help_dialog, null)
        builder.setView(dialogView)

        val alertSecond: AlertDialog = builder.create()
        topActivity.loginSessionManager.registerDialog(alertSecond)
        alertSecond.window?.setDimAmount(0.8f)

        dialogView?.findViewById<TextView>(R.id.title_text)?.text = myPointController.secondTitle
        dialogView?.findViewById<TextView>(R.id.explain_text)?.text = myPointController.secondExplain
        dialogView?.findViewById<ImageView>(R.id.explain_image)?.setImageDrawable(
            ResourcesCompat.getDrawable(topActivity.resources, R.drawable.map_help_my_point_2, null)
        )
        // Page two's close button just dismisses it, which ends the help sequence.
        dialogView.findViewById<View>(R.id.close).setOnClickListener {
            alertSecond.dismiss()
        }

        alertSecond.show()
        alertFirst?.dismiss()
    }

    /**
     * Logs a "move" action, then chooses by what is stored. With no file it shows the help dialog
     * instead. A null read does nothing. One point moves the camera straight there, several open
     * DeleteMyPointDialog to pick from, and an empty list does nothing.
     */
    fun moveToMyPoints() {
        val article_kind = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.MAP_SEARCH,
            "map",
            "move",
            "0",
            article_kind?.code
        )
        if (!FileUtils.fileExists("my_point.txt", topActivity)) {
            showFirstHelpDialog(topActivity)
            return
        }

        val myPoints = FileUtils.readMyPoints(topActivity) ?: return
        for (pointInfo in myPoints) {
            // normalizeMemo changes each record in place, so the memos shown later are the
            // normalized ones.
            CityCodeConverter.instance.normalizeMemo(pointInfo)
        }
        val pointCount = myPoints.size

        if (pointCount == 1) {
            val lastPointInfo = myPoints[0]
            moveToMyPoint(lastPointInfo)
        } else if (pointCount > 1) {
            val myPointDialog = DeleteMyPointDialog(
                topActivity,
                intentManager,
                myPoints,
                this
            )
            myPointDialog.show()
            topActivity.loginSessionManager.registerDialog(myPointDialog)
        }
    }

    fun showSetPointDialog(latLng: Point) {
        // Ignores a second long tap while the set-point dialog is still open.
        if (dialog != null && dialog!!.isShowing) return

        val drawerFragment = topActivity.navigationDrawer
        // No dialog is opened while the navigation drawer is open.
        if (drawerFragment != null && drawerFragment.isDrawerOpen()) return

        dialog = Dialog(topActivity)
        // Cleared for each new dialog so a late or empty geocode result can't leave the previous
        // point's address as the memo.
        address = ""
        val dialogView = topActivity.layoutInflater.inflate(R.layout.set_point_dialog_main, null)
        // 緯度経度 → 住所文字列 取得処理
        val apiService = ReverseGeoCoderApiService(topActivity)
        apiService.setLocation(latLng.getLatitude(), latLng.getLongitude())
        // Results arrive through a callback and fill the address field. Empty results are ignored,
        // so the address stays empty for this point.
        apiService.setAddressCallback { address ->
            if (address.isEmpty()) return@setAddressCallback
            this@MyPointController.address = address
        }

        val editText: EditText = dialogView.findViewById(R.id.edit_text_main)
        setupPinColorButtons(dialogView)

        // The tapped Point is captured here and passed through apply to saveMyPoint and the pin it
        // draws.
        dialogView.findViewById<View>(R.id.applyButton).setOnClickListener { v ->
            onApplyClick(latLng, editText, v)
        }
        dialogView.findViewById<View>(R.id.cancelButton).setOnClickListener { v ->
            onCancelClick(v)
        }

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(dialogView)

        // On show, the memo field is focused and the keyboard opened after a short delay. On
        // dismiss, the keyboard is hidden.
        dialog?.setOnShowListener { dialog -> onDialogShow(editText, dialog) }
        dialog?.setOnDismissListener { dialog -> hideKeyboard(editText, dialog) }
        dialog?.show()
    }

    /**
     * Highlights the button for the current pinColor; an unknown code highlights red. Each
     * button's click stores its code ("1" red to "5" purple), highlights itself and turns the
     * other four white, so exactly one appears selected.
     */
    private fun setupPinColorButtons(dialog: View) {
        val pinRed = dialog.findViewById<ImageView>(R.id.pin_red)
        val pinBlue = dialog.findViewById<ImageView>(R.id.pin_blue)
        val pinYellow = dialog.findViewById<ImageView>(R.id.pin_yellow)
        val pinLightBlue = dialog.findViewById<ImageView>(R.id.pin_light_blue)
        val pinPurple = dialog.findViewById<ImageView>(R.id.pin_purple)

        when (pinColor) {
            "1" -> pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            "2" -> pinBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            "3" -> pinYellow.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            "4" -> pinLightBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            "5" -> pinPurple.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            else -> pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
        }

        pinRed.setOnClickListener {
            pinColor = "1"
            pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            pinBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinYellow.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinLightBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinPurple.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
        }

        pinBlue.setOnClickListener {
            pinColor = "2"
            pinBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinYellow.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinLightBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinPurple.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
        }

        pinYellow.setOnClickListener {
            pinColor = "3"
            pinYellow.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinLightBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinPurple.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
        }

        pinLightBlue.setOnClickListener {
            pinColor = "4"
            pinLightBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinYellow.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinPurple.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
        }

        pinPurple.setOnClickListener {
            pinColor = "5"
            pinPurple.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.tab_selected_color))
            pinRed.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinYellow.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
            pinLightBlue.setBackgroundColor(ContextCompat.getColor(topActivity, R.color.white))
        }
    }

    /**
     * Logs a "cancel" action and closes the set-point dialog without saving anything.
     */
    private fun onCancelClick(view: View) {
        val article_kind = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.MAP_SEARCH,
            "map",
            "cancel",
            "0",
            article_kind?.code
        )
        dialog?.dismiss()
    }

    private fun onDialogShow(editText: EditText, dialog: DialogInterface) {
        // A no-argument Handler posts to the current thread's looper. Focus and keyboard are
        // requested 100 ms after the dialog shows.
        Handler().postDelayed({ focusEditText(editText) }, 100L)
    }

    private fun focusEditText(editText: EditText) {
        editText.requestFocus()
        // If the input method service can't be obtained, the field keeps focus but no keyboard is
        // requested.
        val imm = topActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            ?: return
        imm.showSoftInput(editText, 0)
    }

    private fun hideKeyboard(editText: EditText, dialog: DialogInterface) {
        val imm = topActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Reads and normalizes the stored points. With five or more stored, shows a list so the user
     * deletes one before the new point is saved. Otherwise, including when nothing is stored, it
     * saves at once and turns on the MY-point button area and menu.
     */
    private fun onApplyClick(latLng: Point, editText: EditText, view: View) {
        val article_kind = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.MAP_SEARCH,
            "map",
            "delete",
            "0",
            article_kind?.code
        )
        val myPoints = FileUtils.readMyPoints(topActivity)
        if (myPoints != null) {
            for (myPoint in myPoints) {
                CityCodeConverter.instance.normalizeMemo(myPoint)
            }
        }
        if (myPoints != null && myPoints.size >= 5) {
            val physicalAlert = AlertDialog.Builder(topActivity)
            // Declared before the row listener so the listener can dismiss it. It is assigned
            // below before the list is shown, so it is non-null by the time a row can be tapped.
            var dialog: AlertDialog? = null

            val listView = ListView(topActivity)
            val myPointList = myPoints.toMutableList()
            listView.adapter = MyPointAdapter(topActivity, myPointList, this)

            // Row index i matches myPointList because the adapter shows that same list.
            listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                val pointInfo = myPointList[i]
                // Example: with five stored, tapping row 1 rewrites the file with four points.
                // saveMyPoint then rereads those four and appends the new one, giving five again.
                val lon = pointInfo.lon
                val lat = pointInfo.lat
                deleteMyPoint(lat, lon)
                dialog?.dismiss()
                // The qualified name reaches the set-point dialog field, because the local list
                // dialog shadows it.
                this@MyPointController.dialog?.dismiss()
                saveMyPoint(latLng, editText)
            }

            // Cancelling here closes the set-point dialog as well, so nothing is deleted or saved.
            dialog = physicalAlert
                .setTitle("新たに登録する場合は古い地点を削除して下さい")
                .setView(listView)
                .setNegativeButton("キャンセル") { _, _ ->
                    this@MyPointController.dialog?.dismiss()
                }
                .setCancelable(true)
                .create()

            topActivity.loginSessionManager.registerDialog(dialog)
            dialog?.show()
        } else {
            saveMyPoint(latLng, editText)
            // After a direct save, the MY-point button area is made visible and the list panel is
            // marked visible and open, with its settings saved, so the new point can be reached at
            // once.
            val rootView = mapboxBaseFragment.rootView
            val buttonArea = rootView?.findViewById<View>(R.id.myPointButtonArea)
            buttonArea?.visibility = View.VISIBLE
            val listPanel = mapboxBaseFragment.listPanel
            listPanel?.setMyPointVisible(true)
            mapboxBaseFragment.listPanel?.saveSettings()
            mapboxBaseFragment.listPanel?.setMenuOpened(true)
            mapboxBaseFragment.listPanel?.updateMenuVisibility()
        }
    }

    private fun onMoveButtonClick(v: View) {
        moveToMyPoints()
    }

    /**
     * Creates the annotation manager with every overlap and placement check off, so pins are
     * always drawn even where they collide with other symbols or labels. Returns early without a
     * map view, which leaves the manager null.
     */
    fun setupAnnotationManager() {
        val mapView = mapboxBaseFragment.mapView ?: return
        pointAnnotationManager = createAnnotationManager(mapView).apply {
                iconAllowOverlap = true
                textAllowOverlap = true
                textIgnorePlacement = true
                iconIgnorePlacement = true
        }

        val rootView = mapboxBaseFragment.rootView
        rootView?.let {
            val buttonArea = it.findViewById<View>(R.id.myPointButtonArea)
            buttonArea?.let { btn ->
                btn.visibility = if (mapboxBaseFragment.listPanel?.isMyPointVisible() == true &&
                    mapboxBaseFragment.listPanel?.isMenuOpened() == true) View.VISIBLE else View.GONE
                btn.setOnClickListener { v -> onMoveButtonClick(v) }
            }
        }
    }

    /**
     * Removes the drawn pin of every stored point and draws nothing back. The !! throws if the
     * read returns null.
     */
    fun refreshAnnotations() {
        val myPoints = FileUtils.readMyPoints(topActivity)!!
        for (pointInfo in myPoints) {
            removePinAnnotation(pointInfo)
        }
    }

    /**
     * Rebuilds the full four-strings-per-point list from the file, appends the new point and
     * writes it all back. The pin is then drawn from the same strings that were saved.
     */
    private fun saveMyPoint(point: Point, editText: EditText) {
        val mapPoints: MutableList<String> = ArrayList()
        if (FileUtils.fileExists("my_point.txt", topActivity)) {
            val myPoints = FileUtils.readMyPoints(topActivity)
            for (myPoint in myPoints!!) {
                mapPoints.add(myPoint.lon)
                mapPoints.add(myPoint.lat)
                mapPoints.add(myPoint.memo)
                mapPoints.add(myPoint.pinImage)
            }
        }

        val longitude = point.getLongitude().toString()
        val latitude = point.getLatitude().toString()
        var memo = editText.text.toString()
        // Separator characters in the memo become spaces. Example: with "/" as separator, "a/b" is
        // stored as "a b".
        val separator = File.separator
        memo = memo.replace(separator, " ")
        // An empty memo takes the geocoded address, which may also be empty if no result has
        // arrived.
        if (memo.isEmpty()) {
            memo = address
        }

        mapPoints.add(longitude)
        mapPoints.add(latitude)
        mapPoints.add(memo)
        mapPoints.add(pinColor)

        // The file is written before the pin is drawn, so the stored strings and the annotation
        // key come from the same values.
        FileUtils.saveMyPoints(topActivity, mapPoints)

        val lastPointInfo = MyPointInfo().apply {
            this.lat = latitude
            this.lon = longitude
            this.memo = memo
            this.pinImage = pinColor
        }
        addPinAnnotation(lastPointInfo)

        dialog?.dismiss()
        SearchViewHelper.showToast(
            topActivity,
            "MY地点に登録しました。\nMY地点からいつでも移動できます",
            Toast.LENGTH_SHORT
        )

        var article_kind = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.MAP_SEARCH,
            "map",
            "point_color",
            pinColor,
            article_kind?.code
        )

        // The file is read again so the point_add log carries the stored count after this save.
        val points = FileUtils.readMyPoints(topActivity)
        article_kind = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.MAP_SEARCH,
            "map",
            "point_add",
            points?.size.toString() + "",
            article_kind?.code
        )
    }

    /**
     * Parses the stored strings into a Point. Returns without drawing if a tracked pin already has
     * exactly the same latitude and longitude. Otherwise maps the color code to a pin drawable
     * (unknown codes get red) and adds a marker.
     */
    private fun addPinAnnotation(pointInfo: MyPointInfo) {
        val point = MarkerHelper.parsePoint(pointInfo.lat, pointInfo.lon)

        for (point1 in pointAnnotations.keys) {
            if (point.getLatitude() == point1.getLatitude() && point.getLongitude() == point1.getLongitude()) {
                return
            }
        }

        val pinImage = pointInfo.pinImage
        val resId = when (pinImage) {
            "1" -> R.drawable.icon_pin_here_red
            "2" -> R.drawable.icon_pin_here_blue
            "3" -> R.drawable.icon_pin_here_yellow
            "4" -> R.drawable.icon_pin_here_light_blue
            "5" -> R.drawable.icon_pin_here_purple
            else -> R.drawable.icon_pin_here_red
        }
        // A missing drawable ends the call without drawing or tracking anything.
        val myPointBmp = ResourcesCompat.getDrawable(topActivity.resources, resId, null) ?: return
        val annotation = MarkerHelper.addDrawableMarker(
            mapboxBaseFragment.mapboxMap,
            pointAnnotationManager,
            myPointBmp,
            point
        )
        if (annotation != null) {
            // Only markers that were actually created are tracked, so removePinAnnotation never
            // sees a null annotation.
            pointAnnotations[point] = annotation  // use the parsed 'point' as key for tracking
        }
    }

    /**
     * Deletes from the manager every tracked annotation at the same coordinates. The map entry is
     * removed after the loop, since removing it during iteration over the map would throw.
     */
    private fun removePinAnnotation(pointInfo: MyPointInfo) {
        val point = MarkerHelper.parsePoint(pointInfo.lat, pointInfo.lon)

        var keyToRemove: Point? = null
        for ((key, annotation) in pointAnnotations) {
            if (key.getLatitude() == point.getLatitude() && key.getLongitude() == point.getLongitude()) {
                pointAnnotationManager?.delete(annotation)
                keyToRemove = key
            }
        }
        keyToRemove?.let { pointAnnotations.remove(it) }
    }

    /**
     * Rewrites the file with every point whose lon and lat strings differ from the arguments, and
     * removes the pin of each point that matches. The match is an exact string comparison, so
     * every duplicate of the pair is dropped.
     */
    fun deleteMyPoint(lat: String, lon: String) {
        val mapPoints: MutableList<String> = ArrayList()
        val myPoints = FileUtils.readMyPoints(topActivity)!!
        for (pointInfo in myPoints) {
            if (pointInfo.lon == lon && pointInfo.lat == lat) {
                removePinAnnotation(pointInfo)
            } else {
                mapPoints.add(pointInfo.lon)
                mapPoints.add(pointInfo.lat)
                mapPoints.add(pointInfo.memo)
                mapPoints.add(pointInfo.pinImage)
            }
        }
        FileUtils.saveMyPoints(topActivity, mapPoints)
    }

    /**
     * With more than one point stored, rewrites the file without this point. Otherwise it deletes
     * the file, so the next moveToMyPoints shows the help dialog. The pin removal afterwards does
     * nothing if the rewrite already removed that pin.
     */
    private fun confirmDeleteMyPoint(
        mContext: Context,
        focusMyPointInfo: MyPointInfo,
        context: Context,
        dialog1: DialogInterface,
        which2: Int
    ) {
        val myPoints = FileUtils.readMyPoints(mContext)
        if ((myPoints?.size ?: 0) > 1) {
            deleteMyPoint(focusMyPointInfo.lat, focusMyPointInfo.lon)
        } else {
            FileUtils.deleteFile("my_point.txt", context)
        }
        removePinAnnotation(focusMyPointInfo)

        SearchViewHelper.showToast(
            mContext,
            "「" + focusMyPointInfo.memo + "」を削除しました",
            Toast.LENGTH_SHORT
        )
    }

    /**
     * Finds the stored record for the tapped annotation by comparing the annotation's coordinates
     * as Double strings with the stored lon and lat. This matches because saveMyPoint stored the
     * same toString forms. The last match wins, and with no match the empty MyPointInfo drives the
     * message and the delete.
     */
    fun showPointOptions(context: Context?, symbol: PointAnnotation) {
        context ?: return
        val article_kind = intentManager.articleKind
        AnalyticsLogger.sendScreenLog(
            topActivity,
            PageScreen.MAP_SEARCH,
            "map",
            "point",
            "0",
            article_kind?.code
        )
        val point = symbol.getPoint()
        val myPoints = FileUtils.readMyPoints(context) ?: return
        for (myPoint in myPoints) {
            CityCodeConverter.instance.normalizeMemo(myPoint)
        }
        var focusMyPointInfo = MyPointInfo()
        for (myPoint in myPoints) {
            if (StringUtils.isEqual(point.getLongitude().toString(), myPoint.lon) &&
                StringUtils.isEqual(point.getLatitude().toString(), myPoint.lat)
            )
                focusMyPointInfo = myPoint
        }
        val physicalAlert: AlertDialog.Builder = AlertDialog.Builder(context)
        physicalAlert.setTitle("")
        physicalAlert.setMessage(focusMyPointInfo.memo)
        physicalAlert.setPositiveButton("この地点を削除する") { dialog1: DialogInterface, which2: Int ->
            confirmDeleteMyPoint(
                context,
                focusMyPointInfo,
                context,
                dialog1,
                which2
            )
        }
        physicalAlert.setNegativeButton("キャンセル") { _, _ -> }
        val dialog = physicalAlert.show()
        // getButton returns the button only once the dialog is shown, so this comes after show().
        // It keeps the delete label as written instead of upper-casing it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
        topActivity.loginSessionManager.registerDialog(dialog)
    }

    /**
     * Moves the camera to the stored point and draws its pin; the duplicate check in
     * addPinAnnotation skips a pin that is already drawn. The toast names the memo unless the memo
     * equals the address fetch error text.
     */
    fun moveToMyPoint(myPointInfo: MyPointInfo) {
        val point = MarkerHelper.parsePoint(myPointInfo.lat, myPointInfo.lon)
        MarkerHelper.moveCameraTo(mapboxBaseFragment.mapboxMap, point)

        addPinAnnotation(myPointInfo)

        if (StringUtils.isEqual(myPointInfo.memo, AppConfig.addressFetchErrorMessage)) {
            SearchViewHelper.showToast(
                topActivity,
                "指定された地点に移動します",
                Toast.LENGTH_SHORT
            )
        } else {
            SearchViewHelper.showToast(
                topActivity,
                "「" + myPointInfo.memo + "」に移動します",
                Toast.LENGTH_SHORT
            )
        }
    }

    /**
     * Exposes the manager, which is null until setupAnnotationManager has run with a map view.
     */
    fun getAnnotationManager(): PointAnnotationManager? {
        return pointAnnotationManager
    }

}
