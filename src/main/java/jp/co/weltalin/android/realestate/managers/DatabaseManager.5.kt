package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import extensions.optInteger
import app.search.ApiItem
import app.search.EstateExtendInfo
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import util.MessageUtils
import util.StringUtils
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import org.json.JSONException
import org.json.JSONObject

class DatabaseManager {
    companion object {
        private val TAG = DatabaseManager::class.java.simpleName

        private val DATABASE_VERSION: Int
        private val DATABASE_NAME: String
    }

    private var openHelper: OpenHelper? = null
    private var database: SQLiteDatabase? = null
    private lateinit var context: Context

    private val idWhereBuilder: IdWhereBuilder
    private val escapedIdWhereBuilder: EscapedIdWhereBuilder
    private val nullWhereBuilder: NullWhereBuilder
    private val idInWhereBuilder: IdInWhereBuilder

    /**
     * The conversion may encrypt values, so it can throw the cipher exceptions declared here.
     */
    private interface ValuesConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(data: E): ContentValues?
    }

    private interface RowMapper<E> {
        fun mapRow(row: CursorRow): E
    }

    /**
     * Describes a partial update: the columns to write, plus a WHERE clause with optional bound
     * arguments (null when the clause is a literal).
     */
    private interface UpdateConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data: E): ContentValues
        fun whereClause(data: E): String?
        fun whereArgs(data: E): Array<String>?
    }

    inner class DetailHistoryStore {
        private val tableName = "TableDetailHistory"
        private val logTag = TAG + "." + DetailHistoryStore::class.java.simpleName
        private val historyMapper: RowMapper<String?> = object : RowMapper<String?> {
            override fun mapRow(row: CursorRow): String? {
                return row.id
            }
        }
        private val rowMapper: RowMapper<ApiItem> = object : RowMapper<ApiItem> {
            override fun mapRow(row: CursorRow): ApiItem {
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }
        private val valuesConverter: ValuesConverter<ApiItem> = object : ValuesConverter<ApiItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: ApiItem): ContentValues? {
                val cv = ContentValues()
                // The id columns hold SHA-256 hashes rather than raw ids, so every lookup must
                // hash its key the same way before comparing against id, id2 or id3.
                cv.put("id", CipherHelper.hashSha256(data.crossId))
                cv.put("id2", CipherHelper.hashSha256(data.estateId))
                cv.put("id3", CipherHelper.hashSha256(data.estateId2))
                cv.put("createdate", data.createDate)
                // updatedate starts equal to the item's createDate; the "updatedate" ordering used
                // by the finders and deleteOldest depends on this value.
                cv.put("updatedate", data.createDate)
                // Only the ids and dates are stored as plain columns; every other field exists
                // only inside this encrypted JSON blob.
                cv.put("data", CipherHelper.encrypt(toJson(data)))
                cv.put("version", "1")
                return cv
            }
        }
        private val updateConverter: UpdateConverter<ApiItem> = object : UpdateConverter<ApiItem> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: ApiItem): ContentValues {
                val cv = ContentValues()
                // Only the encrypted blob is rewritten, so updatedate stays the same and the row
                // keeps its place in the history order.
                cv.put("data", CipherHelper.encrypt(toJson(data)))
                return cv
            }

            override fun whereClause(data: ApiItem): String? {
                // This matches on the hashed crossId, the same value the insert stored in "id".
                // The clause is built as a literal, so whereArgs returns null.
                return "id = '" + CipherHelper.hashSha256(data.crossId) + "'"
            }

            override fun whereArgs(data: ApiItem): Array<String>? {
                return null
            }
        }

        private val defaultViewTime = "1"

        private fun existsByIds(sIds: List<String?>): Boolean {
            var result: Boolean
            try {
                val ids = mutableListOf<String>()
                for (id in sIds) {
                    val s = "'" + CipherHelper.hashSha256(id) + "'"
                    ids.add(s)
                }
                // This checks id2, the hashed estateId, not the crossId column. Any exception,
                // including from hashing, is treated as "not found".
                val selection = "id2 IN(" + TextUtils.join(",", ids) + ")"
                result = hasRows(tableName, selection, null)
            } catch (e: Exception) {
                AnalyticsLogger.logDebug(logTag, "result:data not find")
                result = false
            }
            return result
        }

        private fun toJson(table: ApiItem?): String {
            // A null item is stored as an empty string.
            if (table == null) {
                return ""
            }

            val jo = JSONObject()
            try {
                jo.put("crossId", StringUtils.valueOrDefault(table.crossId, ""))
                jo.put("estateId", StringUtils.valueOrDefault(table.estateId, ""))
                jo.put("estateId2", StringUtils.valueOrDefault(table.estateId2, ""))
                jo.put("estateKind", StringUtils.valueOrDefault(table.estateKind, ""))
                jo.put("estateName", StringUtils.valueOrDefault(table.estateName, ""))
                jo.put("closed", StringUtils.valueOrDefault(table.closed, ""))
                jo.put("createDate", StringUtils.valueOrDefault(table.createDate, ""))
                jo.put("accessDate", StringUtils.valueOrDefault(table.accessDate, ""))
                jo.put("conditionString", StringUtils.valueOrDefault(table.conditionString, ""))
                jo.put("condition", StringUtils.valueOrDefault(table.condition, ""))
                jo.put(
                    "view_time", StringUtils.valueOrDefault(
                        table.viewTime.toString(), defaultViewTime
                    )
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

            // Keys missing from the blob leave the ApiItem defaults in place. Malformed JSON is
            // logged and returns the item filled only up to the failing field, never null.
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
                // Unlike the string fields, view_time is always assigned, so a blob without it
                // gives whatever optInteger yields for a missing key.
                table.viewTime = jo.optInteger("view_time")
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }

            return table
        }

        fun markClosed(crossId: String?, closedCode: String) {
            // add ignores null, so nothing is written when no row matches crossId. Otherwise the
            // row is replaced with the updated closed code.
            val item = findByCrossId(crossId)
            if (item != null) {
                item.closed = closedCode
            }
            add(item)
        }

        fun deleteById(crossId: String?) {
            if (TextUtils.isEmpty(crossId))
                return
            // A failed delete is shown to the user. An empty crossId returns early without
            // touching the table.
            if (!deleteRows(tableName, crossId, escapedIdWhereBuilder, logTag)) {
                MessageUtils.showMessage(context, "最近見た物件の削除に失敗しました", 0)
            }
        }

        fun deleteAll() {
            deleteRows(tableName, null, nullWhereBuilder, logTag)
        }

        fun deleteOldest() {
            val orderBy = "updatedate ASC"
            // historyMapper returns row.id, which is already the stored hash. It is passed to
            // idWhereBuilder as is, and ascending updatedate means the first row is the least
            // recently updated.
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
                // This filters in memory after loading every row, because estateKind is stored
                // only inside the encrypted data and cannot go in a WHERE clause.
                if (StringUtils.isEqual(table.estateKind, kind)) {
                    found.add(table)
                }
            }

            return found
        }

        fun findLimited(limit: String): List<ApiItem> {
            val orderBy = "updatedate DESC"
            // limit is handed to the query as an SQL LIMIT string, so the result is the newest
            // "limit" rows by updatedate.
            return queryList(tableName, null, null, null, null, orderBy, limit, rowMapper, logTag, "$$$ 最近見た物件の取得に失敗しました")
        }

        fun getViewCount(crossId: String?): Int {
            val table = findByCrossId(crossId)
            // Returns 0 when there is no row, and 1 when a row exists but has no stored viewTime.
            return if (table != null) table.viewTime ?: 1 else 0
        }

        fun existsByCrossId(crossId: String?): Boolean {
            var result: Boolean
            try {
                val selection = "id = '" + CipherHelper.hashSha256(crossId) + "'"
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
            // This short-circuits, so existsByIds runs only when no row matches propertyId.
            return findByCrossId(propertyId) != null || existsByIds(adids)
        }

        fun add(table: ApiItem?) {
            if (table == null)
                return
            val isSuccess = replaceRow(tableName, null, table, valuesConverter, logTag, "$$$ 最近見た物件の追加に失敗しました crossId=" + table.crossId)
            if (!isSuccess) {
                MessageUtils.showMessage(context, "最近見た物件の追加に失敗しました", 0)
            }
        }

        fun updateDetail(table: ApiItem?) {
            if (table == null)
                return

            val isSuccess = updateRow(tableName, table, updateConverter)
            if (!isSuccess) {
                MessageUtils.showMessage(context, "詳細閲覧履歴の更新に失敗しました", 0)
            }
        }

        fun setViewTime(crossId: String?, viewTime: Int) {
            // As in markClosed, a missing row means add receives null and no row is created.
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

    inner class EstateExtendInfoStore {
        private val TAG = DatabaseManager.TAG + "." + EstateExtendInfoStore::class.java.simpleName
        private val tableName = "table_estate_extend_info"
        /**
         * Keys are bound as arguments here, unlike the quoted literals used by DetailHistoryStore.
         */
        private val keySelection = "cross_id = ? and estate_kind = ?"
        /**
         * Within one key the newest create_date_time comes first, so the first cursor row is the
         * most recent entry if duplicates exist.
         */
        private val orderBy = "estate_kind, cross_id, create_date_time desc"
        private val columns = arrayOf("cross_id", "estate_kind", "star_count", "view_count", "not_show_again_flg", "extra_text", "create_date_time", "update_date_time")
        private val defaultValues: ValuesConverter<EstateExtendInfo?> = object : ValuesConverter<EstateExtendInfo?> {
            override fun toContentValues(data: EstateExtendInfo?): ContentValues {
                val values = ContentValues()
                values.put("cross_id", data?.crossId)
                values.put("estate_kind", data?.estateKind)
                values.put("star_count", data?.starCount)
                values.put("view_count", data?.viewCount)
                values.put("not_show_again_flg", data?.notShowAgainFlag)
                values.put("extra_text", data?.extraText)
                values.put("create_date_time", data?.createDateTime)
                values.put("update_date_time", data?.updateDateTime)
                return values
            }
        }
        private val starCountUpdater: UpdateConverter<EstateExtendInfo> = object : UpdateConverter<EstateExtendInfo> {
            override fun toValues(data: EstateExtendInfo): ContentValues {
                val values = ContentValues()
                values.put("star_count", data.starCount)
                values.put("update_date_time", data.updateDateTime)
                return values
            }

            override fun whereClause(data: EstateExtendInfo): String? {
                return keySelection
            }

            override fun whereArgs(data: EstateExtendInfo): Array<String>? {
                return data.keyArgs
            }
        }
        private val viewCountUpdater: UpdateConverter<EstateExtendInfo> = object : UpdateConverter<EstateExtendInfo> {
            override fun toValues(data: EstateExtendInfo): ContentValues {
                val values = ContentValues()
                values.put("view_count", data.viewCount)
                values.put("update_date_time", data.updateDateTime)
                return values
            }

            override fun whereClause(data: EstateExtendInfo): String? {
                return keySelection
            }

            override fun whereArgs(data: EstateExtendInfo): Array<String>? {
                return data.keyArgs
            }
        }

        /**
         * With check set, an invalid or already present key is skipped. Callers that pass false
         * must have checked for existence themselves.
         */
        private fun insert(extendInfo: EstateExtendInfo, check: Boolean) {
            if (check) {
                if (!extendInfo.isValid || exists(extendInfo.crossId, extendInfo.estateKind)) {
                    return
                }
            }

            // Both timestamps are set to the same instant, so a new row starts with create and
            // update times equal.
            extendInfo.createDateTime = System.currentTimeMillis()
            extendInfo.updateDateTime = extendInfo.createDateTime
            replaceRow(tableName, null, extendInfo, defaultValues, TAG, "$$$ 物件追加情報の追加に失敗しました $extendInfo")
        }

        private fun readRow(cursor: Cursor): EstateExtendInfo {
            // getColumnIndex returns -1 for a column missing from the cursor, so every column read
            // here must be listed in "columns".
            val crossId = cursor.getString(cursor.getColumnIndex("cross_id"))
            val estateKind = cursor.getString(cursor.getColumnIndex("estate_kind"))
            val starCount = cursor.getInt(cursor.getColumnIndex("star_count"))
            val viewCount = cursor.getLong(cursor.getColumnIndex("view_count"))
            val notShowAgainFlag = cursor.getInt(cursor.getColumnIndex("not_show_again_flg"))
            val extraText = cursor.getString(cursor.getColumnIndex("extra_text"))
            val createDateTime = cursor.getLong(cursor.getColumnIndex("create_date_time"))
            val updateDateTime = cursor.getLong(cursor.getColumnIndex("update_date_time"))
            return EstateExtendInfo(
                crossId, estateKind, starCount, viewCount, notShowAgainFlag, extraText, createDateTime, updateDateTime
            )
        }

        fun addIfMissing(crossId: String?, estateKind: String?) {
            // This checks for an existing row itself, which is why insert is called with check set
            // to false.
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty() || exists(crossId, estateKind)) {
                return
            }

            insert(EstateExtendInfo(crossId, estateKind), false)
        }

        fun exists(crossId: String?, estateKind: String?): Boolean {
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty()) {
                return false
            }

            return hasRows(tableName, keySelection, arrayOf(crossId, estateKind))
        }

        fun findOrCreate(crossId: String?, estateKind: String?, shouldCreate: Boolean): EstateExtendInfo {
            if (crossId.isNullOrEmpty() || estateKind.isNullOrEmpty()) {
                // Blank keys give an empty EstateExtendInfo; the increment and update methods stop
                // on such results through isValid.
                return EstateExtendInfo()
            }

            // If the database is not open, the query is skipped and this falls through as if no
            // row existed.
            database
                ?.query(tableName, columns, keySelection, arrayOf(crossId, estateKind), null, null, orderBy)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        return readRow(cursor)
                    }
                }

            if (!shouldCreate) {
                return EstateExtendInfo()
            }

            // The returned object is the one just inserted, with its timestamps set by insert.
            val extendInfo = EstateExtendInfo(crossId, estateKind)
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
                        return cursor.getInt(cursor.getColumnIndex("star_count"))
                    }
                }
            // When a row is created this still returns 0 instead of the new row's star count.
            if (shouldCreate) {
                insert(EstateExtendInfo(crossId, estateKind), false)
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
            // When a row is created this still returns 0 instead of the new row's view count.
            if (shouldCreate) {
                insert(EstateExtendInfo(crossId, estateKind), false)
            }
            return 0
        }

        fun incrementViewCount(crossId: String?, estateKind: String?, shouldCreate: Boolean) {
            val extendInfo = findOrCreate(crossId, estateKind, shouldCreate)
            if (!extendInfo.isValid) {
                return
            }

            // The count saturates instead of overflowing: a count of Long.MAX_VALUE stays at
            // Long.MAX_VALUE rather than wrapping to a negative value.
            extendInfo.viewCount = if (extendInfo.viewCount < Long.MAX_VALUE) extendInfo.viewCount + 1 else extendInfo.viewCount
            extendInfo.updateDateTime = System.currentTimeMillis()
            val isSuccess = updateRow(tableName, extendInfo, viewCountUpdater)
            if (!isSuccess) {
                MessageUtils.showMessage(context, "お気に入り閲覧回数の更新に失敗しました", 0)
            }
        }

        fun updateStarCount(crossId: String?, estateKind: String?, starCount: Int, shouldCreate: Boolean) {
            val extendInfo = findOrCreate(crossId, estateKind, shouldCreate)
            if (!extendInfo.isValid) {
                return
            }

            extendInfo.starCount = starCount
            extendInfo.updateDateTime = System.currentTimeMillis()
            // Unlike incrementViewCount, a failed update is not reported to the user here.
            updateRow(tableName, extendInfo, starCountUpdater)
        }
    }
}
