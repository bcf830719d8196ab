package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import model.SearchCondition
import org.json.JSONObject
import prefs.AppPreferences
import app.realestate.core.CrashReporter
import ui.StationListItem
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.FileUtils
import app.util2.SearchConditionCodec
import util.StringUtils
import java.util.HashSet
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

/**
 * Wraps a single SQLiteDatabase. The private helpers report failure as an empty list, false or 0
 * instead of throwing.
 */
class DatabaseManager(private var context: Context) {

    companion object {
        private val TAG = DatabaseManager::class.java.simpleName
        private val DATABASE_NAME = "realestate.db"
        val DATABASE_VERSION = 20
    }

    private var dbHelper: DatabaseHelper? = null
    private var database: SQLiteDatabase? = null

    // Selects the row with the given id
    private val idSelector = object : RowSelector<String> {
        override fun buildSelection(d: String): String? = "id = ?"
        override fun buildSelectionArgs(d: String): Array<String>? = arrayOf(d)
    }

    // Selects the rows with the given id2
    private val id2Selector = object : RowSelector<String> {
        override fun buildSelection(d: String): String? = "id2 = ?"
        override fun buildSelectionArgs(d: String): Array<String>? = arrayOf(d)
    }

    // Selects the rows with the given id3
    private val id3Selector = object : RowSelector<String> {
        override fun buildSelection(d: String): String? = "id3 = ?"
        override fun buildSelectionArgs(d: String): Array<String>? = arrayOf(d)
    }

    // Selects every row whose id is in the given set
    private val idSetSelector = object : RowSelector<Set<String>> {
        // One placeholder per element, e.g. a set of 3 ids gives "id IN (?,?,?)". The arguments
        // come from the same set, so their count always matches.
        override fun buildSelection(d: Set<String>): String? = "id IN (" + d.joinToString(",") { "?" } + ")"
        override fun buildSelectionArgs(d: Set<String>): Array<String>? = d.toTypedArray()
    }

    fun openDatabase() {
        // The preference defaults to true, so the Realm files are removed on the first open only.
        // After that the flag is stored as false.
        if (isRealmDbDeleteNeeded()) {
            if (FileUtils.exists("realestate.realm", context)) {
                FileUtils.delete("realestate.realm", context)
                // Log files are removed only when their main file existed.
                FileUtils.deleteIfExists("realestate.realm.log", context)
            }
            if (FileUtils.exists("realestate.realm.new", context)) {
                FileUtils.delete("realestate.realm.new", context)
                FileUtils.deleteIfExists("realestate.realm.new.log", context)
            }
            // The flag is cleared even if neither file existed, so the check is not repeated.
            markRealmDbDeleted()
        }

        dbHelper = DatabaseHelper(context)
        database = dbHelper?.writableDatabase
    }

    fun setContext(context: Context) {
        this.context = context
    }

    /**
     * Keeps any existing helper and database. Opening errors are logged and reported as false,
     * never thrown.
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

    fun setDatabase(database: SQLiteDatabase) {
        this.database = database
    }

    fun closeDatabase() {
        database?.close()
    }

    private fun isRealmDbDeleteNeeded(): Boolean {
        val sharedPref = AppPreferences.getPreferences(context)
        return sharedPref.getBoolean("KEY_IS_NEED_DELETE_REALM_DB", true)
    }

    private fun markRealmDbDeleted() {
        val sharedPref = AppPreferences.getPreferences(context).edit()
        sharedPref.putBoolean("KEY_IS_NEED_DELETE_REALM_DB", false).apply()
    }

    private fun isDatabaseUnavailable(): Boolean {
        // Opens the database lazily. Returns true only if it is still null and cannot be opened.
        return (database == null && !openWritableDatabase())
    }

    private fun countRows(tableName: String): Int {
        if (isDatabaseUnavailable()) {
            return 0
        }

        val result = queryRowCount(tableName)

        // queryNumEntries returns a Long, so larger counts are clamped to Int.MAX_VALUE.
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
        return DatabaseUtils.queryNumEntries(database, tableName)
    }

    private fun <E: Any> queryFirst(tableName: String?, selection: String?, selectionArgs: Array<String>?, groupBy: String?, having: String?, orderBy: String?, rowMapper: RowMapper<E?>?, logTag: String, logMessage: String): E? {
        // Limit "1" makes SQLite stop after the first match.
        val list = queryList(tableName, selection, selectionArgs, groupBy, having, orderBy, "1", rowMapper, logTag, logMessage)
        if (list.isEmpty()) {
            return null
        }

        return list[0]
    }

    private fun <E: Any> replaceRow(tableName: String, nullColumnHack: String?, `object`: E, converter: ValuesConverter<E>?, logTag: String, logMessage: String): Boolean {
        if (isDatabaseUnavailable()) {
            AnalyticsLogger.logDebug(logTag, "SQLiteDatabase instance error")
            return false
        }
        if (converter == null) {
            AnalyticsLogger.logDebug(logTag, "argument error")
            return false
        }
        try {
            val values = converter.toContentValues(`object`)
            // SQLiteDatabase.replace returns -1 on failure, so any row id of 0 or more counts as
            // success.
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
                              rowMapper: RowMapper<E?>?, logTag: String, logMessage: String): MutableList<E> {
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
        if(StringUtils.isEqual(tableName, "TableSearchCondition")) {
            // Only TableSearchCondition has these four extra columns. Asking other tables for them
            // would make the query fail.
            columns = arrayOf("id", "id2", "id3", "createdate", "updatedate", "data", "version", "alertid",
                    "retrycount", "conflictmyids", "closed")
        }

        var cursor: Cursor? = null
        try {
            val failedIds = HashSet<String>()
            try {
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

                            // The extra fields stay unset for every other table.
                            if (StringUtils.isEqual(tableName, "TableSearchCondition")) {
                                cursorRow.alertId = it.getString(it.getColumnIndex("alertid"))
                                cursorRow.retryCount = it.getString(it.getColumnIndex("retrycount"))
                                cursorRow.conflictMyIds = it.getString(it.getColumnIndex("conflictmyids"))
                                cursorRow.closed = it.getString(it.getColumnIndex("closed"))
                            }

                            try {
                                // A null result skips the row without marking it as failed.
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
                    // A row whose mapping threw is deleted by its id, so later reads stop failing
                    // on it. Rows with a null id can't be matched and stay. Nothing is deleted
                    // while CipherHelper.isKeyUnavailable() is true.
                    deleteRows(tableName, failedIds, idSetSelector, logTag)
                }

            } catch (e: Exception) {
                // Query or cursor errors are swallowed, so the caller gets the rows mapped before
                // the failure, possibly none.
                CrashReporter.recordException(e.message)
            }
        } finally {
            // Runs even when the query throws, so the cursor is always closed.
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
            val values = converter.toValues(`object`)
            val whereClause = converter.whereClause(`object`)
            val whereArgs = converter.whereArgs(`object`)

            // Returns true whenever no exception is thrown, even if no row matched.
            database?.update(tableName, values, whereClause, whereArgs)
            return true
        } catch (e: Exception) {
            CrashReporter.recordException(e.message)
        }
        return false
    }

    private fun <E> deleteRows(tableName: String?, `object`: E, converter: RowSelector<E>?, logTag: String): Boolean {
        if (isDatabaseUnavailable()) {
            AnalyticsLogger.logDebug(logTag, "SQLiteDatabase instance error")
            return false
        }
        if (converter == null) {
            AnalyticsLogger.logDebug(logTag, "argument error")
            return false
        }
        try {
            val whereClause = converter.buildSelection(`object`)
            val whereArgs = converter.buildSelectionArgs(`object`)

            // Returns true whenever no exception is thrown, even if no row matched.
            database?.delete(tableName, whereClause, whereArgs)
            return true
        } catch (e: Exception) {
            CrashReporter.recordException(e.message)
        }
        return false
    }

    private fun hasRows(tableName: String, whereClause: String, whereArgs: Array<String>): Boolean {
        if (isDatabaseUnavailable()) {
            return false
        }
        // True when at least one row matches whereClause.
        return DatabaseUtils.queryNumEntries(database, tableName, whereClause, whereArgs) > 0
    }

    private fun closeCursor(cursor: Cursor?) {
        cursor?.close()
    }

    /**
     * toValues may throw cipher exceptions; updateRow catches them and returns false.
     */
    private interface UpdateConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(d: E): ContentValues
        fun whereClause(d: E): String?
        fun whereArgs(d: E): Array<String>?
    }

    /**
     * toContentValues may throw cipher exceptions; replaceRow catches them and returns false.
     */
    private interface ValuesConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(d: E): ContentValues
    }

    /**
     * Returning null skips the row. Throwing makes queryList delete the row.
     */
    private interface RowMapper<E> {
        fun mapRow(row: CursorRow): E
    }

    /**
     * The selection's "?" placeholders must match the argument array in count and order.
     */
    private interface RowSelector<E> {
        fun buildSelection(d: E): String?
        fun buildSelectionArgs(d: E): Array<String>?
    }

    /**
     * Each getter builds a new store instance on every call.
     */
    fun getListingStore(): ListingStore {
        return ListingStore()
    }

    fun getMapPinStore(): MapPinStore {
        return MapPinStore()
    }

    fun getSearchHistoryStore(): SearchHistoryStore {
        return SearchHistoryStore()
    }

    fun getViewedPropertyStore(): ViewedPropertyStore {
        return ViewedPropertyStore()
    }

    fun getCityStore(): CityStore {
        return CityStore()
    }

    fun getSearchConditionStore(): SearchConditionStore {
        return SearchConditionStore()
    }

    fun getFavoriteStore(): FavoriteStore {
        return FavoriteStore()
    }

    fun getRecentListingStore(): RecentListingStore {
        return RecentListingStore()
    }

    fun getSavedSearchStore(): SavedSearchStore {
        return SavedSearchStore()
    }

    fun getProjectStore(): ProjectStore {
        return ProjectStore()
    }

    // Narrows the saved conditions and histories of the prefecture down to the given cities
    // and stores each of them again under the id of its new condition.
    fun saveSearchItems(simpleCustomListItemList: List<StationListItem>, prefectureName: String) {
        for (searchCondition in getSearchConditionStore().findAll()) {
            var id: String? = null
            try {
                // Null data becomes "", JSONObject("") throws, and the row is kept because id is
                // still null.
                val data = searchCondition.data ?: ""
                val localInfo = SearchConditionCodec.fromJson(JSONObject(data))
                
                // Only conditions for this prefecture with a non-empty city list are rewritten;
                // all others are left untouched.
                if (StringUtils.isEqual(localInfo.prefecture.name, prefectureName) && !SearchConditionCodec.isEmptyList(localInfo.cities)) {
                    // Keeps only the cities whose name equals some item title. The list may end up
                    // empty; it is still stored.
                    val cities = localInfo.cities!!.filter { simpleCustomListItemList.any { simpleCustomListItem -> StringUtils.isEqual(it.name, simpleCustomListItem.title) } }
                    localInfo.cities = cities

                    val serverCondition = SearchConditionCodec.toJson(localInfo, false)
                    val values = ContentValues()

                    id = searchCondition.id
                    values.put("id", searchCondition.id)
                    values.put("id2", "")
                    values.put("id3", "")
                    values.put("createdate", searchCondition.createDate)
                    values.put("updatedate", searchCondition.createDate)

                    values.put("data", CipherHelper.encrypt(getSearchConditionStore().serialize(searchCondition)))

                    val jsonString = SearchCondition.converter.toJsonString(serverCondition)

                    values.put("id", jsonString)
                    searchCondition.id = jsonString
                    searchCondition.data = serverCondition.toString()

                    values.put("data", CipherHelper.encrypt(getSearchConditionStore().serialize(searchCondition)))

                    // A rewritten row always starts again at version "1".
                    values.put("version", "1")
                    // The id changes to one derived from the narrowed condition. replace() alone
                    // would leave the old row behind, so the old id is deleted first.
                    database?.delete("TableSearchCondition", "id = ?", arrayOf(id.toString()))
                    database?.replace("TableSearchCondition", null, values)
                }
            } catch (ignored: Exception) {
                // id is set only after the stored data has parsed, so a row that fails to parse is
                // left as it is. A row that fails after that point is deleted under its old id and
                // not stored again.
                id?.let {
                    database?.delete("TableSearchCondition", "id = ?", arrayOf(it))
                }
            }
        }

        // Same narrowing as above, applied to the search history.
        for (searchCondition in getSearchHistoryStore().findAll()) {
            var id: String? = null
            try {
                val data = searchCondition.data ?: ""
                val localInfo = SearchConditionCodec.fromJson(JSONObject(data))
                
                if (StringUtils.isEqual(localInfo.prefecture.name, prefectureName) && !SearchConditionCodec.isEmptyList(localInfo.cities)) {
                    val cities = localInfo.cities!!.filter { simpleCustomListItemList.any { simpleCustomListItem -> StringUtils.isEqual(it.name, simpleCustomListItem.title) } }
                    localInfo.cities = cities

                    val serverCondition = SearchConditionCodec.toJson(localInfo, false)
                    val values = ContentValues()

                    id = searchCondition.id
                    values.put("id", searchCondition.id)
                    values.put("id2", "")
                    values.put("id3", "")
                    values.put("createdate", searchCondition.createDate)
                    values.put("updatedate", searchCondition.createDate)

                    values.put("data", CipherHelper.encrypt(getSearchHistoryStore().serialize(searchCondition)))

                    // History rows are keyed by CipherHelper.hash of the condition JSON, not by
                    // the converter string that saved conditions use.
                    val jsonString = CipherHelper.hash(serverCondition.toString())

                    values.put("id", jsonString)
                    searchCondition.id = jsonString
                    searchCondition.data = serverCondition.toString()

                    values.put("data", CipherHelper.encrypt(getSearchHistoryStore().serialize(searchCondition)))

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
}
