/*
 * Bundles a raw JSON object with up to three parsed emergency items, any of which may be null, and
 * shares the date formats those items use to read and print their times. Equality and hash cover
 * the JSON and all three items.
 */
package emergency2

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * 緊急情報を保持するクラス
 */
class EmergencyData(
  private val json: JSONObject,
  val earthquakeEmergency: EmergencyInfo.EarthquakeEmergency?,
  val levelEmergency: EmergencyInfo.LevelEmergency?,
  val articleEmergency: EmergencyInfo.ArticleEmergency?
) {
    companion object {
        /**
         * Parses the JSON times; X reads an ISO 8601 zone such as Z, +09 or +09:00.
         */
        val jsonDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US)
        /**
         * Month and hour are unpadded while day and minute take two digits, so month 3, day 5 at
         * 9:07 prints as 3月05日9時07分.
         */
        val displayDateFormat = SimpleDateFormat("M月dd日H時mm分", Locale.US)
    }

    override fun equals(other: Any?): Boolean =
      if (other !is EmergencyData) {
          false
      } else this.json == other.json && (
        this.earthquakeEmergency == other.earthquakeEmergency && (
          this.levelEmergency == other.levelEmergency && this.articleEmergency == other.articleEmergency
        )
      )

    // ここに書いているメンバについてのみhashCodeを計算すること
    // 新たにメンバを追加する場合はhashCodeの実装も変更すること
    override fun hashCode(): Int {
        var result: Int = this.json.hashCode()
        result = 31 * result + (this.earthquakeEmergency?.hashCode() ?: 0)
        result = 31 * result + (this.levelEmergency?.hashCode() ?: 0)
        result = 31 * result + (this.articleEmergency?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
      "Emgs(json=$json, emg1=$earthquakeEmergency, emg2=$levelEmergency, emg3=$articleEmergency)"
}
