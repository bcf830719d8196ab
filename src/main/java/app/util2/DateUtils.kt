/*
 * Stateless date helpers for the app. They parse strings into Date, using SimpleDateFormat in the
 * Japanese locale or Gson's ISO 8601 parser, and format dates as pattern strings or as Japanese
 * 年/月/日 text. They also do Calendar arithmetic and count differences in days or months. Every call
 * builds its own SimpleDateFormat or Calendar, so no formatter instance is shared. Several helpers
 * chain together: the yyyyMM and yyyyMMdd formatters parse a string and pass the Date to
 * formatDateParts, the day counters measure from today's local midnight found by formatting now
 * and parsing it back, and the compare wrappers delegate to compareToRange or compareDates.
 */
package app.util2

import android.text.format.DateFormat
import app.search4.PropertyCodes
import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.absoluteValue

object DateUtils {

    /**
     * 指定された日付文字列を、指定されたフォーマットでDate型にパースします。
     *
     * @param dateStr パース対象の日付文字列
     * @param format 日付文字列のフォーマット
     * @return パースされたDateオブジェクト
     */
    fun parseDate(dateStr: String, format: String): Date {
        // The pattern is read with Locale.JAPAN. parse throws ParseException when nothing at the
        // start of the string matches, so the !! only asserts the result of a successful parse.
        val sdf = SimpleDateFormat(format, Locale.JAPAN)
        return sdf.parse(dateStr)!!
    }

    /**
     * 現在日時からの経過日数を計算します。
     *
     * @param date 比較対象の日付をミリ秒で指定します。
     * @return 経過日数
     */
    private fun daysFromToday(date: Long): Long {
        // Formatting now as yyyyMMdd and parsing it back gives today at local midnight. The
        // absolute value makes past and future dates both positive, and integer division drops a
        // partial day, so a date 36 hours before midnight gives 1.
        val today = parseDate(formatNow("yyyyMMdd"), "yyyyMMdd")
        // 経過時間を計算
        val elapsedMilliSeconds = today.time - date
        // 経過時間を日単位に変換
        return elapsedMilliSeconds.absoluteValue / daysToMillis(1)
    }

    /**
     * 指定日時が範囲内にあるかチェックします。
     *
     * @param startDate 開始日時。nullの場合は開始日時のチェックを行いません。
     * @param endDate 終了日時。nullの場合は終了日時のチェックを行いません。
     * @param now 基準日時。デフォルトは現在日時です。
     * @return 開始日より前なら負の値、終了日より後なら正の値、範囲内なら0
     */
    fun compareToRange(startDate: Date?, endDate: Date?, now: Date = Date()): Int {
        // Start is checked first, so when now is before startDate the negative result is returned
        // without looking at endDate. Date.compareTo returns -1, 0 or 1.
        startDate?.let {
            val compareResult = now.compareTo(it)
            // 開始日より前
            if (compareResult < 0) return compareResult
        }
        // A null bound skips its check, and with both null every instant is in range. Equality
        // with a bound also falls through to 0, so both ends are inclusive.
        endDate?.let {
            val compareResult = now.compareTo(it)
            // 終了日より後
            if (compareResult > 0) return compareResult
        }
        // 範囲内
        return 0
    }

    // 築年数データ
    fun calculateAge(buildingCreateYm: String?, nowDate: Date = Date()): String? {
        // Stays empty and is returned as is for null, empty or non-six-character input, and when
        // toInt throws on non-digits. The function therefore never returns null despite its
        // nullable type.
        var result = ""
        try {
            buildingCreateYm?.takeIf { it.isNotEmpty() }?.takeIf { it.length == 6 }?.let {
                val ctYear = it.substring(0, 4).toInt()
                val ctMonth = it.substring(4, 6).toInt()
                // The current year and month come from nowDate formatted as yyyyMM in the default
                // locale.
                val (syear, smonth) = SimpleDateFormat("yyyyMM").format(nowDate).let { dateFormat ->
                    dateFormat.substring(0, 4).toInt() to dateFormat.substring(4, 6).toInt()
                }
                // A year counts only once the current month is past the built month. Built 201504
                // with now 202403 or 202404 gives 2024-2015-1 = 8, and now 202405 gives 9. A
                // current year equal to or before the built year gives "0".
                if (syear > ctYear) {
                    result = (
                            syear - ctYear - (
                                    if (smonth > ctMonth) {
                                        0
                                    } else {
                                        1
                                    }
                                    )
                            ).let { if (it > 0) it else 0 }.toString()
                } else result = "0"
            }
        } catch (ex: java.lang.Exception) {
            // Failures are only logged, and the empty result is still returned to the caller.
            AnalyticsLogger.instance.logError(
                DateUtils::class.java.simpleName,
                "parse error",
                ex
            )
        }
        return result
    }


    /**
     * 日時を指定フォーマットの文字列に変換
     * @param targetDate 対象の日時。nullの場合は空文字
     * @param format 日付フォーマット
     * @return フォーマットされた日時
     */
    fun formatDate(targetDate: Date?, format: String): String {
        // A null date gives an empty string instead of throwing.
        if (targetDate == null) return ""
        val sdate = SimpleDateFormat(format, Locale.JAPAN).format(targetDate).toString()
        return sdate
    }

    /**
     * 日時文字列のフォーマットを変換
     * @param dateStr 日時文字列
     * @param inFormat 入力の日付フォーマット
     * @param outFormat 出力の日付フォーマット
     * @return 変換後の日時文字列
     */
    fun convertDateFormat(dateStr: String, inFormat: String, outFormat: String): String {
        // A dateStr that does not match inFormat throws ParseException from parseDate; no fallback
        // string is produced.
        val inputDate = parseDate(dateStr, inFormat)
        return formatDate(inputDate, outFormat)
    }

    /**
     * 日時を足す
     * @param date 日付
     * @param field 変数のタイプ。カレンダーに設定されているもの。Calendar.DATEとか、Calendar.MONTHとか
     * @param amount 設定項目に足す数値。マイナス指定で引くことができる。
     * @return 計算後の日時
     */
    fun addToDate(date: Date, field: Int, amount: Int): Date {
        // Calendar.add clamps to the end of shorter months, so adding one month to January 31
        // lands on the last day of February.
        val calendar = Calendar.getInstance().apply {
            this.time = date
            add(field, amount)
        }
        return calendar.time
    }

    /**
     * 指定開始日からの経過日数を計算
     * @param startDate 開始日付
     * @param endDate 終了日付。デフォルトの現在日付
     * @return 日付の差
     */
    fun daysBetween(startDate: Date, endDate: Date = Date()): Int {
        // Counts raw elapsed time rather than calendar days. A 36-hour span gives 129600 / 86400 =
        // 1, a span under 24 hours that crosses midnight gives 0, and an end before the start is
        // clamped to 0.
        val intervalMilliSecond = endDate.time - startDate.time
        if (intervalMilliSecond < 0) return 0
        val intervalSecond =
            TimeUnit.SECONDS.convert(intervalMilliSecond, TimeUnit.MILLISECONDS)
        return (intervalSecond / (daysToSeconds(1))).toInt()
    }

    /**
     * 2つの日付の文字列を比較します。
     *
     * @param startDate 開始日付の文字列
     * @param endDate 終了日付の文字列
     * @param format 対象の日付フォーマット
     * @return 開始日付が終了日付以前の場合は負の値、同じ日付の場合は0、開始日付が終了日付以後の場合は正の値を返します。
     */
    fun compareDateStrings(startDate: String?, endDate: String?, format: String): Int {
        // A null or empty side returns -1 without parsing, the same value as an earlier start.
        // Otherwise both strings are parsed with the same pattern, which may throw ParseException,
        // and compared by compareDates.
        return if (startDate.isNullOrEmpty() || endDate.isNullOrEmpty())
            -1 else
            compareDates(parseDate(startDate, format), parseDate(endDate, format))
    }

    /**
     * Renders epoch milliseconds in the default time zone as year年month月day日 followed by a space
     * and HH:mm. Month and day are unpadded, while hour and minute are zero-padded, so hour 9
     * minute 7 shows as 09:07.
     */
    fun formatDateTimeJp(dateLong: Long): String {
        Calendar.getInstance().run {
            time = Date(dateLong)
            val year = get(Calendar.YEAR) // 年を取得する
            val month = get(Calendar.MONTH) + 1 // 月を取得する
            val iday = get(Calendar.DATE) // 日を取得する
            val ihour = get(Calendar.HOUR_OF_DAY)
            val imin = get(Calendar.MINUTE)
            val sHour = String.format("%1$02d", ihour)
            val sMin = String.format("%1$02d", imin)
            return "${year}年${month}月${iday}日 $sHour:${sMin}"
        }
    }

    /**
     * YYYY-mm[ST] or YYYYmm から YYYY年MM月 を生成
     * @param dateString 作成年月
     */
    fun formatYearMonth(dateString: String?): String {
        // Null gives an empty string. A leading yyyy-MM with month 01 to 12 is reduced to yyyyMM,
        // so "2021-07-15T..." becomes "202107", while a compact yyyyMM passes through unchanged.
        if (dateString == null) return ""
        var dateStr = dateString
        if (Regex("^[0-9]{4}-(0[1-9]|1[0-2])").containsMatchIn(dateString)) {
            dateStr = dateString.substring(0, 4) + dateString.substring(5, 7)
        }
        // Anything not six characters after that step is rejected. Day 01 is appended so the
        // yyyyMMdd pattern can parse it, and the output shows year and month only, for example
        // 2021年7月.
        if (dateStr.length != 6) return ""
        val date = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).parse(dateStr + "01")!!
        return formatDateParts(date, true, true, false, false)
    }

    /**
     * YYYYMMDD を YYYY年MM月DD日 を生成
     * @param dateString YYYYMMDD形式の日付
     */
    fun formatDateYmd(dateString: String): String {
        // Input that is not eight characters returns an empty string, while eight characters that
        // do not parse throw ParseException.
        if (dateString.length != 8) return ""
        val date = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).parse(dateString)!!
        return formatDateParts(date, true, true, true, false)
    }

    /**
     * Appends the requested parts in fixed order (year, month, day, weekday), each with its
     * Japanese unit and with unpadded numbers, so all flags give text like 2021年7月5日(name). The
     * weekday is the element of PropertyCodes.getWeekdayNames() at the Calendar.DAY_OF_WEEK value,
     * which runs from 1 for Sunday to 7 for Saturday.
     */
    fun formatDateParts(
        date: Date,
        yearFlg: Boolean,
        monthFlg: Boolean,
        dateFlg: Boolean,
        weekFlg: Boolean
    ): String {
        val calender = Calendar.getInstance().apply { time = date }
        val retStr = StringBuilder()
        if (yearFlg) retStr.append("${calender.get(Calendar.YEAR)}年")
        if (monthFlg) retStr.append("${calender.get(Calendar.MONTH) + 1}月")
        if (dateFlg) retStr.append("${calender.get(Calendar.DATE)}日")
        if (weekFlg) retStr.append(
            "(" + PropertyCodes.getWeekdayNames()[calender.get(Calendar.DAY_OF_WEEK)] + ")"
        )
        calender.clear()
        return retStr.toString()
    }

    /**
     * YYYYMMDD を YYYY年MM月DD日(aaa) を生成
     * @param dateString YYYYMMDD形式の日付
     */
    fun formatDateWithWeekday(dateString: String): String {
        // Uses the same length check and parse as formatDateYmd, then appends the weekday name in
        // parentheses.
        if (dateString.length != 8) return ""
        val date = SimpleDateFormat("yyyyMMdd", Locale.JAPAN).parse(dateString)!!
        return formatDateParts(date, true, true, true, true)
    }

    /**
     * 時刻を YYYY.mm.DD HH:mm 形式で返す
     * @param savedDate 対象日時。nullの場合は現在日時
     * @param withTime 時刻を含めるか
     */
    fun formatDisplayDate(savedDate: Date?, withTime: Boolean): String {
        // A null savedDate leaves the calendar at the current time. The output has unpadded month
        // and day joined by dots, then two spaces and a zero-padded HH:mm when withTime is set,
        // for example 2021.7.5  09:07.
        val calender = Calendar.getInstance()
        savedDate?.let { calender.time = it }
        val retStr = StringBuilder()
        retStr.append(calender.get(Calendar.YEAR))
        retStr.append(".")
        retStr.append(calender.get(Calendar.MONTH) + 1)
        retStr.append(".")
        retStr.append(calender.get(Calendar.DATE))
        if (withTime) {
            retStr.append("  ")
            val sHour: String =
                String.format("%1$02d", calender.get(Calendar.HOUR_OF_DAY))
            retStr.append(sHour)
            retStr.append(":")
            val sMin: String = String.format("%1$02d", calender.get(Calendar.MINUTE))
            retStr.append(sMin)
        }
        calender.clear()
        return retStr.toString()
    }

    /**
     * Parses an ISO 8601 string and returns its absolute whole-day distance from today's midnight
     * through daysFromToday, so dates three days ahead and three days back both give 3.
     */
    fun daysSinceDate(date: String): Long {
        val tmpDate = parseIso8601(date).time
        return daysFromToday(tmpDate)
    }

    /**
     * 期間を年月でフォーマットします。
     * @param start 開始日
     * @param end 終了日
     * @return フォーマットされた期間の文字列
     */
    fun formatYearsMonthsBetween(start: Date, end: Date): String? {
        // Calendarインスタンスを作成し、開始日と終了日を設定
        val startCalendar = Calendar.getInstance()
        // Both calendars use the default time zone, and only their year and month fields are read.
        startCalendar.time = start
        val endCalendar = Calendar.getInstance()
        endCalendar.time = end

        // 経過月数を計算
        val totalMonths = (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 12 +
                (endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH))

        // 経過年数を計算
        val years = totalMonths / 12
        // 残りの経過月数を計算
        val months = totalMonths % 12

        // 年と月のフォーマット文字列を生成
        return when {
            // Days are ignored, so the 31st of one month to the 1st of the next counts as 1ヶ月, and
            // 14 months gives 1年2ヶ月. A zero month difference returns null.
            years != 0 && months == 0 -> "${years}年"
            years == 0 && months != 0 -> "${months}ヶ月"
            years != 0 && months != 0 -> "${years}年${months}ヶ月"
            else -> null
        }
    }

    /**
     * 実行時日時を文字列で出力
     * @param dateFormat 日付フォーマットのパターン（例: "yyyyMMdd"）
     * @return フォーマットされた現在の日時
     */
    fun formatNow(dateFormat: String): String {
        // daysFromToday and daysUntil call this with yyyyMMdd to get today's date string.
        return SimpleDateFormat(dateFormat, Locale.JAPAN).format(Date())
    }

    fun now(): Date {
        return Date()
    }

    /**
     * 指定日時が1週間以内かをチェックします。
     * @param startDate 開始日時
     * @param endDate 終了日時。デフォルトは現在日時
     */
    fun isWithinOneWeek(startDate: Date, endDate: Date = Date()): Boolean {
        // The difference is truncated to whole seconds, and the window runs from 1 to 604800
        // seconds inclusive. A startDate three days before endDate gives true, while an equal or
        // later startDate, or one more than seven days back, gives false.
        val differenceInSeconds = TimeUnit.SECONDS.convert(endDate.time - startDate.time, TimeUnit.MILLISECONDS)
        val weekInSeconds = 7 * 24 * 60 * 60
        return 1 <= differenceInSeconds && differenceInSeconds <= weekInSeconds
    }

    /**
     * 指定日時文字列から現在時刻が1週間以内か判定します。
     * @param priceUpdateDate "yyyyMMdd"
     */
    fun isPriceUpdateRecent(priceUpdateDate: String?): Boolean {
        return if (priceUpdateDate.isNullOrEmpty()) {
            false
        } else {
            try {
                // The cutoff is seven calendar days before now, formatted as yyyyMMdd. The check
                // passes when the cutoff is not after the given date, so with cutoff 20210703 both
                // 20210703 and any later date, including a future one, count as recent, but
                // 20210702 does not.
                val calendar = Calendar.getInstance()
                calendar.add(Calendar.DAY_OF_MONTH, -7)
                val today = DateFormat.format("yyyyMMdd", calendar).toString()
                compareDateStrings(today, priceUpdateDate, "yyyyMMdd") <= 0
            } catch (e: ParseException) {
                // Only a ParseException from an unparseable priceUpdateDate reaches here; it is
                // traced and treated as not recent.
                AnalyticsLogger.instance.traceMethodMessage(
                    DateUtils::class.java.simpleName,
                    " 日付不正 priceUpdateDate=$priceUpdateDate"
                )
                false
            }
        }
    }


    /**
     * Reads a 14-character yyyyMMddHHmmss string field by field into a default-time-zone Calendar.
     * Any other length, including null, returns the current time. Non-digits in a 14-character
     * value make toInt throw NumberFormatException, which is not caught here.
     */
    fun parseCreatedAt(createdAt: String?): Date {
        val calendar = Calendar.getInstance()
        return if (createdAt?.length == 14) {

            val year = createdAt.substring(0, 4).toInt()
            val month = createdAt.substring(4, 6).toInt()
            val day = createdAt.substring(6, 8).toInt()
            val hh = createdAt.substring(8, 10).toInt()
            val mm = createdAt.substring(10, 12).toInt()
            val ss = createdAt.substring(12, 14).toInt()

            // Calendar months are zero-based, hence month - 1.
            calendar.set(year, month - 1, day, hh, mm, ss)
            val returnDate: Date = calendar.time
            calendar.clear()
            returnDate
        } else {
            calendar.time
        }
    }

    /**
     * millisに変換
     * @param myDate 秒単位の時刻文字列
     * @return ミリ秒単位の時刻文字列。空の場合は現在時刻
     */
    fun toMillisString(myDate: String?): String {
        // Appending three zeros turns a seconds string into milliseconds as text without parsing
        // it, so "1700000000" becomes "1700000000000".
        return if (myDate.isNullOrEmpty()) {
            System.currentTimeMillis().toString()
        } else {
            myDate + "000"
        }
    }

    /**
     * 指定日時をパースします。
     * @param dateStr ISO8601形式の日付文字列
     * @return パースされた日時を表すDateオブジェクト
     */
    fun parseIso8601(dateStr: String): Date {
        // The parse starts at index 0 and throws ParseException when the text is not ISO 8601.
        return ISO8601Utils.parse(dateStr, ParsePosition(0))
    }

    /**
     * 指定日時をパースします。
     * @param dateStr "yyyy-MM-dd'T'HH:mm:ss"
     */
    fun parseDateTime(dateStr: String): Date {

        // The pattern has no zone or fraction, so the value is read in the default time zone.
        return parseDate(dateStr, "yyyy-MM-dd'T'HH:mm:ss")
    }

    /**
     * ミリ秒の文字列をDateに変換
     * @param dateString ミリ秒の文字列
     * @return Date
     */
    fun parseTimestamp(dateString: String?): Date {
        // Expects a decimal string of epoch milliseconds. Null fails the !! with
        // NullPointerException, and non-numeric text throws NumberFormatException.
        val milliseconds = dateString!!.toLong()
        return Date(milliseconds)
    }

    fun currentTimeMillisString(): String {
        return System.currentTimeMillis().toString()
    }

    fun daysToSeconds(numberOfDays: Int): Int {
        // 86400 seconds per day, so 1 gives 86400 and 7 gives 604800.
        return numberOfDays * 86400
    }

    private fun daysToMillis(day: Int): Long {
        // The Long literal keeps the product in Long, so 1 gives 86400000.
        return day * 86400000L
    }

    /**
     * 時間が現在の時間と一致するかをチェックします。
     * @param targetHour
     * @return 時間が一致する場合はtrue、そうでない場合はfalse
     */
    fun isCurrentHour(targetHour: Int): Boolean {
        // Compares against the hour of day (0 to 23) in the default time zone, so 13 matches from
        // 13:00:00 to 13:59:59.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == targetHour
    }

    /**
     * 任意の期間を比較します。
     *
     * @param startDate 開始日付
     * @param endDate 終了日付
     * @return 開始日付が終了日付以前の場合は負の値、同じ日付の場合は0、開始日付が終了日付以後の場合は正の値を返します。
     */
    fun compareDateRange(startDate: Date?, endDate: Date?): Int = compareToRange(startDate, endDate)
    /**
     * Like compareDateRange, this passes the current time to compareToRange. The result tells
     * whether now is before startDate (-1), after endDate (1) or between them (0); it does not
     * compare the two bounds with each other.
     */
    fun comparePeriod(startDate: Date?, endDate: Date?): Int = compareToRange(startDate, endDate)

    /** Building age in whole years from a "yyyyMM" built date, "" when it cannot be read. */
    fun calcAge(builtDate: String?): String = calculateAge(builtDate) ?: ""
    /**
     * Same result as calcAge.
     */
    fun elapsedYears(builtDate: String?): String = calcAge(builtDate)

    /** Days from the start of today to an ISO 8601 date; negative once the date has passed. */
    fun daysUntil(date: String): Long {
        val today = parseDate(formatNow("yyyyMMdd"), "yyyyMMdd")
        // floorDiv rounds toward negative infinity, so a moment 12 hours before today's midnight
        // gives -1 rather than 0, and any time later today gives 0.
        return Math.floorDiv(parseIso8601(date).time - today.time, daysToMillis(1))
    }

    /** A date counts as new within one week before now. */
    fun isValidDate(date: Date): Boolean = isWithinOneWeek(date)

    fun compareDates(startDate: Date?, endDate: Date?): Int {
        // Either side null gives 0, the same as equal dates. Otherwise Date.compareTo orders them
        // by millisecond and returns -1, 0 or 1.
        return if (startDate == null || endDate == null) 0 else startDate.compareTo(endDate)
    }
}
