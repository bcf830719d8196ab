/*
 * Models three kinds of emergency item as a sealed hierarchy, so a when over EmergencyInfo can
 * cover every case without an else. Each subtype reports its time as a Date, computed on every
 * read from one of its own string fields, and a fixed dateKey string for its kind. Equality and
 * hashing use all constructor fields, private ones included, with Int fields added to the hash as
 * they are.
 */
package emergency2

import java.util.Date

/**
 * 緊急情報を表す値オブジェクト
 */
sealed class EmergencyInfo {
    /**
     * Not stored: each access re-derives the Date, so a malformed source string fails at read time
     * rather than at construction.
     */
    abstract val date: Date

    /**
     * A constant string per subtype, the same for every instance of that subtype; it is not part
     * of equals or hashCode.
     */
    abstract val dateKey: String

    /**
     * 地震の緊急情報
     */
    class EarthquakeEmergency constructor(
      private val dataMode: Int,
      private val prodRefTime: String,
      private val refTime: String,
      private val observationTime: String,
      val category: Int,
      val maxSeismicIntensity: String,
      val epicenterAreaName: String,
      val urlSmartphone: String,
      val text: String,
      val image: MapImage?
    ) :
      EmergencyInfo() {
        /**
         * Parsed from observationTime with the shared JSON format; parse throws ParseException
         * when the text does not match.
         */
        override val date: Date get() = EmergencyData.jsonDateFormat.parse(this.observationTime)

        override val dateKey = "KEY_EMG1_DATE"
        /**
         * Reads date, so observationTime is parsed again before being formatted for display.
         */
        val displayDate: String get() = EmergencyData.displayDateFormat.format(this.date)

        /**
         * All ten fields must match, including the private dataMode, prodRefTime and refTime,
         * which toString prints but no public property exposes.
         */
        override fun equals(other: Any?): Boolean =
          if (other !is EarthquakeEmergency) {
              false
          } else this.dataMode == other.dataMode &&
            this.prodRefTime == other.prodRefTime &&
            this.refTime == other.refTime &&
            this.observationTime == other.observationTime &&
            this.category == other.category &&
            this.maxSeismicIntensity == other.maxSeismicIntensity &&
            this.epicenterAreaName == other.epicenterAreaName &&
            this.urlSmartphone == other.urlSmartphone &&
            this.text == other.text &&
            this.image == other.image

        // ここに書いているメンバについてのみhashCodeを計算すること
        // 新たにメンバを追加する場合はhashCodeの実装も変更すること
        override fun hashCode(): Int {
            // dataMode and category are Ints and enter the hash directly, the rest through their
            // hashCode, with 0 for a null image.
            var result: Int = this.dataMode
            result = 31 * result + this.prodRefTime.hashCode()
            result = 31 * result + this.refTime.hashCode()
            result = 31 * result + this.observationTime.hashCode()
            result = 31 * result + this.category
            result = 31 * result + this.maxSeismicIntensity.hashCode()
            result = 31 * result + this.epicenterAreaName.hashCode()
            result = 31 * result + this.urlSmartphone.hashCode()
            result = 31 * result + this.text.hashCode()
            result = 31 * result + (this.image?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
          "Emg1(dataMode=$dataMode, prodRefTime=$prodRefTime, refTime=$refTime, observationTime=$observationTime, " +
            "category=$category, maxSeismicIntensity=$maxSeismicIntensity, epicenterAreaName=$epicenterAreaName, " +
            "urlSmartphone=$urlSmartphone, text=$text, image=$image)"
    }

    class LevelEmergency constructor(
      private val dataMode: Int,
      private val prodRefTime: String,
      private val refTime: String,
      val level: Int,
      val urlSmartphone: String,
      val image: MapImage?
    ) :
      EmergencyInfo() {
        /**
         * Takes its time from refTime, as this type has no observation time.
         */
        override val date: Date get() = EmergencyData.jsonDateFormat.parse(this.refTime)

        override val dateKey = "KEY_EMG2_DATE"

        /**
         * The nested parentheses only group the && chain; all six fields must match.
         */
        override fun equals(other: Any?): Boolean =
          when {
              other !is LevelEmergency -> false
              else -> this.dataMode == other.dataMode && (
                this.prodRefTime == other.prodRefTime && (
                  this.refTime == other.refTime && (
                    this.level == other.level && (
                      this.urlSmartphone == other.urlSmartphone && this.image == other.image
                    )
                  )
                )
              )
          }

        // ここに書いているメンバについてのみhashCodeを計算すること
        // 新たにメンバを追加する場合はhashCodeの実装も変更すること
        override fun hashCode(): Int {
            var result: Int = this.dataMode
            result = 31 * result + this.prodRefTime.hashCode()
            result = 31 * result + this.refTime.hashCode()
            // level is added as an Int without hashing.
            result = 31 * result + this.level
            result = 31 * result + this.urlSmartphone.hashCode()
            result = 31 * result + (this.image?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String =
          "Emg2(dataMode=$dataMode, prodRefTime=$prodRefTime, refTime=$refTime, level=$level, " +
            "urlSmartphone=$urlSmartphone, image=$image)"
    }

    /**
     * 記事の緊急情報
     */
    class ArticleEmergency constructor(
      private val prodRefTime: String,
      private val template: Int,
      val title: String,
      val heading: String,
      val article: String,
      val url: String
    ) :
      EmergencyInfo() {
        /**
         * prodRefTime here holds epoch milliseconds as digits, not a formatted date: "1000" gives
         * one second after the epoch, and non-numeric text throws NumberFormatException on read.
         */
        override val date: Date get() = Date(this.prodRefTime.toLong())

        override val dateKey = "KEY_EMG3_DATE"

        /**
         * Every field, including the private prodRefTime and template, must match.
         */
        override fun equals(other: Any?): Boolean =
          if (other !is ArticleEmergency) {
              false
          } else this.prodRefTime == other.prodRefTime &&
            this.template == other.template &&
            this.title == other.title &&
            this.heading == other.heading &&
            this.article == other.article &&
            this.url == other.url

        // ここに書いているメンバについてのみhashCodeを計算すること
        // 新たにメンバを追加する場合はhashCodeの実装も変更すること
        override fun hashCode(): Int {
            var result: Int = this.prodRefTime.hashCode()
            // template is an Int and enters the hash directly.
            result = 31 * result + this.template
            result = 31 * result + this.title.hashCode()
            result = 31 * result + this.heading.hashCode()
            result = 31 * result + this.article.hashCode()
            result = 31 * result + this.url.hashCode()
            return result
        }

        override fun toString(): String =
          "Emg3(prodRefTime=$prodRefTime, template=$template, title=$title, heading=$heading, " +
            "article=$article, url=$url)"
    }
}
