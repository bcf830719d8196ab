package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import app.search.AppConditionEntry
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import util.DialogUtil
import util.StringUtils
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import org.json.JSONException
import org.json.JSONObject

class DatabaseManager {

    private var dbHelper: DatabaseHelper
    private var database: SQLiteDatabase? = null
    private var context: Context
    private val estateTable: EscapedIdWhereBuilder
    private val historyStore: IdInWhereBuilder
    private val appConditionStore: IdWhereBuilder
    private val alertTable: NullWhereBuilder

    internal interface ValuesConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(data: E): ContentValues
    }

    internal interface RowMapper<E> {
        fun mapRow(row: CursorRow): E
    }

    private interface UpdateConverter<E> {
        fun whereArgs(data: E): Array<String>?

        fun whereClause(data: E): String

        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data: E): ContentValues
    }

    inner class AppConditionTable {

        private val tag = TAG + "." + AppConditionTable::class.java.simpleName
        private val tableName = "TableAppCondition"

        // Each row keeps the entry as encrypted JSON in its "data" column.
        private val rowReader = object : RowMapper<AppConditionEntry> {
            override fun mapRow(row: CursorRow): AppConditionEntry {
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }
        private val rowWriter = object : ValuesConverter<AppConditionEntry> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: AppConditionEntry): ContentValues {
                val values = ContentValues()
                val cipher = CipherHelper
                // The id column holds the SHA-256 hash of the key, never the key itself. Every
                // lookup, update and delete by key has to hash the key the same way, or it will
                // match no row.
                values.put("id", cipher.hashSha256(data.key))
                values.put("id2", "")
                values.put("id3", "")
                values.put("createdate", data.createDate)
                // updatedate starts out equal to createDate, so "updatedate DESC" orders rows by
                // when they were first written.
                values.put("updatedate", data.createDate)
                // Everything but the id and the dates is encrypted inside "data", so SQL cannot
                // filter on key or value fields.
                values.put("data", cipher.encrypt(toJson(data)))
                values.put("version", "1")
                return values
            }
        }
        private val updateMapper = object : UpdateConverter<AppConditionEntry> {
            override fun whereClause(data: AppConditionEntry): String {
                // This must build the id exactly as rowWriter does, so an update reaches the row
                // that insert wrote.
                return "id = '" + CipherHelper.hashSha256(data.key) + "'"
            }

            override fun whereArgs(data: AppConditionEntry): Array<String>? {
                return null
            }

            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toValues(data: AppConditionEntry): ContentValues {
                val values = ContentValues()
                // Only "data" is rewritten. The dates stay as first written, so an update does not
                // move a row in the "updatedate DESC" order.
                values.put("data", CipherHelper.encrypt(toJson(data)))
                return values
            }
        }

        /**
         * A null entry gives an empty string, which is still encrypted and stored. Null fields are
         * written as "", so reading them back yields "" rather than null.
         */
        private fun toJson(entry: AppConditionEntry?): String {
            if (entry == null) {
                return ""
            }
            val `object` = JSONObject()
            try {
                `object`.put("key", StringUtils.orDefault(entry.key, ""))
                `object`.put("value1", StringUtils.orDefault(entry.value1, ""))
                `object`.put("value2", StringUtils.orDefault(entry.value2, ""))
                `object`.put("value3", StringUtils.orDefault(entry.value3, ""))
                `object`.put("value4", StringUtils.orDefault(entry.value4, ""))
                `object`.put("value5", StringUtils.orDefault(entry.value5, ""))
                `object`.put("createDate", StringUtils.orDefault(entry.createDate, ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
            }

            return `object`.toString()
        }

        /**
         * A null input gives a blank entry. On malformed JSON the error is logged and the fields
         * read before the failure are kept. Keys that are absent leave the entry's defaults in
         * place.
         */
        private fun fromJson(json: String?): AppConditionEntry {
            val entry = AppConditionEntry()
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
            if (TextUtils.isEmpty(dbKey)) {
                return
            }
            val deleted = deleteRowsWith(tableName, dbKey, historyStore, tag)
            if (!deleted) {
                DialogUtil.showErrorDialog(context, "アプリケーション状態の削除に失敗しました", 0)
            }
        }

        /**
         * value1 sits inside the encrypted data, so the whole table is read and decrypted, then
         * filtered in memory. Every row whose value1 matches is deleted.
         */
        fun deleteByValue1(value1: String) {
            val data = queryListWith(
                tableName, null, null, null, null,
                "updatedate DESC", null, rowReader, tag,
                "$$$ アプリケーション状態の取得に失敗しました value1=$value1")
            for (entry in data) {
                if (StringUtils.isSameValue(value1, entry.value1)) {
                    deleteRowsWith(tableName, entry.key, estateTable, tag)
                }
            }
        }

        /**
         * Returns null for a null or empty key, when no row matches, or when the query throws. A
         * failure is logged only; no dialog is shown.
         */
        fun getByKey(key: String?): AppConditionEntry? {
            if (TextUtils.isEmpty(key)) {
                return null
            }
            var entry: AppConditionEntry? = null
            try {
                entry = queryFirstWith(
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

        /**
         * SQLite column names are case-insensitive, so "createDate" sorts on the createdate
         * column.
         */
        fun getAll(): List<AppConditionEntry> {
            return queryListWith(
                tableName, null, null, null, null,
                "createDate DESC", null, rowReader, tag,
                "$$$ アプリ状態の取得に失敗しました")
        }

        /**
         * Rows are scanned newest first by updatedate, so the most recent match wins. Returns null
         * when nothing matches.
         */
        fun findByValue1(key: String): AppConditionEntry? {
            val data = queryListWith(
                tableName, null, null, null, null,
                "updatedate DESC", null, rowReader, tag,
                "$$$ アプリケーション状態の取得に失敗しました")
            for (entry in data) {
                if (StringUtils.isSameValue(key, entry.value1)) {
                    return entry
                }
            }
            return null
        }

        val isPushAllEnabled: Boolean
            get() {
                val entry = getByKey("PushConfigurationAll")
                return PushTopicManager.isEnabled(entry)
            }

        val isPushAppointEnabled: Boolean
            get() {
                val entry = getByKey("PushConfigurationAppoint")
                return PushTopicManager.isEnabled(entry)
            }

        /**
         * A null entry is ignored. A failed write is reported to the user through an error dialog.
         */
        fun insert(entry: AppConditionEntry?) {
            if (entry == null) {
                return
            }
            val inserted = replaceRowWith(
                tableName, null, entry, rowWriter, tag,
                "$$$ アプリケーション状態の追加に失敗しました key=" + entry.key)
            if (!inserted) {
                DialogUtil.showErrorDialog(context, "アプリケーション状態の追加に失敗しました", 0)
            }
        }

        /**
         * The row is found by the hashed key. If the write fails, an error dialog is shown.
         */
        fun update(entry: AppConditionEntry?) {
            if (entry == null) {
                return
            }
            val updated = updateRowWith(tableName, entry, updateMapper)
            if (!updated) {
                DialogUtil.showErrorDialog(context, "アプリケーション状態の更新に失敗しました", 0)
            }
        }
    }

    companion object {
        private val TAG = DatabaseManager::class.java.simpleName
        private val DATABASE_NAME: String
        private val DATABASE_VERSION: Int

        val version: Int
            get() = DATABASE_VERSION
    }
}
