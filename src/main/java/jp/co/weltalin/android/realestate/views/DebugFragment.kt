/*
 * Builds a developer menu. Its switches, spinners and buttons write process-wide flags,
 * SharedPreferences entries and local database rows, and other screens read these back through the
 * companion. The flags are companion (static) fields, so a value set here lasts until the process
 * ends; of those flags, only miniy is also written to preferences. onCreateView inflates the
 * layout and calls one setup method per control, and each setup copies the current value into the
 * control before it attaches a listener that writes changes back. The latest dialog is kept in
 * currentDialog for onDestroyView to dismiss, and the companion keeps an in-memory text log of
 * page and custom views that a toolbar long-press can show.
 */
package jp.co.weltalin.android.realestate.views

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.compass.compass
import app.camera.CameraConfig
import app.mapbox.util.getCameraPosition
import app.mapbox.util.setCameraPosition
import app.push2.showInstanceId
import app.push2.showTopicList
import resource.DebugFileLists
import app.extensions.launchMain
import app.search.SearchCondition
import app.search.SearchConditionValueObject
import app.util2.AnalyticsLogger
import app.util2.BuildEnvironment
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.PendingIntentUtils
import app.util2.FragmentNavigator
import app.util2.SearchViewHelper
import app.util2.StringUtils
import app.realestate.core.CrashReporter
import app.util2.AppPrefs
import app.search4.AppConfig
import app.search4.SearchConditions
import app.endpoints.AuthRequestCode
import app.endpoints.PageScreen
import jp.co.weltalin.android.customlog.CustomLogList
import jp.co.weltalin.android.customlog.CustomLogMap
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import jp.co.weltalin.android.realestate.models.receiver.RepetitionJobService
import jp.co.weltalin.android.realestate.models.receiver.RepetitionReceiver
import jp.co.weltalin.yconnect.YJLoginManager
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import app.listing.ActionCallback
import app.util2.PushPfUtils

/**
 * Needs a TopActivity host: most setup methods return early or leave a control unwired when
 * topActivity is null, and setupLoginInfo dereferences it with !!.
 */
class DebugFragment : TopChildFragment() {

    /**
     * Holds the dialog opened most recently from this screen (file list, preferences, DB list or
     * contents, or the campaign format error). Each new dialog overwrites it, so onDestroyView can
     * dismiss only the one stored last.
     */
    private var currentDialog: AlertDialog? = null

    /**
     * The companion is named DebugHelper, so other code can reach it as DebugFragment.DebugHelper.
     * It holds all switch state, the shared log and the scheduling helpers, and none of these
     * depend on a fragment instance.
     */
    companion object DebugHelper {
        private val TAG: String = DebugFragment::class.java.simpleName

        // タブレットモード
        var tabletMode: Boolean = false
            /**
             * With private setters, only DebugFragment's own listeners can change a flag while any
             * class can read it. Flags declared without a private setter, such as overForFavorite,
             * miniy and openOnStart, can be written from anywhere.
             */
            private set

        var deepLinkError: Boolean = false
            private set

        var overForFavorite = false

        var overForHistory = false
            private set

        var hiddenFlag = false
            private set

        /**
         * Filled from the debug_miniy preference by setupMiniySwitch, and in dev builds also by
         * restoreMiniy. saveMiniy writes this field and the preference together.
         */
        var miniy = false

        var emgTest: Boolean = false
            private set

        var favAdd = false
            private set

        /**
         * Written only by the app dev switch; read through isStagingLogin.
         */
        private var appDev = false

        /**
         * Written only by the app info switch; read through isOverrideEnabled.
         */
        private var appInfo = false

        var mapFirstDialog = false
            private set

        private var deepMapTutorial = false

        var contractThrough = false
            private set

        var bookmarkSyncMy = false
            private set

        var kuchikomiMode = false
            private set

        var kuchikomiOptout = false
            private set

        var newApartContract = false
            private set

        private var buyApi = false

        private var noAnnotation: Boolean = false

        var noGeoCheck = false
            private set

        var noTool = false
            private set

        var noUrlCheck = false
            private set

        /**
         * Tracks what toggleCrashLog did last. It starts false, so the first tap shows the crash
         * text and relabels the button 非表示.
         */
        private var crashLogVisible = false
        var overForEstatekind: Boolean = false
            private set
        var overForEstateDetailsError: Boolean = false
            private set

        /**
         * Read by adjustCompass. Only the bearing switch can change it.
         */
        var mapBearing90: Boolean = false
            private set

        var overrideMap: Map<String, String>? = null

        /**
         * Holds the spinner index plus 40: saveAlertTime writes position + 40 and
         * setupMyAlertSpinner selects toInt() - 40. The initial 73 therefore selects index 33
         * (18時15分), and the 49 items give values from 40 to 88.
         */
        var alertMinute = "73"
            private set

        /**
         * Shared log that logPageView, logCustomView and ClearLogLongClickListener append to, and
         * that the toolbar long-press shows. Only the clear button in ClearLogLongClickListener
         * empties it.
         */
        private var logList: MutableList<String> = ArrayList()
        /**
         * Returns the live list itself, so whatever a caller adds or clears changes the shared log
         * directly.
         */
        fun getLogList(): MutableList<String> {
            return logList
        }

        /**
         * toSet drops any repeated names from DebugFileLists.DEV_EMG_FILE_NAMES.
         */
        val devEmgFileNames: Set<String> = DebugFileLists.DEV_EMG_FILE_NAMES.toSet()

        /**
         * Preference key for the on/off state of the job schedule button; toggleJobSchedule flips
         * it.
         */
        val pushRepeatKey = "KEY_SETTING_PUSH_REPEAT_FOR_DEBUG"

        /**
         * Spinner labels in 15-minute steps from 10時00分 to 22時00分, 49 in all. A label's index plus
         * 40 is the value stored in alertMinute.
         */
        private val alertTimeItems = arrayOf("10時00分", "10時15分", "10時30分", "10時45分", "11時00分", "11時15分", "11時30分", "11時45分", "12時00分", "12時15分", "12時30分", "12時45分", "13時00分", "13時15分", "13時30分", "13時45分", "14時00分", "14時15分", "14時30分", "14時45分", "15時00分", "15時15分", "15時30分", "15時45分", "16時00分", "16時15分", "16時30分", "16時45分", "17時00分", "17時15分", "17時30分", "17時45分", "18時00分", "18時15分", "18時30分", "18時45分", "19時00分", "19時15分", "19時30分", "19時45分", "20時00分", "20時15分", "20時30分", "20時45分", "21時00分", "21時15分", "21時30分", "21時45分", "22時00分")

        /** The companion is handed around as the debug helper. */
        val helper: DebugHelper get() = this
        /**
         * Returns the companion itself, the same object as helper.
         */
        fun getDebugHelper(): DebugHelper = this

        /** Cleared when the search state is reset. */
        private var helperListener: ActionCallback? = null
        fun setHelperListener(listener: ActionCallback?) {
            helperListener = listener
        }

        /**
         * Each accessor below just reads one flag, but the names do not match the flags one to
         * one. For example, isEnabled reads favAdd, isDebugMode reads overForEstateDetailsError,
         * and isSingleShop and useFirstTestShop both read kuchikomiMode. To trace a value, start
         * from the switch that sets the flag.
         */
        val isHiddenFlag: Boolean get() = hiddenFlag
        val isEmgTest: Boolean get() = emgTest
        val isEnabled: Boolean get() = favAdd
        val isOverrideEnabled: Boolean get() = appInfo
        fun isDebugEnabled(): Boolean = bookmarkSyncMy
        fun isDebugMode(): Boolean = overForEstateDetailsError
        fun isSingleShop(): Boolean = kuchikomiMode
        fun useFirstTestShop(): Boolean = kuchikomiMode
        fun isHiddenShop(): Boolean = kuchikomiOptout
        fun useProductionData(): Boolean = kuchikomiOptout
        fun isNewmanBannerOverrideEnabled(): Boolean = newApartContract
        fun isPromoForced(): Boolean = contractThrough
        fun isAccepted(): Boolean = mapFirstDialog
        fun isToolUnavailableForced(): Boolean = noTool
        fun isUrlCheckDisabled(): Boolean = noUrlCheck
        fun isStagingLogin(): Boolean = appDev
        /**
         * Returns the raw alertMinute string, for example "73", not a formatted time.
         */
        fun getDeliveryTime(): String = alertMinute
        /**
         * Uses the IntentManager singleton as the Context and returns false when it is null.
         * Unlike getCampaignTime, it only checks that the stored text is non-empty; it does not
         * check for a release build or whether the text parses.
         */
        fun isCampaignDebugEnabled(): Boolean {
            val context = IntentManager.getInstance() ?: return false
            return !AppPrefs.getPreferences(context).getString("debugNewMansionCampaignTimeValue", "").isNullOrEmpty()
        }
        /**
         * Alias of getCampaignTime.
         */
        fun getDebugDate(context: Context?): Date = getCampaignTime(context)
        /**
         * Alias of restoreMiniy, so the preference is copied into miniy only in dev builds.
         */
        fun loadSettings(context: Context?) = restoreMiniy(context)
        /**
         * These three map hooks all forward to adjustCompass, so calling any of them while the
         * bearing switch is on turns the camera to 90 degrees.
         */
        fun attachMapView(mapView: MapView?) = adjustCompass(mapView)
        fun setupMapView(mapView: MapView?) = adjustCompass(mapView)
        fun updateMapView(mapView: MapView?) = adjustCompass(mapView)

        /**
         * Long-press handler that adds a timestamped marker to the shared log, then shows the
         * whole log in a dialog whose positive button clears it.
         */
        class ClearLogLongClickListener (private val activity: TopActivity) : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                val builder = AlertDialog.Builder(activity)
                val cal = Calendar.getInstance()
                val year = cal.get(Calendar.YEAR)
                // Calendar.MONTH counts from 0, so 1 is added to show January as 1.
                val month = cal.get(Calendar.MONTH) + 1
                val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
                val hour : Int = cal.get(Calendar.HOUR_OF_DAY)
                val minute = cal.get(Calendar.MINUTE)
                val seconds = cal.get(Calendar.SECOND)
                // Values are not zero-padded; for example, 5 March at 09:07:02 reads 3月5日9時7分2秒.
                val time = "${month}月${dayOfMonth}日${hour}時${minute}分${seconds}秒"
                // The marker is added before the join, so the dialog always ends with the time it
                // was opened.
                getLogList().add(" - onLongClick $time - ")

                // Joins the entries one per line. An entry from logCustomView already contains its
                // own line break, so it fills two lines.
                val text = TextUtils.join("\n", getLogList())
                builder.setMessage(text)
                builder.setPositiveButton("クリアして閉じる") { d, _ ->
                    getLogList().clear()
                    d.dismiss()
                }
                builder.setNegativeButton("閉じる") { d, _ -> d.dismiss() }
                val dialog = builder.show()
                // Passes the dialog to the activity's loginSessionManager. It is not stored in
                // currentDialog.
                activity.loginSessionManager.addDialog(dialog)
                // Returning false leaves the long click unconsumed, so Android's own long-click
                // handling for the view still runs.
                return false
            }
        }

        /**
         * Creates a new instance with no arguments; all state it shows comes from the companion
         * and preferences.
         */
        fun createFragment(): DebugFragment {
            return DebugFragment()
        }

        /**
         * When set, TopActivity opens this menu as the app starts (development builds only).
         */
        var openOnStart = false

        /**
         * Returns openOnStart as it is; this method does not check the build type.
         */
        fun shouldOpenOnStart(): Boolean = openOnStart

        fun open(activity: TopActivity) {
            // Replaces the activity's current fragment with a new debug menu through
            // FragmentNavigator.
            FragmentNavigator.replaceFragment(activity, createFragment(), null, true)
        }

        /**
         * debugNewMansionCampaign日付取得
         */
        fun getCampaignTime(context: Context?) : Date {
            // Without a context, the stored override cannot be read, so the method falls through
            // to now().
            context?.let {
                val pref = AppPrefs.getPreferences(context)
                val debugNewMansionCampaignTimeValue = pref.getString("debugNewMansionCampaignTimeValue", "") ?: ""
                // Needs both a non-empty stored value and a non-release build; release builds
                // always get the current time.
                if ( debugNewMansionCampaignTimeValue.isNotEmpty() && !AppConfig.isRelease()) {
                    // Parses with the same pattern the campaign switch validates against. The
                    // switch stores only text that passed that parse without a ParseException, or
                    // an empty string.
                    return DateUtils.parseDate(debugNewMansionCampaignTimeValue, "yyyy/MM/dd HH:mm:ss")
                }
            }
            // Fallback used when there is no context, no stored value, or a release build.
            return DateUtils.now()
        }

        fun restoreMiniy(context: Context?) {
            if ( context == null) return

            // Outside dev builds, miniy keeps whatever value it already has in memory.
            if (BuildEnvironment.isDev) {
                val pref = AppPrefs.getPreferences(context)
                val debugMiniyValue = pref.getBoolean("debug_miniy", false)
                miniy = debugMiniyValue
            }
        }

        fun adjustCompass(mapView: MapView?) {
            // Each guard below ends the method quietly: no view, no map, the bearing switch off, a
            // release build, or the compass disabled.
            mapView ?: return
            val mapboxMap = mapView.getMapboxMap() ?: return
            if (!mapBearing90) return
            if (AppConfig.isRelease()) return
            if (!mapView.compass.enabled) return // no compass

            // Copies the current target and zoom into the new camera, so only the bearing changes,
            // to 90 degrees.
            val cameraConfig = mapboxMap.getCameraPosition()
            mapboxMap.setCameraPosition(
                 CameraConfig.Builder()
                    .withBearing(90.0)
                    .withTarget(cameraConfig.target)
                    .withZoom(cameraConfig.zoom)
                    .build()
            )

        }

        /**
         * Pairs each AppConfig rank job ID with an alarm request code (1, 2, 0). On API 26+ only
         * the job ID is used, and below that only the request code. The codes 0 to 2 are the same
         * ones cancelSchedules cancels.
         */
        fun scheduleAllRepetitions(context: Context) {
            scheduleRepetition(context, AppConfig.getRankFifth(), 1)
            scheduleRepetition(context, AppConfig.getRankFourth(), 2)
            scheduleRepetition(context, AppConfig.getRankThird(), 0)
        }

        /** While this debug preference is on, TopActivity cancels the daily new-arrival schedules instead of setting them. */
        fun getScheduleDisabledKey(): String = "KEY_SETTING_SCHEDULE_DISABLED_FOR_DEBUG"

        /** Cancels the three daily jobs (API 26+) or the three alarms (request codes 0-2) that TopActivity sets. */
        fun cancelSchedules(context: Context) {
            // Same API 26 split as scheduleRepetition, so jobs are cancelled on newer devices and
            // alarms on older ones.
            if (Build.VERSION.SDK_INT >= 26) {
                val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as android.app.job.JobScheduler
                // Cancels by job ID, using the same three AppConfig ranks that the scheduling
                // calls read.
                listOf(AppConfig.rankFifth, AppConfig.rankFourth, AppConfig.rankThird).forEach { jobScheduler.cancel(it) }
            } else {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                (0..2).forEach { alarmManager.cancel(PendingIntent.getBroadcast(context, it, Intent(context.applicationContext, RepetitionReceiver::class.java), PendingIntentUtils.addMutabilityFlag(0))) }
            }
        }

        /**
         * Schedules one repetition for debugging, then reports when it is due in a toast and in
         * the debug log.
         */
        fun scheduleRepetition(context: Context, jobId: Int, requestCode: Int) {
            val scheduledTime: Long
            val message: String
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26+, the job is scheduled through RepetitionJobService to run 20 seconds
                // (20000 ms) from now.
                RepetitionJobService.scheduleAlarm(context, Calendar.getInstance().apply { timeInMillis = System.currentTimeMillis() + 20000L }, jobId)
                // The time shown is worked out again here rather than read back from the scheduled
                // Calendar.
                scheduledTime = System.currentTimeMillis() + 20000L
                message = "setNextされました"
            } else {
                // Below API 26, an exact alarm is set one minute ahead; setAlarm returns the time
                // it used.
                scheduledTime = setAlarm(context, requestCode)
                message = "AlarmManager setされました"
            }
            // Builds text such as setNextされました（設定時刻：…）, with the time formatted to milliseconds in
            // the device locale.
            val text = message + "（設定時刻：" +
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault()).format(Date(scheduledTime)) +
                    "）"
            SearchViewHelper.showToast(context, text, Toast.LENGTH_SHORT)
            AnalyticsLogger.logDebug(TAG, text)
        }

        fun setAlarm(context: Context, requestCode: Int): Long {
            // Keyed by requestCode: the same code replaces or matches an earlier alarm for
            // RepetitionReceiver instead of adding a new one.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(context.applicationContext, RepetitionReceiver::class.java),
                PendingIntentUtils.addMutabilityFlag(0)
            )
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val calendar = Calendar.getInstance()
            // 60000 ms puts the alarm one minute after the current wall-clock time.
            calendar.timeInMillis = System.currentTimeMillis() + 60000
            setExactAlarm(alarmManager, calendar, pendingIntent)
            // Returns the trigger time so scheduleRepetition can show it.
            return calendar.timeInMillis
        }

        fun setExactAlarm(am: AlarmManager, calendar: Calendar, pendingIntent: PendingIntent) {
            // Uses RTC, the wall-clock type that does not wake the device. Even so,
            // setExactAndAllowWhileIdle lets the alarm fire while the device is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC, calendar.timeInMillis, pendingIntent)
        }

        fun setToolbarLongClick(topActivity: TopActivity) {
            // Does nothing when the activity has no toolbar view.
            if (topActivity.findViewById<View>(R.id.toolbar) != null) {
                val toolbar = topActivity.findViewById<View>(R.id.toolbar) as Toolbar
                toolbar.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        // Shows each log entry as a list item with no click handler. This dialog
                        // is not tracked in currentDialog.
                        AlertDialog.Builder(topActivity)
                            .setItems(getLogList().toTypedArray<CharSequence>(), null)
                            .setNegativeButton("閉じる", null)
                            .show()
                        // Returning true consumes the long press.
                        return true
                    }
                })
            }
        }

        /**
         * Used in release builds to remove any long-press listener that an earlier open attached.
         */
        fun clearToolbarLongClick(topActivity: TopActivity) {
            if (topActivity.findViewById<View>(R.id.toolbar) != null) {
                val toolbar = topActivity.findViewById<View>(R.id.toolbar) as Toolbar
                toolbar.setOnLongClickListener(null)
            }
        }

        fun logPageView(page: PageScreen) {
            // Appends an entry in the form "PV <fragmentName>".
            val fragmentName = page.fragmentName
            getLogList().add("PV $fragmentName")
        }

        /**
         * Appends one CV entry to the shared log. withLinkData reports whether any custom log
         * built for the page has a module equal to section and a link named slk.
         */
        fun logCustomView(
            intentManager: IntentManager,
            page: PageScreen?,
            section: String?,
            slk: String?,
            position: String?
        ) {
            var withLinkData = false
            // Goes through every log AnalyticsLogger builds for the page; each one must carry a
            // CustomLogList under "links", because that cast is not null-tolerant.
            for (log in AnalyticsLogger.buildCustomLogs(intentManager, page)) {
                val module = log["_cl_module"] as String?
                val links = log["links"] as CustomLogList<*>
                // Keeps only the elements that are CustomLogMap and skips anything else without
                // error.
                val linkList = CustomLogList<CustomLogMap>().apply { addAll(links.mapNotNull { it as? CustomLogMap }) }
                for (customLogMap in linkList) {
                    val linkSlk = customLogMap["name"] as String?
                    val linkPosition = customLogMap["_cl_position"] as String?
                    if (StringUtils.isSameValue(section, module) && StringUtils.isSameValue(slk, linkSlk)) {
                        // Once set, the flag stays true. The break leaves only the inner loop, so
                        // the remaining logs are still visited.
                        withLinkData = true
                        break
                    }
                }
            }

            val fragmentName = page?.fragmentName
            // Produces, for example, " CV sec:top, slk:btn, pos:1,  withLinkData:true" with the
            // fragment name on an indented second line.
            getLogList().add(" CV sec:$section, slk:$slk, pos:$position,  withLinkData:$withLinkData\n  $fragmentName")
        }

        private fun updateDebugButtonColor(debugChecked: Boolean, debugButton: Button) {
            // On is shown with the debug_main_text colour and off with gray, both as the button
            // background.
            if (debugChecked) debugButton.setBackgroundResource(R.color.debug_main_text)
            else debugButton.setBackgroundResource(R.color.gray)
        }

        /**
         * Turns a stored timestamp string into a year-month-day-hour hint under the notify field.
         */
        private fun showSaveConditionDate(rootView: View, notifyTime: String?) {
            val notifyHelpText = rootView.findViewById<TextView>(R.id.debug_text_notify_help1)

            val calendar = Calendar.getInstance()
            // Relies on DateUtils.parseTimestamp to read the raw string, the same one shown in the
            // edit field.
            val date: Date = DateUtils.parseTimestamp(notifyTime)
            calendar.time = date
            val year = calendar[Calendar.YEAR]
            // Calendar months start at 0, hence the +1.
            val month = calendar[Calendar.MONTH] + 1
            val day = calendar[Calendar.DAY_OF_MONTH]
            val hour = calendar[Calendar.HOUR_OF_DAY]
            // Clearing the calendar after reading does not affect the text, which is built from
            // the values already read.
            calendar.clear()
            notifyHelpText.text = "保存条件時刻目安：${year}年${month}月${day}日${hour}時"
        }

        private fun showHistoryDate(rootView: View, historyTime: String?) {
            // Same as showSaveConditionDate, but for the history field and its help text.
            val notifyHelpText = rootView.findViewById<TextView>(R.id.debug_text_notify_help2)
            val calendar = Calendar.getInstance()
            val date = DateUtils.parseTimestamp(historyTime)
            calendar.time = date
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH] + 1
            val day = calendar[Calendar.DAY_OF_MONTH]
            val hour = calendar[Calendar.HOUR_OF_DAY]
            calendar.clear()

            notifyHelpText.text = "履歴時刻目安：${year}年${month}月${day}日${hour}時"
        }


    }

    init {
        // The page is set as soon as the fragment is constructed, and onCreateView sets it again
        // after the base onCreateView runs.
        this.page = PageScreen.DEBUG
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without a host activity, no view is created at all.
        val act = topActivity ?: return null
        super.onCreateView(inflater, container, savedInstanceState)
        this.page = PageScreen.DEBUG

        // Swaps the drawer icon for a back arrow; onDestroyView undoes this with
        // refreshDrawerState and setupHamburgerClick.
        act.navigationDrawer?.showBackArrow()

        val v = inflater.inflate(R.layout.debug_main, container, false)
        setupShowFileButton(v)
        // Copies the debug_miniy preference into miniy every time the screen opens, in any build
        // type.
        setupMiniySwitch(v)
        setupPrefsButton(v)
        setupShowDbButton(v)
        // Builds the push topic area; it is also called again after topics are added or removed.
        refreshTopicIds(v)
        // Any exception while filling the notification and history date fields leaves alone the saved
        // search-condition store. The rest of the setup still runs afterwards, so the screen opens
        // with those fields only partly wired.
        try {
            setupNotifyDateFields(v)
        } catch(e: Exception) {
        }
        setupOverSwitches(v)

        // Release builds get the toolbar long-press removed, so the shared log cannot be opened
        // there.
        if (!AppConfig.isRelease()) {
            setToolbarLongClick(act)
        } else {
            clearToolbarLongClick(act)
        }
        setupTabletModeSwitch(v)
        setupDeepLinkErrorSwitch(v)
        setupDeepMapTutorialSwitch(v)
        setupBookmarkCompareInit(v)
        setupReminderCallSpinner(v)
        setupSaveClearButton(v)
        setupCrashLogButton(v)
        setupOverEstatekindSwitch(v)
        setupOverEstateDetailsSwitch(v)
        setupTutorialResetButton(v)
        setupLoginInfo(v)
        setupCrashButton(v)
        setupCookieUpdateButton(v)
        setupEmgTestSwitch(v)
        setupFavAddSwitch(v)
        setupAppDevSwitch(v)
        setupAppInfoSwitch(v)
        setupMapFirstDialogSwitch(v)
        setupNoUrlCheckSwitch(v)
        setupNoGeoCheckSwitch(v)
        setupNoAnnotationSwitch(v)
        setupNoToolSwitch(v)
        setupMyAlertSpinner(v)
        setupContractThroughSwitch(v)
        setupBookmarkSyncSwitch(v)
        setupKuchikomiSwitch(v)
        setupKuchikomiOptoutSwitch(v)
        setupNewApartSwitch(v)
        setupBuyApiSwitch(v)
        setupBearing90Switch(v)
        // The last setup; it reads the stored campaign date from preferences and writes it into
        // the field.
        setupCampaignSwitch(v)
        return v
    }

    override fun onResume() {
        super.onResume()
        // The hamburger is hidden after super.onResume, so the base class cannot show it again.
        topActivity?.hideHamburger()
    }

    override fun onDestroyView() {
        val act = topActivity ?: return
        val f = act.supportFragmentManager.findFragmentById(R.id.navigation_drawer_fragment)
        if (f is NavigationDrawerFragment) {
        }
        // Restores the drawer and hamburger behaviour that onCreateView and onResume changed for
        // this screen.
        refreshDrawerState()
        act.setupHamburgerClick()

        // Dismisses the last tracked dialog so it does not stay attached to the window after the
        // view is gone.
        currentDialog?.let {
            if (it.isShowing) it.dismiss()
        }
        currentDialog = null

        super.onDestroyView()
    }

    /**
     * For both switches, the flag is copied into the switch before the listener is attached, so
     * this initial sync does not write anything back. A missing switch is skipped.
     */
    private fun setupOverSwitches(rootView: View) {
        val overSwitch = rootView.findViewById<Switch>(R.id.switch_over_for_favorite)
        if (overSwitch != null) {
            overSwitch.isChecked = overForFavorite
            overSwitch.setOnCheckedChangeListener { _, isChecked ->
                overForFavorite = isChecked
            }
        }

        val overHistorySwitch = rootView.findViewById<Switch>(R.id.switch_over_for_history)
        if (overHistorySwitch != null) {
            overHistorySwitch.isChecked = overForHistory
            overHistorySwitch.setOnCheckedChangeListener { _, isChecked ->
                overForHistory = isChecked
            }
        }
    }


    private fun setupShowFileButton(rootView: View) {
        val act = topActivity ?: return
        // The same activity is passed as both context and act.
        rootView.findViewById<TextView>(R.id.debug_show_file_button)
                .setOnClickListener { showFileList(act, act, this, it) }
    }

    private fun showFileList(context: TopActivity, act: TopActivity, debugFragment: DebugFragment, view: View) {
        // With no file names configured, the method returns without opening a dialog.
        val fileNames = DebugFileLists.FILE_NAMES
        val fileNamesSize = fileNames.size
        if (fileNamesSize == 0) return

        val builder = AlertDialog.Builder(context)
        val listView = ListView(act)
        val adapter = ArrayAdapter<String>(act, android.R.layout.simple_list_item_1)
        // An exception stops the loop: rows added so far stay in the list, a toast is shown, and
        // the dialog still opens.
        try {
            for (name in fileNames) {
                val fileName = name.toString()
                FileUtils.readFileText(context, fileName)
                // Each row shows the file name, two spaces, and the file's full text.
                adapter.add(fileName + "  " + FileUtils.readFileText(context, fileName))
            }
        } catch (e: Exception) {
            SearchViewHelper.showToast(context, "ファイル読込みでエラーが発生しました", Toast.LENGTH_SHORT)
        }

        listView.adapter = adapter

        val dialog = builder.setTitle("ファイル一覧")
                .setView(listView)
                .setNegativeButton("閉じる") { _: DialogInterface, _: Int -> }
                .setCancelable(true)
                .create()

        dialog.show()
        // Tracked so onDestroyView can dismiss it.
        debugFragment.currentDialog = dialog
    }

    private fun setupTabletModeSwitch(rootView: View) {
        val switch = rootView.findViewById<Switch>(R.id.debug_tablet_mode)
        // Safe calls: if the layout has no tablet switch, this step is skipped.
        switch?.isChecked = tabletMode
        switch?.setOnCheckedChangeListener { _, isChecked -> tabletMode = isChecked }
    }

    private fun setupSaveClearButton(rootView: View) {
        val act = topActivity ?: return
        rootView.findViewById<View>(R.id.debug_estate_list_custom_view_save_clear_button)
                .setOnClickListener { clearCustomViewSettings(act, it) }
    }

    private fun clearCustomViewSettings(act: TopActivity, view: View) {
        // Removes both custom view keys; apply writes them asynchronously.
        val prefs = AppPrefs.getPreferences(act)
        val editor = prefs.edit()
        editor.remove("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_USE")
        editor.remove("KEY_ESTATE_LIST_CUSTOM_VIEW_SETTING_SAVE")
        editor.apply()

        SearchViewHelper.showToast(act, "カスタム表示設定を初期化しました。", Toast.LENGTH_SHORT)
    }

    private fun setupCrashButton(rootView: View) {
        rootView.findViewById<View>(R.id.crash_button)
                .setOnClickListener { sendCrashLog(it) }
    }

    private fun sendCrashLog(view: View) {
        // Passes a fixed message to CrashReporter.reportCrash; the view that was tapped plays no
        // part.
        CrashReporter.reportCrash("■テスト用画面からクラッシュ")
    }

    private fun setupOverEstatekindSwitch(rootView: View) {
        // Copies overForEstatekind into the switch before the listener is attached.
        val overSwitch = rootView.findViewById<Switch>(R.id.switch_over_for_estatekind)
        if (overSwitch != null) {
            overSwitch.isChecked = overForEstatekind
            overSwitch.setOnCheckedChangeListener { _, isChecked ->
                overForEstatekind = isChecked
            }
        }
    }

    private fun setupOverEstateDetailsSwitch(rootView: View) {
        // Copies overForEstateDetailsError into the switch first. isDebugMode reads the same flag.
        val overSwitch = rootView.findViewById<Switch>(R.id.switch_over_for_estate_details_error)
        if (overSwitch != null) {
            overSwitch.isChecked = overForEstateDetailsError
            overSwitch.setOnCheckedChangeListener { _, isChecked ->
                overForEstateDetailsError = isChecked
            }
        }
    }

    private fun setupLoginInfo(rootView: View) {
        val yconnect = LoginManager.yConnect()
        // Without a context, the method returns before any login field or button is set up.
        val context: Context = context ?: return
        val guidView = rootView.findViewById<TextView>(R.id.guid)
        val yidText = rootView.findViewById<TextView>(R.id.yid)
        val shouldUpdateText = rootView.findViewById<TextView>(R.id.shouldUpdateToV2Token)
        val isV2TokenText = rootView.findViewById<TextView>(R.id.isV2Token)
        val clientIdText = rootView.findViewById<TextView>(R.id.clientId)
        val uriSchemeText = rootView.findViewById<TextView>(R.id.customUriScheme)
        val useInfoText = rootView.findViewById<TextView>(R.id.userInfo)
        val enableZeroTapText = rootView.findViewById<TextView>(R.id.enableChromeZeroTapLogin)
        // When there is no yid, the placeholder (なし) is also the value passed to isV2Token.
        val yid = yconnect.getYid(context) ?: "(なし)"
        yidText.text = "ログイン中のyid: $yid"
        isV2TokenText.text = "yidのtokenがV2か(未ログインならfalse): ${yconnect.isV2Token(context, yid)}"
        shouldUpdateText.text = "tokenをv2に上げる必要があるか: ${yconnect.shouldUpdateToV2Token(context)}"
        clientIdText.text = "クライアントID: ${yconnect.getClientId()}"
        uriSchemeText.text = "URIスキーム: ${yconnect.getRedirectUri()}"
        useInfoText.text = "userInfo: ${yconnect.getUserInfo(context)}"
        enableZeroTapText.text = "enableChromeZeroTapLogin: ${yconnect.isChromeZeroTapLoginEnabled()}"

        // The GUID is loaded in a coroutine because updateTokenText suspends, so its text appears
        // after the other fields.
        launchMain {
            updateTokenText(guidView, context)
        }

        // 各種Yログインボタン
        val zeroTapLoginButton = rootView.findViewById<Button>(R.id.debug_zero_login_button)
        // Both button labels follow the same login-state rule that DebugLoginButtonCallback
        // applies when it refreshes them.
        zeroTapLoginButton.text = if(!LoginManager.isLoggedIn()) "ゼロタップログイン実行" else "リフレッシュトークン実行"
        val appealLoginButton = rootView.findViewById<Button>(R.id.debug_appeal_login_button)
        appealLoginButton.text = if(!LoginManager.isLoggedIn()) "ログイン訴求実行" else "ログアウト"
        // Registers the relabelling callback with the activity through setRefreshListener.
        topActivity!!.setRefreshListener(DebugLoginButtonCallback(zeroTapLoginButton, rootView))
        zeroTapLoginButton.setOnClickListener { onZeroLoginClick(yconnect, this, context, it) }
        appealLoginButton.setOnClickListener { onAppealLoginClick(yconnect, context, this, it) }
    }

    private fun onZeroLoginClick(yconnect: YJLoginManager, fragment: DebugFragment, context: Context, v: View) {
        val isLoggedIn = LoginManager.isLoggedIn()
        if (!isLoggedIn) {
            // Zero-tap login is enabled on the manager before the flow starts.
            yconnect.setChromeZeroTapLoginEnabled(true)
            try {
                // Started from this fragment with the ZERO_TAP_LOGIN request code; a thrown
                // exception is reduced to a toast.
                yconnect.startZeroTapLogin(fragment, AuthRequestCode.ZERO_TAP_LOGIN.code)
            } catch (e: Exception) {
                SearchViewHelper.showToast(context, "ログインに失敗しました", Toast.LENGTH_SHORT)
            }
        } else {
            // When logged in, the stored refresh token is shown in a toast; nothing happens if it
            // is null or empty.
            val refreshToken = YJLoginManager.getInstance().getRefreshToken(context)
            if (refreshToken != null && refreshToken.isNotEmpty()) {
                SearchViewHelper.showToast(context, refreshToken, Toast.LENGTH_SHORT)
            }
        }
    }

    private fun onAppealLoginClick(yconnect: YJLoginManager, context: Context, fragment: DebugFragment, v: View) {
        val isLoggedIn = LoginManager.isLoggedIn()
        if (!isLoggedIn) {
            // The promotion check is recorded before the promotion is shown.
            yconnect.recordPromotionCheck(context)
            try {
                yconnect.showLoginPromotion(fragment, AuthRequestCode.LOGIN_PROMOTION.code)
            } catch (e: Exception) {
                SearchViewHelper.showToast(context, "ログアウトに失敗しました", Toast.LENGTH_SHORT)
            }
        } else {
            // Logs out only while the fragment is still attached to its TopActivity.
            fragment.topActivity?.let {
                LoginManager.logout(it, false)
            }
        }
    }

    private fun setupPrefsButton(rootView: View) {
        val act = topActivity ?: return
        rootView.findViewById<TextView>(R.id.debug_show_prefs_button)
            .setOnClickListener { showPrefsList(act, this, act, it) }
    }

    private fun showPrefsList(context: Context, debugFragment: DebugFragment, act: TopActivity, view: View) {
        val listView = ListView(act)
        val adapter = ArrayAdapter<String>(act, android.R.layout.simple_list_item_1)
        // Lists every entry in the app's preference file as "key= value", for example
        // "debug_miniy= true", in the order the map returns them.
        val map = AppPrefs.getPreferences(act).all
        val entries = map.entries
        adapter.addAll(entries.map { "${it.key}= ${it.value}"})

        listView.adapter = adapter

        val dialog = AlertDialog.Builder(context).setTitle("SharedPreferences")
                .setView(listView)
                .setNegativeButton("閉じる") { _: DialogInterface, _: Int -> }
                .setCancelable(true)
                .create()

        dialog.show()
        // Tracked so onDestroyView can dismiss it.
        debugFragment.currentDialog = dialog
    }

    private fun setupNoUrlCheckSwitch(rootView: View) {
        // Read through isUrlCheckDisabled; the switch is synced before the listener is attached.
        val noUrlCheckSwitch = rootView.findViewById<Switch>(R.id.switch_no_url_check)
        if (noUrlCheckSwitch != null) {
            noUrlCheckSwitch.isChecked = noUrlCheck
            noUrlCheckSwitch.setOnCheckedChangeListener { _, isChecked ->
                noUrlCheck = isChecked
            }
        }
    }

    private fun setupEmgTestSwitch(rootView: View) {
        // Read through isEmgTest.
        val emgSwitch = rootView.findViewById<Switch>(R.id.switch_emg_test)
        if (emgSwitch != null) {
            emgSwitch.isChecked = emgTest
            emgSwitch.setOnCheckedChangeListener { _, isChecked ->
                emgTest = isChecked
            }
        }
    }

    private fun setupFavAddSwitch(rootView: View) {
        // Read through isEnabled.
        val favSwitch = rootView.findViewById<Switch>(R.id.switch_fav_add)
        if (favSwitch != null) {
            favSwitch.isChecked = favAdd
            favSwitch.setOnCheckedChangeListener { _, isChecked ->
                favAdd = isChecked
            }
        }
    }

    private fun setupAppDevSwitch(rootView: View) {
        // Read through isStagingLogin.
        val switch = rootView.findViewById<Switch>(R.id.switch_app_dev)
        if (switch != null) {
            switch.isChecked = appDev
            switch.setOnCheckedChangeListener { _, isChecked ->
                appDev = isChecked
            }
        }
    }

    private fun setupAppInfoSwitch(rootView: View) {
        // Read through isOverrideEnabled.
        val switch = rootView.findViewById<Switch>(R.id.switch_app_info)
        if (switch != null) {
            switch.isChecked = appInfo
            switch.setOnCheckedChangeListener { _, isChecked ->
                appInfo = isChecked
            }
        }
    }

    private fun setupMapFirstDialogSwitch(rootView: View) {
        // Read through isAccepted.
        val switch = rootView.findViewById<Switch>(R.id.switch_map_first_dialog)
        if (switch != null) {
            switch.isChecked = mapFirstDialog
            switch.setOnCheckedChangeListener { _, isChecked ->
                mapFirstDialog = isChecked
            }
        }
    }

    private fun setupDeepLinkErrorSwitch(rootView: View) {
        // deepLinkError is read directly through its public getter.
        val deepLinkErrorSwitch = rootView.findViewById<Switch>(R.id.debug_deep_link_error)
        if (deepLinkErrorSwitch != null) {
            deepLinkErrorSwitch.isChecked = deepLinkError
            deepLinkErrorSwitch.setOnCheckedChangeListener { _, isChecked ->
                deepLinkError = isChecked
            }
        }
    }

    private fun setupDeepMapTutorialSwitch(rootView: View) {
        // This switch is used without a null check, unlike most others here.
        val deepMapTutorialSwitch = rootView.findViewById<Switch>(R.id.debug_deep_map_tutorial)
        deepMapTutorialSwitch.isChecked = deepMapTutorial
        deepMapTutorialSwitch.setOnCheckedChangeListener { _, isChecked ->
            deepMapTutorial = isChecked
        }
    }

    private fun setupNoGeoCheckSwitch(rootView: View) {
        // noGeoCheck has a public getter and is written only by this switch.
        val noGeoCheckSwitch = rootView.findViewById<Switch>(R.id.switch_no_geo_check)
        if (noGeoCheckSwitch != null) {
            noGeoCheckSwitch.isChecked = noGeoCheck
            noGeoCheckSwitch.setOnCheckedChangeListener { _, isChecked ->
                noGeoCheck = isChecked
            }
        }
    }

    private fun setupNoToolSwitch(rootView: View) {
        // Read through isToolUnavailableForced.
        val noToolSwitch = rootView.findViewById<Switch>(R.id.switch_no_tool)
        if (noToolSwitch != null) {
            noToolSwitch.isChecked = noTool
            noToolSwitch.setOnCheckedChangeListener { _, isChecked ->
                noTool = isChecked
            }
        }
    }

    private fun setupNoAnnotationSwitch(rootView: View) {
        val noAnnotationSwitch = rootView.findViewById<Switch>(R.id.switch_no_annotation_contract)
        if (noAnnotationSwitch != null) {
            noAnnotationSwitch.isChecked = noAnnotation
            noAnnotationSwitch.setOnCheckedChangeListener { _, isChecked ->
                noAnnotation = isChecked
            }
        }
    }

    private fun setupMyAlertSpinner(rootView: View) {
        val act = topActivity ?: return
        val alertSpinner = rootView.findViewById<Spinner>(R.id.debug_my_alert_spinner)
        alertSpinner.adapter = ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, alertTimeItems)
        // Converts the stored value back to a spinner index by subtracting 40, so "73" selects
        // index 33.
        alertSpinner.setSelection(alertMinute.toInt() - 40)
        rootView.findViewById<Button>(R.id.debug_my_alert_save)
                .setOnClickListener { saveAlertTime(alertSpinner, act, it) }
    }

    private fun saveAlertTime(spinner: Spinner, act: TopActivity, view: View) {
        // Adds 40 to the index, so the first item stores "40" and the last "88". The value lives
        // only in memory and is lost when the process ends.
        alertMinute = (spinner.selectedItemPosition + 40).toString()
        SearchViewHelper.showToast(act, "設定を変更しました", Toast.LENGTH_SHORT)
    }

    private fun setupContractThroughSwitch(rootView: View) {
        // Read through isPromoForced.
        val contractSwitch = rootView.findViewById<Switch>(R.id.switch_contract_through)
        if (contractSwitch != null) {
            contractSwitch.isChecked = contractThrough
            contractSwitch.setOnCheckedChangeListener { _, isChecked ->
                if (!isChecked) {
                    SearchConditions.textK = ""
                }
                contractThrough = isChecked
            }
        }
    }

    private fun setupNewApartSwitch(rootView: View) {
        // Read through isNewmanBannerOverrideEnabled.
        val newApartSwitch = rootView.findViewById<Switch>(R.id.debug_newapart_contract)
        if (newApartSwitch != null) {
            newApartSwitch.isChecked = newApartContract
            newApartSwitch.setOnCheckedChangeListener { _, isChecked ->
                newApartContract = isChecked
            }
        }
    }

    private fun setupBuyApiSwitch(rootView: View) {
        val buyApiSwitch = rootView.findViewById<Switch>(R.id.debug_buy_api)
        if (buyApiSwitch != null) {
            buyApiSwitch.isChecked = buyApi
            buyApiSwitch.setOnCheckedChangeListener { _, isChecked ->
                buyApi = isChecked
            }
        }
    }

    private fun setupCampaignSwitch(rootView: View) {
        val context = context ?: return
        // If either view is missing, the switch is not wired and the stored date is not shown.
        val campaignSwitch = rootView.findViewById<SwitchCompat>(R.id.debug_campaign_switch) ?: return
        val campaignDateText = rootView.findViewById<EditText>(R.id.debug_campaign_date_edittext) ?: return
        val pref = AppPrefs.getPreferences(context)
        val debugNewMansionCampaignTimeValue = pref.getString("debugNewMansionCampaignTimeValue", "") ?: ""
        campaignDateText.setText(debugNewMansionCampaignTimeValue)
        // The switch shows on exactly when a campaign date is stored.
        campaignSwitch.isChecked = debugNewMansionCampaignTimeValue.isNotEmpty()
        campaignSwitch.setOnCheckedChangeListener { _, isChecked ->
            var datetime = campaignDateText.text.toString()
            if (isChecked) {
                // The parse only checks the format; the stored value is the raw text.
                try {
                    val date = DateUtils.parseDate(datetime, "yyyy/MM/dd HH:mm:ss")
                } catch(e: ParseException) {
                    // Unchecking calls this same listener again at once: the nested call clears
                    // the field, stores "" and hides the keyboard. The outer call then shows the
                    // dialog and stores "" once more.
                    campaignSwitch.isChecked = false
                    val builder = AlertDialog.Builder(context)
                    builder.setTitle("")
                            .setMessage("Invalid format for an input value.\nFormat input is \"yyyy/MM/dd HH:mm:ss\"")
                            .setPositiveButton("閉じる") { dialog: DialogInterface, which: Int ->
                                // do nothing.
                            }
                    currentDialog = builder.show()
                    // Ensures that the text which failed to parse is not the value written below.
                    datetime = ""
                }
            } else {
                // Turning off clears both the field and the stored override, so getCampaignTime
                // goes back to now().
                datetime = ""
                campaignDateText.setText(datetime)
            }

            // Runs on every change, so the preference always ends up holding either parsed text or
            // "".
            val editor = pref.edit()
            editor.putString("debugNewMansionCampaignTimeValue", datetime)
            editor.apply()

            // キーボードを閉じる
            val imManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imManager.hideSoftInputFromWindow(campaignDateText.windowToken, 0)
        }
    }

    private fun setupBearing90Switch(rootView: View) {
        val mapBearing90 = rootView.findViewById<SwitchCompat>(R.id.debug_switch_map_brearing_90degres)
        if (mapBearing90 != null) {
            // The qualified name is needed because the local switch variable shadows the companion
            // flag of the same name.
            mapBearing90.isChecked = DebugFragment.mapBearing90
            mapBearing90.setOnCheckedChangeListener { _, isChecked ->
                DebugFragment.mapBearing90 = isChecked
            }
        }
    }

    private fun setupMiniySwitch(rootView: View) {
        val context = context ?: return
        val miniySwitch = rootView.findViewById<SwitchCompat>(R.id.debug_miniy_enable)
        if (miniySwitch != null) {
            val pref = AppPrefs.getPreferences(context)

            // プリファレンスからデバッグミニ表示状態を復元
            val debugMiniyValue = pref.getBoolean("debug_miniy", false)
            // Unlike restoreMiniy, this copies the preference in every build type, so opening the
            // screen syncs miniy.
            miniy = debugMiniyValue
            miniySwitch.isChecked = debugMiniyValue

            // Listener attached after the initial isChecked, so restoring the state does not write
            // it back.
            miniySwitch.setOnCheckedChangeListener { button, isChecked -> saveMiniy(pref, button, isChecked) }
        }
    }

    private fun saveMiniy(pref: SharedPreferences, button: CompoundButton, miniyValue: Boolean) {
        // The field and the debug_miniy preference change together, so restoreMiniy can restore
        // the value on the next launch.
        miniy = miniyValue

        // プリファレンスにデバッグミニ表示状態を保存
        val editor = pref.edit()
        editor.putBoolean("debug_miniy", miniyValue)
        editor.apply()
    }

    private fun setupKuchikomiSwitch(rootView: View) {
        // Read through both isSingleShop and useFirstTestShop.
        val kuchikomiModeSwitch = rootView.findViewById<Switch>(R.id.debug_kuchikomi_mode)
        if (kuchikomiModeSwitch != null) {
            kuchikomiModeSwitch.isChecked = kuchikomiMode
            kuchikomiModeSwitch.setOnCheckedChangeListener { _, isChecked ->
                kuchikomiMode = isChecked
            }
        }
    }

    private fun setupKuchikomiOptoutSwitch(rootView: View) {
        // Read through both isHiddenShop and useProductionData.
        val kuchikomiOptoutSwitch = rootView.findViewById<Switch>(R.id.debug_kuchikomi_optout)
        if (kuchikomiOptoutSwitch != null) {
            kuchikomiOptoutSwitch.isChecked = kuchikomiOptout
            kuchikomiOptoutSwitch.setOnCheckedChangeListener { _, isChecked ->
                kuchikomiOptout = isChecked
            }
        }
    }

    private fun setupBookmarkSyncSwitch(rootView: View) {
        // Read through isDebugEnabled.
        val bookmarkSyncSwitch = rootView.findViewById<Switch>(R.id.switch_bookmark_sync_my)
        if (bookmarkSyncSwitch != null) {
            bookmarkSyncSwitch.isChecked = bookmarkSyncMy
            bookmarkSyncSwitch.setOnCheckedChangeListener { _, isChecked ->
                bookmarkSyncMy = isChecked
            }
        }
    }

    private fun setupCookieUpdateButton(rootView: View) {
        // Without a context, the cookie button is left unwired.
        val context = context ?: return
        rootView.findViewById<View>(R.id.cookie_update_button)
                .setOnClickListener { issueCookieForUpdatingOs(context, this, it) }
    }

    private fun issueCookieForUpdatingOs(context: Context, debugFragment: DebugFragment, view: View) {
        AnalyticsLogger.logDebug(TAG, "issueCookieForUpdatingOS")
        val yconnect = LoginManager.yConnect()
        // The Intent comes from the YConnect manager.
        val intent = yconnect.getCookieRefreshIntent(context)
        // Started only while the fragment is still attached; the toast below is shown either way.
        debugFragment.topActivity?.startActivity(intent)
        SearchViewHelper.showToast(context, "issueCookieForUpdatingOSを実行しました", Toast.LENGTH_SHORT)
    }

    private fun setupBookmarkCompareInit(rootView: View) {
        val act = topActivity
        val dm = dataManager
        // Without a data manager, the reset button stays unwired, although the reset itself
        // touches only preferences.
        if (act == null || rootView == null || dm == null) return

        val pref = AppPrefs.getPreferences(act)
        rootView.findViewById<View>(R.id.debug_bookmark_compare_list_limit_setting_init_button)
                .setOnClickListener { resetBookmarkCompareSettings(pref, act, it) }
    }

    private fun resetBookmarkCompareSettings(pref: SharedPreferences, act: TopActivity, view: View) {
        val editor = pref.edit()
        // Removes all three compare-list keys in one edit.
        editor.remove("KEY_SHOW_FAV_MAX_COUNT_BOOKMARK_COMPARE_LIST_SERVICE")
        editor.remove("KEY_NOT_USE_SHOW_FAV_MAX_COUNT_BOOKMARK_COMPARE_LIST_SERVICE")
        editor.remove("KEY_SETTING_VISIBLE_DTL_DATA_BOOKMARK_COMPARE_LIST_SERVICE")
        editor.apply()

        SearchViewHelper.showToast(act, "表示設定を初期化しました。", Toast.LENGTH_SHORT)
    }

    private fun setupReminderCallSpinner(rootView: View) {
        val act = topActivity

        val context = context ?: return
        val pref = AppPrefs.getPreferences(context)

        val spinner = rootView.findViewById<Spinner>(R.id.debug_estate_detail_force_make_reminder_call_spinner)
        // Index 0 follows the normal reminder logic and index 1 forces the reminder; the index is
        // what gets stored.
        spinner.adapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, arrayOf("リマインド判定ロジックに従う", "強制：リマインド表示する"))
        val storedVal: Int? = try {
            // SharedPreferences.getLong throws ClassCastException when the key holds a different
            // type; the catch logs the error, and the spinner then falls back to index 0.
            pref.getLong(EstateDetailFragment4.FORCE_REMINDER_CALL_KEY, 0).toInt()
        } catch (e: Exception) {
            AnalyticsLogger.logError(TAG, "throw error:" + e.message, e)
            null
        }
        spinner.setSelection(storedVal?: 0)
        rootView.findViewById<Button>(R.id.debug_estate_detail_force_make_reminder_call_save_button)
                .setOnClickListener { saveReminderCall(pref, spinner, act, it) }
    }

    /**
     * act may be null when the setup runs detached; it is passed to showToast as it is.
     */
    private fun saveReminderCall(pref: SharedPreferences, spinner: Spinner, act: TopActivity?, view: View) {
        val editor = pref.edit()
        // For an ArrayAdapter, the item ID equals the position, so this stores 0 or 1 as a Long.
        editor.putLong(EstateDetailFragment4.FORCE_REMINDER_CALL_KEY, spinner.selectedItemId)
        editor.apply()
        SearchViewHelper.showToast(act, "設定を変更しました：" + spinner.selectedItem, Toast.LENGTH_SHORT)
    }

    private fun setupCrashLogButton(rootView: View) {
        val act = topActivity ?: return
        val crashLogButton = rootView.findViewById<Button>(R.id.crash_log_button)
        // The crash log is read once when the view is built; a crash recorded later is not shown
        // until the screen is opened again.
        val log = FileUtils.readRecentCrashLog(act)
        if (log != null) {
            val crashLogText = rootView.findViewById<TextView>(R.id.crash_log_text)
            crashLogText.text = log
            // With a log, the button toggles the text; without one, it only shows a toast.
            crashLogButton.setOnClickListener { toggleCrashLog(crashLogButton, crashLogText, it) }
        } else {
            crashLogButton.setOnClickListener { showNoCrashLog(act, it) }
        }
    }

    private fun toggleCrashLog(crashLogButton: Button, crashLogText: TextView, view: View) {
        // The button label names the next action: 表示 while the text is hidden, 非表示 while it is
        // shown.
        if (crashLogVisible) {
            crashLogButton.setText("表示")
            crashLogText.visibility = View.GONE
        } else {
            crashLogButton.setText("非表示")
            crashLogText.visibility = View.VISIBLE
        }
        crashLogVisible = !crashLogVisible
    }

    private fun showNoCrashLog(act: TopActivity, view: View) {
        SearchViewHelper.showToast(act, "クラッシュログ無し", Toast.LENGTH_SHORT)
    }

    private fun setupTutorialResetButton(rootView: View) {
        val act = topActivity ?: return
        val tutorialResetButton = rootView.findViewById<Button>(R.id.estate_details_map_preview_tutorial_init_button)
        // A missing button is skipped rather than dereferenced.
        if (tutorialResetButton != null) {
            tutorialResetButton.setOnClickListener { resetTutorialFlag(act, it) }
        }
    }

    private fun resetTutorialFlag(act: TopActivity, view: View) {
        val prefs = AppPrefs.getPreferences(act)
        val editor = prefs.edit()
        // Removes the stored flag under this key; the next read falls back to whatever default its
        // reader uses.
        editor.remove("EstateDetailsMapFragment_key_estate_tutorial_init_showed")
        editor.apply()

        SearchViewHelper.showToast(act, "チュートリアル初回表示完了フラグをクリアしました。", Toast.LENGTH_SHORT)
    }

    private fun setupShowDbButton(rootView: View) {
        val act = topActivity ?: return
        val showDbButton = rootView.findViewById<TextView>(R.id.debug_show_db_button)
        showDbButton.setOnClickListener { showDbList(act, act, this, it) }
    }

    private fun showDbList(context: TopActivity, act: TopActivity, debugFragment: DebugFragment, view: View) {
        val builder = AlertDialog.Builder(context)
        val listView = ListView(act)
        // The order of this array must match the when branches in showDbContents: entry 0 is
        // handled as the project store, entry 7 as the map pin store, and so on.
        val dbNames = context.resources.getTextArray(R.array.dbNameArray)
        val adapter = ArrayAdapter<String>(act, android.R.layout.simple_list_item_1)
        for (name in dbNames) {
            adapter.add(name.toString())
        }
        listView.adapter = adapter
        // The clicked position selects the store to show, and the same builder is reused for the
        // contents dialog.
        listView.onItemClickListener = AdapterView.OnItemClickListener {
            adapterView: AdapterView<*>, v: View, position: Int, id: Long ->
            showDbContents(act, debugFragment, context, listView, builder, adapterView, v, position, id)
        }

        val dialog = builder.setTitle("DB一覧")
            .setView(listView)
            .setNegativeButton("閉じる") { _: DialogInterface, _: Int -> }
            .setCancelable(true)
            .create()
        dialog.show()
        // Tracked so onDestroyView can dismiss it.
        debugFragment.currentDialog = dialog
    }

    /**
     * Builds one multi-line row per record of the chosen store, with each raw timestamp followed
     * by a "(変換後)" line that DateUtils parses and formats for display.
     */
    private fun showDbContents(
        act: TopActivity,
        debugFragment: DebugFragment,
        context: TopActivity,
        listView: ListView,
        builder: AlertDialog.Builder,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        val listViewForDb = ListView(act)
        val adapterForDb = ArrayAdapter<String>(act, android.R.layout.simple_list_item_1)
        val dm = debugFragment.dataManager
        // The when returns the record count for the title; a position outside 0 to 7 yields 0 and
        // an empty list.
        val count = when (position) {
            0 -> {
                val projectTable = dm?.projectStore
                val projects = projectTable?.all
                if (projects != null) {
                    for (project in projects) {
                        val aggregationFlg = "aggregationFlg= " + project.toggleState + "\n"
                        val closed = "closed= " + project.closingStatus + "\n"
                        val createDate = "createDate= " + project.registeredDate + "\n"
                        // Each "(変換後)" line puts the raw date through parseTimestamp and then
                        // formatDisplayDate.
                        val createDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.registeredDate), true) + "\n"
                        val crossId = "crossId= " + project.crossId + "\n"
                        val estateId = "estateId= " + project.bid + "\n"
                        val estateId2 = "estateId2= " + project.displayName + "\n"
                        val estateKind = "estateKind= " + project.kind + "\n"
                        val estateName = "estateName= " + project.name + "\n"
                        val myId = "myId= " + project.myId + "\n"
                        val myYHash = "myYHash= " + project.myYHash + "\n"
                        val structureId = "structureId= " + project.structureId + "\n"
                        val conditionSelval = "conditionString= " + project.searchKeywords + "\n"
                        val conditionObject = "condition= " + project.searchConditions + "\n"
                        adapterForDb.add(aggregationFlg + closed + createDate + createDateConverted + crossId + estateId + estateId2 + estateKind + estateName + myId + myYHash + structureId + conditionSelval + conditionObject)
                    }
                    projects.size
                } else 0
            }
            1 -> {
                // Labels in this branch are fixed strings and are printed as they stand next to
                // each property value.
                val searchConditionTable = dm?.searchConditionStore
                val searchConditions = searchConditionTable?.all
                if (searchConditions != null) {
                    for (project in searchConditions) {
                        val conditionId = "conditionId= " + project.saveName + "\n"
                        val myConditionId = "myConditionId= " + project.areaCode + "\n"
                        val myYHash = "myYHash= " + project.stationCode + "\n"
                        val closed = "closed= " + project.sortKey + "\n"
                        val searchKind = "searchKind= " + project.prefecture + "\n"
                        val condition = "condition= " + project.conditionJson + "\n"
                        val alertId = "alertid= " + project.searchKeyword + "\n"
                        val retryCount = "retrycount= " + project.cityList + "\n"
                        val conflictMyIds = "conflictMyIds= " + project.areaName + "\n"
                        val createDate = "createDate= " + project.lineName + "\n"
                        val createDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.lineName), true) + "\n"
                        val searchDate = "searchDate= " + project.stationName + "\n"
                        val searchDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.stationName), true) + "\n"
                        val notificationDate = "notificationDate= " + project.mapType + "\n"
                        val notificationDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.mapType), true) + "\n"

                        adapterForDb.add(conditionId + myConditionId + myYHash + closed + searchKind + condition + alertId + retryCount + conflictMyIds + createDate + createDateConverted + searchDate + searchDateConverted + notificationDate + notificationDateConverted)
                    }
                    searchConditions.size
                } else 0
            }
            2 -> {
                val comparisonTable = dm?.searchHistoryStore
                val comparisons = comparisonTable?.getAll()
                if (comparisons != null) {
                    for (project in comparisons) {
                        val searchId = "searchId= " + project.keyword + "\n"
                        val searchKind = "searchKind= " + project.areaCode + "\n"
                        val condition = "condition= " + project.conditionJson + "\n"
                        val createDate = "createDate= " + project.pageNumber + "\n"
                        val createDateConverted= "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.pageNumber), true) + "\n"
                        val searchCount = "count= " + project.sortOrder + "\n"
                        adapterForDb.add(searchId + searchKind + condition + createDate + createDateConverted + searchCount)
                    }
                    comparisons.size
                } else 0
            }
            3 -> {
                val historyTable = dm?.recentListingStore
                val histories = historyTable?.findAll()
                if (histories != null) {
                    for (project in histories) {
                        val crossId = "crossId= " + project.crossId + "\n"
                        val estateId = "estateId= " + project.estateId + "\n"
                        val estateId2 = "estateId2= " + project.estateId2 + "\n"
                        val estateKind = "estateKind= " + project.estateKind + "\n"
                        val estateName = "estateName= " + project.estateName + "\n"
                        val closed = "closed= " + project.closed + "\n"
                        val createDate = "createDate= " + project.createDate + "\n"
                        val createDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.createDate), true) + "\n"
                        val accessDate = "accessDate= " + project.accessDate + "\n"
                        val accessDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.accessDate), true) + "\n"
                        val conditionSelval = "conditionString= " + project.conditionString + "\n"
                        val conditionObject = "condition= " + project.condition + "\n"
                        adapterForDb.add(crossId + estateId + estateId2 + estateKind + estateName + closed + createDate + createDateConverted + accessDate + accessDateConverted + conditionSelval + conditionObject)
                    }
                    histories.size
                } else 0
            }
            4 -> {
                val favoriteTable = dm?.listingStore
                val favorites = favoriteTable?.all
                if (favorites != null) {
                    for (project in favorites) {
                        val informationId = "informationId= " + project.informationId + "\n"
                        val displayFrom = "displayFrom= " + project.displayFrom + "\n"
                        val createDate = "createDate= " + project.createDate + "\n"
                        val createDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.createDate), true) + "\n"
                        adapterForDb.add(informationId + displayFrom + createDate + createDateConverted)
                    }
                    favorites.size
                } else 0
            }
            5 -> {
                val checkMarketTable = dm?.viewedPropertyStore
                val checkedMarkets = checkMarketTable?.getAll()
                if (checkedMarkets != null) {
                    for (project in checkedMarkets) {
                        val dbKey = "dbKey= " + project.dbKey + "\n"
                        val historyTab = "historyTab= " + project.historyTab + "\n"
                        val favoriteTab = "favoriteTab= " + project.favoriteTab + "\n"
                        val createDate = "createDate= " + project.createDate + "\n"
                        val createDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.createDate), true) + "\n"
                        adapterForDb.add(dbKey + historyTab + favoriteTab + createDate + createDateConverted)
                    }
                    checkedMarkets.size
                } else 0
            }
            // This branch always adds two header rows, even when the store is missing (they then
            // read null), so its list is never empty.
            6 -> {
                val pushTable = dm?.cityStore
                val pushAll = pushTable?.isPushAllEnabled
                adapterForDb.add("全ての通知設定が有効か " + pushAll + "\n")
                val pushAppoint = pushTable?.isPushAppointEnabled
                adapterForDb.add("定時新着チェックが有効か " + pushAppoint + "\n")

                // The count covers records only: three records give a title of "<name>(3件)" over
                // five rows.
                val appConditionEntries = pushTable?.getAll()
                if (appConditionEntries != null) {
                    for (project in appConditionEntries) {
                        val key = "key= " + project.key + "\n"
                        val value1 = "value1= " + project.value1 + "\n"
                        val value2 = "value2= " + project.value2 + "\n"
                        val value3 = "value3= " + project.value3 + "\n"
                        val value4 = "value4= " + project.value4 + "\n"
                        val value5 = "value5= " + project.value5 + "\n"
                        val createDate = "createDate= " + project.createDate + "\n"
                        val createDateConverted = "(変換後) " + DateUtils.formatDisplayDate(DateUtils.parseTimestamp(project.createDate), true) + "\n"
                        adapterForDb.add(key + value1 + value2 + value3 + value4 + value5 + createDate + createDateConverted)
                    }
                    appConditionEntries.size
                } else 0
            }
            7 -> {
                val mapPinTable = dm?.mapPinStore
                val pins = mapPinTable?.getAll()
                if (pins != null) {
                    for (project in pins) {
                        val inquiryHistoryKey = "id= " + project.id + "\n"
                        val value1 = "date= " + project.date + "\n"
                        val value2 = "bid= " + project.bid + "\n"
                        val value3 = "value= " + project.value + "\n"
                        adapterForDb.add(inquiryHistoryKey + value1 + value2 + value3)
                    }
                    pins.size
                } else 0
            }
            else -> 0
        }

        listViewForDb.adapter = adapterForDb
        // An empty store gives a toast such as "<name>DBは空です" and no dialog.
        if (adapterForDb.isEmpty) {
            SearchViewHelper.showToast(context, listView.getItemAtPosition(position).toString() + "DBは空です", Toast.LENGTH_SHORT)
        } else {
            // The title is the DB name followed by the record count, for example "<name>(12件)".
            val title = listView.getItemAtPosition(position).toString() + "(" + count + "件)"
            // Reuses the list dialog's builder, so the title and view are replaced and a new
            // dialog is created from it.
            val dialog = builder.setTitle(title)
                    .setView(listViewForDb)
                    .setNegativeButton("閉じる") { _: DialogInterface, _: Int -> }
                    .setCancelable(true)
                    .create()

            dialog.show()
            // currentDialog now points to the contents dialog. The DB list stays open beneath it,
            // but it is no longer tracked.
            debugFragment.currentDialog = dialog
        }
    }

    private fun setupNotifyDateFields(rootView: View) {
        val act = topActivity ?: return
        val edittextSaveSearchCon = rootView.findViewById<View>(R.id.debug_notify_date_edittext) as EditText
        val dataManager = this.dataManager
        // Both lists are read once here, and the plus and minus handlers keep using these
        // snapshots.
        val saveSearchCons: List<SearchCondition>? = dataManager?.searchConditionStore?.all
        if (saveSearchCons.isNullOrEmpty()) {
            edittextSaveSearchCon.setText("保存条件がありません")
        } else {
            // Shows the first saved condition's mapType, a raw timestamp string, which the plus
            // and minus buttons treat as a number.
            edittextSaveSearchCon.setText(saveSearchCons!![0].mapType)
            showSaveConditionDate(rootView, saveSearchCons[0].mapType)
        }

        val edittextHistory = rootView.findViewById<View>(R.id.debug_history_date_edittext) as EditText
        val histories: List<SearchConditionValueObject>? = dataManager?.searchHistoryStore?.getAll()
        if (histories.isNullOrEmpty()) {
            edittextHistory.setText("検索履歴がありません")
        } else {
            // Shows the first history row's pageNumber in the same raw form.
            edittextHistory.setText(histories!![0].pageNumber)
            showHistoryDate(rootView, histories[0].pageNumber)
        }

        // Plus and minus shift both fields together; a field whose list was empty keeps its
        // placeholder text.
        rootView.findViewById<View>(R.id.debug_notify_plus)
                .setOnClickListener { addOneDayToDates(saveSearchCons, edittextSaveSearchCon, this, rootView, histories, edittextHistory, it) }
        rootView.findViewById<View>(R.id.debug_notify_minus)
                .setOnClickListener { subtractOneDayFromDates(saveSearchCons, edittextSaveSearchCon, this, rootView, histories, edittextHistory, it) }

        val notifyEdit = rootView.findViewById<View>(R.id.debug_notify_edit)
        // Writes the field's text into every saved condition through updateAllDates.
        notifyEdit.setOnClickListener { saveNotifyCondition(edittextSaveSearchCon, this, act, rootView, it) }

        rootView.findViewById<View>(R.id.debug_history_edit)
            .setOnClickListener { saveHistoryCondition(edittextHistory, this, act, rootView, it) }

        val sharedPref = AppPrefs.getPreferences(act)
        // Colours the job button from the stored flag before its click handler is attached.
        val isJobScheduled = sharedPref.getBoolean(pushRepeatKey, false)
        val jobScheduleBtn = rootView.findViewById<Button>(R.id.debug_job_schedule)
        updateDebugButtonColor(isJobScheduled, jobScheduleBtn)
        jobScheduleBtn.setOnClickListener { toggleJobSchedule(sharedPref, this, jobScheduleBtn, act, it) }
    }

    private fun addOneDayToDates(
        saveSearchCons: List<SearchCondition>?,
        edittextSaveSearchCon: EditText,
        debugFragment: DebugFragment,
        rootView: View,
        histories: List<SearchConditionValueObject>?,
        edittextHistory: EditText,
        view: View
    ) {
        // Needs a non-empty list and non-empty text, which keeps the placeholder text away from
        // toLong.
        if (!saveSearchCons.isNullOrEmpty() && !TextUtils.isEmpty(edittextSaveSearchCon.text.toString())) {
            // The text is read as a number and raised by AlarmManager.INTERVAL_DAY (86,400,000),
            // so "1000" becomes "86401000".
            val notifyTime = (edittextSaveSearchCon.text.toString().toLong() + AlarmManager.INTERVAL_DAY).toString()
            edittextSaveSearchCon.setText(notifyTime)
            // Refreshes the date hint so it matches the shifted value.
            showSaveConditionDate(rootView, notifyTime)
        }

        // History follows the same rule, independently of the notify field.
        if (!histories.isNullOrEmpty() && !TextUtils.isEmpty(edittextHistory.text.toString())) {
            val historyTime = (edittextHistory.text.toString().toLong() + AlarmManager.INTERVAL_DAY).toString()
            edittextHistory.setText(historyTime)
            showHistoryDate(rootView, historyTime)
        }
    }

    private fun subtractOneDayFromDates(
        saveSearchCons: List<SearchCondition>?,
        edittextSaveSearchCon: EditText,
        debugFragment: DebugFragment,
        rootView: View,
        histories: List<SearchConditionValueObject>?,
        edittextHistory: EditText,
        view: View
    ) {
        if (!saveSearchCons.isNullOrEmpty() && !TextUtils.isEmpty(edittextSaveSearchCon.text.toString())) {
            // Mirror of addOneDayToDates: "86401000" becomes "1000".
            val notifyTime = (edittextSaveSearchCon.text.toString().toLong() - AlarmManager.INTERVAL_DAY).toString()
            edittextSaveSearchCon.setText(notifyTime)
            showSaveConditionDate(rootView, notifyTime)
        }

        if (!histories.isNullOrEmpty() && !TextUtils.isEmpty(edittextHistory.text.toString())) {
            // Same subtraction for the history field.
            val historyTime = (edittextHistory.text.toString().toLong() - AlarmManager.INTERVAL_DAY).toString()
            edittextHistory.setText(historyTime)
            showHistoryDate(rootView, historyTime)
        }
    }

    private fun toggleJobSchedule(sharedPref: SharedPreferences, debugFragment: DebugFragment, jobScheduleBtn: Button, act: TopActivity, view: View) {
        val isScheduled = sharedPref.getBoolean(pushRepeatKey, false)
        // Turning off only clears the preference and greys the button; it does not call
        // cancelSchedules.
        if (isScheduled) {
            val editor = sharedPref.edit()
            editor.putBoolean(pushRepeatKey, false)
            editor.apply()
            updateDebugButtonColor(false, jobScheduleBtn)
            SearchViewHelper.showToast(debugFragment.context, "Turn off set next schedule", Toast.LENGTH_SHORT)
        } else {
            val editor = sharedPref.edit()
            editor.putBoolean(pushRepeatKey, true)
            editor.apply()
            updateDebugButtonColor(true, jobScheduleBtn)
            // Turning on also schedules all three repetitions right away through
            // scheduleAllRepetitions.
            scheduleAllRepetitions(act)
        }
    }

    private fun saveNotifyCondition(edittextSaveSearchCon: EditText, debugFragment: DebugFragment, act: TopActivity, rootView: View, view: View) {
        if (!TextUtils.isEmpty(edittextSaveSearchCon.text.toString())) {
            val dataManager = debugFragment.dataManager
            // Writes the text to every saved condition as it is; there is no format check.
            dataManager?.searchConditionStore?.updateAllDates(edittextSaveSearchCon.text.toString())
        }
        SearchViewHelper.showToast(act, "反映されました", Toast.LENGTH_SHORT)
        if (act.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            val imManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
            imManager.hideSoftInputFromWindow(rootView.windowToken, 2)
        }
    }

    private fun saveHistoryCondition(edittextHistory: EditText, debugFragment: DebugFragment, act: TopActivity, rootView: View, view: View) {
        if (!TextUtils.isEmpty(edittextHistory.text.toString())) {
            val dataManager = debugFragment.dataManager
            // Writes the text to every search history row, mirroring saveNotifyCondition.
            dataManager?.searchHistoryStore?.updateAllDates(edittextHistory.text.toString())
        }
        SearchViewHelper.showToast(act, "反映されました", Toast.LENGTH_SHORT)
        if (act.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            val imManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imManager.hideSoftInputFromWindow(rootView.windowToken, 2)
        }
    }

    private fun refreshTopicIds(rootView: View) {
        val act = topActivity ?: return

        val instanceIdText = rootView.findViewById<View>(R.id.debug_text_instance_id) as TextView
        // Shows the push instance ID in the text view through EstatePushManager.
        EstatePushManager.instance!!.showInstanceId(instanceIdText)

        val topicArea = rootView.findViewById<View>(R.id.debug_topic_id_area) as LinearLayout
        // Emptied first because this method runs again after every add and delete, and rows would
        // otherwise pile up.
        topicArea.removeAllViews()
        // Fresh lists are created on each refresh; the delete buttons below capture them, so they
        // always act on the latest listing.
        val topicRemoveList = ArrayList<String>()
        val allTopicIds = ArrayList<String>()
        EstatePushManager.instance!!.showTopicList(topicArea, intentManager!!, topicRemoveList, allTopicIds)

        // TopicId削除
        val removeTopicBtn = rootView.findViewById<View>(R.id.debug_topic_id_delete)
        // Click listeners are set again on each refresh, replacing the earlier ones rather than
        // adding to them.
        removeTopicBtn.setOnClickListener { deleteTopicIds(act, topicRemoveList, this, rootView, it) }

        // topic全削除
        val removeTopicAllBtn = rootView.findViewById<View>(R.id.debug_topic_id_delete_all)
        removeTopicAllBtn.setOnClickListener { deleteAllTopicIds(act, allTopicIds, this, rootView, it) }

        rootView.findViewById<View>(R.id.debug_topic_id_add)
                .setOnClickListener { addTopicId(rootView, this, act, it) }

        val initPushManagerBtn = rootView.findViewById<View>(R.id.debug_push_manager_initialize)
        initPushManagerBtn.setOnClickListener { initPush(act, it) }

        val loginPushManagerBtn = rootView.findViewById<View>(R.id.debug_push_manager_login)
        loginPushManagerBtn.setOnClickListener { loginPush(act, it) }
    }

    private fun addTopicId(rootView: View, debugFragment: DebugFragment, act: TopActivity, view: View) {
        val editTopic = rootView.findViewById<View>(R.id.debug_topic_id_edittext) as EditText
        if (!TextUtils.isEmpty(editTopic.text.toString())) {
            // Subscribes only when the field has text, then rebuilds the topic area.
            EstatePushManager.instance!!.subscribeTopic(editTopic.text.toString())
            debugFragment.refreshTopicIds(rootView)
        }
        // The keyboard is hidden even when nothing was added.
        if (act.getSystemService(Context.INPUT_METHOD_SERVICE) != null) {
            val imManager = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imManager.hideSoftInputFromWindow(rootView.windowToken, 2)
        }
    }

    private fun deleteTopicIds(act: TopActivity, topicRemoveList: ArrayList<String>, debugFragment: DebugFragment, rootView: View, view: View) {
        SearchViewHelper.showToast(act, (topicRemoveList.size.toString() + "件のTopicIdを削除しようと処理中です。件数が多いと時間がかかる可能性があります"), Toast.LENGTH_SHORT)
        // Copying into a HashSet drops duplicate topic IDs before unsubscribing.
        PushPfUtils.unsubscribeTopics(HashSet(topicRemoveList))
        debugFragment.refreshTopicIds(rootView)
    }

    private fun deleteAllTopicIds(act: TopActivity, allTopicIds: ArrayList<String>, debugFragment: DebugFragment, rootView: View, view: View) {
        SearchViewHelper.showToast(act, ("" + allTopicIds.size + "件のTopicIdを削除しようと処理中です。件数が多いと時間がかかる可能性があります"), Toast.LENGTH_SHORT)
        // Same as deleteTopicIds, but uses every topic ID gathered during the last refresh.
        PushPfUtils.unsubscribeTopics(HashSet(allTopicIds))
        debugFragment.refreshTopicIds(rootView)
    }

    private fun initPush(act: TopActivity, view: View) {
        launchMain {
            // onAppLaunch runs in a coroutine on the main dispatcher started by launchMain.
            EstatePushManager.instance!!.onAppLaunch(act)
        }
    }

    private fun loginPush(act: TopActivity, view: View) {
        // Asks the activity to update its login state.
        act.updateLoginState()
    }

    /**
     * テストログイン用のコントローラ
     */
    class DebugLoginButtonCallback(
            private val button: Button, private val view: View) : ActionCallback {

        /**
         * Relabels both login buttons using the same rule as setupLoginInfo, so the labels follow
         * a login or logout.
         */
        override fun onAction() {
            button.text = if (!LoginManager.isLoggedIn()) "ゼロタップログイン実行" else "リフレッシュトークン実行"
            view.findViewById<Button>(R.id.debug_appeal_login_button).text = if (!LoginManager.isLoggedIn()) "ログイン訴求実行" else "ログアウト"
        }
    }

    private suspend fun updateTokenText(textView: TextView, context: Context) {
        val guid = LoginManager.loadGuid()
        // The migration flag defaults to false when KEY_USER_ID_TYPE_GUID has never been written.
        val isDoneMigration = AppPrefs.getPreferences(context).getBoolean("KEY_USER_ID_TYPE_GUID", false)
        textView.text = "GUID: $guid/(migrate status: $isDoneMigration)"
    }

    private suspend fun setupPushArea(activity: TopActivity) {
        PushPfUtils.initSdk(activity)
    }

}
