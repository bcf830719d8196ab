/*
 * Manages the app's SQLite database. It opens the database through DatabaseHelper, offers generic
 * query, replace, update and delete helpers, and exposes one inner store class per table built on
 * those helpers. Most tables share one layout of id, id2, id3, createdate, updatedate, data and
 * version columns: data holds JSON encrypted by CipherHelper, and the ids are often SHA-256 hashes
 * of a key. Each store converts its model objects through RowMapper, ValuesConverter,
 * UpdateConverter and RowSelector objects. DatabaseHelper creates the schema and runs
 * version-guarded upgrades that re-encrypt rows and re-key saved search conditions and histories.
 * Every helper first calls isDatabaseUnavailable, which opens a writable database on demand.
 */
package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import app.estate.ui.PropertyItem
import app.estate.ui.TreeItem
import app.extensions.optInteger
import app.extensions.optStringOrNull
import app.realestate.core.CrashReporter
import app.search.ApiItem
import app.search.AppConditionEntry
import app.search.Favorite
import app.search.FavoriteRequest
import app.search.InquiryHistoryItem
import app.search.SearchCondition
import app.search.SearchConditionValueObject
import app.search.StatusItem
import app.search.TableConditionStatus
import app.search.TableEstateExtendInfo
import app.search4.AppConfig
import app.search4.DigitMappings
import app.util2.AnalyticsLogger
import app.util2.AppPrefs
import app.util2.CipherHelper
import app.util2.ConditionJsonParser
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import inquiry.InquiryHistoryMapper
import jp.co.weltalin.android.realestate.managers.entity.Cities
import java.security.NoSuchAlgorithmException
import java.util.HashSet
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import org.json.JSONException
import org.json.JSONObject

/**
 * アプリケーションデータベース操作ユーティリティ
 *
 * Wraps a single SQLiteDatabase. The private helpers report failure as an empty list, false or 0
 * instead of throwing.
 */
class DatabaseManager(private var context: Context) {

    companion object {
        private val TAG = DatabaseManager::class.java.simpleName

        /**
         * DB 名.
         */
        private const val DATABASE_NAME = "realestate.db"

        /**
         * 現在の DB バージョン.
         */
        const val DATABASE_VERSION = 20

        /**
         * Both accessors return DATABASE_VERSION, the value DatabaseHelper hands to
         * SQLiteOpenHelper. Raising it makes the next open call onUpgrade with the older stored
         * version, which the guarded blocks there compare against.
         */
        val version: Int
            get() = DATABASE_VERSION

        fun getDbVersion(): Int {
            return DATABASE_VERSION
        }
    }

    /**
     * Stateless selectors reused by the stores. They match a quoted literal id, a SHA-256 hashed
     * id, no where clause at all (every row), or an id IN list of bound arguments.
     */
    private val idWhereBuilder = IdWhereBuilder()
    private val escapedIdWhereBuilder = EscapedIdWhereBuilder()
    private val nullWhereBuilder = NullWhereBuilder()
    private val idInWhereBuilder = IdInWhereBuilder()
    /**
     * Both stay null until openDatabase, openWritableDatabase or setDatabase runs. Every private
     * helper goes through isDatabaseUnavailable, which opens them on first use.
     */
    private var dbHelper: DatabaseHelper? = null
    private var database: SQLiteDatabase? = null

    // Selects the row with the given id
    private val idSelector = object : RowSelector<String> {
        // The id is a bound argument. A null id becomes an empty string, so the argument array
        // never holds null.
        override fun toWhereClause(data: String?): String? = "id = ?"
        override fun toArgs(data: String?): Array<String>? = arrayOf(data ?: "")
    }

    // Selects the rows with the given id2
    private val id2Selector = object : RowSelector<String> {
        override fun toWhereClause(data: String?): String? = "id2 = ?"
        override fun toArgs(data: String?): Array<String>? = arrayOf(data ?: "")
    }

    // Selects the rows with the given id3
    private val id3Selector = object : RowSelector<String> {
        override fun toWhereClause(data: String?): String? = "id3 = ?"
        override fun toArgs(data: String?): Array<String>? = arrayOf(data ?: "")
    }

    fun openDatabase() {
        // A preference flag, true until marked, drives a one-time removal of the older realm
        // database files. markRealmDbDeleted stores false, so later opens skip this step.
        if (isRealmDbDeleteNeeded()) {
            // Each log file is removed only together with its main file, that is, only when the
            // main file exists.
            if (FileUtils.fileExists("realestate.realm", context)) {
                FileUtils.deleteFile("realestate.realm", context)
                FileUtils.deleteFile("realestate.realm.log", context)
            }
            if (FileUtils.fileExists("realestate.realm.new", context)) {
                FileUtils.deleteFile("realestate.realm.new", context)
                FileUtils.deleteFile("realestate.realm.new.log", context)
            }
            markRealmDbDeleted()
        }

        // getWritableDatabase creates the schema through onCreate, or runs onUpgrade when the
        // stored version is lower. Unlike openWritableDatabase, any exception here reaches the
        // caller.
        dbHelper = DatabaseHelper(context)
        database = dbHelper?.writableDatabase
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Creates only what is missing, so repeated calls reuse the open database. An open failure is
     * logged and reported as false instead of thrown.
     */
    fun openWritableDatabase(): Boolean {
        return try {
            if (dbHelper == null) {
                dbHelper = DatabaseHelper(context)
            }
            if (database == null) {
                database = dbHelper?.writableDatabase
            }
            true
        } catch (e: Exception) {
            AnalyticsLogger.logError(TAG, "can't open database", e)
            false
        }
    }

    /**
     * Lets upgrade code bind a fresh DatabaseManager to the database handed to onUpgrade. The
     * stores can then read and write that database without opening it through a new helper while
     * the upgrade is running.
     */
    fun setDatabase(database: SQLiteDatabase) {
        this.database = database
    }

    fun closeDatabase() {
        // The field keeps the closed instance afterwards; close() below has the same effect.
        database?.close()
    }

    private fun isRealmDbDeleteNeeded(): Boolean {
        val sharedPref = AppPrefs.getPreferences(context)
        // Defaults to true, so the cleanup also runs once on a fresh install.
        return sharedPref.getBoolean("KEY_IS_NEED_DELETE_REALM_DB", true)
    }

    private fun markRealmDbDeleted() {
        val sharedPref = AppPrefs.getPreferences(context).edit()
        sharedPref.putBoolean("KEY_IS_NEED_DELETE_REALM_DB", false).apply()
    }

    private fun isDatabaseUnavailable(): Boolean {
        // True only when no database is set and opening one fails. As a side effect, the first
        // call opens the database, so the helpers below work even before openDatabase has run.
        return (database == null && !openWritableDatabase())
    }

    private fun countRows(tableName: String): Int {
        if (isDatabaseUnavailable()) {
            return 0
        }

        val result = queryRowCount(tableName)

        // queryNumEntries returns a Long, and counts above Int.MAX_VALUE are clamped. E.g.
        // 3,000,000,000 rows report 2,147,483,647.
        return if (result > Int.MAX_VALUE) {
            Int.MAX_VALUE
        } else {
            result.toInt()
        }
    }

    private fun queryRowCount(tableName: String): Long {
        if (isDatabaseUnavailable()) {
            return 0
        }
        // Counts every row of the table, with no where clause.
        return DatabaseUtils.queryNumEntries(database, tableName)
    }

    private fun <E: Any> queryFirst(tableName: String?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, rowMapper: RowMapper<out E?>?, logTag: String, logMessage: String): E? {
        // Asks for at most one row with limit "1", and the row returned is the first in orderBy
        // order. null means no matching row, an unavailable database, or a row that failed to map.
        val list = queryList(tableName, selection, selectionArgs, groupBy, having, orderBy, "1", rowMapper, logTag, logMessage)
        if (list.isEmpty()) {
            return null
        }

        return list[0]
    }

    private fun <E: Any> replaceRow(tableName: String, nullColumnHack: String?, `object`: E, converter: ValuesConverter<in E>?, logTag: String, logMessage: String): Boolean {
        if (isDatabaseUnavailable()) {
            AnalyticsLogger.logDebug(logTag, "SQLiteDatabase instance error")
            return false
        }
        if (converter == null) {
            AnalyticsLogger.logDebug(logTag, "argument error")
            return false
        }
        try {
            // Converter exceptions, including the cipher exceptions toContentValues declares, are
            // caught below and turn into false.
            val values = converter.toContentValues(`object`)
            // replace deletes any row with the same primary key and then inserts the new values,
            // so one call serves both insert and overwrite. It returns the new row id, or -1 on
            // error.
            val id = database?.replace(tableName, nullColumnHack, values) ?: 0L
            if (id > -1) {
                return true
            }
        } catch (e: Exception) {
            AnalyticsLogger.logError(logTag, logMessage, e)
        }
        return false
    }

    private fun <E> queryList(tableName: String?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?,
                              rowMapper: RowMapper<out E?>?, logTag: String, logMessage: String): MutableList<E> {
        // Rows are added to this list as they map. A failure below still returns whatever was
        // collected up to that point.
        val list = mutableListOf<E>()

        if (isDatabaseUnavailable()) {
            AnalyticsLogger.logDebug(logTag, "SQLiteDatabase instance error")
            return list
        }

        if (rowMapper == null) {
            AnalyticsLogger.logDebug(logTag, "argument error")
            return list
        }

        // Select columns from table
        var columns = arrayOf("id", "id2", "id3", "createdate", "updatedate", "data", "version")

        // fix columns for table
        if((tableName == "TableSearchCondition")) {
            // Only TableSearchCondition has these four extra columns. Asking for them on another
            // table would make the query fail, which the catch below records, leaving the result
            // empty.
            columns = arrayOf("id", "id2", "id3", "createdate", "updatedate", "data", "version", "alertid",
                    "retrycount", "conflictmyids", "closed")
        }

        var cursor: Cursor? = null
        try {
            // Ids of rows whose mapping threw; they are deleted after the cursor loop.
            val failedIds = HashSet<String>()
            try {
                // selection and selectionArgs go straight to SQLiteDatabase.query. limit is a
                // string such as "1", and null means no limit.
                cursor = database?.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
                cursor?.let {
                    if (it.moveToFirst()) {
                        do {
                            val cursorRow = CursorRow()
                            cursorRow.id = it.getString(it.getColumnIndex("id"))
                            cursorRow.id2 = it.getString(it.getColumnIndex("id2"))
                            cursorRow.id3 = it.getString(it.getColumnIndex("id3"))
                            cursorRow.createDate = it.getString(it.getColumnIndex("createdate"))
                            cursorRow.updateDate = it.getString(it.getColumnIndex("updatedate"))
                            cursorRow.data = it.getString(it.getColumnIndex("data"))
                            cursorRow.version = it.getString(it.getColumnIndex("version"))

                            if ((tableName == "TableSearchCondition")) {
                                // The extra columns land in CursorRow fields whose names differ
                                // from the columns: alertid goes into dbKey, retrycount into
                                // historyTab, conflictmyids into favoriteTab, and closed into
                                // count. SearchConditionTable.rowReader reads them back from these
                                // fields.
                                cursorRow.dbKey = it.getString(it.getColumnIndex("alertid"))
                                cursorRow.historyTab = it.getString(it.getColumnIndex("retrycount"))
                                cursorRow.favoriteTab = it.getString(it.getColumnIndex("conflictmyids"))
                                cursorRow.count = it.getString(it.getColumnIndex("closed"))
                            }

                            try {
                                // A mapping failure affects only its own row. The row is logged
                                // with its ids, left out of the list, and its id collected for
                                // deletion, e.g. when the mapper's CipherHelper.decrypt call
                                // throws.
                                val entry = rowMapper.mapRow(cursorRow)
                                if (entry != null) {
                                    list.add(entry)
                                }
                            } catch (e: Exception) {
                                AnalyticsLogger.logError(logTag, "$logMessage id:${cursorRow.id} id2:${cursorRow.id2} id3:${cursorRow.id3}", e)
                                cursorRow.id?.let { id ->
                                    failedIds.add(id)
                                }
                            }

                        } while (it.moveToNext())
                    }
                }

                // delete rows that could not be mapped
                if (failedIds.isNotEmpty() && !CipherHelper.isKeyUnavailable()) {
                    // Unmappable rows are deleted in one "id in (...)" statement. Nothing is
                    // deleted while CipherHelper.isKeyUnavailable() is true. The set must be
                    // non-empty, because IdInWhereBuilder gives no where clause for an empty one.
                    deleteRows(tableName, failedIds, idInWhereBuilder, logTag)
                }

            } catch (e: Exception) {
                // A query error, such as a missing column, is recorded, and the rows mapped so far
                // are returned.
                CrashReporter.recordException(e)
            }
        } finally {
            // The cursor is closed on every path, including a thrown exception.
            closeCursor(cursor)
        }
        return list
    }

    private fun <E> updateRow(tableName: String, `object`: E, converter: UpdateConverter<E>?): Boolean {
        if (isDatabaseUnavailable()) {
            return false
        }
        if (converter == null) {
            return false
        }
        try {
            // toValues, whereClause and whereArgs are all evaluated before the update, so an
            // encryption failure leaves the row unchanged.
            val values = converter.toValues(`object`)
            val whereClause = converter.whereClause(`object`)
            val whereArgs = converter.whereArgs(`object`)

            database?.update(tableName, values, whereClause, whereArgs)
            // Success means no exception was thrown. The count of changed rows is not checked, so
            // a where clause that matches nothing still returns true.
            return true
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
        return false
    }

    private fun <E : Any> deleteRows(tableName: String?, `object`: E?, converter: RowSelector<in E>?, logTag: String): Boolean {
        if (isDatabaseUnavailable()) {
            AnalyticsLogger.logDebug(logTag, "SQLiteDatabase instance error")
            return false
        }
        if (converter == null) {
            AnalyticsLogger.logDebug(logTag, "argument error")
            return false
        }
        try {
            // A null where clause, as from NullWhereBuilder or from IdInWhereBuilder with empty
            // input, makes SQLiteDatabase.delete remove every row of the table.
            val whereClause = converter.toWhereClause(`object`)
            val whereArgs = converter.toArgs(`object`)

            database?.delete(tableName, whereClause, whereArgs)
            // True means no exception was thrown; a where clause that matches no row also returns
            // true.
            return true
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
        return false
    }

    private fun hasRows(tableName: String, whereClause: String, whereArgs: Array<String>?): Boolean {
        if (isDatabaseUnavailable()) {
            return false
        }
        // Counts the matching rows, with whereArgs bound to the ? placeholders; true for one or
        // more.
        return DatabaseUtils.queryNumEntries(database, tableName, whereClause, whereArgs) > 0
    }

    private fun closeCursor(cursor: Cursor?) {
        cursor?.close()
    }


    /**
     * toValues may throw cipher exceptions; updateRow catches them and returns false. The where
     * clause and args must match placeholder for placeholder.
     */
    private interface UpdateConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data: E): ContentValues
        fun whereClause(data: E): String?
        fun whereArgs(data: E): Array<String>?
    }

    /**
     * Maps one model object to the column values of its row. toContentValues may throw cipher
     * exceptions; replaceRow catches them and returns false.
     */
    interface ValuesConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(data: E): ContentValues
    }

    /**
     * Used by queryList. A null return drops the row silently, while a thrown exception drops it
     * and schedules it for deletion.
     */
    interface RowMapper<E> {
        fun mapRow(row: CursorRow): E
    }

    /**
     * toWhereClause and toArgs must agree, placeholder for placeholder. A null clause means every
     * row, and null args suit a clause that writes its values inline.
     */
    interface RowSelector<T> {
        fun toWhereClause(data: T?): String?

        fun toArgs(data: T?): Array<String>?
    }

    /**
     * Each access creates a new store object bound to this manager. The stores keep only constant
     * names and converters, so separate accesses all work on the same database.
     */
    val listingStore: InformationTable
        get() = InformationTable()

    val mapPinStore: RequestHistoryTable
        get() = RequestHistoryTable()

    val searchHistoryStore: SearchHistoryTable
        get() = SearchHistoryTable()

    val viewedPropertyStore: StatusTable
        get() = StatusTable()

    val cityStore: AppConditionTable
        get() = AppConditionTable()

    val searchConditionStore: SearchConditionTable
        get() = SearchConditionTable()

    val favoriteStore: ConditionStatusTable
        get() = ConditionStatusTable()

    val recentListingStore: DetailHistoryStore
        get() = DetailHistoryStore()

    val savedSearchStore: EstateExtendInfoStore
        get() = EstateExtendInfoStore()

    val projectStore: FavoriteTable
        get() = FavoriteTable()

    // Narrows the saved conditions and histories of the prefecture down to the given cities
    // and stores each of them again under the id of its new condition.
    internal fun saveSearchItems(simpleCustomListItemList: List<TreeItem>, prefectureName: String) {
        // searchConditionStore.all yields only conditions with non-empty JSON. Each one is handled
        // in its own try, so a bad row does not stop the loop.
        for (searchCondition in searchConditionStore.all) {
            var id: String? = null
            try {
                // A null JSON becomes "", which JSONObject rejects. The catch then finds id still
                // null and deletes nothing.
                val data = searchCondition.conditionJson ?: ""
                val localInfo = ConditionJsonParser.parseConditionsObject(JSONObject(data))
                
                // Only conditions of the named prefecture with at least one city are rewritten;
                // all others keep their row.
                if ((localInfo.prefecture.name == prefectureName) && !ConditionJsonParser.isNullOrEmptyList(localInfo.cities)) {
                    // Keeps the cities whose name equals some item's label. E.g. cities [A, B, C]
                    // with labels [B, D] leave [B].
                    val cities = localInfo.cities!!.filter { simpleCustomListItemList.any { simpleCustomListItem -> (it.name == simpleCustomListItem.label) } }
                    localInfo.cities = cities

                    val serverCondition = ConditionJsonParser.buildSearchConditionJson(localInfo, false)
                    val values = ContentValues()

                    // The old id is captured before anything below can fail, so the catch can
                    // remove the old row.
                    id = searchCondition.saveName
                    values.put("id", searchCondition.saveName)
                    values.put("id2", "")
                    values.put("id3", "")
                    values.put("createdate", searchCondition.lineName)
                    values.put("updatedate", searchCondition.lineName)

                    // This first data value, like the first id above, is overwritten by the later
                    // puts. ContentValues keeps the last value per key, so only the re-keyed row
                    // is written.
                    values.put("data", CipherHelper.encrypt(searchConditionStore.toJson(searchCondition)))

                    // The new id is SearchCondition.toQueryString of the rebuilt JSON, the same
                    // derivation SearchConditionTable.insert uses.
                    val jsonString = SearchCondition.toQueryString(serverCondition)

                    values.put("id", jsonString)
                    searchCondition.saveName = jsonString
                    searchCondition.conditionJson = serverCondition.toString()

                    values.put("data", CipherHelper.encrypt(searchConditionStore.toJson(searchCondition)))

                    values.put("version", "1")
                    // Delete then replace moves the row to its new id. When the id did not change,
                    // the replace writes the row back under it.
                    database?.delete("TableSearchCondition", "id = ?", arrayOf(id.toString()))
                    database?.replace("TableSearchCondition", null, values)
                }
            } catch (ignored: Exception) {
                // A failure after the id was captured removes the old row, instead of leaving it
                // in its previous form.
                id?.let {
                    database?.delete("TableSearchCondition", "id = ?", arrayOf(it))
                }
            }
        }

        // Histories go through the same steps, but their new id is the SHA-256 hash of the rebuilt
        // JSON, and their dates come from pageNumber.
        for (searchCondition in searchHistoryStore.getAll()) {
            var id: String? = null
            try {
                val data = searchCondition.conditionJson ?: ""
                val localInfo = ConditionJsonParser.parseConditionsObject(JSONObject(data))
                
                if ((localInfo.prefecture.name == prefectureName) && !ConditionJsonParser.isNullOrEmptyList(localInfo.cities)) {
                    val cities = localInfo.cities!!.filter { simpleCustomListItemList.any { simpleCustomListItem -> (it.name == simpleCustomListItem.label) } }
                    localInfo.cities = cities

                    val serverCondition = ConditionJsonParser.buildSearchConditionJson(localInfo, false)
                    val values = ContentValues()

                    id = searchCondition.keyword
                    values.put("id", searchCondition.keyword)
                    values.put("id2", "")
                    values.put("id3", "")
                    values.put("createdate", searchCondition.pageNumber)
                    values.put("updatedate", searchCondition.pageNumber)

                    values.put("data", CipherHelper.encrypt(searchHistoryStore.toJson(searchCondition)))

                    val jsonString = CipherHelper.hashSha256(serverCondition.toString())

                    values.put("id", jsonString)
                    searchCondition.keyword = jsonString
                    searchCondition.conditionJson = serverCondition.toString()

                    values.put("data", CipherHelper.encrypt(searchHistoryStore.toJson(searchCondition)))

                    values.put("version", "1")
                    database?.delete("TableSearchHistory", "id = ?", arrayOf(id.toString()))
                    database?.replace("TableSearchHistory", null, values)
                }
            } catch (ignored: Exception) {
                id?.let {
                    database?.delete("TableSearchHistory", "id = ?", arrayOf(it))
                }
            }
        }
    }

    /**
     * One cursor row, with every value read as a string. queryList fills dbKey, historyTab,
     * favoriteTab and count only for TableSearchCondition, so they stay null for every other
     * table.
     */
    class CursorRow {
        var id: String? = null
        var id2: String? = null
        var id3: String? = null
        var createDate: String? = null
        var updateDate: String? = null
        var data: String? = null
        var historyTab: String? = null
        var favoriteTab: String? = null
        var dbKey: String? = null
        var count: String? = null
        var version: String? = null
    }

    class IdInWhereBuilder : RowSelector<Collection<String>> {

        /**
         * E.g. ["a", "b", "c"] gives "id in (?, ?, ?)" with the args a, b, c. Null or empty input
         * gives null, which deleteRows treats as every row.
         */
        override fun toWhereClause(data: Collection<String>?): String? {
            if (data == null || data.isEmpty()) {
                return null
            }

            val sb = StringBuilder()
            for (i in data.indices) {
                if (sb.isNotEmpty()) {
                    sb.append(", ")
                }
                sb.append("?")
            }
            return "id in (" + sb + ")"
        }

        override fun toArgs(data: Collection<String>?): Array<String>? {
            return if (data == null || data.isEmpty()) {
                null
            } else data.toTypedArray()
        }
    }

    class IdWhereBuilder : RowSelector<String> {

        /**
         * E.g. O'Neil gives id = 'O''Neil'. A null id is concatenated as the text null, giving id
         * = 'null'.
         */
        override fun toWhereClause(data: String?): String? {
            // シングルクォートをエスケープしてSQL文字列リテラルに埋め込む
            return "id = '" + data?.replace("'", "''") + "'"
        }

        override fun toArgs(data: String?): Array<String>? {
            return null
        }
    }

    class EscapedIdWhereBuilder : RowSelector<String> {

        /**
         * Matches rows whose id column holds CipherHelper.hashSha256 of the key, as written by the
         * stores that hash their keys. args stay null because the hash is written inline.
         */
        override fun toWhereClause(data: String?): String? {
            return "id = '" + CipherHelper.hashSha256(data) + "'"
        }

        override fun toArgs(data: String?): Array<String>? {
            return null
        }
    }

    class NullWhereBuilder : RowSelector<String> {

        /**
         * No where clause, so deleteRows removes every row of the table.
         */
        override fun toWhereClause(data: String?): String? {
            return null
        }

        override fun toArgs(data: String?): Array<String>? {
            return null
        }
    }

    /**
     * DB を作る。
     */
    private class DatabaseHelper(private var context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        companion object {
            private val LOG_TAG = DatabaseManager.TAG + "." + DatabaseHelper::class.java.simpleName
        }

        /**
         * 保存条件と検索履歴の city から その他 を削除する
         */
        private fun migrateEntries(database: SQLiteDatabase, isOldApp : Boolean) {
            AnalyticsLogger.logDebug ( LOG_TAG, "City Code (pf + geo code(ex) 01300, 02300) その他のコードを削除する" )

            // A separate manager bound to the database being upgraded, so its stores read and
            // write within the running upgrade.
            val manager = DatabaseManager( context ).also {
                it.setDatabase( database )
            }
            manager.searchConditionStore.all.forEach {
                var id : String? = null
                try {
                    // A null condition becomes "" and fails to parse. The catch below then leaves
                    // the row alone, because id is still null.
                    val json = JSONObject( it.conditionJson ?: "" )
                    val conditions = ConditionJsonParser.parseConditionsObject( json )

                    //旧アプリから来た場合は、新築以外だけ、Cityからその他を間引く
                    if( EstateType.findByCode(conditions.articleKind.code) == EstateType.NEW_APARTMENT && isOldApp ) {
                        return@forEach
                    }

                    // modify turns true only when a city named その他 is dropped. E.g. [X, その他]
                    // becomes [X] and the row is rewritten, while [X, Y] keeps its row untouched.
                    var modify = false
                    if( !ConditionJsonParser.isNullOrEmptyList( conditions.cities ) ) {
                        val filterCities = arrayListOf<Cities>().also {
                            conditions.cities!!.forEach { cities ->
                                if( (cities.name == "その他") ) {
                                    modify = true
                                }
                                else {
                                    it += cities
                                }
                            }
                        }
                        conditions.cities = filterCities
                    }

                    // Unchanged conditions skip the rewrite. With id still null, they are not
                    // deleted below either.
                    if( modify ) {
                        val conditionJsonObject = ConditionJsonParser.buildSearchConditionJson(conditions, false)

                        val values = ContentValues()

                        // id is captured before the rewrite, so any failure from here on deletes
                        // the original row below.
                        id = it.saveName
                        try {
                            values.put( "id", it.saveName )
                            values.put( "id2", "" )
                            values.put( "id3", "" )
                            values.put( "createdate", it.lineName )
                            values.put( "updatedate", it.lineName )

                            //暗号化する
                            val cipher = CipherHelper
                            // As in saveSearchItems, this first data value and id are overwritten
                            // by the later puts; only the re-keyed values reach the table.
                            values.put( "data", cipher.encrypt( manager.searchConditionStore.toJson( it ) ) )
                            val newId = SearchCondition.toQueryString( conditionJsonObject )
                            values.put( "id", newId )
                            it.saveName = newId
                            it.conditionJson = conditionJsonObject.toString()
                            values.put( "data", cipher.encrypt( manager.searchConditionStore.toJson( it ) ) )
                            values.put( "version", "1" )

                            // Deletes by the old id, then replaces under the new one.
                            manager.database?.also { db ->
                                db.delete( "TableSearchCondition", "id = ?", arrayOf( id ) )
                            }

                            manager.database?.also { db ->
                                db.replace( "TableSearchCondition", null, values )
                            }
                            // Success skips the failure deletion below.
                            return@forEach
                        }
                        catch (e : Exception) {
                        }
                    }
                }
                catch( e : Exception ) {

                }

                // 移行に失敗した場合は元の行を削除する
                if( id != null ) {
                    manager.database?.also { db ->
                        db.delete( "TableSearchCondition", "id = ?", arrayOf( id ) )
                    }
                }
            }

            // Histories get the same filtering. Their id is keyword, and their dates come from
            // pageNumber.
            manager.searchHistoryStore.getAll().forEach {
                var keyword : String? = null
                try {
                    val json = JSONObject( it.conditionJson ?: "" )
                    val conditions = ConditionJsonParser.parseConditionsObject( json )

                    //旧アプリから来た場合は、新築以外だけ、Cityからその他を間引く
                    if( EstateType.findByCode(conditions.articleKind.code) == EstateType.NEW_APARTMENT && isOldApp ) {
                        return@forEach
                    }

                    var modify = false
                    if( !ConditionJsonParser.isNullOrEmptyList( conditions.cities ) ) {
                        val filterCities = arrayListOf<Cities>().also {
                            conditions.cities!!.forEach { cities ->
                                if( (cities.name == "その他") ) {
                                    modify = true
                                }
                                else {
                                    it += cities
                                }
                            }
                        }
                        conditions.cities = filterCities
                    }

                    if( modify ) {
                        val conditionJsonObject = ConditionJsonParser.buildSearchConditionJson(conditions, false)

                        val values = ContentValues()

                        keyword = it.keyword
                        // isSuccess tracks building the values and deleting the old row. The
                        // replace runs only if both went through.
                        var isSuccess = true
                        try {
                            values.put("id", it.keyword )
                            values.put("id2", "")
                            values.put("id3", "")
                            values.put("createdate", it.pageNumber )
                            values.put("updatedate", it.pageNumber )

                            //暗号化する
                            val cipher = CipherHelper
                            values.put("data", cipher.encrypt( manager.searchHistoryStore.toJson(it) ) )
                            val newKeyword = SearchCondition.toQueryString( conditionJsonObject )
                            values.put("id", newKeyword )
                            it.keyword = newKeyword
                            it.conditionJson = conditionJsonObject.toString()
                            values.put("data", cipher.encrypt( manager.searchHistoryStore.toJson(it) ) )
                            values.put("version", "1")

                            manager.database?.also { db ->
                                db.delete( "TableSearchHistory", "id = ?", arrayOf( keyword ) )
                            }
                        }
                        catch (e : Exception) {
                            isSuccess = false
                        }

                        if(isSuccess) {
                            try {
                                manager.database?.also { db ->
                                    db.replace( "TableSearchHistory", null, values )
                                }
                                // A failing replace falls through to the deletion below, which
                                // then targets a row already deleted above.
                                return@forEach
                            }
                            catch (e : Exception) {
                            }
                        }
                    }
                }
                catch( e : Exception ) {

                }

                // 移行に失敗した場合は元の行を削除する
                if( keyword != null ) {
                    manager.database?.also { db ->
                        db.delete( "TableSearchHistory", "id = ?", arrayOf( keyword ) )
                    }
                }
            }
        }

        /**
         * テーブル作成。
         */
        override fun onCreate(db: SQLiteDatabase) {
            //お気に入り
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ お気に入り作成" )
            // Only TableFavorite has id4 and id5; they hold the plain myId and myYHash values that
            // FavoriteTable writes.
            db.execSQL(
                    "create table TableFavorite ("
                            + "id text primary key, "
                            + "id2 text, "
                            + "id3 text, "
                            + "id4 text, "
                            + "id5 text, "
                            + "createdate text, "
                            + "updatedate text, "
                            + "data text not null, "
                            + "version text);")

            //検索履歴
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ 検索履歴作成" )
            // Same layout as the other JSON tables: a text primary key, two more key columns, text
            // dates, encrypted JSON in data, and a version.
            db.execSQL(
                "create table TableSearchHistory ("
                    + "id text primary key, "
                    + "id2 text, "
                    + "id3 text, "
                    + "createdate text, "
                    + "updatedate text, "
                    + "data text not null, "
                    + "version text "
                    + ");")

            //詳細閲覧履歴
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ 詳細閲覧履歴作成" )
            db.execSQL(
                    "create table TableDetailHistory ("
                            + "id text primary key, "
                            + "id2 text, "
                            + "id3 text, "
                            + "createdate text, "
                            + "updatedate text, "
                            + "data text not null, "
                            + "version text);")

            //条件保存
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ 条件保存作成" )
            // The four trailing columns exist only here, and queryList asks for them only when the
            // table is TableSearchCondition.
            db.execSQL(
                    "create table TableSearchCondition ("
                            + "id text primary key, "
                            + "id2 text, "
                            + "id3 text, "
                            + "createdate text, "
                            + "updatedate text, "
                            + "data text not null, "
                            + "version text, "
                            + "alertid text, "
                            + "retrycount text, "
                            + "conflictmyids text, "
                            + "closed text "
                            + ");")

            //お知らせ
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ お知らせ作成" )
            db.execSQL(
                    "create table TableInformation ("
                            + "id text primary key, "
                            + "id2 text, "
                            + "id3 text, "
                            + "createdate text, "
                            + "updatedate text, "
                            + "data text not null, "
                            + "version text "
                            + ");")

            //状態保存
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ 状態保存作成" )
            db.execSQL(
                    "create table TableStatus ("
                            + "id text primary key, "
                            + "id2 text, "
                            + "id3 text, "
                            + "createdate text, "
                            + "updatedate text, "
                            + "data text not null, "
                            + "version text "
                            + ");")

            //アプリケーション状態保存
            AnalyticsLogger.logDebug( LOG_TAG, "$$$ アプリケーション状態保存作成" )
            db.execSQL(
                "create table TableAppCondition ("
                        + "id text primary key, "
                        + "id2 text, "
                        + "id3 text, "
                        + "createdate text, "
                        + "updatedate text, "
                        + "data text not null, "
                        + "version text "
                        + ");")

            //お問い合わせ履歴
            AnalyticsLogger.logDebug( DatabaseHelper::class.java.simpleName, "$$$ お問い合わせ履歴テーブル作成" )
            // A different layout: an integer primary key that SQLite assigns when none is given, a
            // numeric date, a plain bid and an encrypted value. RequestHistoryTable queries it
            // directly instead of through queryList.
            db.execSQL(
                "create table TableRequestHistory ("
                        + "id integer primary key, "
                        + "date integer not null, "
                        + "bid text, "
                        + "value text"
                        + ");")

            //物件追加情報
            AnalyticsLogger.logDebug( DatabaseHelper::class.java.simpleName, "$$$ 物件追加情報テーブル作成" )
            // Plain, unencrypted columns keyed by the pair cross_id and estate_kind.
            // EstateExtendInfoStore reads this table with its own cursor code.
            db.execSQL(
                "create table table_estate_extend_info ("
                        + "    cross_id            text    not null default '' "
                        + " , estate_kind         text    not null "
                        + " , star_count          integer not null default 0 "
                        + " , view_count          integer not null default 0 "
                        + " , not_show_again_flg  integer not null default 0 "
                        + " , extra_text          text    not null default '' "
                        + " , create_date_time    integer not null default 0 "
                        + " , update_date_time    integer not null default 0 "
                        + " , primary key(cross_id, estate_kind)"
                        + ");")
            // The creator uses create table if not exists, so the same statement also serves
            // upgrades.
            ConditionStatusTableCreator.onCreate(db)
        }

        /**
         * Blocks run in the order written, each guarded by the oldest version it applies to; they
         * are not sorted by version, so the block for versions up to 11 runs before the one for
         * versions up to 2. Upgrading from 1 runs every block, while upgrading from 19 runs only
         * the ConditionStatus creator and the final drop.
         */
        override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            if (database == null) {
                return
            }
            // Re-encryption runs before every other block, and only for upgrades from 6 or earlier
            // to 7 or later.
            DataReencryptor.onUpgrade(database, oldVersion, newVersion)
            // E.g. an upgrade from 5 adds id5 and id4 to TableFavorite here, and the three
            // TableSearchCondition columns in the next block.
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
                // conflictmyids has its own guard, so an upgrade from 10 adds only this column.
                database.execSQL("ALTER TABLE TableSearchCondition ADD conflictmyids text;")
            }

            if (oldVersion <= 11 && oldVersion < newVersion) {
                // Each history is rewritten under its new id, and a row that fails at any step is
                // deleted by its old key.
                val databaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // IDがHashに変わるので一端消す
                val list: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                for (model in list) {
                    // The old key is taken first, so the catch can delete the original row
                    // whichever step failed.
                    val delKey: String = model.keyword.toString()
                    try {
                        val data: ContentValues = ContentValues()
                        data.put("id", model.keyword)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.pageNumber)
                        data.put("updatedate", model.pageNumber)
                        // This data value is replaced by the put below, after keyword and areaCode
                        // have changed.
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        val condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val name: String = ConditionJsonParser.buildSearchConditionJson(condition, true).toString()
                        // History ids become CipherHelper.hashSha256 of the re-serialized
                        // condition JSON. The search kind (areaCode) is filled in before the model is
                        // encrypted again.
                        val key: String = CipherHelper.hashSha256(name)!!
                        data.put("id", key)
                        model.keyword = key
                        model.areaCode = condition.searchKind.code
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        data.put("version", "1")
                        // Deletes by the old key, then inserts under the hashed key.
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
                val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                for (model in list) {
                    val delKey: String = model.saveName.toString()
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
                        val condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, true)
                        // Saved conditions are keyed by toQueryString of the converted JSON;
                        // histories below are keyed by its SHA-256 hash.
                        val key: String = SearchCondition.toQueryString(convertedObj)!!
                        data.put("id", key)
                        model.saveName = key
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        // Any failure deletes the original row, so a condition that cannot be
                        // converted is dropped.
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                    }
                }

                val histories: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                for (model in histories) {
                    val delKey: String = model.keyword.toString()
                    try {
                        val data: ContentValues = ContentValues()
                        data.put("id", model.keyword)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.pageNumber)
                        data.put("updatedate", model.pageNumber)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))

                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        val condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, true)
                        val key: String = CipherHelper.hashSha256(convertedObj.toString())!!
                        data.put("id", key)
                        model.keyword = key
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

            // Only rental conditions and histories are converted here; rows of other kinds keep
            // their id and data.
            if (oldVersion <= 3 && newVersion >= 4) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                // 賃貸のみ
                val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                for (model in list) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        // Each rl code is looked up in keypadMapA, and the mapped text is split on
                        // spaces into several entries. Codes without a mapping are dropped.
                        if (!ConditionJsonParser.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            condition.otherCriteria.rl = ArrayList<String>().also { list -> condition.otherCriteria.rl!!.forEach { key ->
                                    DigitMappings.keypadMapA[key]?.let { value ->
                                        list.addAll(listOf(*value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
                                    }
                                }
                            }
                            isSuccess = true
                        }

                        // kind codes map one-to-one through keypadMapC, and unmapped codes are
                        // dropped.
                        if (!ConditionJsonParser.isNullOrEmptyList(condition.otherCriteria.kind)) {
                            condition.otherCriteria.kind = ArrayList<String>().also { list -> condition.otherCriteria.kind!!.forEach { key ->
                                    DigitMappings.keypadMapC[key]?.let { value -> list.add(value) }
                                }
                            }

                            isSuccess = true
                        }

                        // sortOrder changes only when keypadMapD has a non-empty value for it.
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.keypadMapD[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        // Nothing was converted, so the row stays as it is.
                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.saveName.toString()
                        // delKey is set only after conversion, so a failure before this point
                        // leaves the row in place, while a later failure deletes it.
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.toQueryString(convertedObj)!!
                        data.put("id", convertedKey)
                        model.saveName = convertedKey
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(key))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        if (delKey != null) {
                            databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        }
                    }
                }

                val histories: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                for (model in histories) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (!ConditionJsonParser.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            // Here each keypadMapA value is added as one entry, without the space
                            // split the condition loop applies.
                            condition.otherCriteria.rl = ArrayList<String>().also { list -> condition.otherCriteria.rl!!.forEach { key ->
                                    DigitMappings.keypadMapA[key]?.let { value -> list.add(value) }
                                }
                            }
                            isSuccess = true
                        }

                        if (!ConditionJsonParser.isNullOrEmptyList(condition.otherCriteria.kind)) {
                            condition.otherCriteria.kind = ArrayList<String>().also { list -> condition.otherCriteria.kind!!.forEach { key ->
                                    DigitMappings.keypadMapC[key]?.let { value -> list.add(value) }
                                }
                            }

                            isSuccess = true
                        }

                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.keypadMapD[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.keyword.toString()
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.keyword)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.pageNumber)
                        data.put("updatedate", model.pageNumber)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        // History rows in this block are re-keyed with toQueryString.
                        val convertedKey: String = SearchCondition.toQueryString(convertedObj)!!
                        data.put("id", convertedKey)
                        model.keyword = convertedKey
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

            // Covers new houses, used apartments and used houses; their rl codes are converted
            // through keypadMapB.
            if (oldVersion <= 4 && newVersion >= 5) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                for (model in list) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)

                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.NEW_HOUSE &&
                                type != EstateType.USED_APARTMENT &&
                                type != EstateType.USED_HOUSE) {
                            continue
                        }

                        // Conditions without rl codes are left untouched.
                        if (ConditionJsonParser.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            continue
                        }

                        // Mapped values are split on spaces, so one code can yield several
                        // entries; unmapped codes are dropped.
                        condition.otherCriteria.rl = ArrayList<String>().also {list -> condition.otherCriteria.rl!!.forEach { key ->
                                DigitMappings.keypadMapB[key]?.let { key2 ->
                                    list.addAll(listOf(*key2.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()))
                                }
                            }
                        }

                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.saveName.toString()
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.toQueryString(convertedObj)!!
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

                val histories: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                for (model in histories) {
                    var delKey: String? = null
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.NEW_HOUSE &&
                                type != EstateType.USED_APARTMENT &&
                                type != EstateType.USED_HOUSE) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (!ConditionJsonParser.isNullOrEmptyList(condition.otherCriteria.rl)) {
                            // Histories add each keypadMapB value as a single entry and are
                            // re-keyed with the SHA-256 hash.
                            condition.otherCriteria.rl = ArrayList<String>().also {list -> condition.otherCriteria.rl!!.forEach { key ->
                                    DigitMappings.keypadMapB[key]?.let { value -> list.add(value) }
                                }
                            }
                            isSuccess = true
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.keyword.toString()
                        delKey = key
                        val data: ContentValues = ContentValues()
                        data.put("id", model.keyword)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.pageNumber)
                        data.put("updatedate", model.pageNumber)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        val convertedKey: String = CipherHelper.hashSha256(convertedObj.toString())!!
                        data.put("id", convertedKey)
                        model.keyword = convertedKey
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
                // Upgrades from 5 or earlier strip その他 with isOldApp true, which skips
                // new-apartment conditions. The call for 8 or earlier below then covers those too.
                migrateEntries(database, true)
            }

            if (oldVersion <= 7 && oldVersion < newVersion) {
                // Creates the inquiry history table and drops TableAgent, whose rows
                // DataReencryptor may already have rewritten earlier in this upgrade.
                database.execSQL("create table TableRequestHistory (id integer primary key, date integer not null, bid text, value text);")
                database.execSQL("drop table TableAgent;")
            }

            if (oldVersion <= 8 && oldVersion < newVersion) {
                // Runs without the new-apartment skip, so conditions of every kind lose their その他
                // cities.
                migrateEntries(database, false)
            }

            // summaryのconditions
            if (oldVersion <= 9 && oldVersion < newVersion) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                for (model: SearchCondition in list) {
                    // The old key is kept for the delete; data gets an id only after the new key
                    // has been computed.
                    val delKey: String = model.saveName.toString()
                    try {
                        val data: ContentValues = ContentValues()
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)

                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)

                        // The summary from buildConditionSummary with 30 is stored on the
                        // condition through stationName before serialization. That means it
                        // becomes part of the JSON the id is derived from.
                        condition.stationName = (SearchConditionUtil.buildConditionSummary(condition, 30, context))

                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)
                        val key: String = SearchCondition.toQueryString(convertedObj)!!
                        data.put("id", key)
                        model.saveName = key
                        model.conditionJson = convertedObj.toString()
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))

                        data.put("version", "1")
                        databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        databaseManager.database?.replace("TableSearchCondition", null, data)
                    } catch (e: Exception) {
                        // Non-release builds only log the failing id and keep the row; release
                        // builds delete it.
                        if (!AppConfig.release) {
                            AnalyticsLogger.logDebug("", " error db upgrade conditions convert ID:" + delKey)
                        } else {
                            databaseManager.database?.delete("TableSearchCondition", "id = ?", arrayOf(delKey))
                        }
                    }
                }
            }

            if (oldVersion <= 12 && oldVersion < newVersion) {
                // Same schema as in onCreate, for databases created at version 12 or earlier.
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

                // Reads the MyAlertSetting entry through cityStore, the TableAppCondition store.
                // Only a value1 of "0" switches off every condition's push entry.
                val myAlertValue: String = databaseManager.cityStore.getByKey("MyAlertSetting")?.value1 ?: ""
                if ((myAlertValue == "0")) {
                    // myalertで0の場合
                    // flgをfalseに
                    // update
                    val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                    for (model: SearchCondition in list) {
                        // Entries are looked up by saveName, which getByKey hashes. A missing
                        // entry is created with value1 PushConfiguration, while an existing one
                        // only gets value3 false. insert replaces, so either way one row per
                        // condition remains.
                        var alertModel: AppConditionEntry? = databaseManager.cityStore.getByKey(model.saveName)
                        if (alertModel == null) {
                            alertModel = AppConditionEntry()
                            alertModel.key = model.saveName
                            alertModel.value1 = "PushConfiguration"
                            alertModel.value3 = "false"
                            alertModel.createDate = DateUtils.currentTimeMillisString()
                        } else {
                            alertModel.value3 = "false"
                        }
                        databaseManager.cityStore.insert(alertModel)
                        model.searchKeyword = ""
                        // updateSearchDates with both flags false keeps the dates and rewrites
                        // updatedate and data from the current model.
                        databaseManager.searchConditionStore.updateSearchDates(model, false, false)
                    }
                }

                // Used-house conditions get their sortOrder converted through keypadMapE. Unlike
                // the earlier blocks, a failure here is ignored and the row is kept.
                val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                for (model: SearchCondition in list) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.USED_HOUSE) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.keypadMapE[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.saveName.toString()
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.toQueryString(convertedObj)!!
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

                // Histories get the same sortOrder conversion and are re-keyed with the SHA-256
                // hash.
                val histories: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                for (model in histories) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.USED_HOUSE) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.keypadMapE[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.keyword.toString()
                        val data: ContentValues = ContentValues()
                        data.put("id", model.keyword)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.pageNumber)
                        data.put("updatedate", model.pageNumber)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        val convertedKey: String = CipherHelper.hashSha256(convertedObj.toString())!!
                        data.put("id", convertedKey)
                        model.keyword = convertedKey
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

            // Rental sortOrder values go through keypadMapF, and failures leave rows unchanged.
            if (oldVersion <= 15 && oldVersion < newVersion) {
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                val list: List<SearchCondition> = databaseManager.searchConditionStore.all
                for (model: SearchCondition in list) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.keypadMapF[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.saveName.toString()
                        val data: ContentValues = ContentValues()
                        data.put("id", model.saveName)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.lineName)
                        data.put("updatedate", model.lineName)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchConditionStore.toJson(model)))
                        val convertedKey: String = SearchCondition.toQueryString(convertedObj)!!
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

                val histories: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                for (model in histories) {
                    try {
                        val obj: JSONObject = JSONObject(model.conditionJson ?: "")
                        // 事前に1度変換する
                        var condition: app.listing2.SearchCondition = ConditionJsonParser.parseConditionsObject(obj)
                        val type: EstateType? = EstateType.findByCode(condition.articleKind.code)
                        if (type != EstateType.RENTAL) {
                            continue
                        }

                        var isSuccess: Boolean = false
                        if (condition.sortOrder != null && !TextUtils.isEmpty(condition.sortOrder)) {
                            DigitMappings.keypadMapF[condition.sortOrder]?.let { value ->
                                if (!TextUtils.isEmpty(value)) {
                                    condition.sortOrder = value
                                    isSuccess = true
                                }
                            }
                        }

                        if (!isSuccess) {
                            continue
                        }


                        val convertedObj: JSONObject = ConditionJsonParser.buildSearchConditionJson(condition, false)

                        val key: String = model.keyword.toString()
                        val data: ContentValues = ContentValues()
                        data.put("id", model.keyword)
                        data.put("id2", "")
                        data.put("id3", "")
                        data.put("createdate", model.pageNumber)
                        data.put("updatedate", model.pageNumber)
                        data.put("data", CipherHelper.encrypt(databaseManager.searchHistoryStore.toJson(model)))
                        val convertedKey: String = CipherHelper.hashSha256(convertedObj.toString())!!
                        data.put("id", convertedKey)
                        model.keyword = convertedKey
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
                // Each store is read with CipherHelper.legacyMode on, and the mode is switched off
                // before writing, so each row is rewritten in the current format.
                val databaseManager: DatabaseManager = DatabaseManager(context)
                databaseManager.setDatabase(database)

                run {
                    try {
                        CipherHelper.legacyMode = true
                        val savedConditions: List<SearchCondition> = databaseManager.searchConditionStore.all
                        CipherHelper.legacyMode = false
                        for (condition: SearchCondition in savedConditions) {
                            // updateSearchDates with both flags false rewrites data without
                            // stamping new dates.
                            databaseManager.searchConditionStore.updateSearchDates(condition, false, false)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                run {
                    try {
                        CipherHelper.legacyMode = true
                        val histories: List<Favorite> = databaseManager.projectStore.all
                        CipherHelper.legacyMode = false
                        for (history: Favorite in histories) {
                            // update writes only data, matched by the hashed crossId.
                            databaseManager.projectStore.update(history)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                run {
                    try {
                        CipherHelper.legacyMode = true
                        val histories: List<SearchConditionValueObject> = databaseManager.searchHistoryStore.getAll()
                        CipherHelper.legacyMode = false
                        for (history: SearchConditionValueObject in histories) {
                            // false keeps pageNumber, so updatedate stays the same value.
                            databaseManager.searchHistoryStore.update(history, false)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                run {
                    try {
                        CipherHelper.legacyMode = true
                        // Detail history rows are read and then deleted one by one, not rewritten.
                        val history: List<ApiItem> = databaseManager.recentListingStore.findAll()
                        CipherHelper.legacyMode = false
                        for (history: ApiItem in history) {
                            // deleteById hashes the crossId, matching the hashed id these rows
                            // were stored under.
                            databaseManager.recentListingStore.deleteById(history.crossId)
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }

                run {
                    try {
                        CipherHelper.legacyMode = true
                        // App condition entries are deleted too. delete hashes each key, and
                        // ignores an empty one.
                        val conditions: List<AppConditionEntry> = databaseManager.cityStore.getAll()
                        CipherHelper.legacyMode = false
                        for (condition: AppConditionEntry in conditions) {
                            databaseManager.cityStore.delete(condition.key ?: "")
                        }
                    } catch (error: Exception) {
                        // 無視
                    }
                }
                // Resets the mode in case a block threw after switching it on, because the catches
                // above do not reset it.
                CipherHelper.legacyMode = false
            }

            // omagazine
            if (oldVersion <= 17 && oldVersion < newVersion) {
                try {
                    // An SQLException, such as the table not existing, is ignored.
                    database.execSQL("DROP TABLE TableOMagazineClip;")
                } catch (e: SQLException) {
                }
            }

            // Runs on every upgrade; because of if not exists, it does nothing when the table is
            // already present.
            ConditionStatusTableCreator.onUpgrade(database, oldVersion, newVersion)

            if (oldVersion <= 19 && oldVersion < newVersion) {
                try {
                    // IF EXISTS lets this run even when the table was never created.
                    database.execSQL("DROP TABLE IF EXISTS TablePushHistory;")
                } catch (e: SQLException) {
                }
            }
        }

        /**
         * TableConditionStatusテーブルを作成します。
         */
        private class ConditionStatusTableCreator {
            private fun create(database: SQLiteDatabase) {
                database.execSQL("""create table if not exists TableConditionStatus 
(
    id text primary key,
    id2 text,
    id3 text,
    data text not null,
    createdate text,
    updatedate text,
    version text
);""")
            }

            companion object {
                fun onCreate(db: SQLiteDatabase) {
                    ConditionStatusTableCreator().create(db)
                }

                fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    // On any upgrade, oldVersion is below newVersion and at most DATABASE_VERSION,
                    // so the table is created on every upgrade that lacks it.
                    if (oldVersion <= DatabaseManager.getDbVersion() && oldVersion < newVersion) {
                        ConditionStatusTableCreator().create(db)
                    }
                }
            }
        }

        /**
         * 暗号化方式を変更した際に移行処理を行います。
         */
        private class DataReencryptor {
            /**
             * Reads every row of the listed columns and decrypts each column flagged true in
             * isColumnDecode with decryptWithSerial. A row whose decryption fails keeps the raw
             * value and gets the marker key isDecodeError_<table>, e.g.
             * isDecodeError_TableFavorite, which makes rewriteRows delete it.
             */
            private fun queryDecoded(db: SQLiteDatabase,
                                     tableName: String,
                                     columnNameArray: Array<String>,
                                     orderBy: String,
                                     isColumnDecode: BooleanArray?): List<Map<String, String>> {
                val cursor = db.query(tableName, columnNameArray, null, null, null, null, orderBy)
                val decodedList = ArrayList<Map<String, String>>()
                if (cursor.moveToFirst()) {
                    val exceptionMap = HashMap<String, Exception?>()
                    do {
                        exceptionMap.clear()
                        val recordDataMap: MutableMap<String, String> = HashMap()
                        var hasDecodeError = false
                        for (i in columnNameArray.indices) {
                            val columnName = columnNameArray[i]
                            var columnValue: String? = cursor.getString(cursor.getColumnIndex(columnName))
                            // A missing or short flag array leaves the column as it was read.
                            if (isColumnDecode != null && isColumnDecode.size > i && isColumnDecode[i]) {
                                try {
                                    columnValue = CipherHelper.decryptWithSerial(columnValue)
                                } catch (e: Exception) {
                                    recordDataMap["isDecodeError_$tableName"] = "true"
                                    exceptionMap[columnName] = e
                                    AnalyticsLogger.logError(tag, "decode error [tbl:$tableName] [column:$columnName value:$columnValue]", e)
                                    hasDecodeError = true
                                }
                            }
                            // Null values become "", so later lookups of these keys never return
                            // null.
                            if (columnValue == null) {
                                columnValue = ""
                            }
                            recordDataMap[columnName] = columnValue
                        }
                        decodedList.add(recordDataMap)

                        // Non-release builds also log each failing column with its message, along
                        // with every value of the row.
                        if (hasDecodeError && !AppConfig.release) {
                            val errorMessage = StringBuilder()
                            for (columnName in exceptionMap.keys) {
                                if (errorMessage.isNotEmpty()) {
                                    errorMessage.append(" ")
                                }
                                errorMessage.append("[error column:$columnName exception message:" + exceptionMap[columnName]?.message + "]")
                            }
                            val valueMessage = StringBuilder()
                            for (columnName in recordDataMap.keys) {
                                if (valueMessage.isNotEmpty()) {
                                    valueMessage.append(" ")
                                }
                                valueMessage.append("[column:" + columnName + " value:" + recordDataMap[columnName] + "]")
                            }
                            AnalyticsLogger.logDebug(tag, "decode error [tbl:$tableName] $errorMessage $valueMessage")
                        }
                    } while (cursor.moveToNext())
                }
                cursor.close()
                return decodedList
            }

            private fun tableExists(db: SQLiteDatabase, tableName: String): Boolean {
                // Looks the name up in sqlite_master, with the name written inline in the where
                // clause.
                return DatabaseUtils.queryNumEntries(db,
                        "sqlite_master",
                        "type='table' and name='$tableName'",
                        null) > 0
            }

            /**
             * For each decoded row, builds a where clause from the key columns, then either
             * rewrites the encrypt columns or deletes the row.
             */
            private fun rewriteRows(db: SQLiteDatabase,
                                    tableName: String,
                                    decodedRecordList: List<Map<String, String>>,
                                    encryptColumnNameArray: Array<String>,
                                    whereArgsColumnNameArray: Array<String>) {
                for (decodedRecord in decodedRecordList) {
                    var whereClause = StringBuilder()
                    val whereArgs = ArrayList<String>(whereArgsColumnNameArray.size)
                    // E.g. key column id with value abc gives "id = ?" and args [abc]. Several
                    // columns are joined with and, and a column missing from the map becomes "is
                    // null".
                    for (column in whereArgsColumnNameArray) {
                        if (whereClause.isNotEmpty()) {
                            whereClause.append(" and ")
                        }
                        whereClause.append(column)
                        val value = decodedRecord[column]
                        if (value != null) {
                            whereClause.append(" = ?")
                            whereArgs.add(value)
                        } else {
                            whereClause.append(" is null")
                        }
                    }
                    val whereClauseStr = whereClause.toString()
                    val whereArgsStr = whereArgs.toTypedArray()

                    // Rows marked with a decode error are deleted, and an encryption failure below
                    // also switches the row to deletion.
                    var shouldRewriteRecord = !decodedRecord.containsKey("isDecodeError_$tableName")
                    var cv: ContentValues? = null
                    if (shouldRewriteRecord) {
                        cv = ContentValues()
                        for (column in encryptColumnNameArray) {
                            val original = decodedRecord[column]
                            try {
                                // encrypt receives the decrypted text, so each rewritten row ends
                                // up in CipherHelper's current encryption.
                                val encrypted = CipherHelper.encrypt(decodedRecord[column])
                                cv.put(column, encrypted)
                            } catch (e: Exception) {
                                AnalyticsLogger.logError(tag, "encrypt error [tbl:$tableName] [column:$column value:$original]", e)
                                shouldRewriteRecord = false
                                break
                            }
                        }
                    }

                    if (shouldRewriteRecord) {
                        db.update(tableName, cv, whereClauseStr, whereArgsStr)
                    } else {
                        db.delete(tableName, whereClauseStr, whereArgsStr)
                    }
                }
            }

            private fun rewriteTables(database: SQLiteDatabase) {
                // For each table that exists, id and data are read, data is decrypted, and each
                // row is rewritten or deleted by its id.
                if (tableExists(database, "TableFavorite")) {
                    val decoded = queryDecoded(database,
                            "TableFavorite",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database,
                        "TableFavorite",
                        decoded,
                        arrayOf("data"),
                        arrayOf("id"))
                }
                if (tableExists(database, "TableSearchCondition")) {
                    val decoded = queryDecoded(database,
                            "TableSearchCondition",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database,
                        "TableSearchCondition",
                        decoded,
                        arrayOf("data"),
                        arrayOf("id"))

                }
                if (tableExists(database, "TableDetailHistory")) {
                    val decoded = queryDecoded(database,
                            "TableDetailHistory",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database,
                        "TableDetailHistory",
                        decoded,
                        arrayOf("data"),
                        arrayOf("id"))
                }
                if (tableExists(database, "TableSearchHistory")) {
                    val decoded = queryDecoded(database,
                            "TableSearchHistory",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database,
                        "TableSearchHistory",
                        decoded,
                        arrayOf("data"),
                        arrayOf("id"))
                }
                if (tableExists(database, "TableInformation")) {
                    val decoded = queryDecoded(database,
                            "TableInformation",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database,
                        "TableInformation",
                        decoded,
                        arrayOf("data"),
                        arrayOf("id"))
                }
                // TableAgent is handled too when present; onUpgrade drops it later for versions up
                // to 7.
                if (tableExists(database, "TableAgent")) {
                    val decoded = queryDecoded(database,
                            "TableAgent",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database, "TableAgent", decoded, arrayOf("data"), arrayOf("id"))
                }
                if (tableExists(database, "TableStatus")) {
                    val decoded = queryDecoded(database, "TableStatus", arrayOf("id", "data"), "updatedate DESC", booleanArrayOf(false, true))
                    rewriteRows(database, "TableStatus", decoded, arrayOf("data"), arrayOf("id"))
                }
                if (tableExists(database, "TableAppCondition")) {
                    val decoded = queryDecoded(database,
                            "TableAppCondition",
                            arrayOf("id", "data"),
                            "updatedate DESC",
                            booleanArrayOf(false, true))
                    rewriteRows(database,
                        "TableAppCondition",
                        decoded,
                        arrayOf("data"),
                        arrayOf("id"))
                }
            }

            companion object {
                private val tag: String = LOG_TAG + "." + DataReencryptor::class.java.simpleName

                fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    // Runs only for upgrades that cross from 6 or earlier to 7 or later.
                    if (oldVersion <= 6 && newVersion >= 7) {
                        AnalyticsLogger.logDebug(tag, "upgrade execute")
                        DataReencryptor().rewriteTables(db)
                    }
                }
            }
        }
    }

    /**
     * Key-value entries, one per row: id is the SHA-256 hash of entry.key, and the whole entry is
     * encrypted JSON in data. Lookups by value1 therefore have to decrypt every row.
     */
    inner class AppConditionTable {

        private val tag = TAG + "." + AppConditionTable::class.java.simpleName
        private val tableName = "TableAppCondition"

        // Each row keeps the entry as encrypted JSON in its "data" column.
        private val rowReader = object : RowMapper<AppConditionEntry> {
            override fun mapRow(row: CursorRow): AppConditionEntry {
                // A decryption exception propagates to queryList, which drops the row and
                // schedules it for deletion.
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }
        private val rowWriter = object : ValuesConverter<AppConditionEntry> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: AppConditionEntry): ContentValues {
                val values = ContentValues()
                val cipher = CipherHelper
                // Hashing the key maps the same key to the same id, so insert replaces an existing
                // entry. updatedate copies createDate.
                values.put("id", cipher.hashSha256(data.key))
                values.put("id2", "")
                values.put("id3", "")
                values.put("createdate", data.createDate)
                values.put("updatedate", data.createDate)
                values.put("data", cipher.encrypt(toJson(data)))
                values.put("version", "1")
                return values
            }
        }
        private val updateMapper = object : UpdateConverter<AppConditionEntry> {
            override fun whereClause(data: AppConditionEntry): String {
                // Matches by the hashed key written inline. Only data changes, so the dates keep
                // their values.
                return "id = '" + CipherHelper.hashSha256(data.key) + "'"
            }

            override fun whereArgs(data: AppConditionEntry): Array<String>? {
                return null
            }

            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: AppConditionEntry): ContentValues {
                val values = ContentValues()
                values.put("data", CipherHelper.encrypt(toJson(data)))
                return values
            }
        }

        private fun toJson(entry: AppConditionEntry?): String {
            if (entry == null) {
                return ""
            }
            val `object` = JSONObject()
            try {
                // Null fields are stored as "", so after a round trip they read back as empty
                // strings, not null.
                `object`.put("key", (entry.key ?: ""))
                `object`.put("value1", (entry.value1 ?: ""))
                `object`.put("value2", (entry.value2 ?: ""))
                `object`.put("value3", (entry.value3 ?: ""))
                `object`.put("value4", (entry.value4 ?: ""))
                `object`.put("value5", (entry.value5 ?: ""))
                `object`.put("createDate", (entry.createDate ?: ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return `object`.toString()
        }

        private fun fromJson(json: String?): AppConditionEntry {
            val entry = AppConditionEntry()
            // Missing keys leave the AppConditionEntry defaults. A JSON error is logged, and the
            // fields set before it are returned.
            if (json == null) {
                return entry
            }
            try {
                val `object` = JSONObject(json)
                if (`object`.has("key")) {
                    entry.key = `object`.getString("key")
                }
                if (`object`.has("value1")) {
                    entry.value1 = `object`.getString("value1")
                }
                if (`object`.has("value2")) {
                    entry.value2 = `object`.getString("value2")
                }
                if (`object`.has("value3")) {
                    entry.value3 = `object`.getString("value3")
                }
                if (`object`.has("value4")) {
                    entry.value4 = `object`.getString("value4")
                }
                if (`object`.has("value5")) {
                    entry.value5 = `object`.getString("value5")
                }
                if (`object`.has("createDate")) {
                    entry.createDate = `object`.getString("createDate")
                }
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return entry
        }

        fun delete(dbKey: String) {
            // An empty key returns before any delete. A failed delete shows a toast with duration
            // 0, the short one.
            if (TextUtils.isEmpty(dbKey)) {
                return
            }
            val deleted = deleteRows(tableName, dbKey, escapedIdWhereBuilder, tag)
            if (!deleted) {
                SearchViewHelper.showToast(context, "アプリケーション状態の削除に失敗しました", 0)
            }
        }

        fun deleteByValue1(value1: String) {
            // value1 sits inside the encrypted JSON, so every row is loaded and filtered here, and
            // each match is deleted by hashing its key again.
            val data = queryList(
                tableName, null, null, null, null,
                "updatedate DESC", null, rowReader, tag,
                "$$$ アプリケーション状態の取得に失敗しました value1=$value1")
            for (entry in data) {
                if ((value1 == entry.value1)) {
                    deleteRows(tableName, entry.key, escapedIdWhereBuilder, tag)
                }
            }
        }

        fun getByKey(key: String?): AppConditionEntry? {
            if (TextUtils.isEmpty(key)) {
                return null
            }
            var entry: AppConditionEntry? = null
            try {
                // The hashed key is written inline; if several rows share it, the newest
                // updatedate wins.
                entry = queryFirst(
                    tableName,
                    "id = '" + CipherHelper.hashSha256(key) + "'",
                    null, null, null,
                    "updatedate DESC",
                    rowReader,
                    tag,
                    "$$$ アプリケーション状態の取得に失敗しました key=" + key)
            } catch (e: Exception) {
                AnalyticsLogger.logError(tag,
                    "$$$ アプリケーション状態の取得に失敗しました key=" + key, e)
            }

            return entry
        }

        fun getAll(): List<AppConditionEntry> {
            // SQLite column names ignore case, so createDate DESC orders by the createdate column.
            return queryList(
                tableName, null, null, null, null,
                "createDate DESC", null, rowReader, tag,
                "$$$ アプリ状態の取得に失敗しました")
        }

        fun findByValue1(key: String): AppConditionEntry? {
            // Returns the entry with the newest updatedate whose value1 equals key, or null.
            val data = queryList(
                tableName, null, null, null, null,
                "updatedate DESC", null, rowReader, tag,
                "$$$ アプリケーション状態の取得に失敗しました")
            for (entry in data) {
                if ((key == entry.value1)) {
                    return entry
                }
            }
            return null
        }

        val isPushAllEnabled: Boolean
            get() {
                // EstatePushManager.isEnabled receives null when no such entry exists.
                val entry = getByKey("PushConfigurationAll")
                return EstatePushManager.isEnabled(entry)
            }

        val isPushAppointEnabled: Boolean
            get() {
                val entry = getByKey("PushConfigurationAppoint")
                return EstatePushManager.isEnabled(entry)
            }

        fun insert(entry: AppConditionEntry?) {
            if (entry == null) {
                return
            }
            // replaceRow overwrites an entry with the same key, and a failure shows a short toast.
            val inserted = replaceRow(
                tableName, null, entry, rowWriter, tag,
                "$$$ アプリケーション状態の追加に失敗しました key=" + entry.key)
            if (!inserted) {
                SearchViewHelper.showToast(context, "アプリケーション状態の追加に失敗しました", 0)
            }
        }

        fun update(entry: AppConditionEntry?) {
            if (entry == null) {
                return
            }
            // Only the data column changes; a missing row still counts as success.
            val updated = updateRow(tableName, entry, updateMapper)
            if (!updated) {
                SearchViewHelper.showToast(context, "アプリケーション状態の更新に失敗しました", 0)
            }
        }
    }

    /**
     * Counts searches per condition: id is the plain conditionCompareItem, and data holds
     * encrypted JSON with the estate kind, the search kind and the count.
     */
    inner class ConditionStatusTable {
        private val tag = TAG + "." + ConditionStatusTable::class.java.simpleName
        private val tableName = "TableConditionStatus"
        fun insert(status: TableConditionStatus?) {
            if (status == null) {
                return
            }
            val type = status.searchType
            // Map searches are never counted; e.g. a SEARCH_MAP status returns without writing
            // anything.
            if (type !== SearchKindType.SEARCH_MAP &&
                type !== SearchKindType.CROSS_MAP &&
                type !== SearchKindType.SEARCH_STATION_MAP) {
                val dbKey = status.conditionCompareItem ?: return
                val oldData = findByKey(dbKey)
                // A read-then-write counter: the first insert stores 1, and a row with count 4
                // becomes 5. The read and the write are separate statements.
                val currentCount = if (oldData == null) 0 else oldData.searchCount
                status.searchCount = currentCount + 1
                // Only id, createdate, data and version are written, so replace leaves id2, id3
                // and updatedate null.
                if (!replaceRow(tableName,
                        null,
                        status,
                        valuesConverter,
                        tag,
                        "$$$ 状態の追加に失敗しました dbKey=" + status.conditionCompareItem)) {
                    SearchViewHelper.showToast(
                        context,
                        "状態の追加に失敗しました",
                        0)
                }
            }
        }

        fun delete(row: String?) {
            // Null or blank ids return before any delete; the id is bound as given, not hashed.
            if (row.isNullOrBlank()) {
                return
            }
            if (!deleteRows(tableName,
                    row,
                    idSelector,
                    tag)) {
                SearchViewHelper.showToast(
                    context,
                    "状態の削除に失敗しました",
                    0)
            }
        }

        fun getAll(): List<TableConditionStatus> {
            // An empty orderBy requests no ordering.
            return queryList(tableName,
                null,
                null,
                null,
                null,
                "",
                null,
                rowReader,
                tag,
                "$$$ 状態保存の取得に失敗しました")
        }

        fun findByKey(key: String): TableConditionStatus? {
            if (key.isEmpty()) {
                return null
            }
            var table: TableConditionStatus? = null
            try {
                // The plain id is bound as an argument, and an empty key returns null above.
                table = queryFirst(tableName,
                    "id = ?",
                    arrayOf(key),
                    null,
                    null,
                    "",
                    rowReader,
                    tag,
                    "$$$ 状態の取得に失敗しました dbKey=$key")
            } catch (e: Exception) {
                AnalyticsLogger.logError(
                    tag,
                    "$$$ 状態の取得に失敗しました dbKey=$key",
                    e)
            }
            return table
        }

        /**
         * A getter, so every access builds a new mapper. The key and createDate come from the
         * columns, not from the JSON.
         */
        private val rowReader: RowMapper<TableConditionStatus>
            get() = object : RowMapper<TableConditionStatus> {
                override fun mapRow(column: CursorRow): TableConditionStatus {
                    val data = CipherHelper.decrypt(column.data)
                    val table = fromJsonString(data)
                    table.conditionCompareItem = column.id
                    table.createDate = column.createDate
                    return table
                }
            }
        private val valuesConverter: ValuesConverter<TableConditionStatus>
            get() = object : ValuesConverter<TableConditionStatus> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toContentValues(element: TableConditionStatus): ContentValues {
                    val values = ContentValues()
                    // The key is stored unhashed, unlike in most other tables here.
                    values.put("id", element.conditionCompareItem)
                    values.put("createdate", element.createDate)
                    values.put("data", CipherHelper.encrypt(toJsonString(element)))
                    values.put("version", "1")
                    return values
                }
            }

        /**
         * Only the estateKind and searchKind codes and the count go into the JSON. A JSON error
         * stores "", which fromJsonString later turns into an empty status.
         */
        private fun toJsonString(table: TableConditionStatus?): String {
            if (table == null) {
                return ""
            }
            var json = ""
            try {
                val jsonObject = JSONObject()
                jsonObject.put("estateKind", table.estateKind?.code ?: "")
                jsonObject.put("searchKind", table.searchType?.code ?: "")
                jsonObject.put("search_count", table.searchCount)
                json = jsonObject.toString()
            } catch (e: JSONException) {
                AnalyticsLogger.logError(
                    tag,
                    e.javaClass.simpleName,
                    e)
            }
            return json
        }

        private fun fromJsonString(json: String?): TableConditionStatus {
            if (json == null) {
                return TableConditionStatus()
            }
            var newData: TableConditionStatus
            try {
                JSONObject(json).also { jsonObject ->
                    newData = TableConditionStatus()
                    newData.estateKind = EstateType.findByCode(jsonObject.optStringOrNull("estateKind"))
                    newData.searchType = SearchKindType.findByCode(jsonObject.optStringOrNull("searchKind"))
                    // A missing count reads as 0.
                    newData.searchCount = jsonObject.optInteger("search_count") ?: 0
                }
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
                newData = TableConditionStatus()
            }
            return newData
        }
    }

    /**
     * Saved search conditions. id holds saveName, id2 and id3 hold areaCode and stationCode, and
     * the four extra columns hold searchKeyword, cityList, areaName and sortKey. The rest of the
     * model is encrypted JSON in data.
     */
    inner class SearchConditionTable {
        private val tag = TAG + "." + SearchConditionTable::class.java.simpleName
        private val tableName = "TableSearchCondition"
        fun deleteAll() {
            // NullWhereBuilder gives no where clause, so every saved condition is deleted.
            deleteRows(tableName,
                null,
                nullWhereBuilder,
                tag)
        }

        fun updateSearchDates(struct: SearchCondition?, updateCondition: Boolean, searchMap: Boolean) {
            // searchMap stamps stationName, saved as searchDate in the JSON, and updateCondition
            // stamps lineName, which becomes updatedate. E.g. (s, true, false) changes only
            // lineName. Only updatedate and data are written, matched by saveName.
            struct ?: return
            if (searchMap) {
                struct.stationName = DateUtils.currentTimeMillisString()
            }
            if (updateCondition) {
                struct.lineName = DateUtils.currentTimeMillisString()
            }
            if (!updateRow(tableName,
                    struct,
                    updateDataConverter)) {
                SearchViewHelper.showToast(
                    context,
                    "条件の更新に失敗しました",
                    0)
            }
        }

        fun updateNotificationDate(struct: SearchCondition?) {
            struct ?: return
            // mapType is the notificationDate in the JSON. Only data is written, so updatedate
            // keeps its value.
            struct.mapType = DateUtils.currentTimeMillisString()
            if (!updateRow(tableName,
                    struct,
                    updateDataByKeyConverter)) {
                SearchViewHelper.showToast(
                    context,
                    "条件の更新に失敗しました",
                    0)
            }
        }

        fun insert(struct: SearchCondition?) {
            struct ?: return
            try {
                // The id is derived again from conditionJson, using "{}" for null, so equal
                // conditions share one row and replaceRow overwrites it. Only
                // NoSuchAlgorithmException is caught here.
                val cond = JSONObject(struct.conditionJson ?: "{}")
                struct.saveName = SearchCondition.toQueryString(cond)
                if (!replaceRow(tableName,
                        null,
                        struct,
                        valuesConverter,
                        tag,
                        "$$$ 条件の追加に失敗しました")) {
                    SearchViewHelper.showToast(
                        context,
                        "条件の追加に失敗しました",
                        0)
                }
            } catch (e: NoSuchAlgorithmException) {
            }
        }

        fun deleteById(id: String?) {
            // The id is written as a quoted literal, with single quotes doubled.
            if (id == null || TextUtils.isEmpty(id)) {
                return
            }
            deleteRows(tableName,
                id,
                idWhereBuilder,
                tag)
        }

        // Re-stores conditions whose saved id differs from toNormalizedJson() under that value.
        fun reassignIds() {
            // Targets are collected first, then all deleted, then all reinserted, so no reinserted
            // row is picked up or deleted by the earlier steps. insert sets saveName again from
            // conditionJson before writing.
            val targets = ArrayList<SearchCondition>()
            for (s in all) {
                val id = s.saveName
                if (id != null && s.areaCode != null && id != s.toNormalizedJson()) {
                    targets.add(s)
                }
            }
            for (s in targets) {
                val id = s.saveName ?: return
                deleteById(id)
            }
            for (s in targets) {
                s.saveName = s.toNormalizedJson()
                insert(s)
            }
        }

        fun findById(unique: String?): SearchCondition? {
            // Null or empty ids give null without running a query.
            unique ?: return null
            if (TextUtils.isEmpty(unique)) {
                return null
            }
            return queryFirst(tableName,
                "id = ?",
                arrayOf(unique),
                null,
                null,
                "updatedate DESC",
                rowReader,
                tag,
                "$$$ お気に入りの取得に失敗しました unique=$unique")
        }

        fun findByCondition(condition: JSONObject): SearchCondition? {
            try {
                // First tries the exact id derived from the condition.
                val struct = queryList(tableName,
                    "id = ?",
                    arrayOf(SearchCondition.toQueryString(condition).toString()),
                    null,
                    null,
                    "updatedate DESC",
                    null,
                    rowReader,
                    tag,
                    "$$$ 条件の取得に失敗しました condition=$condition")
                val helper = ConditionJsonParser
                if (!helper.isNullOrEmptyList(struct)) {
                    return struct[0]
                } else {
                    // Without an id match, every stored condition is parsed and compared with the
                    // target by equality, so a row stored under a different id can still match.
                    // The first match in updatedate order wins.
                    val structs = all
                    val targetCondition = helper.parseConditionsObject(condition)
                    for (s in structs) {
                        val countCondition = s.conditionJson ?: continue
                        if (targetCondition == ConditionJsonParser.parseConditionsJson(countCondition)) {
                            return s
                        }
                    }
                }
            } catch (e: Exception) {
                AnalyticsLogger.logError(
                    tag,
                    "$$$ 条件の取得に失敗しました condition=$condition",
                    e)
            }
            return null
        }

        val all: List<SearchCondition>
            get() {
                // Newest updatedate first.
                val structs = queryList(tableName,
                    null,
                    null,
                    null,
                    null,
                    "updatedate DESC",
                    null,
                    rowReader,
                    tag,
                    "$$$ 条件の取得に失敗しました")

                // only conditions that have a condition json.
                val result = ArrayList<SearchCondition>()
                for (s in structs) {
                    s.conditionJson ?: continue
                    if (s.conditionJson.isNullOrEmpty()) {
                        continue
                    }
                    result.add(s)
                }
                return result
            }

        fun count(): Int {
            // Counts the filtered list, so rows without condition JSON are left out and this can
            // be lower than the table's row count.
            return all.size
        }

        fun countSavableConditions(): Int {
            var savableCount = 0
            for (s in all) {
                try {
                    val conditionJson = s.conditionJson ?: "{}"
                    // A null conditionJson counts as {}. A JSON error is logged, and that
                    // condition is not counted.
                    val conditionObject = JSONObject(conditionJson)
                    val condition = ConditionJsonParser.parseConditionsObject(conditionObject)
                    if (SearchConditionUtil.isConditionSavable(false, false, condition)) {
                        savableCount++
                    }
                } catch (e: JSONException) {
                    AnalyticsLogger.logDebug(tag, "result error:" + e.message)
                }
            }
            return savableCount
        }

        private val rowReader: RowMapper<SearchCondition>
            get() = object : RowMapper<SearchCondition> {
                // Column values replace the JSON ones: saveName comes from the id column even when
                // the JSON conditionId differs, and the extra columns fill the fields named in
                // queryList.
                override fun mapRow(cursor: CursorRow): SearchCondition {
                    val decrypted = CipherHelper.decrypt(cursor.data)
                    val data = parseJson(decrypted)
                    data.saveName = cursor.id
                    data.areaCode = cursor.id2
                    data.stationCode = cursor.id3
                    data.searchKeyword = cursor.dbKey
                    data.cityList = cursor.historyTab
                    data.areaName = cursor.favoriteTab
                    data.sortKey = cursor.count
                    return data
                }
            }
        private val valuesConverter: ValuesConverter<SearchCondition>
            get() = object : ValuesConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toContentValues(element: SearchCondition): ContentValues {
                    val values = ContentValues()
                    // Writes the same fields rowReader reads back, and createdate and updatedate
                    // both take lineName.
                    values.put("id", element.saveName)
                    values.put("id2", element.areaCode)
                    values.put("id3", element.stationCode)
                    values.put("alertid", element.searchKeyword)
                    values.put("retrycount", element.cityList)
                    values.put("conflictmyids", element.areaName)
                    values.put("closed", element.sortKey)
                    values.put("createdate", element.lineName)
                    values.put("updatedate", element.lineName)
                    values.put("data", CipherHelper.encrypt(toJson(element)))
                    values.put("version", "1")
                    return values
                }
            }
        private val updateDataConverter: UpdateConverter<SearchCondition>
            get() = object : UpdateConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toValues(struct: SearchCondition): ContentValues {
                    val values = ContentValues()
                    // updatedate follows lineName, which updateSearchDates may have just stamped.
                    values.put("updatedate", struct.lineName)
                    values.put("data", CipherHelper.encrypt(toJson(struct)))
                    return values
                }

                override fun whereClause(element: SearchCondition): String {
                    return "id=?"
                }

                override fun whereArgs(element: SearchCondition): Array<String>? {
                    return arrayOf(element.saveName.toString())
                }
            }
        private val updateDataByKeyConverter: UpdateConverter<SearchCondition>
            get() = object : UpdateConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toValues(struct: SearchCondition): ContentValues {
                    val values = ContentValues()
                    // Writes data only, so updatedate and the extra columns keep their values.
                    values.put("data", CipherHelper.encrypt(toJson(struct)))
                    return values
                }

                override fun whereClause(element: SearchCondition): String {
                    return "id = ?"
                }

                override fun whereArgs(element: SearchCondition): Array<String>? {
                    return arrayOf(element.saveName.toString())
                }
            }

        /**
         * Only these six fields go into data; areaCode, stationCode and the fields kept in columns
         * are not part of the JSON. Null fields become "".
         */
        fun toJson(table: SearchCondition?): String {
            if (table == null) {
                return ""
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("conditionId", (table.saveName ?: ""))
                jsonObject.put("condition", (table.conditionJson ?: ""))
                jsonObject.put("createDate", (table.lineName ?: ""))
                jsonObject.put("searchDate", (table.stationName ?: ""))
                jsonObject.put("notificationDate", (table.mapType ?: ""))
                jsonObject.put("searchKind", (table.prefecture ?: ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(
                    tag,
                    e.javaClass.simpleName,
                    e)
            }
            return jsonObject.toString()
        }

        /**
         * Sets the notification and search dates of all search conditions.
         */
        fun updateAllDates(date: String) {
            // Writes data only, so updatedate stays, while each row gets the same date string as
            // both its notification date and its search date.
            val updateDataSearchDateConverter: UpdateConverter<SearchCondition> = object : UpdateConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toValues(struct: SearchCondition): ContentValues {
                    val values = ContentValues()
                    values.put("data", CipherHelper.encrypt(toJson(struct)))
                    return values
                }

                override fun whereClause(element: SearchCondition): String {
                    return "id = ?"
                }

                override fun whereArgs(element: SearchCondition): Array<String>? {
                    return arrayOf(element.saveName.toString())
                }
            }
            val structs = all
            for (s in structs) {
                s.mapType = date
                s.stationName = date
                // Each row is a separate update, and failures are not reported.
                updateRow(tableName, s, updateDataSearchDateConverter)
            }
        }

        fun applyBatch(toUpdate: List<SearchCondition>?, toDelete: List<SearchCondition>?) {
            // Deletes run first, then updates, all inside one transaction when a database is set.
            val db = database
            if (db != null) {
                db.beginTransaction()
            }
            try {
                var allSucceeded = true
                toDelete?.forEach { del ->
                    if (!deleteRows(tableName,
                        del.saveName,
                        idWhereBuilder,
                        tag)) {
                        allSucceeded = false
                    }
                }
                toUpdate?.forEach { cond ->
                    if (!updateRow(tableName,
                        cond,
                        updateIdConverter)) {
                        allSucceeded = false
                    }
                }
                // The transaction is marked successful only when every delete and update
                // succeeded; otherwise endTransaction in the finally block rolls every change back.
                val successDb = database
                if (successDb != null && allSucceeded) {
                    successDb.setTransactionSuccessful()
                }
            } finally {
                val endDb = database
                if (endDb != null) {
                    endDb.endTransaction()
                }
            }
        }

        /**
         * Moves a row to a new id: the where clause matches the current saveName, and id becomes
         * toNormalizedJson. The JSON in data still carries the current saveName as its
         * conditionId.
         */
        private val updateIdConverter: UpdateConverter<SearchCondition>
            get() = object : UpdateConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toValues(struct: SearchCondition): ContentValues {
                    val values = ContentValues()
                    // store a re-encrypted data
                    val dataJson = toJson(struct)
                    val encrypted = CipherHelper.encrypt(dataJson)
                    values.put("id", struct.toNormalizedJson())
                    values.put("data", encrypted)
                    return values
                }

                override fun whereClause(element: SearchCondition): String {
                    return "id = ?"
                }

                override fun whereArgs(element: SearchCondition): Array<String>? {
                    return arrayOf(element.saveName.toString())
                }
            }

        private fun parseJson(json: String?): SearchCondition {
            // Missing keys leave the SearchCondition defaults, and a JSON error returns the fields
            // set before it.
            val data = SearchCondition()
            (json ?: return data).also { nullJson ->
                try {
                    JSONObject(nullJson).also { jsonObject ->
                        if (jsonObject.has("conditionId")) {
                            data.saveName = jsonObject.getString("conditionId")
                        }
                        if (jsonObject.has("condition")) {
                            data.conditionJson = jsonObject.getString("condition")
                        }
                        if (jsonObject.has("createDate")) {
                            data.lineName = jsonObject.getString("createDate")
                        }
                        if (jsonObject.has("searchDate")) {
                            data.stationName = jsonObject.getString("searchDate")
                        }
                        if (jsonObject.has("notificationDate")) {
                            data.mapType = jsonObject.getString("notificationDate")
                        }
                        if (jsonObject.has("searchKind")) {
                            data.prefecture = jsonObject.getString("searchKind")
                        }
                    }
                } catch (e: JSONException) {
                    AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
                }
            }
            return data
        }
    }

    /**
     * Recently viewed properties. id, id2 and id3 are SHA-256 hashes of crossId, estateId and
     * estateId2, and the item itself is encrypted JSON.
     */
    inner class DetailHistoryStore {
        private val tableName = "TableDetailHistory"
        private val logTag = TAG + "." + DetailHistoryStore::class.java.simpleName
        private val historyMapper: RowMapper<String?> = object : RowMapper<String?> {
            // Returns the stored id, which is already hashed, so deleteOldest can delete by it
            // without hashing again.
            override fun mapRow(row: CursorRow): String? {
                return row.id
            }
        }
        private val rowMapper: RowMapper<ApiItem> = object : RowMapper<ApiItem> {
            override fun mapRow(row: CursorRow): ApiItem {
                // Decryption errors propagate to queryList, which drops the row and deletes it.
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }
        private val valuesConverter: ValuesConverter<ApiItem> = object : ValuesConverter<ApiItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: ApiItem): ContentValues {
                val cv = ContentValues()
                cv.put("id", CipherHelper.hashSha256(data.crossId))
                // The hashed estate ids let existsByIds search without decrypting rows.
                cv.put("id2", CipherHelper.hashSha256(data.estateId))
                cv.put("id3", CipherHelper.hashSha256(data.estateId2))
                cv.put("createdate", data.createDate)
                cv.put("updatedate", data.createDate)
                cv.put("data", CipherHelper.encrypt(toJson(data)))
                cv.put("version", "1")
                return cv
            }
        }
        private val updateConverter: UpdateConverter<ApiItem> = object : UpdateConverter<ApiItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: ApiItem): ContentValues {
                val cv = ContentValues()
                cv.put("data", CipherHelper.encrypt(toJson(data)))
                return cv
            }

            override fun whereClause(data: ApiItem): String? {
                // Matches by the hashed crossId written inline; only data changes.
                return "id = '" + CipherHelper.hashSha256(data.crossId) + "'"
            }

            override fun whereArgs(data: ApiItem): Array<String>? {
                return null
            }
        }

        private val defaultViewTime = "1"

        /**
         * Builds an inline list of hashed ids, e.g. ids a and b give id2 IN('<hash of a>','<hash
         * of b>'), and checks id2 for any match. Any exception gives false.
         */
        private fun existsByIds(sIds: List<String?>): Boolean {
            var result: Boolean
            try {
                val ids = mutableListOf<String>()
                for (id in sIds) {
                    val s = "'" + CipherHelper.hashSha256(id) + "'"
                    ids.add(s)
                }
                val selection = "id2 IN(" + TextUtils.join(",", ids) + ")"
                result = hasRows(tableName, selection, null)
            } catch (e: Exception) {
                AnalyticsLogger.logDebug(logTag, "result:data not find")
                result = false
            }
            return result
        }

        private fun toJson(table: ApiItem?): String {
            if (table == null) {
                return ""
            }

            val jo = JSONObject()
            try {
                jo.put("crossId", (table.crossId ?: ""))
                jo.put("estateId", (table.estateId ?: ""))
                jo.put("estateId2", (table.estateId2 ?: ""))
                jo.put("estateKind", (table.estateKind ?: ""))
                jo.put("estateName", (table.estateName ?: ""))
                jo.put("closed", (table.closed ?: ""))
                jo.put("createDate", (table.createDate ?: ""))
                jo.put("accessDate", (table.accessDate ?: ""))
                jo.put("conditionString", (table.conditionString ?: ""))
                jo.put("condition", (table.condition ?: ""))
                jo.put(
                    "view_time", (table.viewTime.toString() ?: defaultViewTime)
                )
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }

            return jo.toString()
        }

        private fun fromJson(json: String?): ApiItem {
            val table = ApiItem()
            if (json == null) {
                return table
            }

            try {
                val jo = JSONObject(json)
                if (jo.has("crossId")) {
                    table.crossId = jo.getString("crossId")
                }
                if (jo.has("estateId")) {
                    table.estateId = jo.getString("estateId")
                }
                if (jo.has("estateId2")) {
                    table.estateId2 = jo.getString("estateId2")
                }
                if (jo.has("estateKind")) {
                    table.estateKind = jo.getString("estateKind")
                }
                if (jo.has("estateName")) {
                    table.estateName = jo.getString("estateName")
                }
                if (jo.has("closed")) {
                    table.closed = jo.getString("closed")
                }
                if (jo.has("createDate")) {
                    table.createDate = jo.getString("createDate")
                }
                if (jo.has("accessDate")) {
                    table.accessDate = jo.getString("accessDate")
                }
                if (jo.has("conditionString")) {
                    table.conditionString = jo.getString("conditionString")
                }
                if (jo.has("condition")) {
                    table.condition = jo.getString("condition")
                }
                table.viewTime = jo.optInteger("view_time")
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }

            return table
        }

        fun markClosed(crossId: String?, closedCode: String) {
            // A missing item makes add receive null, which it ignores. An existing item is
            // rewritten whole with the new closed code.
            val item = findByCrossId(crossId)
            if (item != null) {
                item.closed = closedCode
            }
            add(item)
        }

        fun deleteById(crossId: String?) {
            // Deletes by hashing crossId, and an empty id is ignored.
            if (TextUtils.isEmpty(crossId))
                return
            if (!deleteRows(tableName, crossId, escapedIdWhereBuilder, logTag)) {
                SearchViewHelper.showToast(context, "最近見た物件の削除に失敗しました", 0)
            }
        }

        fun deleteAll() {
            deleteRows(tableName, null, nullWhereBuilder, logTag)
        }

        fun deleteOldest() {
            // Oldest updatedate first, so the first row is the one to drop. Its id is already
            // hashed and is used as a literal.
            val orderBy = "updatedate ASC"
            val condition = queryFirst(tableName, null, null, null, null, orderBy, historyMapper, logTag, "$$$ 最近見た物件の取得に失敗しました")
            if (!TextUtils.isEmpty(condition)) {
                deleteRows(tableName, condition, idWhereBuilder, logTag)
            }
        }

        fun findByCrossId(crossId: String?): ApiItem? {
            if (TextUtils.isEmpty(crossId))
                return null

            var result: ApiItem? = null
            try {
                // Newest updatedate first; the crossId is hashed and written inline.
                val selection = "id = '" + CipherHelper.hashSha256(crossId) + "'"
                val orderBy = "updatedate DESC"
                result = queryFirst(tableName, selection, null, null, null, orderBy, rowMapper, logTag, "$$$ 最近見た物件の取得に失敗しました crossId=$crossId")
            } catch (e: Exception) {
                AnalyticsLogger.logError(logTag, "$$$ 検索履歴の取得に失敗しました crossId=$crossId", e)
            }
            return result
        }

        fun findAll(): List<ApiItem> {
            val orderBy = "updatedate DESC"
            return queryList(tableName, null, null, null, null, orderBy, null, rowMapper, logTag, "$$$ 最近見た物件の取得に失敗しました")
        }

        fun findByKind(kind: String): List<ApiItem> {
            val orderBy = "updatedate DESC"
            val tables = queryList(tableName, null, null, null, null, orderBy, null, rowMapper, logTag, "$$$ 最近見た物件の取得に失敗しました kind=$kind")
            val found = mutableListOf<ApiItem>()

            for (table in tables) {
                if ((table.estateKind == kind)) {
                    found.add(table)
                }
            }

            return found
        }

        fun findLimited(limit: String): List<ApiItem> {
            val orderBy = "updatedate DESC"
            // limit is passed as a string; e.g. "20" returns the 20 newest rows.
            return queryList(tableName, null, null, null, null, orderBy, limit, rowMapper, logTag, "$$$ 最近見た物件の取得に失敗しました")
        }

        fun getViewCount(crossId: String?): Int {
            val table = findByCrossId(crossId)
            // 0 when no row exists, 1 when the row has no view_time, and otherwise the stored
            // value.
            return if (table != null) table.viewTime ?: 1 else 0
        }

        fun existsByCrossId(crossId: String?): Boolean {
            var result: Boolean
            try {
                val selection = "id = '" + CipherHelper.hashSha256(crossId) + "'"
                // Counts rows with the hashed crossId, and any exception gives false.
                result = hasRows(tableName, selection, null)
            } catch (e: Exception) {
                AnalyticsLogger.logError(logTag, "$$$ 最近見た物件の取得に失敗しました crossId=$crossId", e)
                result = false
            }
            return result
        }

        /**
         * [findByCrossId] または [existsByIds] で該当があれば true を返す
         */
        fun hasEntry(propertyId: String?, adids: List<String>): Boolean {
            return findByCrossId(propertyId) != null || existsByIds(adids)
        }

        fun add(table: ApiItem?) {
            if (table == null)
                return
            // replace rewrites a row with the same hashed crossId, so adding an existing item
            // overwrites it.
            val isSuccess = replaceRow(tableName, null, table, valuesConverter, logTag, "$$$ 最近見た物件の追加に失敗しました crossId=" + table.crossId)
            if (!isSuccess) {
                SearchViewHelper.showToast(context, "最近見た物件の追加に失敗しました", 0)
            }
        }

        fun updateDetail(table: ApiItem?) {
            if (table == null)
                return

            // Only data changes; the dates stay as stored.
            val isSuccess = updateRow(tableName, table, updateConverter)
            if (!isSuccess) {
                SearchViewHelper.showToast(context, "詳細閲覧履歴の更新に失敗しました", 0)
            }
        }

        fun setViewTime(crossId: String?, viewTime: Int) {
            // Rewrites the whole row through add, which ignores a missing item.
            val table = findByCrossId(crossId)
            if (table != null) {
                table.viewTime = viewTime
            }
            add(table)
        }

        fun count(): Int {
            return countRows(tableName)
        }
    }

    /**
     * Per-property counters in plain columns, keyed by cross_id and estate_kind. Reads use direct
     * cursors instead of queryList, which expects the JSON table layout.
     */
    inner class EstateExtendInfoStore {
        private val TAG = DatabaseManager.TAG + "." + EstateExtendInfoStore::class.java.simpleName
        private val tableName = "table_estate_extend_info"
        /**
         * Bound as crossId, then estateKind; getCompositeKeys must return them in that order.
         */
        private val keySelection = "cross_id = ? and estate_kind = ?"
        private val orderBy = "estate_kind, cross_id, create_date_time desc"
        private val columns = arrayOf("cross_id", "estate_kind", "star_count", "view_count", "not_show_again_flg", "extra_text", "create_date_time", "update_date_time")
        /**
         * Accepts null and then writes nulls to every column; replaceRow uses it for new rows.
         */
        private val defaultValues: ValuesConverter<TableEstateExtendInfo?> = object : ValuesConverter<TableEstateExtendInfo?> {
            override fun toContentValues(data: TableEstateExtendInfo?): ContentValues {
                val values = ContentValues()
                values.put("cross_id", data?.crossId)
                values.put("estate_kind", data?.estateKind)
                values.put("star_count", data?.starCount)
                values.put("view_count", data?.viewCount)
                values.put("not_show_again_flg", data?.notShowAgainFlg)
                values.put("extra_text", data?.extraText)
                values.put("create_date_time", data?.createDateTime)
                values.put("update_date_time", data?.updateDateTime)
                return values
            }
        }
        private val starCountUpdater: UpdateConverter<TableEstateExtendInfo> = object : UpdateConverter<TableEstateExtendInfo> {
            override fun toValues(data: TableEstateExtendInfo): ContentValues {
                val values = ContentValues()
                values.put("star_count", data.starCount)
                values.put("update_date_time", data.updateDateTime)
                return values
            }

            override fun whereClause(data: TableEstateExtendInfo): String? {
                return keySelection
            }

            override fun whereArgs(data: TableEstateExtendInfo): Array<String>? {
                return data.getCompositeKeys()
            }
        }
        private val viewCountUpdater: UpdateConverter<TableEstateExtendInfo> = object : UpdateConverter<TableEstateExtendInfo> {
            override fun toValues(data: TableEstateExtendInfo): ContentValues {
                val values = ContentValues()
                values.put("view_count", data.viewCount)
                values.put("update_date_time", data.updateDateTime)
                return values
            }

            override fun whereClause(data: TableEstateExtendInfo): String? {
                return keySelection
            }

            override fun whereArgs(data: TableEstateExtendInfo): Array<String>? {
                return data.getCompositeKeys()
            }
        }

        private fun insert(extendInfo: TableEstateExtendInfo, check: Boolean) {
            if (check) {
                // With check, an incomplete key or an existing row stops the insert. Every caller
                // that passes false has already found no row.
                if (!extendInfo.isKeyComplete() || exists(extendInfo.crossId, extendInfo.estateKind)) {
                    return
                }
            }

            // Both timestamps get the same current time, in milliseconds.
            extendInfo.createDateTime = System.currentTimeMillis()
            extendInfo.updateDateTime = extendInfo.createDateTime
            // replace would overwrite a row with the same key pair, resetting its counts.
            replaceRow(tableName, null, extendInfo, defaultValues, TAG, "$$$ 物件追加情報の追加に失敗しました $extendInfo")
        }

        private fun readRow(cursor: Cursor): TableEstateExtendInfo {
            val crossId = cursor.getString(cursor.getColumnIndex("cross_id"))
            val estateKind = cursor.getString(cursor.getColumnIndex("estate_kind"))
            val starCount = cursor.getInt(cursor.getColumnIndex("star_count"))
            // view_count is read as a Long and star_count as an Int, matching the
            // TableEstateExtendInfo constructor.
            val viewCount = cursor.getLong(cursor.getColumnIndex("view_count"))
            val notShowAgainFlg = cursor.getInt(cursor.getColumnIndex("not_show_again_flg"))
            val extraText = cursor.getString(cursor.getColumnIndex("extra_text"))
            val createDateTime = cursor.getLong(cursor.getColumnIndex("create_date_time"))
            val updateDateTime = cursor.getLong(cursor.getColumnIndex("update_date_time"))
            return TableEstateExtendInfo(
                crossId, estateKind, starCount, viewCount, notShowAgainFlg, extraText, createDateTime, updateDateTime
            )
        }

        fun addIfMissing(crossId: String?, estateKind: String?) {
            // Blank keys and existing rows are skipped, so repeated calls create only one row.
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty() || exists(crossId, estateKind)) {
                return
            }

            insert(TableEstateExtendInfo(crossId, estateKind), false)
        }

        fun exists(crossId: String?, estateKind: String?): Boolean {
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty()) {
                return false
            }

            // Keys are bound in keySelection order: crossId, then estateKind.
            return hasRows(tableName, keySelection, arrayOf(crossId, estateKind))
        }

        fun findOrCreate(crossId: String?, estateKind: String?, shouldCreate: Boolean): TableEstateExtendInfo {
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty()) {
                // Blank keys give an empty TableEstateExtendInfo; the increment and update methods stop
                // on such results through isValid.
                return TableEstateExtendInfo()
            }

            // Reads database directly, without isDatabaseUnavailable, so before the database is
            // opened the query is skipped and the create path runs.
            database
                ?.query(tableName, columns, keySelection, arrayOf(crossId, estateKind), null, null, orderBy)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // The key pair is the primary key, so at most one row matches.
                        return readRow(cursor)
                    }
                }

            if (!shouldCreate) {
                return TableEstateExtendInfo()
            }

            // The returned object is the one just inserted, with its create and update times set.
            val extendInfo = TableEstateExtendInfo(crossId, estateKind)
            insert(extendInfo, false)
            return extendInfo
        }

        fun getStarCount(crossId: String?, estateKind: String?, shouldCreate: Boolean): Int {
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty()) {
                return 0
            }
            database
                ?.query(tableName, columns, keySelection, arrayOf(crossId, estateKind), null, null, orderBy)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // An existing row returns its star count directly; a missing row returns 0
                        // and is created when shouldCreate is true.
                        return cursor.getInt(cursor.getColumnIndex("star_count"))
                    }
                }
            if (shouldCreate) {
                insert(TableEstateExtendInfo(crossId, estateKind), false)
            }
            return 0
        }

        fun getViewCount(crossId: String?, estateKind: String?, shouldCreate: Boolean): Long {
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty()) {
                return 0
            }
            database
                ?.query(tableName, columns, keySelection, arrayOf(crossId, estateKind), null, null, orderBy)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(cursor.getColumnIndex("view_count"))
                    }
                }
            if (shouldCreate) {
                insert(TableEstateExtendInfo(crossId, estateKind), false)
            }
            return 0
        }

        fun incrementViewCount(crossId: String?, estateKind: String?, shouldCreate: Boolean) {
            val extendInfo = findOrCreate(crossId, estateKind, shouldCreate)
            if (!extendInfo.isKeyComplete()) {
                return
            }

            // A saturating increment: a count at Long.MAX_VALUE stays there instead of wrapping.
            extendInfo.viewCount = if (extendInfo.viewCount < Long.MAX_VALUE) extendInfo.viewCount + 1 else extendInfo.viewCount
            extendInfo.updateDateTime = System.currentTimeMillis()
            // Writes view_count and update_date_time for the key pair, and a failure shows a short
            // toast.
            val isSuccess = updateRow(tableName, extendInfo, viewCountUpdater)
            if (!isSuccess) {
                SearchViewHelper.showToast(context, "お気に入り閲覧回数の更新に失敗しました", 0)
            }
        }

        fun updateStarCount(crossId: String?, estateKind: String?, starCount: Int, shouldCreate: Boolean) {
            val extendInfo = findOrCreate(crossId, estateKind, shouldCreate)
            if (!extendInfo.isKeyComplete()) {
                return
            }

            extendInfo.starCount = starCount
            extendInfo.updateDateTime = System.currentTimeMillis()
            // Unlike incrementViewCount, this does not report a failure.
            updateRow(tableName, extendInfo, starCountUpdater)
        }
    }

    /**
     * Favorites. id, id2 and id3 are hashes of crossId, bid and displayName, id4 and id5 hold myId
     * and myYHash unchanged, and data holds the encrypted JSON.
     */
    inner class FavoriteTable {
        private val logTag = DatabaseManager.TAG + "." + FavoriteTable::class.java.simpleName
        private val tableName = "TableFavorite"

        private val rowMapper = object : RowMapper<Favorite> {
            override fun mapRow(row: CursorRow): Favorite {
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }

        private val valuesConverter = object : ValuesConverter<Favorite> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: Favorite): ContentValues {
                val values = ContentValues().apply {
                    val helper = CipherHelper
                    put("id", helper.hashSha256(data.crossId))
                    put("id2", helper.hashSha256(data.bid))
                    put("id3", helper.hashSha256(data.displayName))
                    put("id4", data.myId)
                    put("id5", data.myYHash)
                    put("createdate", data.registeredDate)
                    put("updatedate", data.registeredDate)
                    put("data", helper.encrypt(toJson(data)))
                    put("version", "1")
                }
                return values
            }
        }

        private val updateWriter = object : UpdateConverter<Favorite> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: Favorite): ContentValues {
                return ContentValues().apply {
                    put("data", CipherHelper.encrypt(toJson(data)))
                }
            }

            override fun whereClause(data: Favorite): String {
                return "id = '" + CipherHelper.hashSha256(data.crossId) + "'"
            }

            override fun whereArgs(data: Favorite): Array<String>? {
                return null
            }
        }

        private fun toJson(obj: Favorite?): String {
            if (obj == null) return ""
            val json = JSONObject()
            try {
                json.put("crossId", (obj.crossId ?: ""))
                // JSON keys differ from the field names: bid is estateId, displayName is
                // estateId2, kind is estateKind, toggleState is aggregationCode, and so on.
                // fromJson reads the same keys, so both sides must change together.
                json.put("estateId", (obj.bid ?: ""))
                json.put("estateId2", (obj.displayName ?: ""))
                json.put("myId", (obj.myId ?: ""))
                json.put("myYHash", (obj.myYHash ?: ""))
                json.put("estateKind", (obj.kind ?: ""))
                json.put("estateName", (obj.name ?: ""))
                json.put("closed", (obj.closingStatus ?: ""))
                json.put("createDate", (obj.registeredDate ?: ""))
                json.put("aggregationCode", (obj.toggleState ?: ""))
                json.put("structureId", (obj.structureId ?: ""))
                json.put("conditionString", (obj.searchKeywords ?: ""))
                json.put("condition", (obj.searchConditions ?: ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return json.toString()
        }

        private fun fromJson(json: String?): Favorite {
            val obj = Favorite()
            if (json == null) return obj
            try {
                val data = JSONObject(json)
                if (data.has("crossId")) obj.crossId = data.getString("crossId")
                if (data.has("estateId")) obj.bid = data.getString("estateId")
                if (data.has("estateId2")) obj.displayName = data.getString("estateId2")
                if (data.has("myId")) obj.myId = data.getString("myId")
                if (data.has("myYHash")) obj.myYHash = data.getString("myYHash")
                if (data.has("estateKind")) obj.kind = data.getString("estateKind")
                if (data.has("estateName")) obj.name = data.getString("estateName")
                if (data.has("closed")) obj.closingStatus = data.getString("closed")
                if (data.has("createDate")) obj.registeredDate = data.getString("createDate")
                if (data.has("aggregationCode")) obj.toggleState = data.getString("aggregationCode")
                if (data.has("structureId")) obj.structureId = data.getString("structureId")
                if (data.has("conditionString")) obj.searchKeywords = data.getString("conditionString")
                if (data.has("condition")) obj.searchConditions = data.getString("condition")
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return obj
        }

        fun removeByCrossId(crossId: String?) {
            if (TextUtils.isEmpty(crossId)) return
            // Deleted by hashed crossId, and a failure shows a short toast.
            val result = deleteRows(this.tableName, crossId, escapedIdWhereBuilder, this.logTag)
            if (!result) {
                val msg = "お気に入りの削除に失敗しました"
                SearchViewHelper.showToast(context, msg, 0)
            }
        }

        fun containsCrossId(crossId: String?): Boolean {
            // Hashes crossId and binds it; a null or empty hash gives false.
            val hashedId = CipherHelper.hashSha256(crossId)
            if (hashedId == null || hashedId.isEmpty()) return false
            return hasRows(this.tableName, "id = ?",
                    arrayOf(hashedId))
        }

        fun findByCrossId(crossId: String?): Favorite? {
            if (TextUtils.isEmpty(crossId)) return null
            try {
                return queryFirst(this.tableName,
                        "id = '" + CipherHelper.hashSha256(crossId) + "'",
                        null,
                        null,
                        null,
                        "updatedate DESC",
                        this.rowMapper,
                        this.logTag,
                        "$$$ お気に入りの取得に失敗しました crossId=" + crossId)
            } catch (e: Exception) {
                AnalyticsLogger.logError(
                        this.logTag, "$$$ お気に入りの取得に失敗しました crossId=" + crossId, e)
            }
            return null
        }

        fun findByBid(bid: String?): Favorite? {
            if (bid == null || bid.isEmpty()) return null
            try {
                // The hashed bid narrows the query, then the decrypted bid is compared so only
                // exact matches are returned. The first match in updatedate order wins.
                val list = queryList(this.tableName,
                        "id2='" + CipherHelper.hashSha256(bid) + "'",
                        null,
                        null,
                        null,
                        "updatedate DESC",
                        null,
                        this.rowMapper,
                        this.logTag,
                        "$$$ お気に入りの取得に失敗しました bid=" + bid)
                for (fav in list) {
                    if ((fav.bid == bid)) {
                        return fav // 見つかったら即返す
                    }
                }
            } catch (e: NoSuchAlgorithmException) {
                AnalyticsLogger.logError(
                        this.logTag, "$$$ お気に入りの取得に失敗しました bid=" + bid, e)
            }
            return null
        }

        val all: List<Favorite>
            get() {
                // Favorites with a null or empty kind are left out of this list.
                val list = queryList(this.tableName,
                        null,
                        null,
                        null,
                        null,
                        "updatedate DESC",
                        null,
                        this.rowMapper,
                        this.logTag,
                        "$$$ お気に入りの取得に失敗しました")
                val dest = ArrayList<Favorite>()
                for (fav in list) {
                    if (!fav.kind.isNullOrEmpty()) {
                        dest.add(fav)
                    }
                }
                return dest
            }

        fun findByEstateKinds(kinds: List<String>?): List<Favorite> {
            // Null or empty kinds give an empty list. Otherwise every row is decrypted and
            // filtered by kind in memory.
            if (kinds == null || kinds.isEmpty()) return ArrayList()
            val list = queryList(this.tableName,
                    null,
                    null,
                    null,
                    null,
                    "updatedate DESC",
                    null,
                    this.rowMapper,
                    this.logTag,
                    "$$$ お気に入りの取得に失敗しました")
            val dest = ArrayList<Favorite>()
            for (fav in list) {
                if (kinds.contains(fav.kind)) {
                    dest.add(fav)
                }
            }
            return dest
        }

        fun containsBid(bid: String): Boolean {
            try {
                // Uses the same narrowing and exact comparison as findByBid, but answers only
                // whether a match exists.
                val list = queryList(this.tableName,
                        "id2='" + CipherHelper.hashSha256(bid) + "'",
                        null,
                        null,
                        null,
                        "updatedate DESC",
                        null,
                        this.rowMapper,
                        this.logTag,
                        "$$$ お気に入りの取得に失敗しました bid=" + bid)
                for (fav in list) {
                    if ((fav.bid == bid)) {
                        return true
                    }
                }
            } catch (e: NoSuchAlgorithmException) {
                AnalyticsLogger.logError(
                        this.logTag, "$$$ お気に入りの取得に失敗しました bid=" + bid, e)
            }

            return false
        }

        fun isFull(): Boolean {
            var count = 0
                        val list = queryList(this.tableName,
                    null,
                    null,
                    null,
                    null,
                    "updatedate DESC",
                    null,
                    this.rowMapper,
                    this.logTag,
                    "$$$ お気に入りの取得に失敗しました")
            for (fav in list) {
                // Only a null estateKind is skipped here, while all also drops "", so this count
                // can be larger than all.size before being compared with AppConfig.maxFavorites.
                if (fav.kind != null) {
                    count++
                }
            }
            // Full once the count reaches the limit; e.g. with a limit of 50, 50 rows with a
            // non-null kind return true.
            return count >= AppConfig.maxFavorites
        }

        fun add(obj: Favorite?) {
            if (obj == null) return

            // This overwrites the caller's myYHash before the row is written. It is blank while a
            // login refresh is pending, otherwise it is taken from the application's userId.
            if (LoginManager.getInstance().isRefreshPending()) {
                obj.myYHash = ""
            } else {
                val app = context.applicationContext as IntentManager
                obj.myYHash = app.userId
            }

            // replaceRow overwrites a favorite with the same hashed crossId.
            val result = replaceRow(this.tableName, null, obj, this.valuesConverter, this.logTag,
                    "$$$ お気に入りの追加に失敗しました crossId=" + obj.crossId)
            if (!result) {
                val msg = "お気に入りの追加に失敗しました"
                SearchViewHelper.showToast(context, msg, 0)
            }
        }

        fun update(obj: Favorite?) {
            if (obj == null) return
            // Only data changes, and a failure is not reported.
            updateRow(this.tableName, obj, this.updateWriter)
        }

        fun count(): Int {
            return countRows(this.tableName)
        }
    }

    /**
     * Notices: id is the hashed informationId and data is the encrypted JSON, while id2 and id3
     * stay empty.
     */
    inner class InformationTable {
        private val logTag = DatabaseManager.TAG + "." + InformationTable::class.java.simpleName
        private val tableName = "TableInformation"

        private val rowMapper = object : RowMapper<FavoriteRequest> {
            override fun mapRow(row: CursorRow): FavoriteRequest {
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }

        private val displayMapper = object : RowMapper<String?> {
            override fun mapRow(row: CursorRow): String? {
                // Returns the informationId of each row; allDisplayFroms below uses this mapper,
                // so that list holds information ids.
                return fromJson(CipherHelper.decrypt(row.data)).informationId
            }
        }

        private val valuesConverter = object : ValuesConverter<FavoriteRequest> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: FavoriteRequest): ContentValues {
                val values = ContentValues().apply {
                    val helper = CipherHelper
                    put("id", helper.hashSha256(data.informationId))
                    put("id2", "")
                    put("id3", "")
                    put("createdate", data.createDate)
                    put("updatedate", data.createDate)
                    put("data", helper.encrypt(toJson(data)))
                    put("version", "1")
                }
                return values
            }
        }

        private fun toJson(obj: FavoriteRequest?): String {
            if (obj == null) return ""
            val json = JSONObject()
            try {
                // The key is spelled infomationId, and fromJson reads the same spelling. Changing
                // only one side would lose the id of stored rows.
                json.put("infomationId", (obj.informationId ?: ""))
                json.put("createDate", (obj.createDate ?: ""))
                json.put("displayFrom", (obj.displayFrom ?: ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return json.toString()
        }

        private fun fromJson(json: String?): FavoriteRequest {
            val obj = FavoriteRequest()
            if (json == null) return obj
            try {
                val data = JSONObject(json)
                if (data.has("infomationId")) obj.informationId = data.getString("infomationId")
                if (data.has("createDate")) obj.createDate = data.getString("createDate")
                if (data.has("displayFrom")) obj.displayFrom = data.getString("displayFrom")
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return obj
        }

        fun removeByInformationId(informationId: String) {
            if (TextUtils.isEmpty(informationId)) return
            // Deleted by hashed informationId, and a failure shows a short toast.
            val result = deleteRows(this.tableName, informationId, escapedIdWhereBuilder, this.logTag)
            if (!result) {
                val msg = "お知らせの削除に失敗しました"
                SearchViewHelper.showToast(context, msg, 0)
            }
        }

        val all: List<FavoriteRequest>
            get() = queryList(this.tableName, null, null, null,
                    null, "updatedate DESC", null, this.rowMapper, this.logTag,
                    "$$$ お知らせの取得に失敗しました")

        val allDisplayFroms: List<String>
            get() = queryList(this.tableName, null, null, null,
                    null, "updatedate DESC", null, this.displayMapper, this.logTag,
                    "$$$ お知らせの取得に失敗しました")

        fun add(obj: FavoriteRequest?) {
            if (obj == null) return
            // replaceRow overwrites a notice with the same hashed informationId.
            val result = replaceRow(this.tableName, null, obj, this.valuesConverter, this.logTag,
                    "$$$ お知らせの追加に失敗しました informationId=" + obj.informationId)
            if (!result) {
                val msg = "お知らせの追加に失敗しました"
                SearchViewHelper.showToast(context, msg, 0)
            }
        }
    }

    /**
     * Inquiry history, kept to the newest 100 rows and read and written with direct cursors; only
     * the value column is encrypted.
     */
    inner class RequestHistoryTable {

        private val tableName = "TableRequestHistory"

        private val writer = object : ValuesConverter<InquiryHistoryItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: InquiryHistoryItem): ContentValues {
                val values = ContentValues()
                // id is not written, so SQLite assigns the next integer primary key.
                values.put("bid", data.bid)
                values.put("date", data.date)
                values.put("value", CipherHelper.encrypt(data.value))
                return values
            }
        }

        private val tag = DatabaseManager.TAG + "." + RequestHistoryTable::class.java.simpleName

        // Ids of the rows past the newest 100; null while the table holds no more than 100 rows
        private fun getOverflowIds(): List<String>? {
            // E.g. with 103 rows, ordered newest date first and ties by higher id, the ids at
            // positions 100 to 102 are returned. 100 rows or fewer give null.
            val count = count()
            val limit = 100L
            var cursor: Cursor? = null
            if (count <= limit) {
                return null
            }
            val db = database
            if (db != null) {
                // Reads the id column as strings, for use as bound arguments.
                cursor = db.query(tableName, arrayOf("id"), null, null, null, null, "date desc, id desc")
            }
            if (cursor == null) {
                return emptyList()
            }
            val list = ArrayList<String>()
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex("id")))
                } while (cursor.moveToNext())
            }
            closeCursor(cursor)
            // subList is a view of the collected list, used only by the caller's loop and delete.
            return list.subList(100, list.size)
        }

        fun add(input: InquiryHistoryItem) {
            try {
                // The row is added first, so it is counted among the newest 100 before trimming.
                replaceRow(tableName, null, input, writer, tag, "$$$ お問い合わせ履歴の追加に失敗しました")
                // Drops the entries beyond the newest 100
                val ids = getOverflowIds()
                if (!ids.isNullOrEmpty()) {
                    for (id in ids!!) {
                        // Each dropped row's JSON holds three file names in street, state and
                        // region, and those files are removed before the rows themselves.
                        val item = get(id)
                        val inquiry = InquiryHistoryMapper.parseItemJson(item.value ?: "")
                        FileUtils.deleteFile(inquiry.street, context)
                        FileUtils.deleteFile(inquiry.state, context)
                        FileUtils.deleteFile(inquiry.region, context)
                    }
                    delete(ids)
                }
            } catch (e: Exception) {
                // Any failure while adding or trimming is logged and not rethrown.
                AnalyticsLogger.logError(tag, "decode error", e)
            }
        }

        fun isNotInHistory(inquiryId: String): Boolean {
            // Decrypts and parses every row; true when no row's accessToken equals inquiryId.
            for (item in getAll()) {
                val inquiry = InquiryHistoryMapper.parseItemJson(item.value ?: "")
                if ((inquiryId == inquiry.accessToken)) {
                    return false
                }
            }
            return true
        }

        fun hasHistory(item: PropertyItem?): Boolean {
            if (item == null) {
                return false
            }
            for (history in getAll()) {
                // A history matches when its bid equals any of the item's three ids.
                if ((item.primaryId == history.bid)
                        || (item.secondaryId == history.bid)
                        || (item.alternateId == history.bid)) {
                    return true
                }
            }
            return false
        }

        fun delete(list: List<String>?) {
            // Builds one ? per id; e.g. three ids give id in (?, ?, ?). Null or empty input
            // deletes nothing.
            if (list != null && !list.isEmpty()) {
                val builder = StringBuilder()
                for (id in list) {
                    if (builder.length > 0) {
                        builder.append(", ")
                    }
                    builder.append("?")
                }
                database?.delete(tableName, "id in (" + builder + ")", list.toTypedArray())
            }
        }

        fun get(key: String): InquiryHistoryItem {
            val item = InquiryHistoryItem()
            // Returns an empty item when no database is set or no row matches. A decode failure
            // leaves the fields unset, because they are assigned only after every read.
            val cursor = database?.query(tableName, arrayOf("id", "date", "bid", "value"), "id = ?", arrayOf(key), null, null, "date desc")
                    ?: return InquiryHistoryItem()
            if (cursor.moveToFirst()) {
                try {
                    val id = cursor.getLong(cursor.getColumnIndex("id"))
                    val bid = cursor.getString(cursor.getColumnIndex("bid"))
                    val date = cursor.getLong(cursor.getColumnIndex("date"))
                    val value = CipherHelper.decrypt(cursor.getString(cursor.getColumnIndex("value")))
                    item.id = id
                    item.bid = bid
                    item.date = date
                    item.value = value
                } catch (e: Exception) {
                    AnalyticsLogger.logError(tag, "decode error", e)
                }
            }
            closeCursor(cursor)
            return item
        }

        fun getAll(): List<InquiryHistoryItem> {
            // Newest date first. A row that fails to decrypt is logged and skipped, not deleted.
            val cursor = database?.query(tableName, arrayOf("id", "date", "bid", "value"), null, null, null, null, "date desc")
                    ?: return emptyList()
            val list = ArrayList<InquiryHistoryItem>()
            if (cursor.moveToFirst()) {
                do {
                    try {
                        val id = cursor.getLong(cursor.getColumnIndex("id"))
                        val bid = cursor.getString(cursor.getColumnIndex("bid"))
                        val date = cursor.getLong(cursor.getColumnIndex("date"))
                        val value = CipherHelper.decrypt(cursor.getString(cursor.getColumnIndex("value")))
                        val item = InquiryHistoryItem()
                        item.id = id
                        item.bid = bid
                        item.date = date
                        item.value = value
                        list.add(item)
                    } catch (e: Exception) {
                        AnalyticsLogger.logError(tag, "decode error", e)
                    }
                } while (cursor.moveToNext())
            }
            closeCursor(cursor)
            return list
        }

        private fun closeCursor(cursor: Cursor?) {
            if (cursor == null) {
                return
            }
            cursor.close()
        }

        fun clear() {
            database?.delete(tableName, null, null)
        }

        fun count(): Long {
            // Counts every row; add uses it to decide whether trimming is needed.
            return DatabaseUtils.queryNumEntries(database, tableName)
        }
    }

    /**
     * Search history: id holds keyword as given, and createdate and updatedate hold pageNumber.
     */
    inner class SearchHistoryTable {

        private val tableName = "TableSearchHistory"

        private val rowReader = object : RowMapper<SearchConditionValueObject> {
            override fun mapRow(row: CursorRow): SearchConditionValueObject {
                val data = CipherHelper.decrypt(row.data)
                return parseSearch(data)
            }
        }

        private val stringReader = object : RowMapper<String?> {
            override fun mapRow(row: CursorRow): String? {
                return parseSearch(CipherHelper.decrypt(row.data)).keyword
            }
        }

        private val writer = object : ValuesConverter<SearchConditionValueObject> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: SearchConditionValueObject): ContentValues {
                val values = ContentValues()

                // keyword is stored unhashed, so delete and update bind it directly.
                values.put("id", data.keyword)
                values.put("id2", "")
                values.put("id3", "")
                values.put("createdate", data.pageNumber)
                values.put("updatedate", data.pageNumber)
                values.put("data", CipherHelper.encrypt(toJson(data)))
                values.put("version", "1")

                return values
            }
        }

        private val updater = object : UpdateConverter<SearchConditionValueObject> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: SearchConditionValueObject): ContentValues {
                val values = ContentValues()

                // updatedate follows pageNumber, which update stamps when updateTime is true.
                values.put("updatedate", data.pageNumber)
                values.put("data", CipherHelper.encrypt(toJson(data)))

                return values
            }
            override fun whereClause(data: SearchConditionValueObject): String? {
                return "id = ?"
            }
            override fun whereArgs(data: SearchConditionValueObject): Array<String>? {
                return arrayOf(data.keyword.toString())
            }
        }

        private val tag = DatabaseManager.TAG + "." + SearchHistoryTable::class.java.simpleName

        fun count(): Int {
            return countRows(tableName)
        }

        fun getAll(): List<SearchConditionValueObject> {
            val message = "$$$ 検索履歴の取得に失敗しました"
            // Newest updatedate first; getLatest and getOldest take the first row of each order.
            return queryList(tableName, null, null, null, null, "updatedate DESC", null, rowReader, tag, message)
        }

        fun getLatest(): SearchConditionValueObject? {
            val message = "$$$ 検索履歴の取得に失敗しました"
            return queryFirst(tableName, null, null, null, null, "updatedate DESC", rowReader, tag, message)
        }

        fun getOldest(): SearchConditionValueObject? {
            val message = "$$$ 検索履歴の取得に失敗しました"
            return queryFirst(tableName, null, null, null, null, "updatedate ASC", rowReader, tag, message)
        }

        fun clear() {
            // No where clause, so every history row is deleted.
            deleteRows(tableName, null, nullWhereBuilder, tag)
        }

        /** Deletes the history row of one search (rows are keyed by the search keyword). */
        fun delete(keyword: String?) {
            if (keyword.isNullOrBlank()) return
            // Binds keyword directly, unlike removeSearch, which writes it inline.
            deleteRows(tableName, keyword, object : RowSelector<String> {
                override fun toWhereClause(data: String?): String? = "id = ?"
                override fun toArgs(data: String?): Array<String>? = arrayOf(data.toString())
            }, tag)
        }

        fun toJson(table: SearchConditionValueObject?): String {
            if (table == null) {
                return ""
            }
            val jsonObject = JSONObject()
            try {
                // Field-to-key mapping: keyword to searchId, pageNumber to createDate, areaCode to
                // searchKind, and sortOrder to count. parseSearch reads the same keys.
                jsonObject.put("searchId", (table.keyword ?: ""))
                jsonObject.put("condition", (table.conditionJson ?: ""))
                jsonObject.put("createDate", (table.pageNumber ?: ""))
                jsonObject.put("searchKind", (table.areaCode ?: ""))
                jsonObject.put("count", (table.sortOrder ?: ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return jsonObject.toString()
        }

        private fun parseSearch(jsonString: String?): SearchConditionValueObject {
            // Missing keys leave the defaults, and a JSON error returns the fields set before it.
            val conditionVO = SearchConditionValueObject()
            if (jsonString == null) {
                return conditionVO
            }
            try {
                val jsonObject = JSONObject(jsonString)
                if (jsonObject.has("searchId")) {
                    conditionVO.keyword = jsonObject.getString("searchId")
                }
                if (jsonObject.has("condition")) {
                    conditionVO.conditionJson = jsonObject.getString("condition")
                }
                if (jsonObject.has("createDate")) {
                    conditionVO.pageNumber = jsonObject.getString("createDate")
                }
                if (jsonObject.has("searchKind")) {
                    conditionVO.areaCode = jsonObject.getString("searchKind")
                }
                if (jsonObject.has("count")) {
                    conditionVO.sortOrder = jsonObject.getString("count")
                }
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return conditionVO
        }

        fun updateAllDates(date: String) {
            // Writes data only, so updatedate keeps its value while the JSON createDate takes
            // date.
            val rowUpdater = object : UpdateConverter<SearchConditionValueObject> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toValues(data: SearchConditionValueObject): ContentValues {
                    val values = ContentValues()
                    values.put("data", CipherHelper.encrypt(toJson(data)))
                    return values
                }

                override fun whereClause(data: SearchConditionValueObject): String? {
                    return "id = ?"
                }

            override fun whereArgs(data: SearchConditionValueObject): Array<String>? {
                return arrayOf(data.keyword.toString())
            }

            }

            val searchList = getAll()
            for (value in searchList) {
                value.pageNumber = date
                updateRow(tableName, value, rowUpdater)
            }
        }

        fun findMatching(jsonStr: String): SearchConditionValueObject? {
            // Blank input returns null. Otherwise both sides are reduced with
            // SearchCondition.toQueryString, and the first equal row in updatedate order is
            // returned.
            val list = getAll()

            if (jsonStr.isBlank()) {
                return null
            }

            try {
                val cond = SearchCondition.toQueryString(JSONObject(jsonStr)) ?: return null

                for (targetObj in list) {
                    val targetCond = SearchCondition.toQueryString(
                            targetObj.conditionJson?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                    )
                    if (cond == targetCond) {
                        return targetObj
                    }
                }

            } catch (e: JSONException) {
                // malformed JSON counts as no match
            }


            return null
        }

        fun removeSearch(searchId: String?) {
            if (TextUtils.isEmpty(searchId)) {
                return
            }
            // Written as a quoted literal, with single quotes doubled.
            deleteRows(tableName, searchId, idWhereBuilder, tag)
        }

        fun add(value: SearchConditionValueObject?) {
            if (value == null) {
                return
            }
            val message = "$$$ 検索履歴の追加に失敗しました searchId=" + value.keyword
            // replaceRow overwrites a history with the same keyword.
            if (!replaceRow(tableName, null, value, writer, tag, message)) {
                SearchViewHelper.showToast(this@DatabaseManager.context, "検索履歴の追加に失敗しました", 0)
            }
        }

        fun update(value: SearchConditionValueObject?, updateTime: Boolean) {
            if (value == null) {
                return
            }
            if (updateTime) {
                // A fresh timestamp becomes pageNumber and, through the updater, updatedate.
                value.pageNumber = DateUtils.currentTimeMillisString()
            }

            if (!updateRow(tableName, value, updater)) {
                SearchViewHelper.showToast(this@DatabaseManager.context, "検索履歴の更新に失敗しました", 0)
            }
        }
    }

    /**
     * Per-key state: id is the hashed dbKey, and data is encrypted JSON holding the tab values and
     * createDate.
     */
    @Suppress("unused")
    inner class StatusTable {

        private val tableName = "TableStatus"

        private val rowReader = object : RowMapper<StatusItem> {
            override fun mapRow(row: CursorRow): StatusItem {
                val data = CipherHelper.decrypt(row.data)
                return deserialize(data)
            }
        }

        private val writer = object : ValuesConverter<StatusItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: StatusItem): ContentValues {
                val values = ContentValues()
                values.put("id", CipherHelper.hashSha256(data.dbKey))
                values.put("id2", "")
                values.put("id3", "")
                values.put("createdate", data.createDate)
                values.put("updatedate", data.createDate)
                values.put("data", CipherHelper.encrypt(serialize(data)))
                values.put("version", "1")

                return values
            }
        }

        private val tag = DatabaseManager.TAG + "." + StatusTable::class.java.simpleName

        fun getAll(): List<StatusItem> {
            val message = "$$$ 状態保存の取得に失敗しました"
            // SQLite column names ignore case, so createDate DESC sorts by the createdate column.
            return queryList(tableName, null, null, null, null, "createDate DESC", null, rowReader, tag, message)
        }

        private fun serialize(value: StatusItem?): String {
            if (value == null) {
                return ""
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("dbKey", (value.dbKey ?: ""))
                jsonObject.put("historyTab", (value.historyTab ?: ""))
                jsonObject.put("favoriteTab", (value.favoriteTab ?: ""))
                jsonObject.put("createDate", (value.createDate ?: ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return jsonObject.toString()
        }

        private fun deserialize(jsonString: String?): StatusItem {
            val status = StatusItem()
            if (jsonString == null) {
                return status
            }
            try {
                val jsonObject = JSONObject(jsonString)
                if (jsonObject.has("dbKey")) {
                    status.dbKey = jsonObject.getString("dbKey")
                }
                if (jsonObject.has("historyTab")) {
                    status.historyTab = jsonObject.getString("historyTab")
                }
                if (jsonObject.has("favoriteTab")) {
                    status.favoriteTab = jsonObject.getString("favoriteTab")
                }
                if (jsonObject.has("createDate")) {
                    status.createDate = jsonObject.getString("createDate")
                }
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return status
        }
    }

    /**
     * databaseを閉じる
     */
    fun close() {
        // Same effect as closeDatabase; the reference stays set afterwards.
        if (database != null) {
            database!!.close()
        }
    }

}
