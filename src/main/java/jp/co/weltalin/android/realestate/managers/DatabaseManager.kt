package jp.co.weltalin.android.realestate.managers

import android.content.ContentValues
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import app.search.EstateExtendInfo
import app.search.InquiryHistoryItem
import app.util2.CipherHelper

/**
 * アプリケーションデータベース操作ユーティリティ
 */
object DatabaseManager {

    /**
     * Maps one model object to the column values of its row.
     */
    interface ValuesConverter<T> {
        fun toContentValues(data: T): ContentValues
    }

    interface RowMapper<T> {
        fun mapRow(row: CursorRow): T?
    }

    /**
     * The where clause and args are used as a pair. A null clause selects no specific rows.
     */
    interface RowSelector<T> {
        fun toWhereClause(data: T?): String?

        fun toArgs(data: T?): Array<String>?
    }

    class HistoryContentMapper : ValuesConverter<InquiryHistoryItem> {

        @Throws(BadPaddingException::class, IllegalBlockSizeException::class)
        override fun toContentValues(data: InquiryHistoryItem): ContentValues {
            val values = ContentValues()
            values.put("id", data.id)
            values.put("date", data.date)
            values.put("bid", data.bid)
            // The value is stored encrypted, with null stored as an encrypted empty string.
            // Encryption can throw the declared exceptions.
            values.put("value", CipherHelper.encrypt(data.value ?: ""))
            return values
        }
    }

    class EstateContentMapper : ValuesConverter<EstateExtendInfo> {

        override fun toContentValues(data: EstateExtendInfo): ContentValues {
            val values = ContentValues()
            values.put("cross_id", data.crossId)
            values.put("estate_kind", data.estateKind)
            values.put("star_count", data.starCount)
            values.put("view_count", data.viewCount)
            values.put("not_show_again_flg", data.notShowAgainFlg)
            values.put("extra_text", data.extraText)
            values.put("create_date_time", data.createDateTime)
            values.put("update_date_time", data.updateDateTime)
            return values
        }
    }

    class IdInWhereBuilder : RowSelector<Collection<String>> {

        /**
         * There is one placeholder per element, so three ids give "id in (?, ?, ?)". Null or empty
         * input gives a null clause and null args.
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

        override fun toWhereClause(data: String?): String? {
            // シングルクォートをエスケープしてSQL文字列リテラルに埋め込む
            return "id = '" + data?.replace("'", "''") + "'"
        }

        override fun toArgs(data: String?): Array<String>? {
            return null
        }
    }

    class EscapedIdWhereBuilder : RowSelector<String> {

        override fun toWhereClause(data: String?): String? {
            // Matches only rows whose id column holds the SHA-256 hash of the given id. The hash
            // is inlined, so there are no args.
            return "id = '" + CipherHelper.hashSha256(data) + "'"
        }

        override fun toArgs(data: String?): Array<String>? {
            return null
        }
    }

    class NullWhereBuilder : RowSelector<String> {

        override fun toWhereClause(data: String?): String? {
            return null
        }

        override fun toArgs(data: String?): Array<String>? {
            return null
        }
    }

    class RowValueExtractor : RowMapper<String> {

        /**
         * Each row is mapped to its id.
         */
        override fun mapRow(row: CursorRow): String? {
            return row.getId()
        }
    }
}
