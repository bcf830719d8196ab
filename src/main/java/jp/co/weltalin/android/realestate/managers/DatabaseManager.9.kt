package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import app.endpoints.EstateType
import listing.ListingSearchCondition
import app.search.AppConditionEntry
import app.search.Favorite
import search.RecentListing
import search.SearchCondition
import search.SearchHistory
import app.search4.AppConfig
import app.search4.DigitMappings
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import util.ConditionSummaryBuilder
import app.util2.DateUtils
import app.util2.SearchConditionCodec
import util.StringUtils
import org.json.JSONObject
import java.util.ArrayList
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

class DatabaseManager {
    companion object {
        private val TAG = DatabaseManager::class.java.simpleName

        private val DATABASE_NAME: String

        private val DATABASE_VERSION: Int

        // DB用
        val version: Int
            get() = DATABASE_VERSION
    }

    /**
     * Assigned through setDatabase. During an upgrade it must be set before any store is used.
     */
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Nullable. Every upgrade write goes through database?., so nothing is written while it is
     * null.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Turns a model into the row written for it. Implementations may throw when encrypting the
     * payload.
     */
    interface ValuesConverter<E> {
        /**
         * from model to db contentValue
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(data: E): ContentValues
    }

    /**
     * Builds a model from one cursor row.
     */
    interface RowMapper<E> {
        /**
         * from db cursor to model
         */
        fun mapRow(row: CursorRow): E
    }

    /**
     * Supplies the where clause, its arguments and the new values for an update of one model. The
     * clause and args must match placeholder for placeholder.
     */
    private interface UpdateConverter<E> {
        /**
         * from model to db whereArgs
         */
        fun whereArgs(data: E): Array<String>

        /**
         * from model to db whereClause
         */
        fun whereClause(data: E): String

        /**
         * from model to db contentValue
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data: E): ContentValues
    }

    private lateinit var context: Context

    private val appConditionStore: IdWhereBuilder

    private val estateTable: EscapedIdWhereBuilder
    private val alertTable: NullWhereBuilder
    private val historyStore: IdInWhereBuilder

    /**
     * Keeps the context so onUpgrade can build DatabaseManager instances and condition summaries.
     */
    private class DatabaseHelper(private var context: Context)
        :SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        companion object {
            private val LOG_TAG: String = TAG + "." + DatabaseHelper::class.java.simpleName
        }

        /**
         * Blocks run in source order, not version order, and each block reads what earlier blocks
         * wrote. An old enough database passes through every matching block in turn. For example,
         * from version 2 the column additions run first, then the history rekey for version 11 and
         * below, then the version 3 block.
         */
        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            if (database == null) {
                return
            }
            // Runs before any column is added below, so it sees the schema as it was at
            // oldVersion.
            SearchConditionTable.onUpgrade3(database, oldVersion, newVersion)
            // ALTER TABLE ADD throws if the column already exists. This depends on onUpgrade
            // reaching this block once per database.
            if (oldVersion <= 9 && oldVersion < newVersion) {
                database.execSQL("ALTER TABLE TableFavorite ADD id5 text;")
                database.execSQL("ALTER TABLE TableFavorite ADD id4 text;")
            }

            if (oldVersion <= 9 && oldVersion < newVersion) {
                database.execSQL("ALTER TABLE TableSearchCondition ADD alertid text;")
                database.execSQL("ALTER TABLE TableSearchCondition ADD retrycount text;")
                database.execSQL("ALTER TABLE TableSearchCondition ADD closed text;")
            }

            if (oldVersion <= 10 && oldVersion < newVersion) {
                database.execSQL("ALTER TABLE TableSearchCondition ADD conflictmyids text;")
            }

            if (oldVersion <= 11 && oldVersion < newVersion) {
                // A second manager is bound to the database passed to onUpgrade, so its stores
                // read and write the same handle that is being upgraded.
                val databaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // IDがHashに変わるので一端消す
                val list: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                for (model in list) {
                    // The old id is captured before any change, so both the delete and the catch
                    // remove the row stored under its pre-hash id.
                    val delKey: String = model.id
                    try {
                        val data: ContentValues = ContentValues()
                        data.put("id", model.id)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.createDate)
                        data.put("updatedate", model.createDate)
                        // ContentValues keeps one value per key, so the data and id written here
                        // are replaced further down. If encrypting the unconverted model throws,
                        // the row goes to the catch and is deleted.
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        // A null conditionJson becomes "", and org.json throws on an empty string.
                        // Such rows land in the catch and are deleted.
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        val condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val name: String = SearchConditionCodec.toJsonObject(condition, true).toString()
                        // History ids become CipherHelper.hashSha256 of the re-serialized
                        // condition JSON. Label and kindCode are filled in before the model is
                        // encrypted again.
                        val key: String = CipherHelper.hashSha256(name)
                        data.put("id", key)
                        model.label = model.name
                        model.kindCode = condition.searchKind.code
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        // The old row is deleted before the new one is written because the id
                        // changes. A row written under the new id never leaves its old copy
                        // behind.
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(delKey))
                        databaseManager.database?.replace("TableSearchHistory", null, data)
                    } catch (e: Exception) {
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(delKey))
                    }
                }
            }

            // conditions, version 2
            if (oldVersion <= 2 && newVersion >= 3) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // IDがHashに変わるので一端悉く消す
                val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                for (model in list) {
                    // saveName is overwritten below, so the original is kept to delete the old
                    // row.
                    val delKey: String = model.saveName
                    try {
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        val condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, true)
                        // Saved conditions are keyed by SearchCondition.convert of the converted
                        // JSON, while histories in the same block use CipherHelper.hashSha256.
                        val key: String = SearchCondition.convert(convertedObj)
                        data.put("id", key)
                        model.saveName = key
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                    }
                }

                val list2: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                for (model in list2) {
                    val delKey: String = model.id
                    try {
                        val data: ContentValues = ContentValues()
                        data.put("id", model.id)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.createDate)
                        data.put("updatedate", model.createDate)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        val condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, true)
                        val key: String = CipherHelper.hashSha256(convertedObj.toString())
                        data.put("id", key)
                        model.id = key
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(delKey))
                        databaseManager.database?.replace("TableSearchHistory", null, data)
                    } catch (e: Exception) {
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(delKey))
                    }
                }
            }

            if (oldVersion <= 3 && newVersion >= 4) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // 賃貸のみ
                val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                for (model in list) {
                    // delKey stays null until a row gets past every filter and conversion. Rows
                    // that are skipped or throw before then keep their old id and data. Only rows
                    // that fail after that point are deleted.
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        // Only RENTAL conditions are remapped. Every other type keeps its row
                        // unchanged.
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (!SearchConditionCodec.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            // Each old rl code maps to a space-separated list of new codes. The
                            // value is split on single spaces and trailing empty pieces are
                            // dropped. For example, a mapped value "a b" adds "a" and "b". Keys
                            // with no mapping are dropped.
                            condition.otherCriteria.rl = ArrayList<String>().also { list -> condition.otherCriteria.rl!!.forEach { key ->
                                    DigitMappings.getRentalRlMapping()[key]?.let { value ->
                                        list.addAll(listOf(*value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
                                    }
                                }
                            }
                            // isSuccess becomes true whenever rl was non-empty, even if no key
                            // mapped. In that case the row is rewritten with an empty rl list.
                            isSuccess = true
                        }

                        if (!SearchConditionCodec.isNullOrEmptyList(condition.otherCriteria.kind)) {
                            condition.otherCriteria.kind = ArrayList<String>().also { list -> condition.otherCriteria.kind!!.forEach { key ->
                                    DigitMappings.getRentalKindMapping()[key]?.let { value -> list.add(value) }
                                }
                            }

                            isSuccess = true
                        }

                        // sortOrder is replaced only when the mapping has a non-empty value for
                        // it. An unmapped or empty mapping leaves the old sort in place.
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.getRentalSortMapping()[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        // Rows with nothing remapped (no rl, no kind, no mapped sort) are not
                        // rewritten, so their id stays as it was.
                        if (!isSuccess) {
                            continue
                        }


                        // This path passes false as the second toJsonObject argument, where the
                        // version 3 block passed true. Ids derived here come from that output.
                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.saveName
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.convert(convertedObj)
                        data.put("id", convertedKey)
                        model.saveName = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        // key holds the pre-conversion saveName. The delete targets the old row
                        // even though model.saveName was changed above.
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        if (delKey != null) {
                            databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        }
                    }
                }

                val list2: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                for (model in list2) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (!SearchConditionCodec.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            // Here the mapped value is added as one entry, without the space split
                            // used for saved conditions.
                            condition.otherCriteria.rl = ArrayList<String>().also { list -> condition.otherCriteria.rl!!.forEach { key ->
                                    DigitMappings.getRentalRlMapping()[key]?.let { value -> list.add(value) }
                                }
                            }
                            isSuccess = true
                        }

                        if (!SearchConditionCodec.isNullOrEmptyList(condition.otherCriteria.kind)) {
                            condition.otherCriteria.kind = ArrayList<String>().also { list -> condition.otherCriteria.kind!!.forEach { key ->
                                    DigitMappings.getRentalKindMapping()[key]?.let { value -> list.add(value) }
                                }
                            }

                            isSuccess = true
                        }

                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.getRentalSortMapping()[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.id
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.id)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.createDate)
                        data.put("updatedate", model.createDate)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        // In this block history ids use SearchCondition.convert, the same
                        // derivation as saved conditions.
                        val convertedKey: String = SearchCondition.convert(convertedObj)
                        data.put("id", convertedKey)
                        model.id = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchHistory", null, data)
                    } catch (e: Exception) {
                        if (delKey != null) {
                            databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(delKey))
                        }
                    }
                }
            }

            if (oldVersion <= 4 && newVersion >= 5) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                for (model in list) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)

                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        // Only NEW_HOUSE, USED_APARTMENT and USED_HOUSE conditions are remapped
                        // with the sale rl table.
                        if (type != EstateType.NEW_HOUSE &&
                                type != EstateType.USED_APARTMENT &&
                                type != EstateType.USED_HOUSE) {
                            continue
                        }

                        // Saved conditions without rl are skipped entirely. Here there is no
                        // isSuccess flag, because rl is the only field converted.
                        if (SearchConditionCodec.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            continue
                        }

                        // Same space-split expansion as the rental rl mapping. For example, a
                        // mapped value "x y" becomes two entries, and unmapped keys are dropped.
                        condition.otherCriteria.rl = ArrayList<String>().also {list -> condition.otherCriteria.rl!!.forEach { key ->
                                DigitMappings.getSaleRlMapping()[key]?.let { key2 ->
                                    list.addAll(listOf(*key2.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
                                }
                            }
                        }

                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.saveName
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.convert(convertedObj)
                        data.put("id", convertedKey)
                        model.saveName = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: java.lang.Exception) {
                        if (delKey != null) {
                            databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        }
                    }
                }

                val list2: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                for (model in list2) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        if (type != EstateType.NEW_HOUSE &&
                                type != EstateType.USED_APARTMENT &&
                                type != EstateType.USED_HOUSE) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (!SearchConditionCodec.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            // Histories add the sale mapping value as a single entry, without
                            // splitting.
                            condition.otherCriteria.rl = ArrayList<String>().also {list -> condition.otherCriteria.rl!!.forEach { key ->
                                    DigitMappings.getSaleRlMapping()[key]?.let { value -> list.add(value) }
                                }
                            }
                            isSuccess = true
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.id
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.id)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.createDate)
                        data.put("updatedate", model.createDate)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        // In this block history ids go back to CipherHelper.hashSha256 of the
                        // converted JSON.
                        val convertedKey: String = CipherHelper.hashSha256(convertedObj.toString())
                        data.put("id", convertedKey)
                        model.id = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchHistory", null, data)
                    } catch (e: java.lang.Exception) {
                        if (delKey != null) {
                            databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(delKey))
                        }
                    }
                }
            }

            if (oldVersion <= 5 && newVersion >= 6) {
                // This runs only after the row conversions for versions 3–5 above, so those
                // rewritten rows exist when the tables are recreated.
                recreateTables(database, true)
            }

            if (oldVersion <= 7 && oldVersion < newVersion) {
                // Neither statement is guarded. An SQLException here leaves onUpgrade, and the
                // helper's upgrade transaction is not committed.
                database.execSQL("create table TableRequestHistory (id integer primary key, date integer not null, bid text, value text);")
                database.execSQL("drop table TableAgent;")
            }

            if (oldVersion <= 8 && oldVersion < newVersion) {
                // Runs after the request history table is created above.
                recreateTables(database, false)
            }

            // summaryのconditions
            if (oldVersion <= 9 && oldVersion < newVersion) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // Every saved condition is rewritten here, not only matching types. Its summary is
                // rebuilt and its id recomputed from the new JSON.
                val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                for (model: SearchCondition in list) {
                    val delKey: String = model.saveName
                    try {
                        val data: ContentValues = ContentValues()
                        // id is not set yet; it is put below once the new key is known.
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)

                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)

                        // The summary from buildConditionSummary with 30 is stored on the
                        // condition through setStationName before serialization. That means it
                        // becomes part of the JSON the id is derived from.
                        condition.setStationName(ConditionSummaryBuilder.buildConditionSummary(condition, 30, context))

                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)
                        val key: String = SearchCondition.convert(convertedObj)
                        data.put("id", key)
                        model.saveName = key
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        // Release builds delete a row that fails conversion. Other builds only log
                        // its id and keep the row as it was.
                        if (!AppConfig.isRelease()) {
                            AnalyticsLogger.logDebug("", " error db upgrade conditions convert ID:" + delKey)
                        } else {
                            databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        }
                    }
                }
            }

            if (oldVersion <= 12 && oldVersion < newVersion) {
                // One row per (cross_id, estate_kind) pair. Every other column has a default
                // except estate_kind, which must always be supplied.
                database.execSQL("create table table_estate_extend_info (" +
                        "    cross_id            text    not null default ''  " +
                        ", estate_kind         text    not null  " +
                        ", star_count          integer not null default 0  " +
                        ", view_count          integer not null default 0  " +
                        ", not_show_again_flg  integer not null default 0  " +
                        ", extra_text          text    not null default ''  " +
                        ", create_date_time    integer not null default 0  " +
                        ", update_date_time    integer not null default 0  " +
                        ", primary key(cross_id, estate_kind));")
            }


            // push alert
            if (oldVersion <= 14 && oldVersion < newVersion) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // A missing MyAlertSetting entry reads as "", so only a stored value equal to "0"
                // turns off every condition's push setting.
                val myAlertValue: String = databaseManager.cityStore.getByKey("MyAlertSetting")?.value ?: ""
                if (StringUtils.isEqual(myAlertValue, "0")) {
                    // myalertで0の場合
                    // flgをfalseに
                    // update
                    val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                    for (model: SearchCondition in list) {
                        // Each saved condition gets a PushConfiguration entry keyed by its
                        // saveName, set to "false". The entry is created with the current time if
                        // absent, and the existing one is updated otherwise.
                        var alertModel: AppConditionEntry? = databaseManager.cityStore.getByKey(model.saveName)
                        if (alertModel == null) {
                            alertModel = AppConditionEntry()
                            alertModel.key = model.saveName
                            alertModel.category = "PushConfiguration"
                            alertModel.value = "false"
                            alertModel.createDate = DateUtils.currentTimeMillisString()
                        } else {
                            alertModel.value = "false"
                        }
                        databaseManager.cityStore.save(alertModel)
                        // The search keyword is cleared and written back under the same saveName,
                        // so the id does not change here.
                        model.setSearchKeyword("")
                        databaseManager.searchConditionStore.update(model)
                    }
                }

                // The list is read again so this pass sees the rows updated above.
                val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                for (model: SearchCondition in list) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        // Only USED_HOUSE conditions get the used-house sort remap.
                        if (type != EstateType.USED_HOUSE) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.getUsedHouseSortMapping()[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        // There is no delKey in this block. A row that throws is left under its
                        // old id and data.
                        val key: String = model.saveName
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.convert(convertedObj)
                        data.put("id", convertedKey)
                        model.saveName = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        // 無視
                    }
                }

                val list2: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                for (model in list2) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        if (type != EstateType.USED_HOUSE) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.getUsedHouseSortMapping()[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.id
                        val data: ContentValues = ContentValues()
                        data.put("id", model.id)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.createDate)
                        data.put("updatedate", model.createDate)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        val convertedKey: String = CipherHelper.hashSha256(convertedObj.toString())
                        data.put("id", convertedKey)
                        model.id = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchHistory", null, data)
                    } catch (e: Exception) {
                        // 無視
                    }
                }
            }

            // Rental sorts are remapped a second time with the revision table. Rows already
            // converted by the version 4 block can match again here.
            if (oldVersion <= 15 && oldVersion < newVersion) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                val list: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                for (model: SearchCondition in list) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.getRentalSortRevisionMapping()[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.saveName
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.convert(convertedObj)
                        data.put("id", convertedKey)
                        model.saveName = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        // 無視
                    }
                }

                val list2: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                for (model in list2) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: ListingSearchCondition = SearchConditionCodec.parseConditionsObject(obj)
                        val type: EstateType = EstateType.toEstateTypeFromCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.getRentalSortRevisionMapping()[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = SearchConditionCodec.toJsonObject(condition, false)

                        val key: String = model.id
                        val data: ContentValues = ContentValues()
                        data.put("id", model.id)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.createDate)
                        data.put("updatedate", model.createDate)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        val convertedKey: String = CipherHelper.hashSha256(convertedObj.toString())
                        data.put("id", convertedKey)
                        model.id = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchHistory", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchHistory", null, data)
                    } catch (e: Exception) {
                        // 無視
                    }
                }
            }

            // legacyModeで読み込んだデータを保存し直す
            if (oldVersion <= 16 && oldVersion < newVersion) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // Each table gets its own run/try so one failing table never skips the rest.
                // legacyMode is on only for the read and off again before writing, so rows are
                // read the legacy way and stored the current way.
                run {
                    try {
                        CipherHelper.legacyMode = true
                        val savedConditions: List<SearchCondition> = databaseManager.searchConditionStore.getAll()
                        CipherHelper.legacyMode = false
                        for (condition: SearchCondition in savedConditions) {
                            // Saved with both flags false. Whatever those flags control is turned
                            // off for this rewrite.
                            databaseManager.searchConditionStore.save(condition, false, false)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                run {
                    try {
                        CipherHelper.legacyMode = true
                        val histories: List<Favorite> = databaseManager.projectStore.getAll()
                        CipherHelper.legacyMode = false
                        for (history: Favorite in histories) {
                            // Favorites are written back with update, which keeps their existing
                            // keys.
                            databaseManager.projectStore.update(history)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                run {
                    try {
                        CipherHelper.legacyMode = true
                        val histories: List<SearchHistory> = databaseManager.searchHistoryStore.getAll()
                        CipherHelper.legacyMode = false
                        for (history: SearchHistory in histories) {
                            // Histories are re-saved with false so they are written in the current
                            // format.
                            databaseManager.searchHistoryStore.save(history, false)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                // Recent listings read in legacy mode are deleted, not rewritten, so this table
                // ends up empty.
                run {
                    try {
                        CipherHelper.legacyMode = true
                        val history: List<RecentListing> = databaseManager.recentListingStore.getAll()
                        CipherHelper.legacyMode = false
                        for (history: RecentListing in history) {
                            databaseManager.recentListingStore.delete(history)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                // cityStore entries are likewise deleted rather than re-saved, including any
                // PushConfiguration or MyAlertSetting entries written by the version 14 block.
                run {
                    try {
                        CipherHelper.legacyMode = true
                        val conditions: List<AppConditionEntry> = databaseManager.cityStore.getAll()
                        CipherHelper.legacyMode = false
                        for (condition: AppConditionEntry in conditions) {
                            databaseManager.cityStore.delete(condition)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }
                // If a getAll above throws, its block skips the reset to false. This line makes
                // sure legacyMode is off before the rest of onUpgrade runs.
                CipherHelper.legacyMode = false
            }

            // omagazine
            if (oldVersion <= 17 && oldVersion < newVersion) {
                try {
                    // A missing TableOMagazineClip makes DROP throw. The error is caught so the
                    // upgrade continues.
                    database.execSQL("DROP TABLE TableOMagazineClip;")
                } catch (e: SQLException) {
                }
            }

            // Runs after every block above and before the TablePushHistory drop.
            ConditionStatusTableCreator.onUpgrade2(database, oldVersion, newVersion)

            if (oldVersion <= 19 && oldVersion < newVersion) {
                try {
                    // IF EXISTS and the catch both let the upgrade continue when the table is
                    // already gone.
                    database.execSQL("DROP TABLE IF EXISTS TablePushHistory;")
                } catch (e: SQLException) {
                }
            }
        }
    }

}
