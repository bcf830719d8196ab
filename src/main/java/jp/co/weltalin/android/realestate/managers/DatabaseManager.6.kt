package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.text.TextUtils
import app.search.Favorite
import app.search.FavoriteRequest
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.SearchViewHelper
import app.util2.StringUtils
import collection.CollectionUtils
import app.search4.AppConfig
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import org.json.JSONException
import org.json.JSONObject

class DatabaseManager private constructor(context: Context) {

    /**
     * Describes a partial update: which columns to write and which rows to match.
     */
    private interface UpdateConverter<E> {

        /**
         * Encryption inside toValues may throw these, so implementations declare them.
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data: E): ContentValues
        fun whereClause(data: E): String
        fun whereArgs(data: E): Array<String>?
    }

    inner class FavoriteTable {
        /**
         * Produces the tag "DatabaseManager.FavoriteTable" for log entries.
         */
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
                    // The id columns hold SHA-256 hashes rather than raw ids, so every lookup must
                    // hash its argument the same way before comparing.
                    put("id", helper.hashSha256(data.crossId))
                    put("id2", helper.hashSha256(data.estateId))
                    put("id3", helper.hashSha256(data.estateId2))
                    put("id4", data.myId)
                    put("id5", data.myYHash)
                    put("createdate", data.createDate)
                    // updatedate starts equal to createdate. Every "updatedate DESC" query
                    // therefore lists favorites in creation order.
                    put("updatedate", data.createDate)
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
                    // Only the encrypted data column is rewritten; the hashed ids and updatedate
                    // stay unchanged, so the row keeps its place in the updatedate ordering.
                    put("data", CipherHelper.encrypt(toJson(data)))
                }
            }

            override fun whereClause(data: Favorite): String {
                return "id = '" + CipherHelper.hashSha256(data.crossId) + "'"
            }

            override fun whereArgs(data: Favorite): Array<String>? {
                // Null because whereClause already carries the hashed value inline.
                return null
            }
        }

        private fun toJson(obj: Favorite?): String {
            if (obj == null) return ""
            val json = JSONObject()
            try {
                json.put("crossId", StringUtils.valueOrDefault(obj.crossId, ""))
                json.put("estateId", StringUtils.valueOrDefault(obj.estateId, ""))
                json.put("estateId2", StringUtils.valueOrDefault(obj.estateId2, ""))
                json.put("myId", StringUtils.valueOrDefault(obj.myId, ""))
                json.put("myYHash", StringUtils.valueOrDefault(obj.myYHash, ""))
                // Null fields are written as "", so after a round trip through fromJson they come
                // back as "" rather than null.
                json.put("estateKind", StringUtils.valueOrDefault(obj.estateKind, ""))
                json.put("estateName", StringUtils.valueOrDefault(obj.estateName, ""))
                json.put("closed", StringUtils.valueOrDefault(obj.closed, ""))
                json.put("createDate", StringUtils.valueOrDefault(obj.createDate, ""))
                json.put("aggregationCode", StringUtils.valueOrDefault(obj.aggregationCode, ""))
                json.put("structureId", StringUtils.valueOrDefault(obj.structureId, ""))
                json.put("conditionString", StringUtils.valueOrDefault(obj.conditionString, ""))
                json.put("condition", StringUtils.valueOrDefault(obj.condition, ""))
            } catch (e: JSONException) {
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return json.toString()
        }

        private fun fromJson(json: String?): Favorite {
            val obj = Favorite()
            // A null json yields an empty Favorite. Keys missing from the JSON leave that field at
            // its default.
            if (json == null) return obj
            try {
                val data = JSONObject(json)
                if (data.has("crossId")) obj.crossId = data.getString("crossId")
                if (data.has("estateId")) obj.estateId = data.getString("estateId")
                if (data.has("estateId2")) obj.estateId2 = data.getString("estateId2")
                if (data.has("myId")) obj.myId = data.getString("myId")
                if (data.has("myYHash")) obj.myYHash = data.getString("myYHash")
                if (data.has("estateKind")) obj.estateKind = data.getString("estateKind")
                if (data.has("estateName")) obj.estateName = data.getString("estateName")
                if (data.has("closed")) obj.closed = data.getString("closed")
                if (data.has("createDate")) obj.createDate = data.getString("createDate")
                if (data.has("aggregationCode")) obj.aggregationCode = data.getString("aggregationCode")
                if (data.has("structureId")) obj.structureId = data.getString("structureId")
                if (data.has("conditionString")) obj.conditionString = data.getString("conditionString")
                if (data.has("condition")) obj.condition = data.getString("condition")
            } catch (e: JSONException) {
                // On a parse error, fields set before the failure are kept and the partly filled
                // object is still returned.
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return obj
        }

        fun removeByCrossId(crossId: String?) {
            // An empty crossId is ignored silently, with no toast.
            if (TextUtils.isEmpty(crossId)) return
            val result = deleteRowsWith(this@DatabaseManager,
                    this.tableName, crossId, getTableConverter(this@DatabaseManager), this.logTag)
            // A failed delete is only reported to the user as a toast; nothing is thrown.
            if (!result) {
                val msg = "お気に入りの削除に失敗しました"
                SearchViewHelper.showToast(getContext(this@DatabaseManager), msg, 0)
            }
        }

        fun containsCrossId(crossId: String?): Boolean {
            val hashedId = CipherHelper.hashSha256(crossId)
            // A null or empty hash means no row can match, so false is returned without querying.
            if (hashedId == null || hashedId.isEmpty()) return false
            return hasRowsWith(this@DatabaseManager,
                    this.tableName, "id = ?",
                    arrayOf(hashedId))
        }

        fun findByCrossId(crossId: String?): Favorite? {
            if (TextUtils.isEmpty(crossId)) return null
            try {
                return queryFirstWith(this@DatabaseManager,
                        this.tableName,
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
                val list = queryListWith(this@DatabaseManager,
                        this.tableName,
                        "id2='" + CipherHelper.hashSha256(bid) + "'",
                        null,
                        null,
                        null,
                        "updatedate DESC",
                        null,
                        this.rowMapper,
                        this.logTag,
                        "$$$ お気に入りの取得に失敗しました bid=" + bid)
                // The id2 hash only narrows the rows; the decrypted estateId must also equal bid.
                // Rows come newest updatedate first, so the most recently updated match wins.
                for (fav in list) {
                    if (StringUtils.isSame(fav.estateId, bid)) {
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
                val list = queryListWith(this@DatabaseManager,
                        this.tableName,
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
                    // Rows whose estateKind is null or "" are left out, so this list can be
                    // shorter than count().
                    if (!fav.estateKind.isNullOrEmpty()) {
                        dest.add(fav)
                    }
                }
                return dest
            }

        fun findByEstateKinds(kinds: List<String>?): List<Favorite> {
            // A null or empty kinds list returns an empty list, not every favorite.
            if (kinds == null || kinds.isEmpty()) return ArrayList()
            val list = queryListWith(this@DatabaseManager,
                    this.tableName,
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
                // Matching is on the decrypted estateKind, so every row is read and decrypted
                // before filtering.
                if (CollectionUtils.contains(kinds, fav.estateKind)) {
                    dest.add(fav)
                }
            }
            return dest
        }

        fun containsBid(bid: String): Boolean {
            try {
                val list = queryListWith(this@DatabaseManager,
                        this.tableName,
                        "id2='" + CipherHelper.hashSha256(bid) + "'",
                        null,
                        null,
                        null,
                        "updatedate DESC",
                        null,
                        this.rowMapper,
                        this.logTag,
                        "$$$ お気に入りの取得に失敗しました bid=" + bid)
                // Same hash-then-plaintext check as findByBid. A NoSuchAlgorithmException while
                // hashing makes this return false.
                for (fav in list) {
                    if (StringUtils.isSame(fav.estateId, bid)) {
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
            val setting = AppConfig.AppSettings
            val list = queryListWith(this@DatabaseManager,
                    this.tableName,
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
                // can be larger than all.size before being compared with getMaxFavorites().
                if (fav.estateKind != null) {
                    count++
                }
            }
            return count >= setting.getMaxFavorites()
        }

        fun add(obj: Favorite?) {
            if (obj == null) return

            // This overwrites the caller's myYHash before the row is written. It is blank while a
            // login refresh is pending, otherwise it is taken from the application's regionName.
            if (LoginManager.isRefreshPending()) {
                obj.myYHash = ""
            } else {
                val app = getContext(this@DatabaseManager).applicationContext as IntentManager
                obj.myYHash = app.regionName
            }

            val result = replaceRowWith(this@DatabaseManager,
                    this.tableName, null, obj, this.valuesConverter, this.logTag,
                    "$$$ お気に入りの追加に失敗しました crossId=" + obj.crossId)
            // A failed write is reported only as a toast, and the caller gets no return value.
            if (!result) {
                val msg = "お気に入りの追加に失敗しました"
                SearchViewHelper.showToast(getContext(this@DatabaseManager), msg, 0)
            }
        }

        fun update(obj: Favorite?) {
            if (obj == null) return
            updateRowWith(this@DatabaseManager, this.tableName, obj, this.updateWriter)
        }

        fun count(): Int {
            return countEntries(this@DatabaseManager, this.tableName)
        }
    }

    inner class InformationTable {
        private val logTag = DatabaseManager.TAG + "." + InformationTable::class.java.simpleName
        private val tableName = "TableInformation"

        private val rowMapper = object : RowMapper<FavoriteRequest> {
            override fun mapRow(row: CursorRow): FavoriteRequest {
                return fromJson(CipherHelper.decrypt(row.data))
            }
        }

        private val displayMapper = object : RowMapper<String> {
            override fun mapRow(row: CursorRow): String {
                // Each entry is the informationId of a row, not its displayFrom, in
                // newest-updatedate-first order.
                return fromJson(CipherHelper.decrypt(row.data)).informationId
            }
        }

        private val valuesConverter = object : ValuesConverter<FavoriteRequest> {
            @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
            override fun toContentValues(data: FavoriteRequest): ContentValues {
                val values = ContentValues().apply {
                    val helper = CipherHelper
                    // Only the informationId hash is indexed, and removeByInformationId and add
                    // both key on it.
                    put("id", helper.hashSha256(data.informationId))
                    // Information rows have no secondary ids, so id2 and id3 are stored blank.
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
                // The key "infomationId" must stay identical to the one read in fromJson; renaming
                // either side leaves stored rows unreadable.
                json.put("infomationId", StringUtils.valueOrDefault(obj.informationId, ""))
                json.put("createDate", StringUtils.valueOrDefault(obj.createDate, ""))
                json.put("displayFrom", StringUtils.valueOrDefault(obj.displayFrom, ""))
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
                // As in FavoriteTable.fromJson, a parse error still returns the partly filled
                // object.
                AnalyticsLogger.logError(logTag, e.javaClass.simpleName, e)
            }
            return obj
        }

        fun removeByInformationId(informationId: String) {
            if (TextUtils.isEmpty(informationId)) return
            val result = deleteRowsWith(this@DatabaseManager,
                    this.tableName, informationId, getTableConverter(this@DatabaseManager), this.logTag)
            if (!result) {
                val msg = "お知らせの削除に失敗しました"
                SearchViewHelper.showToast(getContext(this@DatabaseManager), msg, 0)
            }
        }

        val all: List<FavoriteRequest>
            get() = queryListWith(this@DatabaseManager, this.tableName, null, null, null,
                    null, "updatedate DESC", null, this.rowMapper, this.logTag,
                    "$$$ お知らせの取得に失敗しました")

        val allDisplayFroms: List<String>
            get() = queryListWith(this@DatabaseManager, this.tableName, null, null, null,
                    null, "updatedate DESC", null, this.displayMapper, this.logTag,
                    "$$$ お知らせの取得に失敗しました")

        fun add(obj: FavoriteRequest?) {
            if (obj == null) return
            val result = replaceRowWith(this@DatabaseManager,
                    this.tableName, null, obj, this.valuesConverter, this.logTag,
                    "$$$ お知らせの追加に失敗しました informationId=" + obj.informationId)
            if (!result) {
                val msg = "お知らせの追加に失敗しました"
                SearchViewHelper.showToast(getContext(this@DatabaseManager), msg, 0)
            }
        }
    }

    /**
     * Builds the full row (hashed ids, dates, encrypted payload) for an insert or replace.
     */
    private interface ValuesConverter<E> {

        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toContentValues(data: E): ContentValues
    }

    /**
     * Turns one raw row into a domain object, usually by decrypting its data column.
     */
    private interface RowMapper<E> {

        fun mapRow(row: CursorRow): E
    }

    private interface RowSelector<E> {

        fun buildSelection(data: E): String
        fun buildSelectionArgs(data: E): Array<String>?
    }

    companion object {

        private val TAG = DatabaseManager::class.java.simpleName
    }
}
