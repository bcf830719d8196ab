package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.text.TextUtils
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import extensions.getStringValue
import extensions.optInteger
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import org.json.JSONException
import org.json.JSONObject
import app.search.ConditionStatus
import search.SearchCondition
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.DateUtils
import app.util2.SearchConditionCodec
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import util.StringUtils

// This excerpt holds the search-condition and condition-status tables of the database
// manager, with their row converters. Members used here but declared in other parts:
// fun deleteRowsWith(manager: DatabaseManager, tableName: String, data: Any?, converter: RowSelector<Any?>, tag: String): Boolean
// fun getContext(manager: DatabaseManager): Context
// fun getRowConverter(manager: DatabaseManager): NullWhereBuilder
// fun getTableConverter(manager: DatabaseManager): EscapedIdWhereBuilder
// fun getConditionConverter(manager: DatabaseManager): IdWhereBuilder
// fun getLogTag(): String
// fun queryFirstWith(manager: DatabaseManager, tableName: String, where: String?, args: Array<String>?, groupBy: String?, having: String?, orderBy: String?, mapper: RowMapper<*>, tag: String, message: String): Any?
// fun queryListWith(manager: DatabaseManager, tableName: String, where: String?, args: Array<String>?, groupBy: String?, having: String?, orderBy: String?, limit: String?, mapper: RowMapper<*>, tag: String, message: String): List<*>
// fun replaceRowWith(manager: DatabaseManager, tableName: String, key: String?, data: Any?, converter: ValuesConverter<*>, tag: String, message: String): Boolean
// fun updateRowWith(manager: DatabaseManager, tableName: String, data: Any?, converter: UpdateConverter<*>): Boolean
// fun getDatabase(manager: DatabaseManager): SQLiteDatabase?
class DatabaseManager {
    /**
     * Builds the column values for one stored row. The encryption exceptions from CipherHelper may
     * pass through.
     */
    internal interface ValuesConverter<E> {
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(element: E): ContentValues
    }

    /**
     * Turns one cursor row into a domain object; the table classes decrypt the data column here.
     */
    internal interface RowMapper<E> {
        fun mapRow(row: CursorRow): E
    }

    /**
     * Gives the values for a partial update and the where clause with arguments that select the
     * row to change.
     */
    private interface UpdateConverter<E> {
        fun whereArgs(element: E): Array<String>?

        fun whereClause(element: E): String

        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(element: E): ContentValues
    }

    inner class ConditionStatusTable {
        private val tag = DatabaseManager.getLogTag() + "." + ConditionStatusTable::class.java.simpleName
        private val tableName = "TableConditionStatus"
        fun insert(status: ConditionStatus?) {
            if (status == null) {
                return
            }
            val type = status.searchKind
            // Map searches are never counted. Every other kind adds one to the count already
            // stored under the same dbKey. A missing row counts as zero, so the first insert
            // stores 1.
            if (type !== SearchKindType.SEARCH_MAP &&
                type !== SearchKindType.CROSS_MAP &&
                type !== SearchKindType.SEARCH_STATION_MAP) {
                // A status without a dbKey is dropped without a toast.
                val dbKey = status.dbKey ?: return
                val oldData = findByKey(dbKey)
                val currentCount = if (oldData == null) 0 else oldData.count
                status.count = currentCount + 1
                if (!DatabaseManager.replaceRowWith(
                        this@DatabaseManager,
                        tableName,
                        null,
                        status,
                        valuesConverter,
                        tag,
                        "$$$ 状態の追加に失敗しました dbKey=" + status.dbKey)) {
                    SearchViewHelper.showToast(
                        getContext(this@DatabaseManager),
                        "状態の追加に失敗しました",
                        0)
                }
            }
        }

        /**
         * A null or blank key is a no-op.
         */
        fun delete(row: String?) {
            if (row.isNullOrBlank()) {
                return
            }
            if (!DatabaseManager.deleteRowsWith(
                    this@DatabaseManager,
                    tableName,
                    row,
                    getTableConverter(this@DatabaseManager),
                    tag)) {
                SearchViewHelper.showToast(
                    getContext(this@DatabaseManager),
                    "状態の削除に失敗しました",
                    0)
            }
        }

        fun getAll(): List<ConditionStatus> {
            return DatabaseManager.queryListWith(
                this@DatabaseManager,
                tableName,
                null,
                null,
                null,
                null,
                "",
                null,
                rowReader,
                tag,
                "$$$ 状態保存の取得に失敗しました") as List<ConditionStatus>
        }

        /**
         * An empty key returns null without a query. Query failures are logged and also give null.
         */
        fun findByKey(key: String): ConditionStatus? {
            if (key.isEmpty()) {
                return null
            }
            var table: ConditionStatus? = null
            try {
                table = DatabaseManager.queryFirstWith(
                    this@DatabaseManager,
                    tableName,
                    "id = ?",
                    arrayOf(key),
                    null,
                    null,
                    "",
                    rowReader,
                    tag,
                    "$$$ 状態の取得に失敗しました dbKey=$key") as ConditionStatus?
            } catch (e: Exception) {
                AnalyticsLogger.logError(
                    tag,
                    "$$$ 状態の取得に失敗しました dbKey=$key",
                    e)
            }
            return table
        }

        private val rowReader: RowMapper<ConditionStatus>
            get() = object : RowMapper<ConditionStatus> {
                override fun mapRow(column: CursorRow): ConditionStatus {
                    val data = CipherHelper.decrypt(column.data)
                    val table = fromJsonString(data)
                    // dbKey and createDate come from their own columns. The encrypted JSON holds
                    // only estateKind, searchKind and search_count.
                    table.dbKey = column.id
                    table.createDate = column.createDate
                    return table
                }
            }
        private val valuesConverter: ValuesConverter<ConditionStatus>
            get() = object : ValuesConverter<ConditionStatus> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toContentValues(element: ConditionStatus): ContentValues {
                    val values = ContentValues()
                    values.put("id", element.dbKey)
                    values.put("createdate", element.createDate)
                    // The payload is encrypted before storage. The matching decrypt is in
                    // rowReader.
                    values.put("data", CipherHelper.encrypt(toJsonString(element)))
                    values.put("version", "1")
                    return values
                }
            }

        /**
         * A null status or a JSON failure gives "", and that is what gets encrypted.
         */
        private fun toJsonString(table: ConditionStatus?): String {
            if (table == null) {
                return ""
            }
            var json = ""
            try {
                val jsonObject = JSONObject()
                val et = table.estateType
                jsonObject.put("estateKind", et?.code ?: "")
                val sk = table.searchKind
                jsonObject.put("searchKind", sk?.code ?: "")
                jsonObject.put("search_count", table.count)
                json = jsonObject.toString()
            } catch (e: JSONException) {
                AnalyticsLogger.logError(
                    tag,
                    e.javaClass.simpleName,
                    e)
            }
            return json
        }

        /**
         * A null or unparseable JSON gives a fresh ConditionStatus, never null. A missing
         * search_count reads as 0.
         */
        private fun fromJsonString(json: String?): ConditionStatus {
            if (json == null) {
                return ConditionStatus()
            }
            var newData: ConditionStatus
            try {
                JSONObject(json).also { jsonObject ->
                    newData = ConditionStatus()
                    newData.estateType = EstateType.fromCode(jsonObject.getStringValue("estateKind"))
                    newData.searchKind = SearchKindType.fromCode(jsonObject.getStringValue("searchKind"))
                    newData.count = jsonObject.optInteger("search_count") ?: 0
                }
            } catch (e: JSONException) {
                AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
                newData = ConditionStatus()
            }
            return newData
        }
    }

    inner class SearchConditionTable {
        private val tag = DatabaseManager.getLogTag() + "." + SearchConditionTable::class.java.simpleName
        private val tableName = "TableSearchCondition"
        /**
         * The null data with the row converter is what selects every row of the table.
         */
        fun deleteAll() {
            DatabaseManager.deleteRowsWith(
                this@DatabaseManager,
                tableName,
                null,
                getRowConverter(this@DatabaseManager),
                tag)
        }

        fun updateSearchDates(struct: SearchCondition?, updateCondition: Boolean, searchMap: Boolean) {
            struct ?: return
            if (searchMap) {
                // The timestamps are set on the object before updateRowWith, because the converter
                // reads them from there.
                struct.setStationName(DateUtils.currentTimeMillisString())
            }
            // A new getLineName() goes to the updatedate column and to createDate in the JSON,
            // which moves the row up in the updatedate DESC order. searchMap only changes
            // searchDate inside the encrypted data.
            if (updateCondition) {
                struct.setLineName(DateUtils.currentTimeMillisString())
            }
            if (!DatabaseManager.updateRowWith(
                    this@DatabaseManager,
                    tableName,
                    struct,
                    updateDataConverter)) {
                SearchViewHelper.showToast(
                    getContext(this@DatabaseManager),
                    "条件の更新に失敗しました",
                    0)
            }
        }

        fun updateNotificationDate(struct: SearchCondition?) {
            struct ?: return
            // Only the data column is rewritten here, so updatedate and the list order stay as
            // they were.
            struct.setMapType(DateUtils.currentTimeMillisString())
            if (!DatabaseManager.updateRowWith(
                    this@DatabaseManager,
                    tableName,
                    struct,
                    updateDataByKeyConverter)) {
                SearchViewHelper.showToast(
                    getContext(this@DatabaseManager),
                    "条件の更新に失敗しました",
                    0)
            }
        }

        fun insert(struct: SearchCondition?) {
            struct ?: return
            try {
                // A missing condition JSON is treated as "{}". The save name is always recomputed
                // from the condition, so any id set before this call is replaced.
                val cond = JSONObject(struct.getConditionJson() ?: "{}")
                struct.setSaveName(SearchCondition.converter.convert(cond))
                if (!DatabaseManager.replaceRowWith(
                        this@DatabaseManager,
                        tableName,
                        null,
                        struct,
                        valuesConverter,
                        tag,
                        "$$$ 条件の追加に失敗しました")) {
                    SearchViewHelper.showToast(
                        getContext(this@DatabaseManager),
                        "条件の追加に失敗しました",
                        0)
                }
            } catch (e: NoSuchAlgorithmException) {
            }
        }

        /**
         * A null or empty id is a no-op.
         */
        fun deleteById(id: String?) {
            if (id == null || TextUtils.isEmpty(id)) {
                return
            }
            DatabaseManager.deleteRowsWith(
                this@DatabaseManager,
                tableName,
                id,
                getConditionConverter(this@DatabaseManager),
                tag)
        }

        // Re-stores conditions whose saved id differs from toNormalizedJson() under that value.
        fun reassignIds() {
            // Targets are collected first, so no row is deleted or inserted while the list from
            // all is still being walked.
            val targets = ArrayList<SearchCondition>()
            for (s in all) {
                val id = s.getSaveName()
                // Rows with no area code, or whose save name already equals toNormalizedJson(),
                // are left untouched.
                if (id != null && s.getAreaCode() != null && id != s.toNormalizedJson()) {
                    targets.add(s)
                }
            }
            for (s in targets) {
                val id = s.getSaveName() ?: return
                deleteById(id)
            }
            // All old rows are deleted before any new one is inserted, so a new id that equals
            // another target's old id is not removed again by a later delete.
            for (s in targets) {
                s.setSaveName(s.toNormalizedJson())
                insert(s)
            }
        }

        fun findById(unique: String?): SearchCondition? {
            unique ?: return null
            if (TextUtils.isEmpty(unique)) {
                return null
            }
            // If several rows share the id, the most recently updated one is returned.
            return DatabaseManager.queryFirstWith(
                this@DatabaseManager,
                tableName,
                "id = ?",
                arrayOf(unique),
                null,
                null,
                "updatedate DESC",
                rowReader,
                tag,
                "$$$ お気に入りの取得に失敗しました unique=$unique") as SearchCondition?
        }

        /**
         * An exact id match is tried first. Otherwise every stored condition is parsed and
         * compared, and the first match in updatedate DESC order wins. Any exception is logged and
         * gives null.
         */
        fun findByCondition(condition: JSONObject): SearchCondition? {
            try {
                val struct = DatabaseManager.queryListWith(
                    this@DatabaseManager,
                    tableName,
                    "id = ?",
                    arrayOf(SearchCondition.converter.convert(condition).toString()),
                    null,
                    null,
                    "updatedate DESC",
                    null,
                    rowReader,
                    tag,
                    "$$$ 条件の取得に失敗しました condition=$condition") as List<SearchCondition>
                val helper = SearchConditionCodec
                if (!helper.isNullOrEmptyList(struct)) {
                    return struct[0]
                } else {
                    val structs = all
                    val targetCondition = helper.parseConditionsObject(condition)
                    for (s in structs) {
                        // Rows whose condition JSON will not parse throw into the outer catch,
                        // which ends the whole search with null.
                        val countCondition = s.getConditionJson() ?: continue
                        if (targetCondition == SearchConditionCodec.parseConditionsJson(countCondition)) {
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
                val structs = DatabaseManager.queryListWith(
                    this@DatabaseManager,
                    tableName,
                    null,
                    null,
                    null,
                    null,
                    "updatedate DESC",
                    null,
                    rowReader,
                    tag,
                    "$$$ 条件の取得に失敗しました") as List<SearchCondition>

                // only conditions that have a condition json.
                val result = ArrayList<SearchCondition>()
                // Rows with a null or empty condition JSON are dropped, so count() and every
                // caller of all never see them.
                for (s in structs) {
                    s.getConditionJson() ?: continue
                    if (s.getConditionJson().isNullOrEmpty()) {
                        continue
                    }
                    result.add(s)
                }
                return result
            }

        fun count(): Int {
            return all.size
        }

        fun countSavableConditions(): Int {
            var savableCount = 0
            // Rows whose condition JSON will not parse are logged and left out of the count.
            for (s in all) {
                try {
                    val conditionJson = s.getConditionJson() ?: "{}"
                    val conditionObject = JSONObject(conditionJson)
                    val condition = SearchConditionCodec.parseConditionsObject(conditionObject)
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
                // Each setter here has a matching getter in valuesConverter. Changing one side
                // alone changes what survives a store and read.
                override fun mapRow(cursor: CursorRow): SearchCondition {
                    val decrypted = CipherHelper.decrypt(cursor.data)
                    val data = parseJson(decrypted)
                    data.setSaveName(cursor.id)
                    data.setAreaCode(cursor.id2)
                    data.setStationCode(cursor.id3)
                    data.setSearchKeyword(cursor.dbKey)
                    data.setCityList(cursor.historyTab)
                    data.setAreaName(cursor.favoriteTab)
                    data.setSortKey(cursor.count)
                    return data
                }
            }
        private val valuesConverter: ValuesConverter<SearchCondition>
            get() = object : ValuesConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toContentValues(element: SearchCondition): ContentValues {
                    val values = ContentValues()
                    values.put("id", element.getSaveName())
                    values.put("id2", element.getAreaCode())
                    values.put("id3", element.getStationCode())
                    values.put("alertid", element.getSearchKeyword())
                    values.put("retrycount", element.getCityList())
                    values.put("conflictmyids", element.getAreaName())
                    values.put("closed", element.getSortKey())
                    // createdate and updatedate both take getLineName(), so a new row starts with
                    // equal values.
                    values.put("createdate", element.getLineName())
                    values.put("updatedate", element.getLineName())
                    // The JSON is encrypted here; parseJson reads it back after
                    // CipherHelper.decrypt in rowReader.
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
                    values.put("updatedate", struct.getLineName())
                    values.put("data", CipherHelper.encrypt(toJson(struct)))
                    return values
                }

                override fun whereClause(element: SearchCondition): String {
                    return "id=?"
                }

                override fun whereArgs(element: SearchCondition): Array<String>? {
                    // A null save name turns into the text "null" here.
                    return arrayOf(element.getSaveName().toString())
                }
            }
        private val updateDataByKeyConverter: UpdateConverter<SearchCondition>
            get() = object : UpdateConverter<SearchCondition> {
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
                    return arrayOf(element.getSaveName().toString())
                }
            }

        fun toJson(table: SearchCondition?): String {
            if (table == null) {
                return ""
            }
            // Null fields are stored as "". On a JSONException the fields put so far are still
            // returned.
            val jsonObject = JSONObject()
            try {
                jsonObject.put("conditionId", StringUtils.withDefault(table.getSaveName(), ""))
                jsonObject.put("condition", StringUtils.withDefault(table.getConditionJson(), ""))
                jsonObject.put("createDate", StringUtils.withDefault(table.getLineName(), ""))
                jsonObject.put("searchDate", StringUtils.withDefault(table.getStationName(), ""))
                jsonObject.put("notificationDate", StringUtils.withDefault(table.getMapType(), ""))
                jsonObject.put("searchKind", StringUtils.withDefault(table.getPrefecture(), ""))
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
                    return arrayOf(element.getSaveName().toString())
                }
            }
            // Each row is written on its own, outside any transaction, and only its data column
            // changes. The updatedate order is kept, and a failure part way leaves earlier rows
            // updated.
            val structs = all
            for (s in structs) {
                s.setMapType(date)
                s.setStationName(date)
                DatabaseManager.updateRowWith(this@DatabaseManager, tableName, s, updateDataSearchDateConverter)
            }
        }

        fun applyBatch(toUpdate: List<SearchCondition>?, toDelete: List<SearchCondition>?) {
            // With no database, the deletes and updates still run, one by one and without a
            // transaction. Begin, success and end each fetch the database again, so all three
            // lookups must return the same instance.
            val db = getDatabase(this@DatabaseManager)
            if (db != null) {
                db.beginTransaction()
            }
            try {
                // Deletes run before updates, so an update that renames a row to an id held by a
                // deleted row does not meet that row.
                toDelete?.forEach { del ->
                    DatabaseManager.deleteRowsWith(
                        this@DatabaseManager,
                        tableName,
                        del.getSaveName(),
                        getConditionConverter(this@DatabaseManager),
                        tag)
                }
                toUpdate?.forEach { cond ->
                    DatabaseManager.updateRowWith(
                        this@DatabaseManager,
                        tableName,
                        cond,
                        updateIdConverter)
                }
                // This is reached only when no delete or update threw; otherwise endTransaction in
                // the finally block rolls every change back.
                val successDb = getDatabase(this@DatabaseManager)
                if (successDb != null) {
                    successDb.setTransactionSuccessful()
                }
            } finally {
                val endDb = getDatabase(this@DatabaseManager)
                if (endDb != null) {
                    endDb.endTransaction()
                }
            }
        }

        private val updateIdConverter: UpdateConverter<SearchCondition>
            get() = object : UpdateConverter<SearchCondition> {
                @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
                override fun toValues(struct: SearchCondition): ContentValues {
                    val values = ContentValues()
                    // store a re-encrypted data
                    val dataJson = toJson(struct)
                    val encrypted = CipherHelper.encrypt(dataJson)
                    // The row is found by its old save name in whereArgs, and the id column is
                    // then rewritten to toNormalizedJson(). The JSON conditionId still comes from
                    // getSaveName().
                    values.put("id", struct.toNormalizedJson())
                    values.put("data", encrypted)
                    return values
                }

                override fun whereClause(element: SearchCondition): String {
                    return "id = ?"
                }

                override fun whereArgs(element: SearchCondition): Array<String>? {
                    return arrayOf(element.getSaveName().toString())
                }
            }

        /**
         * Keys missing from the JSON leave their fields at the defaults of a new SearchCondition.
         * Null or unparseable JSON gives such an empty object.
         */
        private fun parseJson(json: String?): SearchCondition {
            val data = SearchCondition()
            (json ?: return data).also { nullJson ->
                try {
                    JSONObject(nullJson).also { jsonObject ->
                        if (jsonObject.has("conditionId")) {
                            data.setSaveName(jsonObject.getString("conditionId"))
                        }
                        if (jsonObject.has("condition")) {
                            data.setConditionJson(jsonObject.getString("condition"))
                        }
                        if (jsonObject.has("createDate")) {
                            data.setLineName(jsonObject.getString("createDate"))
                        }
                        if (jsonObject.has("searchDate")) {
                            data.setStationName(jsonObject.getString("searchDate"))
                        }
                        if (jsonObject.has("notificationDate")) {
                            data.setMapType(jsonObject.getString("notificationDate"))
                        }
                        if (jsonObject.has("searchKind")) {
                            data.setPrefecture(jsonObject.getString("searchKind"))
                        }
                    }
                } catch (e: JSONException) {
                    AnalyticsLogger.logError(tag, e.javaClass.simpleName, e)
                }
            }
            return data
        }
    }
}
