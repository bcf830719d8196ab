package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.search4.AppConfig

/**
 * SQLiteへのデータ情報の保存
 */
class DatabaseManager {
    companion object {
        fun getDbVersion(): Int {
            return DB_VERSION
        }
    }

    private lateinit var context: Context

    /**
     * DBフレームワーク
     */
    private lateinit var dbHelper: DatabaseHelper

    /**
     * DB
     */
    private var database: SQLiteDatabase? = null

    /**
     * DBのAppCondition
     */
    private val appConditionStore: IdWhereBuilder

    /**
     * DBの物件詳細
     */
    private val estateTable: EscapedIdWhereBuilder

    /**
     * DBのアラート
     */
    private val alertTable: NullWhereBuilder

    /**
     * 履歴用DB
     */
    private val historyStore: IdInWhereBuilder

    /**
     * データベースアップデート用インターフェース
     *
     * @param <E> 保存データクラス
     */
    private interface UpdateConverter<E> {
        /**
         * @param item
         * @return WhereClauseデータ
         */
        fun whereClause(item: E): String

        /**
         * @param item
         * @return WhereArgsデータ
         */
        fun whereArgs(item: E): Array<String>

        /**
         * @param item
         * @return ContentValuesデータ
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(item: E): ContentValues
    }

    /**
     * データベースフレームワーク
     */
    private class DatabaseHelper(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
        companion object {
            private val LOG_TAG = tag + "." + DatabaseHelper::class.java.simpleName
        }

        private lateinit var context: Context

        /**
         * TableConditionStatusテーブルを作成します。
         */
        private class ConditionStatusTableCreator {
            private fun create(database: SQLiteDatabase) {
                // "if not exists" lets onCreate and onUpgrade share this statement without failing
                // on an existing table.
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
                    // The create runs on any real upgrade from a version up to the current one.
                    // "if not exists" makes repeating it harmless when the table is already there.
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
            private fun queryDecoded(db: SQLiteDatabase,
                                     tableName: String,
                                     columnNameArray: Array<String>,
                                     orderBy: String,
                                     isColumnDecode: BooleanArray?): List<Map<String, String>> {
                val cursor = db.query(tableName, columnNameArray, null, null, null, null, orderBy)
                val decodedList = ArrayList<Map<String, String>>()
                if (cursor.moveToFirst()) {
                    // This map is reused for every row and cleared at the start of each one, so it
                    // only holds the current row's failures.
                    val exceptionMap = HashMap<String, Exception?>()
                    do {
                        exceptionMap.clear()
                        val recordDataMap: MutableMap<String, String> = HashMap()
                        var hasDecodeError = false
                        for (i in columnNameArray.indices) {
                            val columnName = columnNameArray[i]
                            var columnValue: String? = cursor.getString(cursor.getColumnIndex(columnName))
                            // Only columns whose index has a true flag are decrypted. A shorter or
                            // null flag array leaves the remaining columns as stored.
                            if (isColumnDecode != null && isColumnDecode.size > i && isColumnDecode[i]) {
                                try {
                                    // On failure the raw stored value is kept and still put into
                                    // the map, so the record stays usable for the where clause.
                                    columnValue = CipherHelper.decryptWithSerial(columnValue)
                                } catch (e: Exception) {
                                    // The marker is not a table column and never appears in the
                                    // where columns. rewriteRows reads it to decide between update
                                    // and delete.
                                    recordDataMap["isDecodeError_$tableName"] = "true"
                                    exceptionMap[columnName] = e
                                    AnalyticsLogger.logError(tag, "decode error [tbl:$tableName] [column:$columnName value:$columnValue]", e)
                                    hasDecodeError = true
                                }
                            }
                            // Null becomes an empty string, so every queried column is present in
                            // the map.
                            if (columnValue == null) {
                                columnValue = ""
                            }
                            recordDataMap[columnName] = columnValue
                        }
                        decodedList.add(recordDataMap)

                        // The per-column detail, including values, is logged only in non-release
                        // builds. The error log above runs in every build.
                        if (hasDecodeError && !AppConfig.isRelease) {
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
                // The table exists if sqlite_master has at least one table entry with that name.
                return DatabaseUtils.queryNumEntries(db,
                        "sqlite_master",
                        "type='table' and name='$tableName'",
                        null) > 0
            }

            private fun rewriteRows(db: SQLiteDatabase,
                                    tableName: String,
                                    decodedRecordList: List<Map<String, String>>,
                                    encryptColumnNameArray: Array<String>,
                                    whereArgsColumnNameArray: Array<String>) {
                for (decodedRecord in decodedRecordList) {
                    // Conditions are joined with "and", so a row must match every listed column.
                    var whereClause = StringBuilder()
                    val whereArgs = ArrayList<String>(whereArgsColumnNameArray.size)
                    for (column in whereArgsColumnNameArray) {
                        if (whereClause.isNotEmpty()) {
                            whereClause.append(" and ")
                        }
                        whereClause.append(column)
                        val value = decodedRecord[column]
                        // Because queryDecoded fills every queried column, the "is null" branch is
                        // taken only for a column that was not queried.
                        if (value != null) {
                            whereClause.append(" = ?")
                            whereArgs.add(value)
                        } else {
                            whereClause.append(" is null")
                        }
                    }
                    val whereClauseStr = whereClause.toString()
                    val whereArgsStr = whereArgs.toTypedArray()

                    // Rows that failed to decrypt carry the marker key and are deleted rather than
                    // rewritten, because their plaintext cannot be recovered.
                    var shouldRewriteRecord = !decodedRecord.containsKey("isDecodeError_$tableName")
                    var cv: ContentValues? = null
                    if (shouldRewriteRecord) {
                        cv = ContentValues()
                        // Only the listed columns are re-encrypted. The id used in the where
                        // clause is left unchanged.
                        for (column in encryptColumnNameArray) {
                            val original = decodedRecord[column]
                            try {
                                val encrypted = CipherHelper.encrypt(decodedRecord[column])
                                cv.put(column, encrypted)
                            } catch (e: Exception) {
                                AnalyticsLogger.logError(tag, "encrypt error [tbl:$tableName] [column:$column value:$original]", e)
                                // One failed column drops the whole row to the delete branch, so a
                                // row is never left half re-encrypted.
                                shouldRewriteRecord = false
                                // The remaining columns are skipped because the row is about to be
                                // deleted.
                                break
                            }
                        }
                    }

                    if (shouldRewriteRecord) {
                        // The id column is read without decryption, so the where clause matches
                        // the stored key exactly.
                        db.update(tableName, cv, whereClauseStr, whereArgsStr)
                    } else {
                        db.delete(tableName, whereClauseStr, whereArgsStr)
                    }
                }
            }

            private fun rewriteTables(database: SQLiteDatabase) {
                // Each table is handled only if it exists, so installs that never created a table
                // skip it.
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

                fun onUpgrade3(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
                    // This runs only when an upgrade crosses from 6 or below to 7 or above. For
                    // example, 5→8 runs it, while 7→8 and 4→6 do not.
                    if (oldVersion <= 6 && newVersion >= 7) {
                        AnalyticsLogger.logDebug(tag, "upgrade execute")
                        DataReencryptor().rewriteTables(db)
                    }
                }
            }
        }
    }

    /**
     * databaseを閉じる
     */
    fun close() {
        // close does nothing when the database was never opened.
        if (database != null) {
            database!!.close()
        }
    }

    /**
     * @param <E> 保存データクラス
     */
    interface ValuesConverter<E> {
        /**
         * @param item
         * @return ContentValuesデータ
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(item: E): ContentValues
    }
}
