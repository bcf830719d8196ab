/*
 * Keeps saved search conditions on the device in step with the server's condition and alert
 * services through a chain of ConditionListener callbacks. Public entry points such as
 * syncConditions, SyncConditionList, syncConditionById and loadConditions start a request and pass
 * a callback class that parses the JSON reply, matches reply items to local conditions, and writes
 * results back into the search condition store. Matching uses each condition's keyword to find its
 * stored row, and its cityName plus articleKind code to pair it with reply items. Push flags are
 * set per condition keyword through EstatePushManager. The count field is shared by syncConditions
 * and CountingCallback to decide when a failure toast is shown.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import app.alert.json.AlertJsonMapper
import app.alert.json.ConditionApiService
import app.helpers.MyAlertHelper
import app.endpoints.DeliveryType
import app.search.SearchCondition as SearchConditionEntity
import app.extensions.ResourceUtils
import app.listing.CompletionListener
import app.listing.ConditionListener
import app.listing2.SearchCondition
import app.model.ConditionRecord
import app.util2.DateUtils
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.DatabaseManager.AppConditionTable
import jp.co.weltalin.android.realestate.managers.DatabaseManager.SearchConditionTable
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import org.json.JSONObject

// 検索条件の同期処理
object ConditionSync {
    // 終了待ちの同期処理の数
    var count: Int = 0

    // 条件一覧再取得後処理
    internal class ListUpdateCallback(
        private val countingCallback: CountingCallback,
        private val conditions: List<SearchCondition>,
        private val intentManager: IntentManager,
        private val context: Context
    ) : ConditionListener {

        // 指定条件の市区町村情報を取り込み同期を行う
        override fun onSuccess(response: JSONObject?) {

            // Null after this block when the reply is missing or cannot be parsed, and in both
            // cases the counter has already been notified of failure once.
            val cityList: List<SearchCondition>?
            if (response != null) {
                cityList = try {
                    // API変換
                    ConditionApiService.parseConditions(response)
                } catch (e: Exception) {
                    // 変換失敗のとき
                    countingCallback.onFailure(null)
                    null
                }
            } else {
                // A null reply is reported as a failure with no error object, the same as a parse
                // failure.
                countingCallback.onFailure(null)
                cityList = null
            }
            if (cityList == null) {
                return
            }

            // Reply items are later paired with conditions by position, so a reply of a different
            // length cannot be matched and every stored condition is marked instead.
            if (cityList.size != conditions.size) {
                // 件数がかみ合わないとき
                for (condition: SearchCondition in conditions) {
                    val searchConditionTable: SearchConditionTable? =
                        intentManager.realEstateManager?.searchConditionStore
                    val previousCondition: SearchConditionEntity? =
                        searchConditionTable?.findById(condition.keyword)
                    if (previousCondition == null)
                        continue

                    // When areaCode is already "-1", cityList is parsed as a number (0 if
                    // unparsable) and lowered by one, so "3" becomes "2"; otherwise the row gets
                    // areaCode "-1" and cityList "3".
                    if (StringUtils.isEqual(previousCondition.areaCode, "-1")) {
                        previousCondition.cityList = (StringUtils.parseInt(
                            previousCondition.cityList, 0
                        ) - 1).toString()
                    } else {
                        previousCondition.areaCode = "-1"
                        previousCondition.cityList = "3"
                    }
                    previousCondition.stationCode = intentManager.mAdId
                    val searchConditionTable1: SearchConditionTable? =
                        intentManager.realEstateManager?.searchConditionStore
                    searchConditionTable1?.insert(previousCondition)
                }

                // The mismatch branch always ends as a failure, after the rows above have been
                // saved.
                countingCallback.onFailure(null)
                return
            }

            // 変換したものから同期を取る
            var index = 0
            // index advances only for conditions whose row exists, so with conditions A, B, C and
            // no row for B, A takes reply item 0 and C takes reply item 1.
            for (condition: SearchCondition in conditions) {
                val searchConditionTable: SearchConditionTable? =
                    intentManager.realEstateManager?.searchConditionStore
                val previousCondition: SearchConditionEntity? =
                    searchConditionTable?.findById(condition.keyword)
                if (previousCondition == null) {
                    continue
                }

                // The reply item's cityName becomes the stored areaCode and the screen condition's
                // cityName, and the item takes the condition's keyword, so later matching by
                // cityName lines up with the server.
                previousCondition.areaCode = cityList.get(index).cityName
                cityList.get(index).keyword = condition.keyword
                condition.cityName = cityList.get(index).cityName

                previousCondition.stationCode = intentManager.mAdId

                // 情報を更新して保存する
                val searchConditionTable1: SearchConditionTable? =
                    intentManager.realEstateManager?.searchConditionStore
                searchConditionTable1?.insert(previousCondition)
                index++
            }

            // myAlert連携
            val alertCode: String?
            alertCode = SearchConditionUtil.getMyAlertCode(intentManager)

            val appConditionTable: AppConditionTable? =
                ResourceUtils.getConditionTable(intentManager)

            val isPushEnabled: Boolean? = appConditionTable?.isPushAllEnabled

            // コードの指定がなくプッシュONのとき
            if (DeliveryType.isBlankOrNone(alertCode) && isPushEnabled == true) {
                // With no alert code and the all-push switch on, each condition's push flag is set
                // to "true" and the conditions are then registered as alerts; in every other case
                // the flags are set to "false".
                for (condition: SearchCondition in conditions) {
                    EstatePushManager.setPushCondition(context, condition.keyword, "true")
                }
                SyncConditionList(true, conditions, context)
            } else {

                for (condition: SearchCondition in conditions) {
                    EstatePushManager.setPushCondition(context, condition.keyword, "false")
                }

            }

            // The counter is told of success only on this path, after the push work has been
            // started.
            countingCallback.onSuccess(response)
        }

        // 取り込み失敗
        override fun onFailure(error: OkHttpCommonManager.Result?) {
            countingCallback.onFailure(error)
        }
    }

    // カウンティングの処理
    internal class CountingCallback(
        private val notifyOnFailure: Boolean,
        private val context: Context
    ) : ConditionListener {

        // 同期かんりょう
        override fun onSuccess(response: JSONObject?) {
            // Success only lowers the counter and never shows a message.
            count--
        }

        // 同期失敗
        override fun onFailure(error: OkHttpCommonManager.Result?) {
            // The toast appears only for the failure that brings count to 0 and only when
            // notifyOnFailure is set; for example with two syncs running, the first failure leaves
            // 1 and shows nothing, and the second failure shows it.
            count--
            if ((count != 0 || !notifyOnFailure)) {
                return
            }
            SearchViewHelper.showToast(context, "条件のアカウント連携に失敗しました。", Toast.LENGTH_SHORT)
        }
    }

    // 何もしないコールバック
    internal class EmptyCallback : ConditionListener {

        /**
         * Default listener for SyncConditionList when the caller needs no result.
         */
        override fun onSuccess(response: JSONObject?) {
            return
        }

        // 失敗
        override fun onFailure(error: OkHttpCommonManager.Result?) {
            return
        }
    }

    // アラート一覧と条件を照合して保存する
    internal class MatchAlertCallback(
        private val completionListener: CompletionListener?,
        private val conditions: List<SearchCondition>,
        private val intentManager: IntentManager
    ) : ConditionListener {

        /**
         * Parses the alert list and copies each matching alert's sortKey into the stored row's
         * searchKeyword.
         */
        override fun onSuccess(response: JSONObject?) {
            var alertDetails: List<SearchCondition>? = null
            if (response != null) {
                try {
                    // A parse exception is swallowed, leaving alertDetails null so the listener
                    // gets onEmpty.
                    alertDetails = AlertJsonMapper.parseAlerts(response)
                } catch (e: Exception) {
                }
            }

            if (alertDetails == null) {
                if (completionListener != null) completionListener.onEmpty()
                return
            }

            for (condition: SearchCondition in conditions) {
                val searchConditionTable: SearchConditionTable? =
                    intentManager.realEstateManager?.searchConditionStore
                val previousCondition: SearchConditionEntity? =
                    searchConditionTable?.findById(condition.keyword)
                if (previousCondition == null) {
                    continue
                }
                // Every alert with the same cityName and articleKind code is written in turn, so
                // when several match, the last one in the list is the value left in the row.
                for (item: SearchCondition in alertDetails) {
                    // 一緒のとき
                    if ((StringUtils.isEqual(
                            item.cityName,
                            condition.cityName
                        ) && StringUtils.isEqual(
                            item.articleKind.code,
                            condition.articleKind.code
                        ))
                    ) {
                        previousCondition.searchKeyword = item.sortKey
                        val searchConditionTable2: SearchConditionTable? =
                            intentManager.realEstateManager?.searchConditionStore
                        searchConditionTable2?.insert(previousCondition)
                    }
                }
            }
            // onComplete is called even when no condition had a stored row or a matching alert.
            if (completionListener != null) completionListener.onComplete()
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            if (completionListener != null) completionListener.onError()
        }
    }

    // 登録済みのアラートを取得して削除する
    internal class FetchKeysCallback(
        private val listener: ConditionListener?,
        private val context: Context
    ) : ConditionListener {

        override fun onSuccess(response: JSONObject?) {
            // The keys of the parsed map are the IDs sent for deletion; an empty map skips the
            // delete call and reports success at once.
            val alertDetails = AlertJsonMapper.parseAlertDetails(response)
            if (alertDetails.isEmpty()) {
                if (listener != null) listener.onSuccess(null)
                return
            }
            val alertIds = ArrayList(alertDetails.keys)
            MyAlertApiService(context).deleteAlertCondition(
                ClearKeyedAlertsCallback(context, listener),
                alertIds
            )
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            // Failure is forwarded with a null error, dropping the original result.
            if (listener != null) listener.onFailure(null)
        }

        // 削除後に保存済みの条件のアラート情報を消す
        private class ClearKeyedAlertsCallback : ConditionListener {

            private val context: Context
            private val listener: ConditionListener?

            constructor(
                context: Context,
                listener: ConditionListener?
            ) {
                this.context = context
                this.listener = listener
            }

            /**
             * After the delete, every stored row loses its searchKeyword and its push flag is set
             * to "false", not only the rows whose alerts were deleted.
             */
            override fun onSuccess(response: JSONObject?) {
                val intentManager: IntentManager =
                    context.getApplicationContext() as IntentManager
                val searchConditions: List<SearchConditionEntity>? =
                    intentManager.realEstateManager?.searchConditionStore?.all
                if (searchConditions == null) {
                    // With no store, this returns without calling the listener.
                    return
                }
                for (condition: SearchConditionEntity in searchConditions) {
                    EstatePushManager.setPushCondition(
                        context,
                        condition.saveName,
                        "false",
                        false
                    )
                    condition.searchKeyword = ""
                    val searchConditionTable: SearchConditionTable? =
                        intentManager.realEstateManager?.searchConditionStore
                    searchConditionTable?.insert(condition)
                }
                if (listener != null) listener.onSuccess(null)
            }

            override fun onFailure(error: OkHttpCommonManager.Result?) {
                // A failed delete is still reported to the listener as success, so callers
                // continue as if the alerts were gone.
                if (listener != null) listener.onSuccess(null)
            }
        }
    }

    // 申し込みがおわったとき
    internal class SubmitCallback(
        private val intentManager: IntentManager,
        private val listener: ConditionListener
    ) : ConditionListener {

        /**
         * Turns push on for every stored condition by saveName before forwarding the reply
         * unchanged.
         */
        override fun onSuccess(response: JSONObject?) {

            // 条件一個一個取り出し
            val searchConditions: List<SearchConditionEntity>? =
                ResourceUtils.getSearchConditionTable(intentManager)?.all
            if (searchConditions != null) {
                for (item: SearchConditionEntity in searchConditions) {
                    EstatePushManager.setPushCondition(
                        intentManager,
                        item.saveName,
                        "true"
                    )
                }
            }

            listener.onSuccess(response)
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            // The error object is not passed on; the listener always gets null here.
            listener.onFailure(null)
            return
        }
    }

    // アラート登録状況の取得後処理
    internal class AlertListCallback(
        private val listener: ConditionListener,
        private val context: Context,
        private val intentManager: IntentManager
    ) : ConditionListener {

        /**
         * Chooses between updating existing alerts and registering new ones from the server's list
         * of condition maps.
         */
        override fun onSuccess(response: JSONObject?) {

            var conditionalItems: List<Map<String, String>>? = null
            if (response != null) {
                try {
                    conditionalItems = ConditionApiService.parseConditionMaps(response)
                } catch (e: Exception) {
                    // A parse failure and a null reply both end as onSuccess(null), and
                    // conditionalItems stays null so the method returns next.
                    listener.onSuccess(null)
                }
            } else {
                listener.onSuccess(null)
            }
            if (conditionalItems == null)
                return

            if (conditionalItems.isEmpty()) {
                // An empty list is reported as a failure, not as success.
                listener.onFailure(null)
            } else {

                // すでに取得済かどうかで処理を分ける
                var hasKey = false
                // One item with a non-empty alertId is enough to send the whole list as an update.
                for (item: Map<String, String> in conditionalItems) {
                    if (!TextUtils.isEmpty(item.get("alertId"))) {
                        hasKey = true
                        break
                    }
                }
                val manager: MyAlertApiService = MyAlertApiService(context)

                // ずみ
                if (hasKey) {
                    manager.putAlertCondition(listener, conditionalItems)
                    // 未取得
                } else {
                    // 取得処理
                    pushConditionsFor(intentManager, response, listener)
                }
            }
        }

        // 失敗
        override fun onFailure(error: OkHttpCommonManager.Result?) {
            // Forwards the original error unchanged, unlike several other callbacks in this
            // object.
            listener.onFailure(error)
        }
    }

    // 条件のアラート情報を消して保存する
    internal class ClearAlertsCallback(
        private val context: Context,
        private val conditions: List<SearchCondition>,
        private val completionListener: CompletionListener?
    ) : ConditionListener {

        /**
         * Clears searchKeyword on the stored row of each given condition after their alerts were
         * deleted; conditions without a row are skipped.
         */
        override fun onSuccess(response: JSONObject?) {

            // 同期して保存する
            val intentManager: IntentManager =
                context.getApplicationContext() as IntentManager
            for (condition: SearchCondition in conditions) {
                // 条件一覧を取得する
                val searchConditionTable: SearchConditionTable? =
                    intentManager.realEstateManager?.searchConditionStore
                val previousCondition: SearchConditionEntity? =
                    searchConditionTable?.findById(condition.keyword)
                if (previousCondition == null)
                    continue

                previousCondition.searchKeyword = ""

                val searchConditionTable1: SearchConditionTable? =
                    intentManager.realEstateManager?.searchConditionStore
                searchConditionTable1?.insert(previousCondition)
            }
            // onComplete is called once after the loop, whether or not any row was found.
            if (completionListener != null) completionListener.onComplete()
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            if (completionListener != null) completionListener.onError()
        }
    }

    // 削除後に条件を再同期する
    internal class DeleteSyncCallback(
        private val key: String,
        private val conditions: ArrayList<SearchCondition>,
        private val context: Context
    ) : ConditionListener {

        override fun onSuccess(response: JSONObject?) {
            // Re-registration runs only when key is non-empty; otherwise success does nothing.
            if (!TextUtils.isEmpty(key)) {
                SyncConditionList(false, conditions, context)
            }
            return
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            SearchViewHelper.showToast(
                context,
                "条件同期処理の削除中にエラーが発生しました。",
                Toast.LENGTH_SHORT
            )
        }
    }

    // 条件をアラートに登録する
    fun SyncConditionList(
        showToast: Boolean,
        conditions: List<SearchCondition>,
        context: Context,
        listener: ConditionListener = EmptyCallback()
    ) {
        // The application context must be an IntentManager; the cast throws otherwise.
        val intentManager: IntentManager = context.applicationContext as IntentManager
        // targets is both sent to the server and matched against in the callback, while the
        // separate copy becomes pendingConditions so removals during matching do not change the
        // list being iterated.
        val targets: ArrayList<SearchCondition> = ArrayList(conditions)
        MyAlertApiService(context).addAlertCondition(
            AlertRegisterCallback(
                intentManager,
                listener,
                targets,
                ArrayList(conditions),
                showToast,
                context,
                ArrayList()
            ),
            targets
        )
    }

    // アラート登録結果を条件に反映する
    internal class AlertRegisterCallback(
        private val intentManager: IntentManager,
        private val listener: ConditionListener,
        private val targetConditions: ArrayList<SearchCondition>,
        private val pendingConditions: ArrayList<SearchCondition>,
        private val enable: Boolean,
        private val context: Context,
        private val otherConditions: ArrayList<SearchCondition>
    ) : ConditionListener {

        /**
         * Writes the alert IDs returned for each registered condition into the stored rows and
         * sets push flags from them.
         */
        override fun onSuccess(response: JSONObject?) {
            // The raw reply is handed to MyAlertHelper before any parsing, so it runs even when
            // parsing later fails.
            MyAlertHelper.dispatchAlert(intentManager, response)

            var resultItems: List<Map<String, String>>? = null
            if (response != null) {
                try {
                    resultItems = ConditionApiService.parseConditionMaps(response)
                } catch (e: Exception) {
                    // Parse failure and a null reply both report onSuccess(null) and stop before
                    // touching any row or push flag.
                    listener.onSuccess(null)
                }
            } else {
                listener.onSuccess(null)
            }
            if (resultItems == null)
                return

            for (item: Map<String, String> in resultItems) {
                val table: String? = item.get("table")
                val id: String? = item.get("id")

                for (target: SearchCondition in targetConditions) {
                    val searchConditionTable: SearchConditionTable? =
                        intentManager.realEstateManager?.searchConditionStore
                    val savedCondition: SearchConditionEntity? =
                        searchConditionTable?.findById(target.keyword)
                    if (savedCondition == null)
                        continue

                    // A target matches a reply item when its cityName equals the item's id and its
                    // articleKind code equals the item's table.
                    if (StringUtils.isEqual(target.cityName, id) &&
                        StringUtils.isEqual(target.articleKind.code, table)
                    ) {
                        // pendingConditions holds the same objects as targetConditions, so each
                        // matched target is removed and only unmatched ones remain for the loop
                        // after the items.
                        pendingConditions.remove(target)
                        // With enable set, the alertId is always stored, even when empty; an empty
                        // one turns push off, and a non-empty one turns it on only if it is not
                        // already "true".
                        if (enable) {
                            savedCondition.searchKeyword = item.get("alertId")
                            intentManager.realEstateManager?.searchConditionStore?.insert(savedCondition)
                            if (TextUtils.isEmpty(item.get("alertId"))) {
                                EstatePushManager.setPushCondition(context, target.keyword, "false", false)
                                continue
                            }
                            if (!isPushConditionEnabled(context, target)) {
                                EstatePushManager.setPushCondition(context, target.keyword, "true", false)
                            }
                            continue
                        }
                        // Without enable, the row is updated only for a non-empty alertId, and
                        // push is turned on with the last argument true only when the ID is empty
                        // and push is currently off.
                        if (!TextUtils.isEmpty(item.get("alertId"))) {
                            savedCondition.searchKeyword = item.get("alertId")
                            intentManager.realEstateManager?.searchConditionStore?.insert(savedCondition)
                        }
                        val pushEnabled: Boolean = isPushConditionEnabled(context, target)
                        if (TextUtils.isEmpty(item.get("alertId")) && !pushEnabled) {
                            EstatePushManager.setPushCondition(context, target.keyword, "true", true)
                        }
                    }
                }

                for (target: SearchCondition in otherConditions) {
                    val searchConditionTable: SearchConditionTable? =
                        intentManager.realEstateManager?.searchConditionStore
                    val savedCondition: SearchConditionEntity? =
                        searchConditionTable?.findById(target.keyword)
                    if (savedCondition == null)
                        continue

                    if (StringUtils.isEqual(target.cityName, id) &&
                        StringUtils.isEqual(target.articleKind.code, table)
                    ) {
                        pendingConditions.remove(target)
                        // For these conditions enable stores the alertId and turns push on only
                        // for a non-empty ID; without enable an empty ID is stored, and a
                        // non-empty one turns push off.
                        if (enable) {
                            savedCondition.searchKeyword = item.get("alertId")
                            intentManager.realEstateManager?.searchConditionStore?.insert(savedCondition)
                            if (!TextUtils.isEmpty(item.get("alertId"))) {
                                EstatePushManager.setPushCondition(context, target.keyword, "true", false)
                            }
                            continue
                        }
                        if (TextUtils.isEmpty(item.get("alertId"))) {
                            savedCondition.searchKeyword = item.get("alertId")
                            intentManager.realEstateManager?.searchConditionStore?.insert(savedCondition)
                            continue
                        }
                        EstatePushManager.setPushCondition(context, target.keyword, "false", true)
                    }
                }
            }

            // 結果に含まれなかった条件はプッシュをOFFにする
            if (enable) {
                for (condition: SearchCondition in pendingConditions) {
                    EstatePushManager.setPushCondition(context, condition.keyword, "false", false)
                }
            }
            // Called once after all items are processed, with the original reply.
            listener.onSuccess(response)
        }

        override fun onFailure(error: OkHttpCommonManager.Result?) {
            listener.onFailure(error)
        }
    }

    // 未登録の条件をアラートに登録する
    private fun pushConditionsFor(
        intentManager: IntentManager,
        response: JSONObject?,
        listener: ConditionListener
    ) {
        // Builds new conditions holding only cityName from each item's id and articleKind code
        // from its table, so the registration reply can be matched back by the same two fields.
        val conditionalItems: List<Map<String, String>> =
            if (response != null) ConditionApiService.parseConditionMaps(response) else emptyList()
        // 一覧の id と table（種別コード）の条件として新規登録する
        val targets: List<SearchCondition> = conditionalItems.map { item ->
            SearchCondition().apply {
                cityName = item.get("id")
                articleKind.code = item.get("table")
            }
        }
        // The listener receives the registration result directly, without the matching done by
        // AlertRegisterCallback.
        MyAlertApiService(intentManager).addAlertCondition(listener, targets)
    }

    // 条件のプッシュ設定がONかどうか
    private fun isPushConditionEnabled(context: Context, target: SearchCondition): Boolean {
        // Reads value3 of the condition-table row keyed by the condition's keyword; only the exact
        // string "true" counts as on.
        return StringUtils.isEqual("true", ResourceUtils.getConditionTable(context)?.getByKey(target.keyword)?.value3)
    }

    // 保存済みの条件すべてを画面の条件に戻す
    fun buildSearchConditions(intentManager: IntentManager): ArrayList<SearchCondition>? =
        intentManager.realEstateManager?.searchConditionStore?.all?.let { toConditions(it) }

    // 保存条件を画面の条件に戻す
    private fun toConditions(entities: List<SearchConditionEntity>): ArrayList<SearchCondition> {
        val conditions = ArrayList<SearchCondition>()
        for (entity in entities) {
            // A row with no stored JSON is parsed as "{}", and a missing saveName becomes an empty
            // keyword, so every row yields one condition.
            val condition = ConditionJsonParser.parseConditionsJson(entity.conditionJson ?: "{}")
            condition.keyword = entity.saveName ?: ""
            // areaCode holds the server-side id, copied into cityName, which the alert matching
            // compares with reply ids.
            condition.cityName = entity.areaCode
            conditions.add(condition)
        }
        return conditions
    }

    // 一件の保存条件のアラートを登録・解除する
    fun syncConditionById(enable: Boolean, key: String, context: Context, listener: CompletionListener?) {
        // Enabling registers the alert and then reloads the alert list to copy alert keys into the
        // row; disabling deletes by the stored searchKeyword and then clears it.
        val intentManager = context.applicationContext as IntentManager
        val entity = intentManager.realEstateManager?.searchConditionStore?.findById(key)
        if (entity == null) {
            // An unknown key reports onEmpty and sends no request.
            listener?.onEmpty()
            return
        }
        val conditions = toConditions(listOf(entity))
        if (enable) {
            // The nested listener runs MatchAlertCallback only after registration succeeds, so the
            // reloaded list already holds the new alert.
            SyncConditionList(true, conditions, context, object : ConditionListener {
                override fun onSuccess(response: JSONObject?) {
                    MyAlertApiService(context).getAlertCondition(MatchAlertCallback(listener, conditions, intentManager))
                }

                override fun onFailure(error: OkHttpCommonManager.Result?) {
                    listener?.onError()
                }
            })
        } else if (TextUtils.isEmpty(entity.searchKeyword)) {
            // Nothing is registered for this row, so disabling finishes without a request.
            listener?.onComplete()
        } else {
            MyAlertApiService(context).deleteAlertCondition(
                ClearAlertsCallback(context, conditions, listener),
                listOf(entity.searchKeyword!!)
            )
        }
    }

    // 保存条件全件のアラート登録状況を取得して登録する
    fun loadConditions(context: Context, listener: ConditionListener) {
        val intentManager = context.applicationContext as IntentManager
        // AlertListCallback decides from the reply whether to update existing alerts or register
        // new ones.
        MyAlertApiService(context).getAlertCondition(AlertListCallback(listener, context, intentManager))
    }

    // 登録済みのアラート一覧を取得して渡す
    fun classifyConditions(context: Context, notify: Boolean, listener: ConditionListener) {
        MyAlertApiService(context).getAlertCondition(object : ConditionListener {
            // The reply is passed through unparsed; the toast on failure depends only on notify.
            override fun onSuccess(response: JSONObject?) {
                listener.onSuccess(response)
            }

            override fun onFailure(error: OkHttpCommonManager.Result?) {
                if (notify) {
                    SearchViewHelper.showToast(context, "条件のアカウント連携に失敗しました。", Toast.LENGTH_SHORT)
                }
                listener.onFailure(error)
            }
        })
    }

    // 今の検索条件から保存用の条件を作る（日付は今、adIdは保存したユーザー）
    fun createSavedCondition(adId: String?, condition: SearchCondition, context: Context): SearchConditionEntity {
        // Builds a new row from the current screen condition; saveName and areaCode are not set
        // here.
        val entity = SearchConditionEntity()
        // One timestamp string is written to lineName, stationName and mapType so all three hold
        // the same creation time.
        val now = DateUtils.currentTimeMillisString()
        entity.prefecture = condition.searchKind.code
        entity.conditionJson = ConditionJsonParser.buildSearchConditionJson(condition, false).toString()
        entity.stationCode = adId
        entity.lineName = now
        entity.stationName = now
        entity.mapType = now
        return entity
    }

    // サーバーの条件を保存用の条件にする（同じ条件が保存済みならアラートと日付を引き継ぐ）
    fun toSavedCondition(context: Context, adId: String?, table: SearchConditionTable, record: ConditionRecord): SearchConditionEntity {
        val entity = SearchConditionEntity()
        // updated is used only when it parses as a Long; for example "abc" or null falls back to
        // the current time.
        val time = record.updated?.takeIf { it.toLongOrNull() != null } ?: DateUtils.currentTimeMillisString()
        entity.conditionJson = record.condition
        entity.prefecture = ConditionJsonParser.parseConditionsJson(record.condition).searchKind.code
        entity.areaCode = record.id
        entity.stationCode = adId
        entity.lineName = time
        entity.stationName = time
        entity.mapType = time
        // saveName is derived from the entity after every other field is set, and it is the key
        // used to look up an existing row below.
        entity.saveName = entity.toNormalizedJson()
        // When a row with the same key exists, its alert key and the stationName and mapType times
        // are kept, while lineName takes the new time.
        table.findById(entity.saveName)?.let { stored ->
            entity.searchKeyword = stored.searchKeyword
            entity.stationName = stored.stationName
            entity.mapType = stored.mapType
        }
        return entity
    }

    // 条件をサーバーに登録し、返ってきたIDで保存済みの条件を更新する
    fun syncConditions(conditions: List<SearchCondition>, context: Context, notifyOnFailure: Boolean) {
        val intentManager = context.applicationContext as IntentManager
        // Raised before the request so the CountingCallback created below has a matching decrement
        // whether the request succeeds or fails.
        count++
        MyConditionApiService(context).addCondition(
            ListUpdateCallback(CountingCallback(notifyOnFailure, context), conditions, intentManager, context),
            conditions.toMutableList()
        )
    }

    // 保存済みの条件とそのプッシュ設定を消す
    fun deleteConditions(conditions: List<SearchCondition>, manager: IntentManager, table: SearchConditionTable) {
        for (condition in conditions) {
            // The row is deleted even when realEstateManager is null; only the push removal is
            // skipped then.
            table.deleteById(condition.keyword)
            manager.realEstateManager?.let { EstatePushManager.removePushCondition(it, condition.keyword) }
        }
    }

    // サーバーの条件を保存してプッシュをONにする
    fun saveCondition(entity: SearchConditionEntity, table: SearchConditionTable, context: Context) {
        // The row is inserted before push is turned on for its saveName.
        table.insert(entity)
        EstatePushManager.setPushCondition(context, entity.saveName, "true")
    }
}
