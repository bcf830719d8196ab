/*
 * Moves data left by older builds out of text files and old preference keys into SharedPreferences
 * and the database. Each step has its own preference flag and is skipped once that flag shows it
 * finished. migrate() chains the file and preference steps, and runMigration() chains the database
 * steps. Both take the context from IntentManager.getInstance() and stop when that is not a
 * Context. migrateHamamatsu rewrites saved search conditions matched by CityCodeConverter and
 * hands the changed and partitioned rows to applyBatch in one call. Most steps set their flag even
 * when there was nothing to move, so they are not repeated.
 */
package app.util2

import android.content.Context
import android.content.SharedPreferences
import app.endpoints.EstateCategory
import app.endpoints.PrefKey
import app.endpoints.SearchKindType
import app.extensions.ResourceUtils
import app.realestate.core.CrashReporter
import app.search.SearchCondition
import app.search4.Symbol
import jp.co.weltalin.android.realestate.managers.DatabaseManager
import jp.co.weltalin.android.realestate.managers.IntentManager
import org.json.JSONException

internal class MigrationUtils private constructor() {

    companion object {
        /**
         * The file and preference moves, run as the app starts, before anything reads the key or
         * the settings.
         */
        fun migrate() {
            // migrateChopper and migrateInquiry look up the context on their own, so the early
            // return below only skips migrateSettingInfo.
            migrateChopper()
            migrateInquiry()
            val context = IntentManager.getInstance() as? Context ?: return
            migrateSettingInfo(context)
        }

        /**
         * The database moves, run off the main thread once the top screen is up.
         */
        suspend fun runMigration() {
            val context = IntentManager.getInstance() as? Context ?: return
            // The condition rewrite runs before the view-count copy. A null realEstateManager
            // passes null stores, and migrateViewCount then copies nothing but still marks itself
            // done.
            migrateHamamatsu(context)
            val manager = (context as IntentManager).realEstateManager
            migrateViewCount(context, manager?.recentListingStore, manager?.projectStore)
        }

        fun migrateChopper() {
            val context = IntentManager.getInstance() as? Context ?: return

            // readBoolean can yield null, and only an explicit true counts as already migrated, so
            // a missing flag runs the move.
            if (PrefKey.KEY_MIGRATE_CHOPPER.readBoolean(context) == true) return

            val chopper = FileUtils.readFileText(context, "chopper")
            // A null read skips the copy and the delete, but the flag below is still set, so the
            // file is not looked for again.
            chopper?.let {
                PrefKey.KEY_CHOPPER.writeString(context, it)
                FileUtils.deleteFile("chopper", context)
            }
            PrefKey.KEY_MIGRATE_CHOPPER.writeBoolean(context, true)
        }

        fun migrateHamamatsu(context: Context) {
            if (PrefKey.KEY_MIGRATE_HAMAMATSU.readBoolean(context) == true) return
            // Without a condition table the method returns before setting the flag, so it is tried
            // again on the next run.
            val helper = ResourceUtils.getSearchConditionTable(context) ?: return

            val localConditions = helper.all
            val modifiedConditions = arrayListOf<SearchCondition>()
            val candidateCleanConditions = arrayListOf<SearchCondition>()
            val switchedConditions = arrayListOf<SearchCondition>()
            val deletingAbuseConditionIds = arrayListOf<String>()

            // Each saved condition is parsed from its JSON, with a null JSON treated as an empty
            // object. It is marked modified when any rule below applies, and only modified
            // conditions are serialised again.
            localConditions.forEach { condition ->
                val conditionJson = condition.conditionJson ?: "{}"
                val limitings = ConditionJsonParser.parseConditionsJson(conditionJson)

                var isModified = false
                val cities = limitings.cities
                val isHamamatsuCode = cities?.any { city ->
                    CityCodeConverter.instance.containsKnownGeo(city.code ?: "", city.name ?: "")
                } == true

                // One matching city is enough for the whole city list on limitings to be
                // deduplicated in place.
                if (isHamamatsuCode) {
                    isModified = true
                    CityCodeConverter.instance.dedupeConditionCities(limitings)
                }

                // Station-name and note labels are only touched for conditions with a blank
                // areaCode.
                if (condition.areaCode.isNullOrBlank()) {
                    val stationNames = limitings.stationName
                    val containsHamamatsu = CityCodeConverter.instance.containsHamamatsu(stationNames)
                    val beforeHamamatsu = stationNames?.contains("浜松市") == true

                    // When the station names already contain the literal 浜松市, the label is
                    // converted in place. Otherwise, if only the city codes matched, the names are
                    // rebuilt from the condition summary. Neither branch runs when
                    // containsHamamatsu is false.
                    if (beforeHamamatsu && containsHamamatsu) {
                        limitings.stationName = CityCodeConverter.instance.convertHamamatsuLabel(limitings.stationName)
                        isModified = true
                    } else if (containsHamamatsu && isHamamatsuCode) {
                        // 市区町村の浜松系コードからでているので条件説明から文字列を組み立てる
                        limitings.stationName = SearchConditionUtil.buildConditionSummary(limitings, app.listing2.SearchCondition.getMaxResults(), context)
                        isModified = true
                    }

                    // 条件名のラベルは変換する
                    if (limitings.conditionNote.isNotBlank()) {
                        val label = CityCodeConverter.instance.convertHamamatsuLabel(limitings.conditionNote)
                        if (label != null) {
                            limitings.conditionNote = label
                        }
                        // A non-blank note always marks the condition modified, even when
                        // convertHamamatsuLabel returns null and the old note is kept.
                        isModified = true
                    }
                }

                // 条件が更新されたものだけをセットに追加する
                if (isModified) {
                    // On a JSONException the error is logged and an empty object is stored as the
                    // condition JSON.
                    val newConditionJson = try {
                        ConditionJsonParser.buildSearchConditionJson(limitings, false).toString()
                    } catch (e: JSONException) {
                        AnalyticsLogger.logDebug(tag, "Migrate condition Hamamatsu error ${e.message}")
                        "{}"
                    }
                    condition.conditionJson = newConditionJson
                    modifiedConditions.add(condition)
                }
            }

            // The partition covers every blank-areaCode condition, not only modified ones. The
            // first group becomes the second argument of applyBatch and is also taken out of the
            // update list.
            val partition = ConditionPartitioner.partitionByCondition(localConditions.filter { it.areaCode.isNullOrBlank() })
            candidateCleanConditions.addAll(partition.first)
            switchedConditions.addAll(partition.second)

            // Matching is by saveName, and only the first match is removed for each cleaned entry,
            // so a second condition with the same saveName stays in modifiedConditions.
            for (cleaned in candidateCleanConditions) {
                // 新しい条件から選別されたものを外から除外する
                val removingIndex = modifiedConditions.indexOfFirst { it.saveName == cleaned.saveName }
                if (removingIndex > -1) modifiedConditions.removeAt(removingIndex)
            }

            // Each remaining condition whose prefecture is neither map kind adds saveName twice,
            // because conditionId reads the same field, and a null becomes an empty string. For
            // example, one condition saved as A adds A and A.
            modifiedConditions.forEach { condition ->
                val conditionId = condition.saveName
                val saveName = condition.saveName
                // 地図検索以外の条件のIDと保存名を記録する
                if (condition.prefecture != SearchKindType.SEARCH_MAP.code && condition.prefecture != SearchKindType.CROSS_MAP.code) {
                    deletingAbuseConditionIds.add(conditionId ?: "")
                    deletingAbuseConditionIds.add(saveName ?: "")
                }
            }

            // The done flag is written right after the batch and before the ID file, so the batch
            // is not repeated even if the file write below does not complete.
            helper.applyBatch(modifiedConditions, candidateCleanConditions)
            PrefKey.KEY_MIGRATE_HAMAMATSU.writeBoolean(context, true)

            // The collected IDs are joined with Symbol.COMMA, and an empty list writes an empty
            // string.
            FileUtils.writeTextFile(
                context,
                "4b51295d445379def6ec654d3b0dd4a0fe3edd1dfe50a3a91666816dda7556e1.txt",
                deletingAbuseConditionIds.joinToString(Symbol.COMMA.value)
            )
        }

        fun migrateInquiry() {
            val context = IntentManager.getInstance() as? Context ?: return

            // すでにマイグレーションしていれば無視する
            if (PrefKey.KEY_MIGRATE_INQUIRY.readBoolean(context) == true) return

            val query = "last_request_url.txt"
            // A missing or empty file skips straight to setting the flag.
            if (FileUtils.fileExists(query, context)) {
                val text = FileUtils.readFileText(context, query)
                if (!text.isNullOrEmpty()) {
                    try {
                        // The category comes from the first character of the second line. For text
                        // "url\nXabc", firstContent is X; with a single line it is null.
                        val items = text.split("\n")
                        val uniqHeader = items.getOrNull(1)
                        val firstContent = uniqHeader?.getOrNull(0)?.toString()

                        val category = EstateCategory.findByKindWord(firstContent)

                        // The whole text, not just one line, is encrypted and stored under that
                        // category.
                        val fixText = CipherHelper.encrypt(text)
                        AppPrefs.saveInquiryUrl(context, category, fixText)

                        // 保存されたので直前のテンポラリファイルは削除する
                        FileUtils.deleteFile(query, context)
                    } catch (e: Exception) {
                        // On any exception the file is kept, yet the flag below is still set, so
                        // this move is not tried again.
                        AnalyticsLogger.logError(tag, e.message, e)
                        CrashReporter.recordException(e)
                    }
                }
            }

            PrefKey.KEY_MIGRATE_INQUIRY.writeBoolean(context, true)
        }

        fun migrateSettingInfo(context: Context) {
            val prefs = AppPrefs.getPreferences(context)
            // This flag has the opposite sense to the flags read with readBoolean. A missing key
            // defaults to true, meaning the move is still due, and false marks it done.
            val isMigrateSettingInfo = prefs.getBoolean(PrefKey.KEY_MIGRATE_SETTING_INFO.key, true)
            if (isMigrateSettingInfo) {
                // ファイル -> SharedPreferenceに置き換える
                val version = FileUtils.readSetting(context, LocalFileKey.VERSION)
                val openCount = FileUtils.readSetting(context, LocalFileKey.MY_FAVORITE_ONETIME_YID)
                val lastDayCount = FileUtils.readSetting(context, LocalFileKey.LAST_ACCESS_DAY)
                // The three values and the cleared flag go through one editor, committed with
                // apply(), which writes asynchronously.
                prefs.edit().apply {
                    putString(PrefKey.VERSION.key, version)
                    putString(PrefKey.MY_FAVORITE_ONETIME_YID.key, openCount)
                    putString("KEY_SETTING_INFO_LAST_ACCESS_DAY", lastDayCount)
                    putBoolean(PrefKey.KEY_MIGRATE_SETTING_INFO.key, false)
                }.apply()
            }

            // V2 runs on every call and after the V1 block, so the V1 reads happen before V2
            // deletes setting_info.txt.
            migrateSettingInfoV2(context)
        }

        private fun migrateSettingInfoV2(context: Context) {
            val prefs = AppPrefs.getPreferences(context)
            val needsMigration = prefs.getBoolean(PrefKey.KEY_MIGRATE_SETTING_INFO_V2.key, true)
            if (!needsMigration) return

            val editor = prefs.edit()

            // ブックマーク一覧のワンタップ削除設定
            val oneTap = FileUtils.readSetting(context, LocalFileKey.BOOKMARK_LIST_ONETAP_DELETE)
            // Only a non-blank value is stored. toBoolean gives true only for "true" in any letter
            // case, so any other text is stored as false.
            if (oneTap.trim().isNotEmpty()) editor.putBoolean(PrefKey.BOOKMARK_ONE_TAP_DELETE.key, oneTap.toBoolean())

            copyPrefIfPresent(context, editor, LocalFileKey.MY_UNSUPPORTED_DATE, PrefKey.MY_UNSUPPORTED_DATE)
            copyPrefIfPresent(context, editor, LocalFileKey.REVIEW_MODULE, PrefKey.REVIEW_MODULE)
            copyPrefIfPresent(context, editor, LocalFileKey.LAST_SELECT_PREFECTURE, PrefKey.LAST_SELECT_PREFECTURE)
            copyPrefIfPresent(context, editor, LocalFileKey.LAST_SELECT_STATION, PrefKey.LAST_SELECT_STATION)
            copyPrefIfPresent(context, editor, LocalFileKey.USER_NUM, PrefKey.USER_NUM)
            copyPrefIfPresent(context, editor, LocalFileKey.OPT_OUT, PrefKey.OPT_OUT)
            copyPrefIfPresent(context, editor, LocalFileKey.APPEAR_SWIPE_TOAST, PrefKey.APPEAR_SWIPE_TOAST)
            // The flag is cleared in the same apply() as the copied values, and the file is
            // deleted afterwards.
            editor.putBoolean(PrefKey.KEY_MIGRATE_SETTING_INFO_V2.key, false).apply()

            // 移行完了
            FileUtils.deleteFile("setting_info.txt", context)
        }

        /**
         * Copies one setting as a string only when it has non-whitespace text; a blank value
         * leaves any existing pref under prefKey as it was.
         */
        private fun copyPrefIfPresent(
            context: Context,
            editor: SharedPreferences.Editor,
            localFileKey: LocalFileKey,
            prefKey: PrefKey,
        ) {
            val value = FileUtils.readSetting(context, localFileKey)
            if (value.trim().isEmpty()) return
            editor.putString(prefKey.key, value)
        }

        suspend fun migrateViewCount(
            context: Context,
            dbDetailHistory: DatabaseManager.DetailHistoryStore?,
            dbFavorite: DatabaseManager.FavoriteTable?,
        ) {
            if (PrefKey.KEY_MIGRATE_VIEW_COUNT.readBoolean(context) == true) return

            dbDetailHistory?.let { detail ->
                dbFavorite?.let { favorite ->
                    val favorites = favorite.all
                    val recents = detail.findAll()
                    // Each favourite is looked up in the full history list by crossId, with a
                    // linear search per favourite, and favourites with no history row are skipped.
                    favorites.forEach { fav ->
                        val recent = recents.find { it.crossId == fav.crossId }
                        if (recent != null) {
                            val time = FavoriteHelper.getFavoriteRowId(context, fav.crossId, fav.kind)
                            // The value is only written when it is positive and fits in an Int.
                            // For example, 5000000000 or 0 is skipped, and 1234 is stored as 1234.
                            if (time <= Integer.MAX_VALUE && time > 0) {
                                detail.setViewTime(fav.crossId, time.toInt())
                            }
                        }
                    }
                }
            }

            // マイグレーション処理が終わったことを記録しておく
            PrefKey.KEY_MIGRATE_VIEW_COUNT.writeBoolean(context, true)
        }

        /**
         * Exposes the private tag, which holds the simple class name of MigrationUtils.
         */
        internal fun getTag(): String = tag

        private val tag = MigrationUtils::class.java.simpleName
    }
}
