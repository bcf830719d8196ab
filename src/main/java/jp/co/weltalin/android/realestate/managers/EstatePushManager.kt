/*
 * Keeps the app's push-notification topic subscriptions in step with push flags stored locally as
 * AppConditionEntry rows in cityStore. The row keyed "PushConfigurationAll" holds the master flag
 * in value3 and a per-device topic in value4, the row keyed "PushConfigurationAppoint" holds the
 * appointment flag, and one row per saved condition, keyed by its save name, holds that
 * condition's flag. onAppLaunch is the entry point: it seeds these rows when the master row is
 * missing, registers PushPfUtils callbacks and subscribes fixed topics. Search and save topic
 * names are built from prefecture, city and line/station codes plus a category token taken from
 * the article kind, then handed to PushPfUtils in one batch. Changes that involve the server go
 * through ConditionSync and report back through ConditionListener or CompletionListener callbacks.
 */
package jp.co.weltalin.android.realestate.managers

import android.app.AlertDialog
import android.content.Context
import android.text.TextUtils
import android.widget.Switch
import app.alert.json.AlertJsonMapper
import notification.NotificationPermissionHelper
import app.endpoints.DeliveryType
import app.endpoints.EstateCategory
import app.endpoints.SyncAction
import app.extensions.ResourceUtils
import app.extensions.launchDefault
import app.extensions.launchMain
import app.helpers.MyAlertHelper
import app.listing.CompletionListener
import app.listing.ConditionListener
import app.search.AppConditionEntry
import app.search3.ConditionSync
import app.search3.MyAlertApiService
import app.search4.NoticeTexts
import app.util2.AnalyticsLogger
import app.util2.BuildEnvironment
import app.util2.DateUtils
import app.util2.PushPfUtils
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.TopActivity
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.RejectedExecutionException

class EstatePushManager {

    companion object {
        val LOG_TAG: String = EstatePushManager::class.java.simpleName
        /**
         * Lazily created singleton. The getter builds the instance on first read, so a read never
         * returns null despite the nullable type, and the private setter leaves the getter as the
         * only place that assigns it.
         */
        var instance: EstatePushManager? = null
            get() {
                if (field == null) {
                    field = EstatePushManager()
                }
                return field
            }
            private set

        /**
         * Deletes the row for this condition id. Afterwards isPushConditionEnabled reports the id
         * as enabled, because isEnabled treats a missing row as enabled.
         */
        fun removePushCondition(db: DatabaseManager, conditionId: String) {
            db.cityStore.delete(conditionId)
        }

        /**
         * Upserts a per-condition push flag. It reuses the stored row for pushKey or builds a new
         * one tagged value1 "PushConfiguration", so initPushSettings' deleteByValue1 also clears
         * it. It then overwrites value3 and inserts. The local write always happens before any
         * server sync is started.
         */
        fun setPushCondition(context: Context, pushKey: String?, pushEnable: String, requestServer: Boolean = false, listener: CompletionListener? = null) {
            // The application context must be an IntentManager with a non-null realEstateManager;
            // otherwise the cast or the !! throws.
            val dbm = (context.applicationContext as IntentManager).realEstateManager!!
            val d = dbm.cityStore.getByKey(pushKey) ?: run {
                return@run AppConditionEntry().apply {
                    key = pushKey
                    value1 = "PushConfiguration"
                    value3 = pushEnable
                    createDate = DateUtils.currentTimeMillisString()
                }
            }
            // A fetched row keeps its key and createDate and only has its flag replaced.
            d.value3 = pushEnable
            dbm.cityStore.insert(d)
            // The server sync receives a Boolean, true only when pushEnable equals "true". pushKey
            // must be non-null whenever requestServer is true, or the !! throws after the local
            // insert has already been done.
            if (requestServer) {
                ConditionSync.syncConditionById(StringUtils.isEqual(pushEnable, "true"), pushKey!!, context, listener)
            }
        }

        /**
         * A null db gives a null row, and isEnabled turns that into true.
         */
        fun isPushConditionEnabled(db: DatabaseManager?, conditionId: String): Boolean {
            val cases = db?.cityStore?.getByKey(
                    conditionId)
            return isEnabled(cases)
        }

        /**
         * A stored row counts as enabled only when value3 matches "true" per StringUtils.isEqual.
         * For example, "false" gives false, while having no row at all gives true.
         */
        fun isEnabled(tableAppCondition: AppConditionEntry?): Boolean {
            // 条件が登録されていない場合もPush通知を受け取れるようにする
            return tableAppCondition == null || StringUtils.isEqual(
                    "true", tableAppCondition.value3)
        }

        /**
         * Every callback path re-enables the switch and then calls finishCallback on the
         * main thread. onComplete compares against the server. onError always shows the
         * error and reverts. onEmpty only re-enables.
         */
        fun createAlertSwitchCheckListener(activity: TopActivity?, switch: Switch, id: String, isChecked: Boolean, context: Context, finishCallback: (() -> Unit)?): CompletionListener =
                object : CompletionListener {
                    override fun onComplete() {
                        // onComplete means the change request finished. The server's current alert
                        // conditions are fetched again to check that the change actually took
                        // effect there.
                        MyAlertApiService(context).getAlertCondition(object : ConditionListener {
                            override fun onSuccess(json: JSONObject?) {
                                val alertSettings = AlertJsonMapper.parseAlertDetails(json)
                                // The local saved condition is looked up by id. Its searchKeyword
                                // is compared with each key of the server's alert map, and the
                                // loop stops at the first match.
                                val pushConditionEntry = (context.applicationContext as IntentManager).realEstateManager?.searchConditionStore?.findById(id)
                                var synced = false
                                for (entry in alertSettings.entries) {
                                    if (entry.key == pushConditionEntry?.searchKeyword) {
                                        synced = true
                                        break
                                    }
                                }

                                launchMain {
                                    switch.isEnabled = true

                                    // A mismatch between the switch state the user chose and the
                                    // server state triggers the error dialog and a revert.
                                    // Example: the user turned the switch on (isChecked true) but
                                    // no server key equals the keyword (synced false), so the
                                    // dialog shows and the switch is set back to off.
                                    if (isChecked != synced) {
                                        val alertDialog = AlertDialog.Builder(context)
                                                .setMessage(NoticeTexts.networkError)
                                                .setPositiveButton("閉じる") { dialog, _ ->
                                                    dialog.dismiss()
                                                }
                                                .create()
                                        alertDialog.show()
                                        activity?.let { it.loginSessionManager?.register(alertDialog) }

                                        // もとに戻す
                                        switch.tag = 1
                                        switch.isChecked = !isChecked
                                    }
                                    finishCallback?.invoke()
                                }
                            }

                            // When the verification fetch fails, the switch is re-enabled but left
                            // as the user set it, and no dialog is shown.
                            override fun onFailure(response: OkHttpCommonManager.Result?) {
                                launchMain {
                                    switch.isEnabled = true
                                    finishCallback?.invoke()
                                }
                            }
                        })

                    }

                    // onError means the change request itself failed, so the dialog and the revert
                    // run without asking the server.
                    override fun onError() {
                        // ダイアログは出す
                        launchMain {
                            val alertDialog = AlertDialog.Builder(context)
                                    .setMessage(NoticeTexts.networkError)
                                    .setPositiveButton("閉じる") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .create()
                            alertDialog.show()
                            activity?.let { it.loginSessionManager?.register(alertDialog) }

                            // もとに戻す
                            switch.isEnabled = true
                            switch.tag = 1
                            switch.isChecked = !isChecked
                            finishCallback?.invoke()
                        }
                    }

                    // onEmpty skips both verification and revert.
                    override fun onEmpty() {
                        launchMain {
                            switch.isEnabled = true
                            finishCallback?.invoke()
                        }
                    }
                }
    }

    /**
     * Null or blank topics are ignored here because unsubscribeTopics is called with a
     * single-element list.
     */
    private fun unsubscribeTopic(topic: String?) {
        if (topic == null || topic.isBlank()) {
            return
        }
        unsubscribeTopics(listOf(topic))
    }

    /**
     * Blank names are dropped and the HashSet removes duplicates. For example, ["a", " ", "a"]
     * becomes {"a"}, and an input that is all blank makes no platform call.
     */
    private fun unsubscribeTopics(topics: List<String>) {
        val filtered = topics.filter { !it.isBlank() }
        if (filtered.isEmpty()) {
            return
        }
        PushPfUtils.unsubscribeTopics(HashSet(filtered))
    }

    /**
     * The null and blank guard lives here because subscribeTopics passes its list through
     * unfiltered.
     */
    fun subscribeTopic(topic: String?) {
        if (topic == null || topic.isBlank()) {
            return
        }
        subscribeTopics(listOf(topic))
    }

    private fun subscribeTopics(topics: List<String>) {
        try {
            // A RejectedExecutionException gets exactly one immediate retry. Any exception from
            // the retry is logged, and a second rejection leaves these topics unsubscribed. Other
            // exceptions from the first attempt still reach the caller. Blank topics are not
            // filtered here, so callers must filter them first.
            PushPfUtils.subscribeTopics(HashSet(topics))
        } catch (e: RejectedExecutionException) {
            // 一度だけ再試行する
            try {
                PushPfUtils.subscribeTopics(HashSet(topics))
            } catch (e2: Exception) {
                AnalyticsLogger.traceMethodMessage("subscribeTopics error", e2.message ?: "")
            }
        }
    }

    /**
     * Handles the master push switch. If the condition table cannot be obtained, it returns before
     * doing anything, and neither callback runs. In every other path, finishCallback runs once the
     * listener fires, through launchDefault rather than launchMain, so UI work inside it must post
     * to the main thread itself.
     */
    fun refreshAllPushInBackground(topActivity: TopActivity, isChecked: Boolean, onSuccessCallback: (() -> Unit)?, finishCallback: (() -> Unit)?) {
        val dbm = topActivity.applicationContext as IntentManager
        val table = ResourceUtils.getConditionTable(dbm)
                ?: return

        // Either row may be missing, so each write to them uses a safe call.
        val notifyAll = table.getByKey("PushConfigurationAll")
        val topLevel = table.getByKey("MyAlertSetting")

        val listener = object : ConditionListener {
            override fun onSuccess(res: JSONObject?) {
                launchDefault {
                    finishCallback?.invoke()
                }
            }
            override fun onFailure(response: OkHttpCommonManager.Result?) {
                launchDefault {
                    finishCallback?.invoke()
                }
            }
        }

        // Turning on registers callbacks, sets the master flag and subscribes the device topic
        // from value4 (a null topic is skipped). When logged in, it calls onSuccessCallback and
        // then runs the server-side enable. When logged out, it finishes right away.
        if (isChecked) {
            PushPfUtils.registerCallbacks()
            notifyAll?.value3 = "true"
            subscribeTopic(notifyAll?.value4)
            if (LoginManager.isLoggedIn()) {
                onSuccessCallback?.invoke()
                enableAlertSetting(topActivity, dbm, topLevel, listener)
            } else {
                // The listener is called directly, so finishCallback still runs when no server
                // call is made.
                listener.onSuccess(null)
            }
        } else {
            // Turning off unregisters callbacks, sets the top-level delivery mask to NONE, clears
            // the master flag and saves the top-level row. When logged in, it then reloads
            // conditions from the server.
            PushPfUtils.unregisterCallbacks()
            topLevel?.value1 = DeliveryType.NONE.mask
            notifyAll?.value3 = "false"
            table.insert(topLevel)

            if (LoginManager.isLoggedIn()) {
                onSuccessCallback?.invoke()
                ConditionSync.loadConditions(topActivity, listener)
            } else {
                listener.onSuccess(null)
            }
        }
        // The master row is saved after the branch, so in both directions the new flag is
        // persisted no matter how the server call ends.
        table.insert(notifyAll)
    }

    /**
     * With no top-level row, it reports success without a server call. Otherwise it classifies
     * conditions on the server and dispatches the result with the CHANGE_SWITCH_SETTING_PUSH_ALL
     * action before reporting success. On failure it forwards null instead of the original
     * response.
     */
    private fun enableAlertSetting(context: Context, dbm: IntentManager, topLevel: AppConditionEntry?, listener: ConditionListener) {
        if (topLevel == null) {
            listener.onSuccess(null)
            return
        }

        ConditionSync.classifyConditions(context, true, object: ConditionListener {
            override fun onSuccess(res: JSONObject?) {
                MyAlertHelper.dispatchAlert(dbm, res, SyncAction.CHANGE_SWITCH_SETTING_PUSH_ALL)
                listener.onSuccess(null)
            }

            override fun onFailure(response: OkHttpCommonManager.Result?) {
                listener.onFailure(null)
            }
        })
    }

    /**
     * The appointment row must already exist, as created by initPushSettings; if it is missing,
     * the !! throws. It stores "true" or "false" in value3 and saves the row back.
     */
    fun setAppointPushEnabled(isChecked: Boolean, intentManager: IntentManager) {
        val appoint = intentManager.realEstateManager!!.cityStore.getByKey("PushConfigurationAppoint")
        if (isChecked) {
            // 通知来ます。
            appoint!!.value3 = "true"
        } else {
            appoint!!.value3 = "false"
        }
        intentManager.realEstateManager!!.cityStore.insert(appoint)
    }

    /**
     * Seeds push settings on first run. The old device topic is unsubscribed before the row
     * deletion below, because that deletion discards the value4 it reads.
     */
    private fun initPushSettings(activity: TopActivity) {
        val application = activity.application
        val dbm = application as IntentManager

        // 以前のトピックを解除
        val notifyAll = dbm.realEstateManager!!.cityStore.getByKey(
                "PushConfigurationAll")
        if (notifyAll != null && StringUtils.isEqual("true", notifyAll.value3)) {
            unsubscribeTopic(notifyAll.value4)
        }

        // The platform reports each topic with a subscribed flag. Every topic flagged true is
        // unsubscribed in one batch, and errors are only logged.
        PushPfUtils.fetchTopicStatus { topicList, e ->
            if (e != null || topicList == null) {
                val errorMessage = e?.message ?: ""
                AnalyticsLogger.traceMethodMessage("p PushGetListener error", errorMessage)
            } else {
                val unsubscribeTopics: MutableList<String> = mutableListOf()
                for ((key, value) in topicList) {
                    if (value) {
                        unsubscribeTopics.add(key)
                    }
                }
                unsubscribeTopics(unsubscribeTopics)
            }
        }

        // This removes every row tagged "PushConfiguration", including the master row, the
        // appointment row and the per-condition rows, so that all of them are rebuilt below.
        dbm.realEstateManager!!.cityStore.deleteByValue1("PushConfiguration")

        // 共通操作（すべてのトピック）
        val allCases = AppConditionEntry()
        allCases.key = "PushConfigurationAll"
        allCases.value1 = "PushConfiguration"
        allCases.value2 = "all"
        allCases.value3 = "true"
        // nextInt(10000) returns 0 to 9999, so the device topic ranges from "topic_1" to
        // "topic_10000". For example, a draw of 41 gives "topic_42".
        val topic = "topic_" + (Random().nextInt(10000) + 1)
        allCases.value4 = topic
        allCases.createDate = DateUtils.currentTimeMillisString()
        dbm.realEstateManager!!.cityStore.insert(allCases)

        // insert topic
        subscribeTopic(topic)

        // アポイントトピック
        val cases = AppConditionEntry()
        cases.key = "PushConfigurationAppoint"
        cases.value1 = "PushConfiguration"
        cases.value2 = "appoint"
        cases.value3 = "true"
        cases.createDate = DateUtils.currentTimeMillisString()
        dbm.realEstateManager!!.cityStore.insert(cases)

        // 保存条件ごとのPush設定
        val list = dbm.realEstateManager!!.searchConditionStore.all
        // Each saved condition gets a local flag only, with no server sync. A sortKey of "1"
        // stores "false" and any other value stores "true".
        for (e in list) {
            if (StringUtils.isEqual(e.sortKey, "1")) {
                setPushCondition(activity, e.saveName, "false", false)
            } else {
                setPushCondition(activity, e.saveName, "true", false)
            }
        }
    }

    /**
     * Moves an enabled master row whose topic starts with "notify" to a fresh random "topic_N"
     * name. Rows that are disabled or already use another prefix are left alone.
     */
    private fun resubscribeNotifyTopic(dbm: IntentManager) {
        val notifyAll = dbm.realEstateManager!!.cityStore.getByKey(
                "PushConfigurationAll")
        notifyAll?.let {
            // value4 must be non-null when the flag is "true", or the !! throws. Example: value3
            // "true" and value4 "notify_5" leads to unsubscribing notify_5, then storing and
            // subscribing something like "topic_42". Example: value4 "topic_7" returns at once.
            if (!StringUtils.isEqual("true", it.value3) || !it.value4!!.startsWith("notify")) {
                return
            }

            // unsubscribe old topic
            unsubscribeTopic(it.value4)

            // new topic
            val topic = "topic_" + (Random().nextInt(10000) + 1)
            it.value4 = topic
            dbm.realEstateManager!!.cityStore.insert(it)

            // subscribe
            subscribeTopic(topic)
        }
    }

    /**
     * Push setup runs only when the master row is missing or not set to "false". A missing row
     * counts as enabled and triggers the seeding below.
     */
    fun onAppLaunch(activity: TopActivity) {
        val dbm = activity.application as IntentManager
        val notifyAll = dbm.realEstateManager!!.cityStore.getByKey("PushConfigurationAll")
        if (notifyAll != null && StringUtils.isEqual("false", notifyAll.value3)) {
            return
        }
        if (!NotificationPermissionHelper.hasNotificationPermission(activity)) {
            NotificationPermissionHelper.requestNotificationPermission(activity)
        }

        // pushpf初期化
        PushPfUtils.registerCallbacks()

        // Push設定が登録されてないかチェックする
        if (notifyAll == null) {
            initPushSettings(activity)
        }
        // subscribes
        if (BuildEnvironment.isEnabled) {
            subscribeTopic("all")
            unsubscribeTopic("test")
        } else {
            subscribeTopic("all")
            subscribeTopic("test")
        }
        // This runs after seeding, so a freshly seeded "topic_" row is left untouched and only
        // older "notify" rows are moved.
        resubscribeNotifyTopic(dbm)
    }

    /**
     * Combines prefecture, city and line/station search topics, drops blank names, and subscribes
     * them in one batch. A null manager or an empty result means no platform call.
     */
    fun subscribeSearchTopics(newDbm: IntentManager?) {
        if (newDbm == null) {
            return
        }

        val list: MutableList<String> = mutableListOf()
        list.addAll(buildPrefectureSearchTopics(newDbm))
        list.addAll(buildSearchTopics(newDbm))
        list.addAll(buildLineStationSearchTopics(newDbm))
        val topics = list.filter { !it.isBlank() }

        if (topics.isEmpty()) {
            return
        }
        subscribeTopics(topics)
    }

    /**
     * This is the save counterpart of subscribeSearchTopics: the same steps, using the save_
     * prefixed builders.
     */
    fun subscribeSaveTopics(newDbm: IntentManager?) {
        if (newDbm == null) {
            return
        }

        val list: MutableList<String> = mutableListOf()
        list.addAll(buildPrefectureSaveTopics(newDbm))
        list.addAll(buildSaveTopics(newDbm))
        list.addAll(buildLineStationSaveTopics(newDbm))
        val topics = list.filter { !it.isBlank() }

        if (topics.isEmpty()) {
            return
        }
        subscribeTopics(topics)
    }

    /**
     * Needs a non-empty city list and an article kind with a non-empty code. An article kind code
     * outside the six categories yields no topics.
     */
    private fun buildSaveTopics(dbm: IntentManager?): List<String> {
        val articleKindEntry = dbm?.articleKind
        if (dbm == null || ConditionJsonParser.isNullOrEmptyList(
                        dbm.cities) || articleKindEntry == null) {
            return emptyList()
        }
        if (TextUtils.isEmpty(articleKindEntry.code)) {
            return emptyList()
        }
        val category: String
        // This code-to-token mapping is repeated in all six builders, so a new category must be
        // added to each of them.
        category = when {
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.RENTAL.type) -> {
                "rent"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_APARTMENT.type) -> {
                "nmansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_APARTMENT.type) -> {
                "umansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_HOUSE.type) -> {
                "nhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_HOUSE.type) -> {
                "uhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.LAND.type) -> {
                "land"
            }
            else -> {
                return emptyList()
            }
        }

        val list: MutableList<String> = mutableListOf()
        val cities = dbm.cities ?: listOf()
        // Each city with a non-blank code gives two topics. Example: RENTAL with city code 13101
        // gives "save_13101" and "save_rent_13101".
        for (city in cities) {
            if (city.code?.isBlank() == true) {
                continue
            }
            list.add("save_" + city.code)
            list.add("save_" + category + "_" + city.code)
        }
        return list
    }

    /**
     * Needs a non-empty line/station list and a known article kind. An entry can give up to four
     * topics.
     */
    private fun buildLineStationSaveTopics(dbm: IntentManager?): List<String> {
        val articleKindEntry = dbm?.articleKind
        if (dbm == null || ConditionJsonParser.isNullOrEmptyList(
                        dbm.lineStations) || articleKindEntry == null) {
            return emptyList()
        }
        if (TextUtils.isEmpty(articleKindEntry.code)) {
            return emptyList()
        }
        val category: String
        category = when {
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.RENTAL.type) -> {
                "rent"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_APARTMENT.type) -> {
                "nmansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_APARTMENT.type) -> {
                "umansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_HOUSE.type) -> {
                "nhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_HOUSE.type) -> {
                "uhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.LAND.type) -> {
                "land"
            }
            else -> {
                return emptyList()
            }
        }
        val list: MutableList<String> = mutableListOf()
        val lineStations = dbm.lineStations ?: listOf()
        for (line in lineStations) {
            // The check isBlank() == false is true only for a non-null, non-blank code. Example:
            // line L1 and station S9 under NEW_HOUSE give ln_save_L1, ln_save_nhouse_L1,
            // st_save_S9 and st_save_nhouse_S9.
            if (line.line?.code?.isBlank() == false) {
                list.add("ln_save_" + line.line?.code)
                list.add("ln_save_" + category + "_" + line.line?.code)
            }
            if (line.station?.code?.isBlank() == false) {
                list.add("st_save_" + line.station?.code)
                list.add("st_save_" + category + "_" + line.station?.code)
            }
        }
        return list
    }

    /**
     * Needs a prefecture with a non-empty code and a known article kind. It yields exactly two
     * topics, for example "pf_save_13" and "pf_save_land_13" for LAND.
     */
    private fun buildPrefectureSaveTopics(dbm: IntentManager?): List<String> {
        val prefecture = dbm?.prefecture
        val articleKindEntry = dbm?.articleKind
        if (dbm == null || prefecture == null || TextUtils.isEmpty(
                        prefecture.code) || articleKindEntry == null) {
            return emptyList()
        }
        if (TextUtils.isEmpty(articleKindEntry.code)) {
            return emptyList()
        }
        val category: String
        category = when {
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.RENTAL.type) -> {
                "rent"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_APARTMENT.type) -> {
                "nmansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_APARTMENT.type) -> {
                "umansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_HOUSE.type) -> {
                "nhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_HOUSE.type) -> {
                "uhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.LAND.type) -> {
                "land"
            }
            else -> {
                return emptyList()
            }
        }
        val list: MutableList<String> = mutableListOf()
        list.add("pf_save_" + (dbm.prefecture?.code ?: ""))
        list.add("pf_save_" + category + "_" + (dbm.prefecture?.code ?: ""))
        return list
    }

    /**
     * Same checks as buildSaveTopics, with a "search_" prefix. Example: USED_HOUSE with city 13101
     * gives "search_13101" and "search_uhouse_13101".
     */
    private fun buildSearchTopics(dbm: IntentManager?): List<String> {
        val articleKindEntry = dbm?.articleKind
        if (dbm == null || ConditionJsonParser.isNullOrEmptyList(
                        dbm.cities) || articleKindEntry == null) {
            return emptyList()
        }
        if (TextUtils.isEmpty(articleKindEntry.code)) {
            return emptyList()
        }
        val category: String
        category = when {
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.RENTAL.type) -> {
                "rent"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_APARTMENT.type) -> {
                "nmansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_APARTMENT.type) -> {
                "umansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_HOUSE.type) -> {
                "nhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_HOUSE.type) -> {
                "uhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.LAND.type) -> {
                "land"
            }
            else -> {
                return emptyList()
            }
        }

        val list: MutableList<String> = mutableListOf()
        val cities = dbm.cities ?: listOf()
        for (city in cities) {
            if (city.code?.isBlank() == true) {
                continue
            }
            list.add("search_" + city.code)
            list.add("search_" + category + "_" + city.code)
        }
        return list
    }

    /**
     * Same rules as buildLineStationSaveTopics, with "ln_search_" and "st_search_" prefixes.
     * Entries with blank or null codes add nothing.
     */
    private fun buildLineStationSearchTopics(dbm: IntentManager?): List<String> {
        val articleKindEntry = dbm?.articleKind
        if (dbm == null || ConditionJsonParser.isNullOrEmptyList(
                        dbm.lineStations) || articleKindEntry == null) {
            return emptyList()
        }
        if (TextUtils.isEmpty(articleKindEntry.code)) {
            return emptyList()
        }
        val category: String
        category = when {
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.RENTAL.type) -> {
                "rent"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_APARTMENT.type) -> {
                "nmansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_APARTMENT.type) -> {
                "umansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_HOUSE.type) -> {
                "nhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_HOUSE.type) -> {
                "uhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.LAND.type) -> {
                "land"
            }
            else -> {
                return emptyList()
            }
        }
        val list: MutableList<String> = mutableListOf()
        val lineStations = dbm.lineStations ?: listOf()
        for (line in lineStations) {
            if (line.line?.code?.isBlank() == false) {
                list.add("ln_search_" + line.line?.code)
                list.add("ln_search_" + category + "_" + line.line?.code)
            }
            if (line.station?.code?.isBlank() == false) {
                list.add("st_search_" + line.station?.code)
                list.add("st_search_" + category + "_" + line.station?.code)
            }
        }
        return list
    }

    /**
     * Same checks as buildPrefectureSaveTopics. It yields "pf_search_<code>" and
     * "pf_search_<category>_<code>", for example "pf_search_rent_13" for RENTAL.
     */
    private fun buildPrefectureSearchTopics(dbm: IntentManager?): List<String> {
        val prefecture = dbm?.prefecture
        val articleKindEntry = dbm?.articleKind
        if (dbm == null || prefecture == null || TextUtils.isEmpty(
                        prefecture.code) || articleKindEntry == null) {
            return emptyList()
        }
        if (TextUtils.isEmpty(articleKindEntry.code)) {
            return emptyList()
        }
        val category: String
        category = when {
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.RENTAL.type) -> {
                "rent"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_APARTMENT.type) -> {
                "nmansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_APARTMENT.type) -> {
                "umansion"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.NEW_HOUSE.type) -> {
                "nhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.USED_HOUSE.type) -> {
                "uhouse"
            }
            StringUtils.isEqual(articleKindEntry.code, EstateCategory.LAND.type) -> {
                "land"
            }
            else -> {
                return emptyList()
            }
        }
        val list: MutableList<String> = mutableListOf()
        list.add("pf_search_" + (dbm.prefecture?.code ?: ""))
        list.add("pf_search_" + category + "_" + (dbm.prefecture?.code ?: ""))
        return list
    }
}
