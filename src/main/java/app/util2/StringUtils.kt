package app.util2

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import app.endpoints.EstateCategory
import app.search4.Symbol
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import java.math.BigDecimal
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.ParseException
import java.util.UUID

/**
 * Text helpers shared by the whole app: comparisons that treat null like any other value,
 * lengths and numbers read from nullable values, and the display formats of counts, prices,
 * coordinates and icon glyphs.
 */
object StringUtils {

    /** Callers reach the same helpers as StringUtils.Formatter, StringUtils.instance and StringUtils.formatter. */
    val Formatter: StringUtils get() = this
    val instance: StringUtils get() = this
    @get:JvmName("formatterAlias")
    val formatter: StringUtils get() = this

    private val PREFECTURES = arrayOf(
        "北海道", "青森県", "岩手県", "宮城県", "秋田県", "山形県", "福島県", "茨城県", "栃木県", "群馬県",
        "埼玉県", "千葉県", "東京都", "神奈川県", "新潟県", "富山県", "石川県", "福井県", "山梨県", "長野県",
        "岐阜県", "静岡県", "愛知県", "三重県", "滋賀県", "京都府", "大阪府", "兵庫県", "奈良県", "和歌山県",
        "鳥取県", "島根県", "岡山県", "広島県", "山口県", "徳島県", "香川県", "愛媛県", "高知県", "福岡県",
        "佐賀県", "長崎県", "熊本県", "大分県", "宮崎県", "鹿児島県", "沖縄県"
    )

    private val DIRECTIONS = mapOf(
        "1" to "北", "2" to "北東", "3" to "東", "4" to "南東", "5" to "南", "6" to "南西", "7" to "西", "8" to "北西"
    )

    private fun text(value: Any?): String? = value?.toString()

    // ---- comparisons: equal text, with null equal only to null ----
    fun isEqual(a: Any?, b: Any?): Boolean = text(a) == text(b)
    fun isSameValue(a: Any?, b: Any?) = isEqual(a, b)
    fun matches(a: Any?, b: Any?) = isEqual(a, b)
    fun isSame(a: Any?, b: Any?) = isEqual(a, b)
    fun isEqualTo(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameCode(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameId(a: Any?, b: Any?) = isEqual(a, b)
    fun equalsCode(a: Any?, b: Any?) = isEqual(a, b)
    fun equalsValue(a: Any?, b: Any?) = isEqual(a, b)
    fun equalsText(a: Any?, b: Any?) = isEqual(a, b)
    fun equalsKind(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameAs(a: Any?, b: Any?) = isEqual(a, b)
    fun isKeyOf(a: Any?, b: Any?) = isEqual(a, b)
    fun isIn(a: Any?, b: Any?) = isEqual(a, b)
    fun isCode(a: Any?, b: Any?) = isEqual(a, b)
    fun isMatch(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameText(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameString(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameType(a: Any?, b: Any?) = isEqual(a, b)
    fun isSameNumber(a: Any?, b: Any?) = isEqual(a, b)
    fun matchesText(a: Any?, b: Any?) = isEqual(a, b)
    fun matchesFlag(a: Any?, b: Any?) = isEqual(a, b)

    /** Null and "" count as the same. */
    fun isSameOrEmpty(a: Any?, b: Any?): Boolean = (text(a) ?: "") == (text(b) ?: "")

    /** A URL matches when it starts with the given address. */
    fun matchesUrl(url: String?, prefix: String): Boolean = url != null && url.startsWith(prefix)

    fun contains(text: Any?, part: Any?, ignoreCase: Boolean = false): Boolean {
        val t = text(text) ?: return false
        val p = text(part) ?: return false
        return t.contains(p, ignoreCase)
    }
    fun containsText(text: Any?, part: Any?) = contains(text, part)
    fun isNotBlank(text: Any?, part: Any?) = !text(part).isNullOrEmpty() && contains(text, part)

    // ---- presence ----
    fun isNotEmpty(value: Any?): Boolean = !text(value).isNullOrEmpty()
    fun isValid(value: Any?) = isNotEmpty(value)
    fun hasValue(value: Any?) = isNotEmpty(value)
    fun hasText(value: Any?) = !text(value).isNullOrBlank()
    fun isNullOrEmpty(value: Any?) = !isNotEmpty(value)
    /** Digits, optionally with a decimal part ("35", "0.5"); the loan rate is checked with it. */
    fun isNumeric(value: Any?): Boolean = text(value)?.matches(Regex("[0-9]+(\\.[0-9]+)?")) ?: false
    fun isFlagSet(value: Any?) = isEqual(value, "1")
    fun isValidDistance(value: Any?): Boolean = (text(value)?.toDoubleOrNull() ?: 0.0) > 0.0

    /** Ad ids have eight or more characters; property ids are shorter. */
    fun isAdId(id: Any?): Boolean = lengthOf(id) >= 8
    fun isAdCode(id: Any?) = isAdId(id)
    fun isAd(id: Any?) = isAdId(id)
    fun formatIsAdCode(id: Any?) = isAdId(id)

    // ---- lengths ----
    // 地域コードなどの前後の空白を除く
    fun formatCode(code: String?): String = code?.trim().orEmpty()

    fun lengthOf(value: Any?): Int = text(value)?.length ?: 0
    fun length(value: Any?) = lengthOf(value)
    fun getLength(value: Any?) = lengthOf(value)
    fun textLength(value: Any?) = lengthOf(value)
    fun safeLength(value: Any?) = lengthOf(value)
    fun lengthOrZero(value: Any?) = lengthOf(value)
    fun formatGetLength(value: Any?) = lengthOf(value)
    fun countDigits(value: Any?): Int = text(value)?.count { it.isDigit() } ?: 0
    fun digitCount(value: Any?) = countDigits(value)
    fun parseDigitCount(value: Any?) = countDigits(value)
    fun countLines(value: Any?): Int = text(value)?.takeIf { it.isNotEmpty() }?.lines()?.size ?: 0

    // ---- numbers read from text ----
    fun toIntOrDefault(value: Any?, def: Int = 0): Int = when (value) {
        null -> def
        is Number -> value.toInt()
        else -> value.toString().trim().replace(",", "").let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() ?: def }
    }
    fun parseInt(value: Any?, def: Int = 0) = toIntOrDefault(value, def)
    fun parseIntOrDefault(value: Any?, def: Int = 0) = toIntOrDefault(value, def)
    fun parseCount(value: Any?) = toIntOrDefault(value)
    fun countOf(value: Any?) = toIntOrDefault(value)
    fun parseNumber(value: Any?) = toIntOrDefault(value)
    fun toIntOrZero(value: Any?) = toIntOrDefault(value)
    fun parseIntOrZero(value: Any?) = toIntOrDefault(value)
    fun formatGetCount(value: Any?) = toIntOrDefault(value)
    fun countSegments(value: Any?) = toIntOrDefault(value)
    fun countRooms(value: Any?) = toIntOrDefault(value)
    fun countMatching(value: Any?) = toIntOrDefault(value)
    fun toInt(value: Any?) = toIntOrDefault(value)
    fun toInt1(value: Any?) = toIntOrDefault(value)
    fun toIntSafe(value: Any?) = toIntOrDefault(value)
    fun mToI(value: Any?) = toIntOrDefault(value)
    fun toWalkMinutes(value: Any?) = toIntOrDefault(value)
    fun findIndex(value: Any?) = toIntOrDefault(value)

    /** The digits at the start of the text ("12件" gives 12), 0 when it starts with none. */
    fun parseLeadingNumber(value: Any?): Int = text(value)?.trim()?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

    fun parseLongOrDefault(value: Any?, def: Long = 0L): Long =
        text(value)?.trim()?.replace(",", "")?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: def

    fun toDoubleOrDefault(value: Any?, def: Double = 0.0): Double = when (value) {
        null -> def
        is Number -> value.toDouble()
        else -> value.toString().trim().replace(",", "").toDoubleOrNull() ?: def
    }
    fun parseDoubleOrNull(value: Any?): Double? = text(value)?.trim()?.replace(",", "")?.toDoubleOrNull()

    /** A score rounded to one decimal place. */
    fun roundScore(value: Any?, def: Double = 0.0): Double =
        BigDecimal.valueOf(toDoubleOrDefault(value, def)).setScale(1, java.math.RoundingMode.HALF_UP).toDouble()

    // ---- defaults ----
    fun valueOrDefault(value: Any?, def: String): String = text(value)?.takeIf { it.isNotEmpty() } ?: def
    fun orDefault(value: Any?, def: String) = valueOrDefault(value, def)
    fun withDefault(value: Any?, def: String) = valueOrDefault(value, def)
    fun formatText(value: Any?, def: String? = null): String = text(value)?.takeIf { it.isNotEmpty() } ?: def ?: ""
    fun orDash(value: Any?) = valueOrDefault(value, "-")
    fun dashIfBlank(value: Any?): String = text(value)?.takeIf { it.isNotBlank() } ?: "-"
    fun nonNull(value: Any?): String = text(value) ?: ""
    fun toDisplayText(value: Any?) = nonNull(value)
    fun formatDisplay(value: Any?) = nonNull(value)
    fun formatDisplayText(value: Any?) = nonNull(value)
    fun formatValue(value: Any?) = nonNull(value)
    fun formatDescription(value: Any?) = nonNull(value)
    fun formatImage(value: Any?) = nonNull(value)
    fun formatLabel(value: Any?) = nonNull(value)
    fun formatSuffix(value: Any?) = nonNull(value)
    fun formatCampaignText(value: Any?) = nonNull(value)
    fun formatStationName(value: Any?) = nonNull(value)
    /** The stations' names, each once, joined with the Japanese comma (as SearchViewHelper.describeCondition writes them); "" for none. */
    fun buildStationText(stations: List<LineStations>?): String =
        stations.orEmpty().mapNotNull { it.station?.name?.takeIf { name -> name.isNotEmpty() } }.distinct().joinToString(Symbol.JP_COMMA.value)
    fun formatAdIds(value: Any?) = nonNull(value)
    fun formatRecommendationPoint(value: Any?) = nonNull(value)
    fun format(value: Any?) = nonNull(value)
    fun normalized(value: Any?): String = text(value)?.trim() ?: ""
    fun normalizeText(value: Any?) = normalized(value)
    fun normalizeValue(value: Any?) = normalized(value)
    fun normalizeAddress(value: Any?) = normalized(value)
    fun normalizeOrEmpty(value: Any?) = normalized(value)
    fun trimText(value: Any?) = normalized(value)
    fun normalize(value: Any?) = normalized(value)
    fun nonBlankOrNull(value: Any?): String? = text(value)?.takeIf { it.isNotBlank() }

    // ---- numbers shown as text ----
    private fun decimal(value: Any?, pattern: String): String {
        val number: Number = when (value) {
            null -> return ""
            is Number -> value
            else -> value.toString().trim().replace(",", "").let { it.toLongOrNull() ?: it.toDoubleOrNull() } ?: return value.toString()
        }
        return DecimalFormat(pattern).format(number)
    }

    /** Digits grouped by three with commas, decimals kept up to two places: 1234567 gives "1,234,567". */
    fun formatNumber(value: Any?) = decimal(value, "#,##0.##")
    fun formatCount(value: Any?) = formatNumber(value)
    fun formatInt(value: Any?) = formatNumber(value)
    fun formatLong(value: Any?) = formatNumber(value)
    fun numberToString(value: Any?) = formatNumber(value)
    fun toDisplayNumber(value: Any?) = formatNumber(value)
    fun formatBadgeCount(value: Any?) = formatNumber(value)
    fun thousands(value: Any?) = formatNumber(value)
    fun addThousandsSeparator(value: Any?) = formatNumber(value)
    fun formatComma(value: Any?) = formatNumber(value)
    fun normalizeNumber(value: Any?) = formatNumber(value).replace(",", "")
    /** A rent in yen as a man-yen label to one decimal place: 147190 gives "14.7万円". */
    fun formatPrice(value: Any?): String =
        value?.toString()?.replace(",", "")?.toDoubleOrNull()?.let { formatNumber(Math.round(it / 1000) / 10.0) + "万円" } ?: formatNumber(value)
    fun formatPriceText(value: Any?) = formatNumber(value)
    // 賃貸の情報公開日 (yyyyMMdd)
    fun formatRentPrice(value: Any?) = EstateTextFormatter.formatDateOr(text(value), "")
    fun formatRentText(value: Any?) = formatNumber(value)
    fun formatFee(value: Any?) = formatNumber(value)
    fun formatTsuboPrice(value: Any?) = formatNumber(value)
    fun formatPriceLong(value: Any?) = formatNumber(value)
    fun formatPriceInt(value: Any?) = formatNumber(value)
    fun formatMean(value: Any?) = formatNumber(value)
    fun formatArea(value: Any?) = formatNumber(value)
    fun formatSize(value: Any?) = formatNumber(value)
    fun formatAddress(value: Any?) = nonNull(value)
    fun formatFloorNumber(value: Any?) = nonNull(value)

    /** One decimal place, as a score or average is shown: 3 gives "3.0". */
    fun formatDecimal(value: Any?) = decimal(value, "0.0")

    /** A coordinate or distance in plain decimal notation, never in exponent form. */
    fun formatDouble(value: Double?): String = value?.let { BigDecimal.valueOf(it).toPlainString() } ?: ""
    fun formatCoordinate(value: Double?) = formatDouble(value)

    /** A random seed in whole numbers: 1.7E9 gives "1700000000". */
    fun toSeedString(value: Double): String = value.toLong().toString()

    // ---- joins and splits ----
    private fun joinNonBlank(separator: String, vararg parts: Any?): String =
        parts.mapNotNull { text(it)?.takeIf { s -> s.isNotBlank() } }.joinToString(separator)

    fun formatPair(a: Any?, b: Any?) = joinNonBlank(" ", a, b)
    fun formatPairAlt(a: Any?, b: Any?) = joinNonBlank(" ", a, b)
    /**
     * A row's built date and age as EstateTextFormatter.formatYearsOld gives a detail's: the age, then the
     * built date in parentheses (a yyyyMM date written out, text already written out kept as it is):
     * "202309" and "2" give "築2年 (2023年9月)".
     */
    fun formatYearsOld(built: Any?, yearsOld: Any?): String = joinNonBlank(" ", joinYearAndEra(yearsOld, null),
        text(built)?.let { (try { DateUtils.formatYearMonth(it) } catch (e: ParseException) { "" }).ifEmpty { it } }?.takeIf { it.isNotBlank() }?.let { "($it)" })
    fun formatPriceRange(a: Any?, b: Any?) = joinNonBlank("～", a, b)
    fun joinText(a: Any?, b: Any?) = joinNonBlank(" ", a, b)
    fun joinNonEmpty(a: Any?, b: Any?) = joinNonBlank(" ", a, b)
    fun joinValues(a: Any?, b: Any?) = joinNonBlank(" ", a, b)
    fun joinWithSlash(a: Any?, b: Any?) = joinNonBlank("/", a, b)
    /** The age as the app writes it (EstateTextFormatter.formatBuildYears): "12" gives "築12年", "0" 新築 or 築1年未満. */
    fun joinYearAndEra(yearsOld: Any?, newDivision: Any?) = EstateTextFormatter.formatBuildYears(text(yearsOld), text(newDivision))
    fun buildBuiltYearAge(year: Any?, month: Any?) = joinNonBlank("", text(year)?.let { "${it}年" }, text(month)?.takeIf { it.isNotEmpty() }?.let { "${it}月" })

    /** Both parts joined by "/", or null when both are empty. */
    fun joinSlash(a: Any?, b: Any?): String? = joinNonBlank("/", a, b).takeIf { it.isNotEmpty() }

    /** "lat,lon" as two elements; a missing part is null. */
    fun splitCoordinates(coords: String?): Array<String?> = splitPair(coords)

    /** Split at the first comma into two elements; a missing part is null. */
    fun splitPair(value: String?): Array<String?> {
        val result = arrayOfNulls<String>(2)
        if (value == null) return result
        val i = value.indexOf(',')
        if (i < 0) result[0] = value.trim() else {
            result[0] = value.substring(0, i).trim()
            result[1] = value.substring(i + 1).trim()
        }
        return result
    }

    /** Values separated by commas or "～", each trimmed; a text gives at least one part ("" gives [""]). */
    fun splitValues(value: String?): List<String> = value?.split(',', '～')?.map { it.trim() } ?: emptyList()
    fun splitItems(value: String?): List<String> = value?.split(',', '、', '/')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    fun <T> distinctValues(values: List<T>): ArrayList<T> = ArrayList(values.distinct())

    /** Cut to maxLength characters, the last replaced by "…" when the text is longer. */
    fun truncate(value: String?, maxLength: Int): String {
        val s = value ?: return ""
        if (s.length <= maxLength || maxLength <= 0) return s
        return s.substring(0, maxLength - 1) + "…"
    }
    fun ellipsize(value: String?, maxLength: Int) = truncate(value, maxLength)

    // ---- character widths and readings ----
    /** Full-width letters, digits and signs (！ to ～) and the full-width space become half-width. */
    fun toHalfWidth(value: String?): String? = value?.map {
        when (it) {
            in '\uFF01'..'\uFF5E' -> it - 0xFEE0
            '\u3000' -> ' '
            else -> it
        }
    }?.joinToString("")

    /** Half-width letters, digits and signs become full-width. */
    fun toFullWidth(value: String?): String? = value?.map {
        when (it) {
            in '!'..'~' -> it + 0xFEE0
            ' ' -> '\u3000'
            else -> it
        }
    }?.joinToString("")

    /** Katakana become hiragana and spaces are dropped, as readings are compared. */
    fun toYomi(value: String?): String = value.orEmpty().filterNot { it == ' ' || it == '\u3000' }
        .map { if (it in '\u30A1'..'\u30F6') it - 0x60 else it }.joinToString("")

    fun encode(value: String?): String = URLEncoder.encode(value.orEmpty(), "UTF-8")

    // ---- icon glyphs ----
    /**
     * An icon resource holds the glyph's code point in hex ("e900", "\ue900", "&#xe900;" or "U+E900");
     * the icon font draws that character. Text that is no code point is shown as it is.
     */
    fun toIconText(value: String?): String {
        val s = value?.trim() ?: return ""
        val hex = s.removePrefix("&#x").removeSuffix(";").removePrefix("\\u").removePrefix("U+").removePrefix("u+")
        if (hex.length in 4..6 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) {
            return String(Character.toChars(hex.toInt(16)))
        }
        return s
    }
    fun formatToIconText(value: String?) = toIconText(value)
    fun toIcon(value: String?) = toIconText(value)
    fun toIconGlyph(value: String?) = toIconText(value)
    fun convertTextToIcon(value: String?) = toIconText(value)
    fun iconText(value: String?) = toIconText(value)
    fun formatIcon(value: String?) = toIconText(value)
    fun unescape(value: String?) = toIconText(value)
    fun clean(value: String?) = toIconText(value)

    // ---- styled and HTML text ----
    fun appendStyled(builder: SpannableStringBuilder, context: Context?, value: CharSequence?, style: Int): SpannableStringBuilder {
        val start = builder.length
        builder.append(value ?: "")
        if (context != null) {
            builder.setSpan(TextAppearanceSpan(context, style), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return builder
    }
    fun appendStyledText(builder: SpannableStringBuilder, context: Context?, value: CharSequence?, style: Int) =
        appendStyled(builder, context, value, style)

    /** HTML of the text in the given colour, bold when asked, followed by the suffix; "" for empty text. */
    fun formatHighlight(color: String, bold: Boolean, value: Any?, suffix: Any? = null): String {
        val s = text(value)
        if (s.isNullOrEmpty()) return ""
        val body = if (bold) "<b>$s</b>" else s
        return "<font color=\"$color\">$body</font>" + (text(suffix) ?: "")
    }

    // ---- codes ----
    /** Prefecture name from its two-digit JIS code ("13" gives 東京都), "" for an unknown code. */
    fun getPrefectureName(code: String?): String = code?.toIntOrNull()?.let { PREFECTURES.getOrNull(it - 1) } ?: ""
    fun prefectureName(code: String?) = getPrefectureName(code)

    /** Two-digit JIS code of a prefecture name; a code given as it is stays; "" when unknown. */
    fun prefectureCodeOf(name: String?): String {
        if (name == null) return ""
        val i = PREFECTURES.indexOf(name)
        if (i >= 0) return String.format("%02d", i + 1)
        return if (getPrefectureName(name).isNotEmpty()) name else ""
    }

    /** Direction name from its code (1 north, clockwise to 8 north-west), "-" when unknown. */
    fun codeToText(code: String?): String? = DIRECTIONS[code] ?: "-"

    /**
     * The app's own link to a property's detail, as DeepLinkHandler reads it
     * (yjrealestate://<kind>/detail?bid=<id>), URL-encoded to travel in another link's query.
     */
    fun buildDeepLink(id: String?, category: EstateCategory?): String {
        val host = when (category) {
            EstateCategory.NEW_APARTMENT -> "newmansion"
            EstateCategory.NEW_HOUSE, EstateCategory.NEW_HOUSE_WITH_SPECIAL_LAND -> "newhouse"
            EstateCategory.USED_APARTMENT -> "usedmansion"
            EstateCategory.USED_HOUSE -> "usedhouse"
            EstateCategory.LAND -> "land"
            EstateCategory.RENTAL -> "rent"
            else -> return encode("yjrealestate://top")
        }
        return encode("yjrealestate://$host/detail?bid=${id.orEmpty()}")
    }

    fun createOneTimeYid(): String = UUID.randomUUID().toString().replace("-", "")
    fun generateName(): String = UUID.randomUUID().toString()

    // ---- versions and user agents ----
    private fun versionParts(v: String?): List<Int>? =
        v?.trim()?.takeIf { it.isNotEmpty() }?.split('.')?.map { it.toIntOrNull() ?: return null }

    /** Both versions are dotted numbers. */
    fun isComparableVersion(current: String?, other: String?): Boolean = versionParts(current) != null && versionParts(other) != null

    /** The current version is lower than the required one. */
    fun isUpdateRequired(current: String?, required: String?): Boolean {
        val c = versionParts(current) ?: return false
        val r = versionParts(required) ?: return false
        for (i in 0 until maxOf(c.size, r.size)) {
            val a = c.getOrElse(i) { 0 }
            val b = r.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }

    /** Tablet browsers (no "Mobile" in the user agent) lay pages out on a wide view port. */
    fun needsWideViewPort(ua: String?): Boolean = ua != null && !ua.contains("Mobile")
}
