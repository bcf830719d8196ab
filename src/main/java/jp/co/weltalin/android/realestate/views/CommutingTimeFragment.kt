/*
 * Shows a commute-based property search screen where the user picks a station and a commuting-time
 * range, then either runs the search or moves on to extra conditions. onCreateView first fills
 * timeItems and timeLabels from array resources. It then remaps the current range so it fits the
 * estate type. For an instance made with the flag false, it also adopts the saved preference,
 * converting ranges between the new-apartment scheme and the other scheme. The search, conditions
 * and station listeners copy commutingTime into intentManager before leaving. The search and
 * conditions paths also write it back as one comma-joined preference. The dialog field is shared
 * by the time picker and the station warning, and is cleared on cancel, dismiss and view
 * destruction.
 */
package jp.co.weltalin.android.realestate.views

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import app.endpoints.EstateType
import app.endpoints.PageScreen
import app.endpoints.SearchKindType
import app.estate.ui.CommuteTimeOption
import app.extensions.normalizedOrDefault
import app.extensions.pixels
import app.listing2.SearchCondition
import app.search5.PresetConditionManager
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.FileUtils
import app.util2.FragmentNavigator
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import app.search4.Symbol
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * selectingTrainAndTime decides whether onCreateView keeps intentManager's commutingTime (true) or
 * replaces it with the saved preference (false); restoring the last search resets it to false.
 */
class CommutingTimeFragment private constructor(
    private var selectingTrainAndTime: Boolean
) : TopChildFragment() {
    /**
     * Android recreates fragments through this public no-argument constructor, so a recreated
     * instance always starts with the flag false.
     */
    constructor() : this(false)

    companion object {
        // Flag false: the view will show the saved station and time from preferences when all six
        // saved values are present.
        fun forConditions(): CommutingTimeFragment {
            return CommutingTimeFragment()
        }

        // Flag true: the view keeps the commuting time already held by intentManager, and the
        // saved preference is read but not adopted.
        fun forSubCondition(): CommutingTimeFragment {
            return CommutingTimeFragment(true)
        }
    }

    /**
     * Working selection that the station text, time text and radio checks are built from;
     * listeners copy this reference into intentManager before navigating away.
     */
    private lateinit var commutingTime: CommutingTime
    private var commuteTimeView: TextView? = null
    /**
     * Option names in the same order as timeItems' values; a label's position is also the
     * RadioButton id in the picker, and timeCheckListener maps the checked id back through it.
     */
    private var timeLabels: Array<String>? = null
    /**
     * Keyed by option name; mutableMapOf keeps insertion order, so labels follow the XML order,
     * and a repeated name overwrites the earlier value but keeps its first position. onDestroyView
     * replaces it with an empty map, so the next view starts fresh.
     */
    private var timeItems: MutableMap<String, CommuteTimeOption> = mutableMapOf()
    /**
     * Holds either the time picker or the station warning; while it is non-null, isStationSelected
     * will not open a second warning.
     */
    private var dialog: AlertDialog? = null

    /**
     * Sets page at construction so it is already set before any lifecycle callback reads it.
     */
    init {
        commutingTime = CommutingTime()
        page = PageScreen.COMMUTING_TIME
    }

    override fun onResume() {
        page = PageScreen.COMMUTING_TIME
        // pageId is the current article kind code and is passed to every analytics call on this
        // screen.
        pageId = intentManager?.articleKind?.code
        super.onResume()
    }

    /**
     * 通勤時間検索の固定通勤時間設定を読み込む
     * 保存値: 駅CMコード[0] , 駅名[1], 開始時間[2], 終了時間[3], 通勤時間名[4], 不動産種別[5]
     * @return 全項目が揃っている場合は通勤時間、それ以外はnull
     */
    private fun loadCommutingTime(): CommutingTime? {
        // Reads the six saved strings by position (indexes 0 to 5), so the loaded array must have
        // at least six entries; any empty field makes the whole setting count as absent.
        val commutingTime = CommutingTime()
        val prefs: Array<String> = FileUtils.loadPrefSixValues(context)
        commutingTime.stCmt = prefs[0]
        commutingTime.stName = prefs[1]
        commutingTime.cmtFrom = prefs[2]
        commutingTime.cmtTo = prefs[3]
        commutingTime.cmtName = prefs[4]
        commutingTime.estateKind = prefs[5]
        if (commutingTime.stCmt!!.isNotEmpty() &&
            commutingTime.stName!!.isNotEmpty() &&
            commutingTime.cmtFrom!!.isNotEmpty() &&
            commutingTime.cmtTo!!.isNotEmpty() &&
            commutingTime.cmtName!!.isNotEmpty() &&
            commutingTime.estateKind!!.isNotEmpty()
        ) {
            return commutingTime
        }
        return null
    }

    @SuppressLint("Recycle")
    private fun loadTimeOptions() {
        val res = resources

        // Picks one typed array of resource references for the current estate type; each reference
        // points to a string array of name, from and to.
        val atype =
            run {
                // New apartments use commutingTimeArrayNew and every other type uses
                // commutingTimeArray, so the two types can offer different ranges.
                val arrayResId = if (EstateType.findByCode(intentManager?.articleKind?.code) == EstateType.NEW_APARTMENT) {
                    R.array.commutingTimeArrayNew
                } else {
                    R.array.commutingTimeArray
                }
                res.obtainTypedArray(arrayResId)
            }

        // 通勤時間一覧の選択項目値をXMLから読み込む
        for (i in 0 until atype.length()) {
            // getResourceId returns the default -1 when an entry is not a resource reference, and
            // such entries are skipped.
            val aid = atype.getResourceId(i, -1)
            if (aid > -1) {
                // Each referenced array must hold at least three strings: name at 0, from at 1 and
                // to at 2; the name is also the map key and the label.
                val tlist = resources.getStringArray(aid)
                val citem = CommuteTimeOption()
                citem.name = tlist[0]
                citem.from = tlist[1]
                citem.to = tlist[2]
                timeItems[tlist[0]] = citem
            }
        }
        // The TypedArray is recycled only after the loop has read every entry; the labels built
        // next come from the map values, so a duplicate name yields a single label.
        atype.recycle()

        // 通勤時間一覧の選択項目ダイアログ（RadioButton）で使用する資源
        timeLabels =
            Array(timeItems.size) { i ->
                timeItems.values.toList()[i].name
            }
    }

    /**
     * Walks the history in the order getAll returns it and stops at the first entry whose article
     * kind equals the current one and whose search kind is the commute search.
     */
    private fun bindLastSearch(root: View) {
        // 最後に行った検索を表示する
        val last_search = root.findViewById<LinearLayout>(R.id.topLastSearch)
        val last_station = root.findViewById<TextView>(R.id.textLastSelectStation)
        // Without an activity or a history store, the method returns before changing the
        // visibility of either view.
        val topActivity = this.topActivity ?: return

        var correctPastConditions: SearchCondition? = null
        val history = intentManager?.realEstateManager?.searchHistoryStore?.getAll() ?: return
        for (historyItem in history) {
            try {
                // An entry whose conditionJson is null is skipped by continue, and malformed JSON
                // is skipped through the JSONException catch below.
                val byJSON = JSONObject(historyItem.conditionJson ?: continue)

                val condition_result = ConditionJsonParser.parseConditionsObject(byJSON)
                // 現在選択中の不動産種別と一致し、通勤時間による検索のみ履歴を表示する
                if (intentManager?.articleKind?.code == condition_result.articleKind.code && condition_result.searchKind.code == SearchKindType.SEARCH_COMMUTE.code) {
                    correctPastConditions = condition_result
                    break
                }
            } catch (e: JSONException) {
                continue
            }
        }

        if (correctPastConditions == null) {
            // 最後に行った検索が無い場合
            last_search.visibility = View.GONE
            last_station.visibility = View.GONE
        } else {
            last_search.visibility = View.VISIBLE
            last_station.visibility = View.VISIBLE
            // 不動産種別ごとに最後の検索内容を表示する
            val titleList = PresetConditionManager.conditionLabels(topActivity, correctPastConditions)
            // Even when a match exists, the row is hidden again if conditionLabels yields no
            // labels, and the station text then becomes an empty string.
            last_search.visibility = if (titleList.isEmpty()) View.GONE else View.VISIBLE
            // Labels are joined with Symbol.JP_COMMA; for example, two labels become one line with
            // a single separator between them.
            last_station.text = titleList
                .ifEmpty { null }
                ?.joinToString(Symbol.JP_COMMA.value)
                .orEmpty()
            last_search.setOnClickListener {
                AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "last_srch", "_", "0", pageId)
                // Clearing the flag means that if this instance's view is created again, it adopts
                // the saved preference rather than intentManager's commuting time.
                selectingTrainAndTime = false
                // 最後に行った検索を復帰する
                ConditionJsonParser.applyConditions(correctPastConditions, topActivity)
                FragmentNavigator.replaceFragment(topActivity, EstateListFragment.createSearchList(true), null, true)
            }
        }
    }

    /**
     * 通勤時間の選択肢を変更する
     * @param name 通勤時間項目入力値
     */
    private fun applyTimeOption(name: String) {
        // Looks the name up in timeItems; a name that is not a loaded option leaves commutingTime
        // untouched, so timeItems must be filled before this is called.
        val timeOption = timeItems[name]

        if (timeOption != null) {
            commutingTime.cmtFrom = timeOption.from
            commutingTime.cmtTo = timeOption.to
            commutingTime.cmtName = timeOption.name
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without an attached activity no view is created.
        val topActivity = this.topActivity ?: return null
        val selectedEstateType = EstateType.findByCode(intentManager?.articleKind?.code)
        // Options are loaded before the remapping below, because applyTimeOption only succeeds for
        // names already in timeItems.
        loadTimeOptions()

        page = PageScreen.COMMUTING_TIME
        // super is called for its side effects only; its returned view is discarded in favour of
        // the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.commutingtime_select_main, container, false)
        view.invalidate()

        // Only the sub-condition instance adopts the commuting time held by intentManager. The
        // other instance keeps its own fresh CommutingTime unless a saved setting is loaded below.
        if (selectingTrainAndTime) {
            // This assigns the same object, not a copy, so later applyTimeOption calls also change
            // the commuting time that intentManager holds.
            intentManager?.commutingTime?.let { commutingTime = it }
        }

        // 通勤時間検索（駅選択）の対応ボタン、クリックアドレスを設定
        val trainNameView = view.findViewById<TextView>(R.id.train_name)
        trainNameView.isClickable = true
        trainNameView.text = commutingTime.stName.normalizedOrDefault("駅名を入力")
        // Removing the key listener stops keyboard editing, so the station can only be changed
        // through the click listener.
        trainNameView.keyListener = null
        trainNameView.setOnClickListener(trainClickListener)
        val displayMetrics = topActivity.resources.displayMetrics

        // The station name is capped at 65% of the screen width; for example, 1080 px wide gives a
        // maximum of 702 px.
        trainNameView.setMaxWidth((displayMetrics.widthPixels * 0.65).toInt())
        view.findViewById<ImageView>(R.id.trainImageView).setOnClickListener {
            // Unlike trainClickListener, this path opens the station picker without logging and
            // without first copying commutingTime into intentManager.
            FragmentNavigator.replaceFragment(topActivity, CommutingTimeSubFragment.newInstance(), null, true)
        }

        // 通勤時間一覧の初期値を読み込み
        val defaultLabel = if (selectedEstateType == EstateType.NEW_APARTMENT) {
            getString(R.string.commutingTimeFrom0To50minutes)
        } else {
            getString(R.string.commutingTimeFrom0To10minutes)
        }

        val currentLabel = commutingTime.cmtName
        // Remaps a current label that does not fit the estate type. For new apartments, an empty
        // name or a wide range such as 0–60 becomes 0–50. For other types, empty becomes 0–10,
        // 0–60 becomes 50–60, 30–60 becomes 30–40, and 60–90 becomes 60–70. Any other label gives
        // null and is kept. cmtName must be non-null here, or the !! throws.
        val defaultValue = if (selectedEstateType == EstateType.NEW_APARTMENT) {
            when (currentLabel!!) {
                "",
                getString(R.string.commutingTimeFrom30To60minutes),
                getString(R.string.commutingTimeFrom0To60minutes),
                getString(R.string.commutingTimeFrom0To70minutes),
                getString(R.string.commutingTimeFrom0To80minutes),
                getString(R.string.commutingTimeFrom0To90minutes) -> getString(R.string.commutingTimeFrom0To50minutes)
                else -> null
            }
        } else {
            when (currentLabel!!) {
                "" -> getString(R.string.commutingTimeFrom0To10minutes)
                getString(R.string.commutingTimeFrom30To60minutes) -> getString(R.string.commutingTimeFrom30To40minutes)
                getString(R.string.commutingTimeFrom0To60minutes) -> getString(R.string.commutingTimeFrom50To60minutes)
                getString(R.string.commutingTimeFrom0To70minutes) -> getString(R.string.commutingTimeFrom60To70minutes)
                getString(R.string.commutingTimeFrom0To80minutes) -> getString(R.string.commutingTimeFrom70To80minutes)
                getString(R.string.commutingTimeFrom0To90minutes) -> getString(R.string.commutingTimeFrom80To90minutes)
                getString(R.string.commutingTimeFrom60To90minutes) -> getString(R.string.commutingTimeFrom60To70minutes)
                else -> null
            }
        }

        if (defaultValue != null) {
            // The remapped name only takes effect if it is a key in timeItems; applyTimeOption
            // then copies its from, to and name.
            applyTimeOption(defaultValue)
        }

        // 通勤時間ボタンの初期値を設定
        commuteTimeView = view.findViewById<View>(R.id.timeTextView) as TextView
        // Set after the remapping, so the button shows the adjusted name.
        commuteTimeView?.text = commutingTime.cmtName.normalizedOrDefault(defaultLabel)
        commuteTimeView?.setOnClickListener(timeClickListener)
        view.findViewById<ImageView>(R.id.timeImageView).setOnClickListener(timeClickListener)

        // 保存されている通勤時間の選択値を読み込む
        val savedTime: CommutingTime? = loadCommutingTime()
        if (savedTime != null) {
            // Converts a setting saved under another estate type into new-apartment ranges. Ranges
            // up to 50 widen to start at 0; for example, 20–30 becomes from 0, to 30, with the
            // 0–30 name. 50–60 is kept. 60–70, 70–80 and 80–90 all become 60–90. Names not listed
            // are left unchanged.
            if (selectedEstateType == EstateType.NEW_APARTMENT && savedTime.estateKind != EstateType.NEW_APARTMENT.code) {
                when {
                    savedTime.cmtName == getString(R.string.commutingTimeFrom0To10minutes) -> {
                        savedTime.cmtFrom = "0"
                        savedTime.cmtTo = "10"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom0To10minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom10To20minutes) -> {
                        savedTime.cmtFrom = "0"
                        savedTime.cmtTo = "20"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom0To20minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom20To30minutes) -> {
                        savedTime.cmtFrom = "0"
                        savedTime.cmtTo = "30"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom0To30minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom30To40minutes) -> {
                        savedTime.cmtFrom = "0"
                        savedTime.cmtTo = "40"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom0To40minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom40To50minutes) -> {
                        savedTime.cmtFrom = "0"
                        savedTime.cmtTo = "50"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom0To50minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom50To60minutes) -> {
                        savedTime.cmtFrom = "50"
                        savedTime.cmtTo = "60"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom50To60minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom60To70minutes) ||
                        savedTime.cmtName == getString(R.string.commutingTimeFrom70To80minutes) ||
                        savedTime.cmtName == getString(R.string.commutingTimeFrom80To90minutes) -> {
                        savedTime.cmtFrom = "60"
                        savedTime.cmtTo = "90"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom60To90minutes)
                    }
                }
            }

            // Converts a setting saved under new apartments into the other scheme by keeping the
            // top 10 minutes of each range. For example, 0–40 becomes from 30, to 40, with the
            // 30–40 name, and 60–90 becomes 60–70. 0–10 and 50–60 keep their values. The from and
            // to strings are set directly, not looked up in timeItems.
            if (selectedEstateType != EstateType.NEW_APARTMENT && savedTime.estateKind == EstateType.NEW_APARTMENT.code) {
                when {
                    savedTime.cmtName == getString(R.string.commutingTimeFrom0To10minutes) -> {
                        savedTime.cmtFrom = "0"
                        savedTime.cmtTo = "10"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom0To10minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom0To20minutes) -> {
                        savedTime.cmtFrom = "10"
                        savedTime.cmtTo = "20"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom10To20minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom0To30minutes) -> {
                        savedTime.cmtFrom = "20"
                        savedTime.cmtTo = "30"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom20To30minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom0To40minutes) -> {
                        savedTime.cmtFrom = "30"
                        savedTime.cmtTo = "40"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom30To40minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom0To50minutes) -> {
                        savedTime.cmtFrom = "40"
                        savedTime.cmtTo = "50"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom40To50minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom50To60minutes) -> {
                        savedTime.cmtFrom = "50"
                        savedTime.cmtTo = "60"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom50To60minutes)
                    }

                    savedTime.cmtName == getString(R.string.commutingTimeFrom60To90minutes) -> {
                        savedTime.cmtFrom = "60"
                        savedTime.cmtTo = "70"
                        savedTime.cmtName = getString(R.string.commutingTimeFrom60To70minutes)
                    }
                }
            }

            // The conversion above runs for both kinds of instance, but only a flag-false instance
            // adopts the result; it then refreshes both texts, overriding the remapping done
            // earlier.
            if (!selectingTrainAndTime) {
                commutingTime = savedTime
                trainNameView.text = commutingTime.stName.normalizedOrDefault("駅名を入力")
                commuteTimeView?.text = commutingTime.cmtName.normalizedOrDefault(defaultLabel)
            }
        }

        // 最後に行った検索を表示する
        bindLastSearch(view)

        // 検索ボタン、各ボタンのクリックアドレスを設定
        val searchButton = view.findViewById<View>(R.id.buttonSearch) as LinearLayout
        val optionButton = view.findViewById<View>(R.id.buttonConditions) as LinearLayout
        // Search and conditions share the push-to-intentManager step but differ in whether the
        // station check comes before saving.
        searchButton.setOnClickListener(searchClickListener)
        optionButton.setOnClickListener(conditionsClickListener)

        return view
    }

    override fun onDestroyView() {
        // The dialog is cancelled here, so its cancel listener also clears the field, and the
        // option map is emptied for the next loadTimeOptions.
        commuteTimeView = null
        timeItems = mutableMapOf()
        dialog?.cancel()
        dialog = null
        super.onDestroyView()
    }

    private fun isStationSelected(): Boolean {
        // Only an empty station code counts as not selected; a null intentManager, commutingTime
        // or stCmt gives null, which is not 0, so the method returns true. Callers copy
        // commutingTime into intentManager first, so this check sees the current selection.
        if (intentManager?.commutingTime?.stCmt?.length == 0) {
            // The warning is built only when no dialog is held, so repeated taps do not stack
            // warnings.
            if (dialog == null) {
                dialog =
                    AlertDialog.Builder(context)
                        .setMessage("\u6700寄駅を選んでください")
                        .setCancelable(true)
                        // 閉じるボタン押下
                        .setPositiveButton("閉じる") { d, _ ->
                            d.dismiss()
                            // Clearing the field on close or cancel lets the warning appear again
                            // on the next failed check.
                            dialog = null
                        }
                        .setOnCancelListener { dialog = null }
                        .show()
            }
            return false
        }
        return true
    }

    private fun saveCommutingTime() {
        // Saves intentManager's commuting time, not this fragment's field, so callers must copy it
        // into intentManager first.
        fun save() {
            // Any missing field becomes an empty string, and such a saved setting is later
            // rejected by loadCommutingTime.
            val stCmt = intentManager?.commutingTime?.stCmt ?: ""
            val stName = intentManager?.commutingTime?.stName ?: ""
            val cmtFrom = intentManager?.commutingTime?.cmtFrom ?: ""
            val cmtTo = intentManager?.commutingTime?.cmtTo ?: ""
            val cmtName = intentManager?.commutingTime?.cmtName ?: ""
            // The article kind code must resolve to an EstateType, or the !! throws; only
            // IOException is caught by the callers.
            val estateType = EstateType.findByCode(intentManager?.articleKind?.code)!!

            // Joins the six fields with commas in the order loadCommutingTime reads them; for
            // example, A, B, 0, 10, N and type code C give "A,B,0,10,N,C".
            val value = stCmt + "," +
                stName + "," +
                cmtFrom + "," +
                cmtTo + "," +
                cmtName + "," +
                estateType.code
            context?.let { AppPrefs.setLastSelectStation(it, value) }
        }

        return save()
    }

    private val searchClickListener: View.OnClickListener =
        View.OnClickListener { _: View? ->
            intentManager?.commutingTime = commutingTime
            // The copy must come first, because searchByCommute checks and saves through
            // intentManager.
            searchByCommute()
        }

    private val conditionsClickListener: View.OnClickListener =
        View.OnClickListener { v: View? ->
            intentManager?.commutingTime = commutingTime
            try {
                // Saving runs before the station check, so the preference is written even when the
                // warning then stops navigation.
                saveCommutingTime()
            } catch (e: IOException) {
                // ファイルが開けない場合は何もしない
            }
            if (!isStationSelected()) {
                return@OnClickListener
            }
            val topActivity = this.topActivity ?: return@OnClickListener
            AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "btn", "kodawari", "_", pageId)
            // Opens ConditionsFragment under the tag cs after the analytics log.
            FragmentNavigator.replaceFragment(
                topActivity, ConditionsFragment.newInstance(), "cs", true
            )
        }

    // 駅を変えるボタンのクリックイベント
    private val trainClickListener: View.OnClickListener =
        View.OnClickListener { _: View? ->
            AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "srchsta", "_", "_", pageId)
            // Copying the reference first lets the station picker work on the same object that
            // this fragment shows.
            intentManager?.commutingTime = commutingTime
            FragmentNavigator.replaceFragment(
                topActivity, CommutingTimeSubFragment.newInstance(), null, true
            )
        }

    private val timeClickListener: View.OnClickListener =
        View.OnClickListener TimeClick@{ v: View? ->
            if (null == timeLabels) {
                return@TimeClick
            }

            val topActivity = this.topActivity ?: return@TimeClick

            AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "srchtime", "_", "_", pageId)

            // ラジオ一覧を設定
            val inflater = topActivity.layoutInflater
            // A new layout and dialog are created on every tap, so radio buttons are never added
            // twice to the same group.
            val contents = inflater.inflate(R.layout.commutingtime_select_time_dialog, null)
            val builder =
                AlertDialog.Builder(topActivity)
                    .setTitle("通勤時間を選択")
                    .setView(contents)

            // The dialog is shown before it is sized, since the size is applied through its window
            // attributes.
            dialog = builder.show()
            val displayMetrics = topActivity.resources.displayMetrics
            // Height is 55% and width 80% of the screen; for example, 1920×1080 px gives 1056 px
            // high and 864 px wide.
            val height = (displayMetrics.heightPixels * 0.55).toInt()
            val width = (displayMetrics.widthPixels * 0.80).toInt()
            val params =
                if (dialog == null || dialog?.window == null) {
                    null
                } else {
                    dialog?.window?.attributes
                }

            // If no window attributes exist, the method returns before wiring the cancel button
            // and radios.
            if (params == null) {
                return@TimeClick
            }

            params.height = height
            params.width = width

            dialog?.window?.attributes = params
            // Cancelling, whether by back, an outside tap or the cancel button, clears the shared
            // dialog field.
            dialog?.setOnCancelListener {
                dialog?.dismiss()
                dialog = null
            }

            // 中止クリックアクション
            contents.findViewById<View>(R.id.buttonCancel)
                .setOnClickListener { _: View? ->
                    AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "timesrch", "close", "_", pageId)
                    // cancel rather than dismiss, so the cancel listener above clears the field.
                    dialog?.cancel()
                }

            // 通勤時間の選択肢を追加
            val singleRadios = contents.findViewById<RadioGroup>(R.id.single_radios)
            // One button per label; the id equals the label index, which timeCheckListener uses to
            // find the chosen name.
            for (i in timeLabels!!.indices) {
                val button = RadioButton(context)
                with(button) {
                    layoutParams =
                        LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    val time =
                        with(timeLabels!!) {
                            with(i) {
                                get(i)
                            }
                        }
                    text = time
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 14.0f.pixels)
                    tag = time
                    id = i
                    // Only the label equal to the current cmtName starts checked; if none match,
                    // nothing is checked.
                    isChecked = StringUtils.isEqual(time, commutingTime.cmtName)
                    singleRadios.addView(this)
                }
            }
            // The listener is attached after the initial checks are set, so building the list does
            // not count as a selection.
            singleRadios.setOnCheckedChangeListener(timeCheckListener)
        }

    private var timeCheckListener: RadioGroup.OnCheckedChangeListener =
        RadioGroup.OnCheckedChangeListener TimeCheck@{ group: RadioGroup, _: Int ->
            dialog?.dismiss()
            dialog = null

            if (timeLabels == null) {
                return@TimeCheck
            }

            val checkedId = group.checkedRadioButtonId
            // getOrNull ignores an id outside the label range instead of throwing.
            val arr = timeLabels?.getOrNull(checkedId)
            if (arr != null) {
                applyTimeOption(arr)
            }

            if (commuteTimeView != null) {
                // After applyTimeOption, the button shows the new name, or an empty string if the
                // name is null.
                commuteTimeView?.text = commutingTime.cmtName ?: ""
            }

            // The analytics value is the 1-based position; for example, checked id 2 is logged as
            // "3".
            AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "timesrch", "_", (checkedId + 1).toString(), pageId)
        }

    private fun searchByCommute() {
        // The station check comes before saving, unlike the conditions path, so nothing is saved
        // or opened without a station.
        if (!isStationSelected()) {
            return
        }

        try {
            saveCommutingTime()
        } catch (e: IOException) {
            // ファイルが開けない場合は何もしない
        }

        val topActivity = this.topActivity ?: return
        AnalyticsLogger.sendScreenLog(topActivity, PageScreen.COMMUTING_TIME, "btn", "dete", "_", pageId)
        // Opens the result list the same way a restored last search does.
        FragmentNavigator.replaceFragment(topActivity, EstateListFragment.createSearchList(true), null, true)
    }
}
