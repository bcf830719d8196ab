package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.endpoints.EstateType
import jp.co.weltalin.android.realestate.managers.entity.Cities
import listing.SearchCondition
import org.json.JSONObject
import app.util2.AnalyticsLogger
import app.util2.CipherHelper
import app.util2.SearchConditionCodec
import util.StringUtils
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException

/**
 * Holds the database name, version and helper tables for the stored search, favourite and history
 * data.
 */
class DatabaseManager {

    companion object {
        private val TAG = DatabaseManager::class.java.simpleName

        /**
         * DB 名.
         */
        private lateinit var DATABASE_NAME : String

        /**
         * 現在の DB バージョン.
         */
        private var DATABASE_VERSION : Int = 0

        val version : Int
            get() = DATABASE_VERSION

    }

    private lateinit var context : Context

    private var database : SQLiteDatabase? = null

    private interface UpdateConverter<E> {
        fun whereClause(data : E) : String
        fun whereArgs(data : E) : Array<String>
        /**
         * Building the values encrypts data, so the cipher's padding and block-size errors reach
         * the caller.
         */
        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        fun toValues(data : E) : ContentValues
    }

    private lateinit var idWhereBuilder : IdWhereBuilder

    private lateinit var escapedIdWhereBuilder : EscapedIdWhereBuilder

    private lateinit var nullWhereBuilder : NullWhereBuilder

    /**
     * Cursor から取り出す。
     */
    interface RowMapper<E> {
        fun mapRow(row : CursorRow) : E?
    }

    /**
     * DB を作る。
     */
    private class DatabaseHelper(private var context : Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

        companion object {
            private val LOG_TAG = TAG + "." + DatabaseHelper::class.java.simpleName
        }

        /**
         * 保存条件と検索履歴の city から その他 を削除する
         */
        private fun migrateEntries(database: SQLiteDatabase, isOldApp : Boolean) {
            AnalyticsLogger.logDebug ( LOG_TAG, "City Code (pf + geo code(ex) 01300, 02300) その他のコードを削除する" )

            // Works on the handle passed in instead of opening another, so every read and write
            // here goes through that same connection.
            val manager = DatabaseManager( context ).also {
                it.setDatabase( database )
            }
            manager.searchConditionStore.all.forEach {
                var id : String? = null
                try {
                    // A null conditionJson becomes "", which JSONObject rejects. The outer catch
                    // then runs with id still null, so the row is left as it was.
                    val json = JSONObject( it.conditionJson ?: "" )
                    val conditions = SearchConditionCodec.parseConditionsObject( json )

                    //旧アプリから来た場合は、新築以外だけ、Cityからその他を間引く
                    if( EstateType.getSearchKind(conditions.articleKind.code) == EstateType.NEW_APARTMENT && isOldApp ) {
                        return@forEach
                    }

                    var modify = false
                    if( !SearchConditionCodec.isNullOrEmptyList( conditions.cities ) ) {
                        val filterCities = arrayListOf<Cities>().also {
                            conditions.cities!!.forEach { cities ->
                                if( StringUtils.matches( cities.name, "その他" ) ) {
                                    modify = true
                                }
                                else {
                                    it += cities
                                }
                            }
                        }
                        conditions.cities = filterCities
                    }

                    // Nothing is written unless at least one city matched "その他"; the filtered list
                    // is otherwise discarded.
                    if( modify ) {
                        val conditionJsonObject = SearchConditionCodec.toJsonObject( condition = conditions, logging = false )

                        val values = ContentValues()

                        // From here on, any failure falls through to the delete below and removes
                        // the original row.
                        id = it.saveName
                        try {
                            values.put( "id", it.saveName )
                            values.put( "id2", "" )
                            values.put( "id3", "" )
                            values.put( "createdate", it.lineName )
                            values.put( "updatedate", it.lineName )

                            //暗号化する
                            val cipher = CipherHelper
                            // Encrypts the record still holding its old saveName. The put below
                            // replaces this once the new id and JSON are set.
                            values.put( "data", cipher.encrypt( manager.searchConditionStore.toJson( it ) ) )
                            // The new id is derived from the filtered condition, so it differs
                            // from the stored id and the old row must be removed separately.
                            val newId = SearchCondition.converter.toJson( conditionJsonObject )
                            values.put( "id", newId )
                            it.saveName = newId
                            it.conditionJson = conditionJsonObject.toString()
                            values.put( "data", cipher.encrypt( manager.searchConditionStore.toJson( it ) ) )
                            values.put( "version", "1" )

                            // If replace then throws, the empty catch lets the row fall to the
                            // fallback delete of the same id, so the entry is lost.
                            manager.database?.also { db ->
                                db.delete( "TableSearchCondition", "id = ?", arrayOf( id ) )
                            }

                            // The values carry no alertid, retrycount, conflictmyids or closed.
                            // The replaced row therefore holds NULL in those columns.
                            manager.database?.also { db ->
                                db.replace( "TableSearchCondition", null, values )
                            }
                            // Success skips the fallback delete.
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

            // History rows use keyword as their id, so the same delete-and-replace is keyed on
            // keyword.
            manager.searchHistoryStore.all.forEach {
                var keyword : String? = null
                try {
                    val json = JSONObject( it.conditionJson ?: "" )
                    val conditions = SearchConditionCodec.parseConditionsObject( json )

                    //旧アプリから来た場合は、新築以外だけ、Cityからその他を間引く
                    if( EstateType.getSearchKind(conditions.articleKind.code) == EstateType.NEW_APARTMENT && isOldApp ) {
                        return@forEach
                    }

                    var modify = false
                    if( !SearchConditionCodec.isNullOrEmptyList( conditions.cities ) ) {
                        val filterCities = arrayListOf<Cities>().also {
                            conditions.cities!!.forEach { cities ->
                                if( StringUtils.matches( cities.name, "その他" ) ) {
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
                        val conditionJsonObject = SearchConditionCodec.toJsonObject( condition = conditions, logging = false )

                        val values = ContentValues()

                        keyword = it.keyword
                        // Unlike saved conditions, the old row is deleted inside this block. A
                        // failure before or during that delete leaves isSuccess false and the
                        // fallback delete runs.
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
                            val newKeyword = SearchCondition.converter.toJson( conditionJsonObject )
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

                        // Reached only after the old row is gone. If replace throws, the fallback
                        // deletes an id that no longer exists and the entry is lost.
                        if(isSuccess) {
                            try {
                                manager.database?.also { db ->
                                    db.replace( "TableSearchHistory", null, values )
                                }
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
            // alertid, retrycount, conflictmyids and closed exist only in this table.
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
            // "integer primary key" makes id the SQLite rowid alias, so inserting without id
            // assigns the next number.
            db.execSQL(
                "create table TableRequestHistory ("
                        + "id integer primary key, "
                        + "date integer not null, "
                        + "bid text, "
                        + "value text"
                        + ");")

            //物件追加情報
            AnalyticsLogger.logDebug( DatabaseHelper::class.java.simpleName, "$$$ 物件追加情報テーブル作成" )
            // The composite key allows one row per (cross_id, estate_kind) pair. Every column
            // except estate_kind has a default, so inserts may omit them.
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
            // Runs after every table above has been created, in the same onCreate call.
            ConditionStatusTableCreator.create( db )
        }
    }
}
