/*
 * Keeps FIDO login timestamps per string key in insertion order and serializes the whole map to
 * JSON with Gson, using the SerializedName keys on FidoLog.
 */
package jp.co.weltalin.yconnect.data.storage

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class FidoLogList : LinkedHashMap<String, FidoLogList.FidoLog>() {

    override fun toString(): String =
        // Entryの中身が空の場合は空文字を返す
        if (this.count() != 0) Gson().toJson(this) else ""

    data class FidoLog(
        // 最後にFIDOログイン失敗した時刻
        @SerializedName("fido_last_failure_time")
        var lastFailureTime: Long,
        // 最後にFIDOログインの利用を促す画面を表示した日時
        @SerializedName("fido_last_promotion_time")
        var lastPromotionTime: Long
    )
}
