package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.text.TextUtils
import app.estate.ui.PropertyItem
import app.search.InquiryHistoryItem
import app.search.SearchCondition
import app.search.SearchConditionValueObject
import app.search.StatusItem
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.CollectionUtils
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.SearchViewHelper
import app.util2.StringUtils
import inquiry.InquiryHistoryMapper
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import jp.co.weltalin.android.realestate.BuildConfig
import org.json.JSONException
import org.json.JSONObject

class DatabaseManager {

    /**
     * Builds the row for an insert. Encryption errors propagate to the caller.
     */
    interface ValuesConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(data: E): ContentValues
    }

    /**
     * Pairs the changed columns with the where clause and arguments that pick the row to update.
     */
    private interface UpdateConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data: E): ContentValues
        fun whereClause(data: E): String?
        fun whereArgs(data: E): Array<String>?
    }

    companion object {

        private val TAG = DatabaseManager::class.java.simpleName

        private val DATABASE_NAME = BuildConfig.DATABASE_NAME
        val DATABASE_VERSION = BuildConfig.DATABASE_VERSION

    }

    private lateinit var context: Context
    private lateinit var dbHelper: DatabaseHelper
    /**
     * Table methods reach the database through this nullable field, so before it is set most calls
     * do nothing or return empty results.
     */
    private var database: SQLiteDatabase? = null

    private val appConditionStore: IdWhereBuilder
    private val alertTable: NullWhereBuilder
    private val historyStore: IdInWhereBuilder
    private val estateTable: EscapedIdWhereBuilder

    interface RowMapper<E> {
        fun mapRow(row: CursorRow): E
    }

    /**
     * Holds one row's columns as strings for a RowMapper.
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

    /**
     * Name and version come from BuildConfig, so raising DATABASE_VERSION triggers
     * SQLiteOpenHelper's upgrade path on existing installs.
     */
    private class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
        companion object {
            private val TAG = DatabaseManager.TAG + "." + DatabaseHelper::class.java.simpleName
        }
    }

    inner class RequestHistoryTable {

        private val tableName = "TableRequestHistory"

        private val writer = object : ValuesConverter<InquiryHistoryItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: InquiryHistoryItem): ContentValues {
                val values = ContentValues()
                values.put("bid", data.bid)
                values.put("date", data.date)
                values.put("value", CipherHelper.encrypt(data.value))
                return values
            }
        }

        private val tag = DatabaseManager.TAG + "." + RequestHistoryTable::class.java.simpleName

        // Ids of the rows past the newest 100; null while the table holds no more than 100 rows
        private fun getOverflowIds(): List<String>? {
            val count = count()
            val limit = 100L
            var cursor: Cursor? = null
            // Null means there is nothing to trim, so the caller skips deletion entirely.
            if (count <= limit) {
                return null
            }
            val db = database
            if (db != null) {
                // The id tie-break keeps the cut stable when several rows share the same date.
                cursor = db.query(tableName, arrayOf("id"), null, null, null, null, "date desc, id desc")
            }
            if (cursor == null) {
                // Without an open database an empty list is returned even though count exceeded
                // the limit.
                return emptyList()
            }
            val list = ArrayList<String>()
            if (cursor.moveToFirst()) {
                do {
                    list.add(cursor.getString(cursor.getColumnIndex("id")))
                } while (cursor.moveToNext())
            }
            closeCursor(cursor)
            // Rows come newest first, so dropping the first 100 leaves only the overflow: with 103
            // rows this returns the ids at positions 100, 101 and 102.
            return list.subList(100, list.size)
        }

        fun add(input: InquiryHistoryItem) {
            try {
                replaceRowWith(tableName, null, input, writer, tag, "$$$ お問い合わせ履歴の追加に失敗しました")
                // Drops the entries beyond the newest 100
                val ids = getOverflowIds()
                if (!CollectionUtils.isEmpty(ids)) {
                    for (id in ids!!) {
                        // Attached files are deleted before their rows, because the paths live
                        // only inside each row's encrypted value.
                        val item = get(id)
                        val inquiry = InquiryHistoryMapper.parse(item.value ?: "")
                        FileUtils.deleteFile(inquiry.firstFilePath, context)
                        FileUtils.deleteFile(inquiry.secondFilePath, context)
                        FileUtils.deleteFile(inquiry.thirdFilePath, context)
                    }
                    delete(ids)
                }
            } catch (e: Exception) {
                AnalyticsLogger.logError(tag, "decode error", e)
            }
        }

        fun isNotInHistory(inquiryId: String): Boolean {
            for (item in getAll()) {
                // Every row is decrypted and parsed on each call, and the first match ends the
                // scan.
                val inquiry = InquiryHistoryMapper.parse(item.value ?: "")
                if (StringUtils.isEqual(inquiryId, inquiry.inquiryId)) {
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
                // A property counts as in history if any of its three ids equals a stored bid.
                if (StringUtils.isEqual(item.primaryId, history.bid)
                        || StringUtils.isEqual(item.secondaryId, history.bid)
                        || StringUtils.isEqual(item.alternateId, history.bid)) {
                    return true
                }
            }
            return false
        }

        fun delete(list: List<String>?) {
            if (list != null && !list.isEmpty()) {
                val builder = StringBuilder()
                for (id in list) {
                    if (builder.length > 0) {
                        builder.append(", ")
                    }
                    // One placeholder per id: three ids give "id in (?, ?, ?)". A null or empty
                    // list deletes nothing.
                    builder.append("?")
                }
                database?.delete(tableName, "id in (" + builder + ")", list.toTypedArray())
            }
        }

        fun get(key: String): InquiryHistoryItem {
            val item = InquiryHistoryItem()
            val cursor = database?.query(tableName, arrayOf("id", "date", "bid", "value"), "id = ?", arrayOf(key), null, null, "date desc")
                    ?: return InquiryHistoryItem()
            if (cursor.moveToFirst()) {
                try {
                    // Fields are assigned only after every read and the decrypt succeed, so a
                    // decode failure returns an empty item rather than a partial one.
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
            return item
        }

        fun getAll(): List<InquiryHistoryItem> {
            val cursor = database?.query(tableName, arrayOf("id", "date", "bid", "value"), null, null, null, null, "date desc")
                    ?: return emptyList()
            val list = ArrayList<InquiryHistoryItem>()
            if (cursor.moveToFirst()) {
                do {
                    // A row that fails to decrypt is logged and skipped, so the rest of the list
                    // still loads.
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
            return DatabaseUtils.queryNumEntries(database, tableName)
        }
    }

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

                // The search keyword becomes the row id, and pageNumber fills both date columns.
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

        /**
         * Only updatedate and data change, so createdate keeps the value from the first insert.
         * Rows match on keyword, and Kotlin turns a null keyword into the string "null".
         */
        private val updater = object : UpdateConverter<SearchConditionValueObject> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: SearchConditionValueObject): ContentValues {
                val values = ContentValues()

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
            return countEntries(tableName)
        }

        fun getAll(): List<SearchConditionValueObject> {
            val message = "$$$ 検索履歴の取得に失敗しました"
            return queryListWith(tableName, null, null, null, null, "updatedate DESC", null, rowReader, tag, message)
        }

        fun getLatest(): SearchConditionValueObject? {
            val message = "$$$ 検索履歴の取得に失敗しました"
            // Ordered by updatedate, so this is the most recently touched search, not the most
            // recently created one.
            return queryFirstWith(tableName, null, null, null, null, "updatedate DESC", rowReader, tag, message)
        }

        fun getOldest(): SearchConditionValueObject? {
            val message = "$$$ 検索履歴の取得に失敗しました"
            return queryFirstWith(tableName, null, null, null, null, "updatedate ASC", rowReader, tag, message)
        }

        fun clear() {
            deleteRowsWith(tableName, null, alertTable, tag)
        }

        fun toJson(table: SearchConditionValueObject?): String {
            if (table == null) {
                // A null object is stored as an empty string, not as "{}".
                return ""
            }
            val jsonObject = JSONObject()
            try {
                // These key names differ from the field names and must stay in step with
                // parseSearch, since stored rows already use them.
                jsonObject.put("searchId", StringUtils.orDefault(table.keyword, ""))
                jsonObject.put("condition", StringUtils.orDefault(table.conditionJson, ""))
                jsonObject.put("createDate", StringUtils.orDefault(table.pageNumber, ""))
                jsonObject.put("searchKind", StringUtils.orDefault(table.areaCode, ""))
                jsonObject.put("count", StringUtils.orDefault(table.sortOrder, ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return jsonObject.toString()
        }

        /**
         * Missing keys leave the object's defaults in place. A parse error returns whatever was
         * read before it.
         */
        private fun parseSearch(jsonString: String?): SearchConditionValueObject {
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
            // Only the data column is rewritten, so the new date lands in the stored JSON's
            // createDate while the updatedate column, and with it the updatedate order, stays as
            // it was.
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
                updateRowWith(tableName, value, rowUpdater)
            }
        }

        fun findMatching(jsonStr: String): SearchConditionValueObject? {
            val list = getAll()

            if (jsonStr.isBlank()) {
                return null
            }

            try {
                // Conditions are compared through their derived query strings, not as raw JSON
                // text. A blank stored condition is passed on as null.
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
            // Null or empty ids return early here. clear() is the path that deletes every row.
            if (TextUtils.isEmpty(searchId)) {
                return
            }
            deleteRowsWith(tableName, searchId, appConditionStore, tag)
        }

        fun add(value: SearchConditionValueObject?) {
            if (value == null) {
                return
            }
            val message = "$$$ 検索履歴の追加に失敗しました searchId=" + value.keyword
            // A failed write is shown to the user as well as logged.
            if (!replaceRowWith(tableName, null, value, writer, tag, message)) {
                SearchViewHelper.showMessage(this@DatabaseManager.context, "検索履歴の追加に失敗しました", 0)
            }
        }

        fun update(value: SearchConditionValueObject?, updateTime: Boolean) {
            if (value == null) {
                return
            }
            if (updateTime) {
                // Stamping the current time here also moves updatedate, which sends this row to
                // the top of getAll and getLatest.
                value.pageNumber = DateUtils.currentTimeMillisString()
            }

            if (!updateRowWith(tableName, value, updater)) {
                SearchViewHelper.showMessage(this@DatabaseManager.context, "検索履歴の更新に失敗しました", 0)
            }
        }
    }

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
                // The id column holds a SHA-256 hash of dbKey, so the same key always yields the
                // same id, while dbKey itself is kept only inside the encrypted data.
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
            // SQLite column names ignore case, so createDate here sorts by the createdate column.
            return queryListWith(tableName, null, null, null, null, "createDate DESC", null, rowReader, tag, message)
        }

        private fun serialize(value: StatusItem?): String {
            if (value == null) {
                return ""
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put("dbKey", StringUtils.orDefault(value.dbKey, ""))
                jsonObject.put("historyTab", StringUtils.orDefault(value.historyTab, ""))
                jsonObject.put("favoriteTab", StringUtils.orDefault(value.favoriteTab, ""))
                jsonObject.put("createDate", StringUtils.orDefault(value.createDate, ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return jsonObject.toString()
        }

        /**
         * Same contract as parseSearch: absent keys keep defaults, and a parse error keeps what
         * was read so far.
         */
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
}
