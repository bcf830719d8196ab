/*
 * Saves the current search as a stored condition, checks whether it is already stored, and marks
 * it when it is removed. Every method reads the search state and the condition table through the
 * application context's IntentManager. saveConditionForIntent does one of three things: it
 * refreshes a matching row, refuses with a dialog when the saved-condition limit is reached, or
 * inserts a new row, registers it for push and starts a background sync. When a refresh is pending
 * for a logged-in user, it also fetches the server's conditions. SearchSyncCallback then compares
 * the new local row with any server copy and keeps the newer one.
 */
package app.search3

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import app.alert.json.ConditionApiService
import app.endpoints.SyncAction
import app.estate.search.SaveConditionService
import app.extensions.launchDefault
import app.helpers.MyAlertHelper
import app.model.ConditionRecord
import app.realestate.core.CrashReporter
import app.search.SearchCondition
import app.util2.ConditionPartitioner
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.DateUtils
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.LoginManager
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import jp.co.weltalin.android.realestate.managers.EstatePushManager
import app.listing.ConditionListener
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList
import java.util.Date

class SavedSearchConditionSaver(private val context: Context) {

    /**
     * Limit of 30. For logged-in users it caps countSavableConditions; otherwise it caps count()
     * minus that figure.
     */
    private val maxSavedConditions = 30

    /**
     * When canSearchWithConditions holds, the JSON comes from the condition built for saving, or
     * an empty object if that has no conditionJson. Otherwise it comes from
     * buildCurrentSearchJson. A JSONException is recorded and reads as not found.
     */
    fun isSavedConditionExists(): Boolean {
        val intentManager = context.applicationContext as IntentManager
        val databaseManager = intentManager.realEstateManager
        var existingCondition: SearchCondition? = null

        try {
            val currentSearchJson = if (SearchConditionUtil.canSearchWithConditions(intentManager)) {
                val searchUrl = intentManager.buildSearchUrl()
                val searchConditions = SearchConditionsBuilder.createConditions(intentManager, searchUrl)
                val conditionJson = ConditionSync.createSavedCondition(
                    intentManager.getAdId(),
                    searchConditions,
                    context
                ).conditionJson

                JSONObject(conditionJson ?: "{}")
            } else {
                ConditionJsonParser.buildCurrentSearchJson(context)
            }

            if (databaseManager != null) {
                val dbManager = databaseManager.searchConditionStore
                existingCondition = dbManager?.findByCondition(currentSearchJson)
            }
        } catch (e: JSONException) {
            CrashReporter.recordException(e)
        }

        return existingCondition != null
    }

    /**
     * Returns false when there is no table or search kind, or when a limit dialog is shown.
     * Returns true when an existing match is refreshed, when a new row is inserted, or when a
     * JSONException is recorded.
     */
    fun saveConditionForIntent(topActivity: TopActivity): Boolean {
        val intentManager = context.applicationContext as IntentManager
        val searchUrl = intentManager.buildSearchUrl()
        val databaseManager = intentManager.realEstateManager
        if (databaseManager != null) {
            val searchConditionTable = databaseManager.searchConditionStore
            if (searchConditionTable != null) {
                val searchKind = intentManager.searchKind
                if (TextUtils.isEmpty(searchKind?.code)) {
                    return false
                }

                // isFid is cleared while the search JSON is built and matched, and is set back
                // before each return below, so the stored criteria leave with the flag they came
                // in with.
                val commercialCriteria = intentManager.otherCriteria
                val isCommercial = commercialCriteria != null && commercialCriteria.isFid
                if (isCommercial) {
                    intentManager.otherCriteria?.isFid = false
                }

                try {
                    val currentSearchJson = ConditionJsonParser.buildCurrentSearchJson(context)

                    // The lookup JSON includes saveName {Name: searchUrl}, so a match needs the
                    // same search URL as well as the same criteria.
                    val saveNameJson = JSONObject()
                    saveNameJson.put("Name", searchUrl)

                    currentSearchJson.put("saveName", saveNameJson)
                    val currentSearchJsonString = currentSearchJson.toString()

                    // A match is not duplicated. Its search dates are updated with both flags
                    // true, and the call reports success.
                    val existingLocalCondition = searchConditionTable.findByCondition(currentSearchJson)
                    if (existingLocalCondition != null) {
                        searchConditionTable.updateSearchDates(existingLocalCondition, true, true)
                        if (isCommercial) {
                            intentManager.otherCriteria?.isFid = true
                        }
                        return true
                    }

                    // Example: count() 40 with 10 savable rows gives totalAvailable 30, which
                    // refuses a save when not logged in. A logged-in user is refused only once
                    // savable rows reach 30.
                    val savedCount = searchConditionTable.countSavableConditions()
                    val maxCount = searchConditionTable.count()
                    val isLoggedIn: Boolean = SearchConditionUtil.canSearchWithConditions(intentManager)
                    val totalAvailable = maxCount - savedCount

                    // Refuse to save once the limit for the current mode is reached
                    if (savedCount >= maxSavedConditions && isLoggedIn) {
                        val dialogBuilder = AlertDialog.Builder(context)
                        dialogBuilder.setTitle("条件保存")
                        dialogBuilder.setMessage(
                            "最大登録件数（" + maxSavedConditions
                                    + "件）を超えました\n条件を削除してから登録しなおしてください"
                        )
                        dialogBuilder.setPositiveButton(
                            "閉じる"
                        ) { dialog: DialogInterface?, which: Int -> onCloseDialogMax(dialog, which) }
                        val showDialog = dialogBuilder.show()

                        val manager = topActivity.loginSessionManager
                        manager.addDialog(showDialog)

                        if (isCommercial) {
                            intentManager.otherCriteria?.isFid = true
                        }
                        return false
                    } else if (totalAvailable >= maxSavedConditions && !isLoggedIn) {
                        val dialogBuilder = AlertDialog.Builder(context)
                        dialogBuilder.setTitle("条件保存")
                        dialogBuilder.setMessage("最大登録件数を超えました\n条件を削除してから登録しなおしてください")
                        dialogBuilder.setPositiveButton(
                            "閉じる"
                        ) { dialog: DialogInterface?, which: Int -> onCloseDialogMaxOver(dialog, which) }
                        val showDialog = dialogBuilder.show()

                        val manager = topActivity.loginSessionManager
                        manager.addDialog(showDialog)

                        if (isCommercial) {
                            intentManager.otherCriteria?.isFid = true
                        }
                        return false
                    } else {
                        // A logged-in save builds the condition from the search URL through
                        // ConditionSync. Otherwise the current search JSON is stored directly,
                        // with the kind code in prefecture and the current time in milliseconds in
                        // lineName, stationName and mapType.
                        val condition: SearchCondition = when (isLoggedIn) {
                            true -> {
                                val searchConditions = SearchConditionsBuilder.createConditions(intentManager, searchUrl)
                                ConditionSync.createSavedCondition(
                                    intentManager.getAdId(),
                                    searchConditions,
                                    context
                                )
                            }

                            false -> {
                                val notLoginCondition = SearchCondition()
                                val kind = intentManager.searchKind
                                notLoginCondition.prefecture = kind?.code
                                notLoginCondition.conditionJson = currentSearchJsonString
                                notLoginCondition.lineName = DateUtils.currentTimeMillisString()
                                notLoginCondition.stationName = DateUtils.currentTimeMillisString()
                                notLoginCondition.mapType = DateUtils.currentTimeMillisString()
                                notLoginCondition
                            }
                        }

                        // The row is inserted before the push registration and before the
                        // synchronize call, which launchDefault starts without waiting for it.
                        searchConditionTable.insert(condition)

                        EstatePushManager.setPushCondition(
                            context,
                            condition.saveName,
                            "true"
                        )

                        launchDefault {
                            SaveConditionService(context).synchronize(true)
                        }

                        // lineName must hold a millisecond string here for toLong. It becomes the
                        // local copy's startDate, which SearchSyncCallback compares with the
                        // server copy's lineName. keyword carries the normalized JSON used to find
                        // that server copy.
                        if (LoginManager.getInstance().isRefreshPending() && isLoggedIn) {
                            val newCondition = ConditionJsonParser.parseConditionsJson(condition.conditionJson ?: "{}")
                            newCondition.keyword = condition.toNormalizedJson() ?: ""
                            condition.lineName?.let { newCondition.startDate = Date(it.toLong()) }

                            val callback = SearchSyncCallback(intentManager, newCondition, this, searchConditionTable)
                            MyConditionApiService(context).fetchConditions(callback)
                        }
                    }
                } catch (e: JSONException) {
                    // A JSON failure is only recorded; execution continues to restore isFid and
                    // report true.
                    CrashReporter.recordException(e)
                }

                if (isCommercial) {
                    intentManager.otherCriteria?.isFid = true
                }
                return true
            }
        }

        return false
    }

    /**
     * Does not remove a row. It calls updateSearchDates on the matching condition with false and
     * true, where saving an existing match passes true and true. Without a table or a match,
     * nothing happens.
     */
    fun deleteCurrentCondition() {
        val intentManager = context.applicationContext as IntentManager
        val databaseManager = intentManager.realEstateManager
        var condition: SearchCondition? = null
        val currentSearchJson = ConditionJsonParser.buildCurrentSearchJson(context)

        if (databaseManager != null) {
            val dbManager = databaseManager.searchConditionStore
            condition = dbManager?.findByCondition(currentSearchJson)
        }

        if (condition != null) {
            databaseManager!!.searchConditionStore.updateSearchDates(condition, false, true)
        }
    }

    private fun onCloseDialogMax(dialog: DialogInterface?, which: Int) {
    }

    private fun onCloseDialogMaxOver(dialog: DialogInterface?, which: Int) {
    }

    /**
     * Receives the server's condition list after a save made while a refresh is pending. It keeps
     * one of the local and server copies of the just-saved condition.
     */
    internal class SearchSyncCallback(private val manager: IntentManager,
                                      private val conditions: app.listing2.SearchCondition,
                                      private val saver: SavedSearchConditionSaver,
                                      private val connection: DatabaseManager.SearchConditionTable) : ConditionListener {
        override fun onSuccess(json: JSONObject?) {
            MyAlertHelper.dispatchAlert(
                manager,
                json,
                SyncAction.ADD_NEW_CONDITION_LOCAL
            )
            // A missing body, or any exception while parsing, ends the callback right after the
            // alert dispatch, with no sync or deletion.
            val list: List<Map<String, String>>? = if (json != null) {
                try {
                    ConditionApiService.parseConditionMaps(json)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }

            if (list == null) {
                return
            }

            // This list shadows the constructor's conditions, so the local condition is reached as
            // this.conditions below.
            val conditions = list.map {
                ConditionSync.toSavedCondition(
                    saver.context,
                    manager.getAdId(), connection,
                    ConditionRecord.fromMap(it)
                )
            }

            val toBeDeletedConditions = ArrayList<SearchCondition>()
            val normalized = ArrayList<SearchCondition>()

            // first holds rows passed to deleteConditionsSilently at the end, and second holds the
            // rows searched below. The loser of the date comparison joins the delete list.
            val result = ConditionPartitioner.partitionByCondition(conditions)
            toBeDeletedConditions.addAll(result.first)
            normalized.addAll(result.second)

            var toKeep: SearchCondition? = null

            // The server copy is the first normalized row whose toNormalizedJson equals the
            // keyword set in saveConditionForIntent.
            for (normalizedCondition in normalized) {
                if (normalizedCondition.toNormalizedJson() == this.conditions.keyword) {
                    toKeep = normalizedCondition
                    break
                }
            }

            // Example: a server lineName of 1000 and a local startDate of 2000 push the local copy
            // and delete the server one. A missing server lineName counts as 1 and a missing local
            // date as 0, so in that case the server copy is kept and the local one deleted.
            if (toKeep != null) {
                // The newer of the local and the server copy wins
                if ((toKeep.lineName?.toLong() ?: 1L) <= (this.conditions.startDate?.time ?: 0L)) {
                    ConditionSync.syncConditions(
                        listOf(this.conditions),
                        saver.context, true
                    )

                    toBeDeletedConditions.add(toKeep)
                } else {
                    ConditionSync.deleteConditions(
                        listOf(this.conditions),
                        manager, connection
                    )

                    ConditionSync.saveCondition(toKeep, connection, saver.context)
                }
            } else {
                // With no server copy, the local condition is simply pushed.
                ConditionSync.syncConditions(
                    listOf(this.conditions),
                    saver.context, true
                )
            }
            // Reached on every path past the parse check, including when the delete list is empty.
            val apiService = MyConditionApiService(saver.context)
            apiService.deleteConditionsSilently(toBeDeletedConditions)
        }

        override fun onFailure(result: OkHttpCommonManager.Result?) {
        }
    }
}
