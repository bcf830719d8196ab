/*
 * Turns raw listing field strings into display text for property detail screens, with no state
 * kept between calls. Most checks go through isEmpty2, which delegates to isEmpty, so null, "" and
 * the literal "null" all count as unset. Code values become labels by looking them up in
 * PropertyCodes maps, and codes missing from a map are dropped or give null. Dates go through
 * DateUtils, and each caller catches ParseException, so a bad date drops or keeps only that part
 * instead of failing the whole text.
 */
package app.util2

import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.endpoints.EstateCategory
import app.extensions.hasText
import app.listing2.ApplicationForm
import app.listing2.ArticleContent
import app.listing2.PropertyListing
import app.listing2.SearchFilter
import app.listing2.WorkDetails
import app.search4.AppConfig
import app.search4.NoticeTexts
import app.search4.PropertyCodes
import app.search4.Symbol
import java.text.ParseException
import java.util.regex.Pattern
import jp.co.weltalin.android.realestate.TopActivity

object EstateTextFormatter {
    /**
     * Returns `none` for null, unset, "-" or an unparsable date, so callers get one fallback for
     * every kind of missing value.
     */
    fun formatDateOr(date: String?, none: String): String {
        if (date == null || isEmpty2(date) || date == "-") return none
        return try {
            DateUtils.formatDateYmd(date)
        } catch (e: ParseException) {
            none
        }
    }

    // 未設定扱いには空文字列に加えて文字列 "null" も含む
    fun isEmpty(str: String?) = str == null || str.length == 0 || str == "null"

    /**
     * `def` is nullable, so the result can be null when the caller passes null as the default;
     * with the default "-", an input of "null" becomes "-".
     */
    fun orDefault(str: String?, def: String? = "-") = if (isEmpty2(str)) def else str

    /**
     * Passes "" as the default, so null, "" and "null" all come back as "" and never as null.
     */
    fun valueOrEmpty(value: String?): String = orDefault(value, "") ?: ""

    /** The value, or the default dash when it is empty. */
    fun orFallback(str: String?) = orDefault(str)

    /**
     * Groups the digits with StringUtils.thousands and appends 円; unset input gives "" with no
     * unit.
     */
    fun formatYen(str: String?) = if (isEmpty2(str)) "" else "${StringUtils.thousands(str)}円"

    /**
     * Strips half-width and full-width hyphens and spaces and AppConfig.freeCallLabel, then
     * converts to half-width, e.g. "03-1234-5678" becomes "0312345678"; null or empty gives "".
     */
    fun normalizeTel(telNum: String?): String {
        if (telNum != null && telNum.length != 0) {
            val withoutHyphen = Regex("-").replace(telNum, "")
            val withoutFullWidthHyphen = Regex("－").replace(withoutHyphen, "")
            val withoutSpace = Regex(" ").replace(withoutFullWidthHyphen, "")
            val withoutLabel = Regex("　").replace(withoutSpace, "").replace(AppConfig.freeCallLabel, "")
            val digits = StringUtils.toHalfWidth(withoutLabel) ?: return ""
            // Anything left that is not a digit (parentheses, letters, other dashes) rejects the
            // whole number with "", so callers never get a partly cleaned value.
            if (Pattern.compile("[^0-9]+").matcher(digits).find()) {
                return ""
            }
            return digits
        }
        return ""
    }

    // 円の数値文字列を「1億2345万円」の表記にする。空や数値でない値は空文字
    fun formatAmount(price: String?): String {
        // toLongOrNull also rejects grouped input such as "1,000", so only plain digit strings
        // reach EstateFormatter.formatPrice.
        val value = price?.toLongOrNull() ?: return ""
        return EstateFormatter.formatPrice(value)
    }

    fun formatTelDisplay(str: String?) = EstateFormatter.formatTelFree(hasAreaPrefix(str))

    /**
     * Leaves the TextView untouched when there is no activity or the type is not a known
     * EstateCategory; the color resource is resolved against the activity.
     */
    fun setBadge(activity: TopActivity?, textView: TextView, str: String?) {
        activity ?: return
        val estateCategory = EstateCategory.fromType(str) ?: return
        textView.text = estateCategory.textLabel
        textView.setTextColor(ContextCompat.getColor(activity, estateCategory.bgColor))
    }

    fun isEmpty2(str: String?) = isEmpty(str)

    /**
     * Builds up to three lines in the order period (as year-month), content, company; an
     * unparsable period is dropped without error, and all unset gives "".
     */
    fun joinPeriodInfo(period: String?, content: String?, company: String?): String {
        val results = mutableListOf<String>()
        if (!isEmpty2(period)) {
            try {
                results += DateUtils.formatYearMonth(period)
            } catch (pe: ParseException) {
            }
        }
        if (content != null && !isEmpty2(content)) {
            results += content
        }
        if (company != null && !isEmpty2(company)) {
            results += company
        }
        return TextUtils.join("\n", results)
    }

    /**
     * Gives null when the code is not in the implementation-status map; the period is added in
     * parentheses only when it parses, otherwise the bare label is returned.
     */
    fun formatCodeWithPeriod(num: String?, period: String?): String? {
        var str = PropertyCodes.getImplementationStatuses()[num]
        if (str != null && !isEmpty2(period)) {
            try {
                str = "$str (${DateUtils.formatYearMonth(period)})"
            } catch (pe: ParseException) {
            }
        }
        return str
    }

    /**
     * Null for unknown codes; a set remark is appended raw in parentheses after a space.
     */
    fun formatCodeWithRemark(num: String?, remark: String?): String? {
        var str = PropertyCodes.getNeighborStatuses()[num]
        if (str != null && !isEmpty2(remark)) {
            str = "$str ($remark)"
        }
        return str
    }

    /**
     * True only for a non-empty number that starts with one of AppConfig.allowedCarriers.
     */
    fun hasAreaPrefix(telNum: String?): Boolean {
        if (telNum.isNullOrEmpty()) return false
        return AppConfig.allowedCarriers.any { telNum.startsWith(it) }
    }

    /**
     * Adds the free-call label only to numbers that pass hasAreaPrefix; null gives "", and other
     * numbers come back unchanged.
     */
    fun appendTelSuffix(telNum: String?) = if (hasAreaPrefix(telNum)) "$telNum${AppConfig.freeCallLabel}" else if (telNum == null) "" else telNum

    fun formatPriceWithManage(price: String?, managePrice: String?): String {
        val sb = StringBuilder()
        price?.let { sb.append(it) }
        // The " / " separator is written even when both prices are null.
        sb.append(" ").append("/").append(" ")
        managePrice?.let {
            sb.append(it)
            // 円 is added only when the manage price holds just digits and commas, e.g. "5,000"
            // becomes "5,000円"; text with any other character is kept as given.
            if (!Pattern.compile("[^0-9,]+").matcher(it).find()) {
                sb.append("円")
            }
        }
        return sb.toString()
    }

    /**
     * Expects a digit string, since toLong throws on anything else. Example 123456789: less4 =
     * 789, v2 = 123456, then v3 = 12345 and v2 = 6, then v4 = 1 and v3 = 2345, giving 億, 万, 千
     * parts for 1, 2345 and 6 followed by 789 and 円.
     */
    fun formatPriceYen(value: String?, decimal: Boolean = false): String = when {
        value != null && !isEmpty2(value) -> {
            val v = value.toLong()
            val less4 = v % 1000L
            var v2 = v / 1000L
            var v3: Long = 0
            var v4: Long = 0
            // Below 10 thousands no 万 split happens, e.g. 5000 gives v2 = 5 and only a 千 part, so
            // "5千円"; 12000 gives v3 = 1 and v2 = 2, so "1万2千円".
            if (v2 >= 10L) {
                v3 = v2 / 10L
                v2 %= 10L
                if (v3 >= 10000L) {
                    v4 = v3 / 10000L
                    v3 %= 10000L
                }
            }
            val oku = if (v4 > 0) "${StringUtils.thousands(v4.toString())}億" else ""
            val man = if (v3 > 0) "${StringUtils.thousands(v3.toString())}万" else ""
            val sen = if (v2 > 0) "${StringUtils.thousands(v2.toString())}千" else ""
            val hyaku = if (less4 > 0) StringUtils.thousands(less4.toString()) else ""
            // With decimal set, everything under 万 is dropped, so 123456789 ends at the 万 part
            // plus 円.
            if (decimal) "${oku}${man}円" else "${oku}${man}${sen}${hyaku}円"
        }
        else -> ""
    }

    fun formatLandArea(
        landAreaLabel: String?,
        landSlopeArea: String?,
        landLaneArea: String?,
        landHighVoltageWireArea: String?
    ): String {
        // The label is made full-width; each set sub-area adds a "うち…㎡" entry, and the entries are
        // joined with "、" inside full-width parentheses after the label.
        val label = StringUtils.toFullWidth(valueOrEmpty(landAreaLabel))
        val list = mutableListOf<String>()
        if (!isEmpty2(landSlopeArea)) {
            list += "うち傾斜部分:${landSlopeArea}㎡"
        }
        if (!isEmpty2(landLaneArea)) {
            list += "うち路地状部分:${landLaneArea}㎡"
        }
        if (!isEmpty2(landHighVoltageWireArea)) {
            list += "うち高圧線下:${landHighVoltageWireArea}㎡"
        }
        return if (list.isNotEmpty()) "$label（${TextUtils.join("、", list)}）" else label ?: ""
    }

    /**
     * Remarks pair with periods by index, so a missing remark just leaves the period alone; a
     * remark with no period starts with a space, and an entry with neither is still joined as an
     * empty item.
     */
    fun joinPeriodsAndRemarks(completePeriods: List<String>?, remarks: List<String>?): String {
        val result = mutableListOf<String>()
        run {
            completePeriods?.forEachIndexed { i, period ->
                val sb = StringBuilder()
                val remark = remarks?.getOrNull(i)
                if (!isEmpty2(period)) sb.append(period)
                if (!isEmpty2(remark)) sb.append(" ").append(remark)
                result += sb.toString()
            }
        }
        return result.joinToString("、")
    }

    /**
     * Builds one line per cost item. For the 有線, internet and CATV flags, "2" writes 有 (with the
     * cost in parentheses when set), "1" writes 無, and any other value writes nothing.
     */
    fun formatOtherCosts(vo: SearchFilter?): String {
        vo ?: return ""
        val list = mutableListOf<String>()
            if (vo.elseCosts.isNotEmpty()) {
                list += TextUtils.join(" ", vo.elseCosts)
            }
            // The community-fee line is added only when its code is in PropertyCodes; the fee
            // amount follows in full-width parentheses when set.
            if (!isEmpty(vo.blockAssociateFeeSelectDiv)) {
                val name = PropertyCodes.getCommunityFees()[vo.blockAssociateFeeSelectDiv]
                if (name != null) {
                    list += StringBuilder().apply {
                        append("$name")
                        if (!isEmpty(vo.blockAssociateFee)) {
                            append("（${vo.blockAssociateFee}）")
                        }
                    }.toString()
                }
            }
            if (vo.usenSelectFlg == "2") {
                list += if (!isEmpty2(vo.usenCost)) "有線放送に係る費用:有（${vo.usenCost}）" else "有線放送に係る費用:有"
            } else if (vo.usenSelectFlg == "1") {
                list += "有線放送に係る費用:無"
            }
            if (vo.internetSelectFlg == "2") {
                list += if (!isEmpty2(vo.internetCost)) "インターネットに係る費用:有（${vo.internetCost}）" else "インターネットに係る費用:有"
            } else if (vo.internetSelectFlg == "1") {
                list += "インターネットに係る費用:無"
            }
            if (vo.catvSelectFlg == "2") {
                list += if (!isEmpty2(vo.catvCost)) "CATVに係る費用:有（${vo.catvCost}）" else "CATVに係る費用:有"
            } else if (vo.catvSelectFlg == "1") {
                list += "CATVに係る費用:無"
            }
            if (!isEmpty2(vo.hotSpaRentFeeFlg) && vo.hotSpaRentFeeFlg == "1") {
                list += "温泉使用料:要"
            }
            if (!isEmpty2(vo.hotSpaRightsCostFlg) && vo.hotSpaRightsCostFlg == "1") {
                list += "温泉権利金:要"
            }
            if (!isEmpty2(vo.hotSpaProvideDiv)) {
                // Dropping trailing empty pieces makes "1,2," split into "1" and "2"; codes
                // missing from the bath-heating map are skipped, so the line can end with no
                // labels after the colon.
                val values = Regex(",").split(vo.hotSpaProvideDiv, 0).dropLastWhile { it.isEmpty() }
                if (values.isNotEmpty()) {
                    val labels = mutableListOf<String>()
                    values.forEach { str ->
                            val name = PropertyCodes.getBathHeatingTypes()[str]
                            if (name != null) {
                                labels += name
                            }
                        }
                    list += StringBuilder().apply {
                        append("温泉提供方式").append(":")
                        append(TextUtils.join("、", labels))
                    }.toString()
                }
            }
            if (!isEmpty2(vo.hotSpaCost)) {
                list += "温泉費用:${vo.hotSpaCost}"
            }

        // Lines are joined with newlines, and no items gives "".
        return TextUtils.join("\n", list) ?: ""
    }

    /**
     * Comma-separated usage codes become labels joined with "、", with unknown codes skipped; a set
     * remark is appended in half-width parentheses with no space.
     */
    fun formatUseWays(num: String?, remark: String?): String {
        val labels = mutableListOf<String>()
        num?.let {
            val values = Regex(",").split(it, 0).dropLastWhile { value -> value.isEmpty() }
            if (values.isNotEmpty()) {
                values.forEach { str ->
                    PropertyCodes.getBuildingUsages()[str]?.apply {
                        labels += this
                    }
                }
                }
        }
        var result = TextUtils.join("、", labels)
        if (!isEmpty2(remark)) {
            result = "$result($remark)"
        }
        return result
    }

    /**
     * Maps every unset form to null so callers can use ?: for a fallback.
     */
    private val String?.notBlankOrNull: String?
        get() = if (isEmpty2(this)) null else this

    /**
     * Null for an unset code as well as for a code missing from the map.
     */
    private fun lookupName(map: Map<String, String>, num: String?): String? {
        val str: String = num.notBlankOrNull ?: return null
        return map[str]
    }

    /**
     * Null for unset input, otherwise the full-width form of the area text.
     */
    private fun lookupArea(str: String?): String? {
        val str2 = str.notBlankOrNull ?: return null
        return StringUtils.toFullWidth(str2)
    }

    /**
     * If only one side has text it is returned alone, and if neither has text the result is null.
     * With both it gives "main（sub）", and with addLineFeed a line break goes before the opening
     * parenthesis.
     */
    fun joinMainAndSub(main: String?, sub: String?, addLineFeed: Boolean = false): String? {
        val str1 = if (main.hasText) main else null
        val str2 = if (sub.hasText) sub else null
        return if (str1 == null || str2 == null) {
            str1 ?: str2
        } else {
            SpannableStringBuilder()
                .append(str1)
                .apply { if (addLineFeed) append(Symbol.START_NEW_LINE.value) }
                .append(Symbol.FULL_WIDTH_START_PARENTHESES.value)
                .append(str2)
                .append(Symbol.FULL_WIDTH_END_PARENTHESES.value)
                .toString()
        }
    }

    /**
     * Gives "floor/totalFloors" with no check on either part; only a null listing gives "".
     */
    fun formatFloors(detail: PropertyListing?) = detail?.let { "${it.floor}/${it.totalFloors}" } ?: ""

    /**
     * Full-width address and sub-address go through joinMainAndSub; when both are missing,
     * orDefault turns the null into "-".
     */
    fun formatAddress(detail: PropertyListing?, addLineFeed: Boolean): String {
        detail ?: return ""
        return orDefault(
            joinMainAndSub(
                StringUtils.toFullWidth(detail.addressMain),
                StringUtils.toFullWidth(detail.addressSub),
                addLineFeed)) ?: ""
    }

    /**
     * Takes the first prepared build-year text, falls back to formatBuildYears only when both
     * yearsOld and newDivision are non-empty, and otherwise gives "".
     */
    fun formatBuildingDate(detail: PropertyListing?): String {
        detail ?: return ""
        return if (detail.buildYearTexts.isNotEmpty()) detail.buildYearTexts[0]
        else if (detail.yearsOld.length > 0 && detail.newDivision.length > 0) {
            formatBuildYears(detail.yearsOld, detail.newDivision)
        } else ""
    }

    fun formatBuildYears(
        yearsOld: String?,
        newDivision: String?,
        hasUseFormatYearForRecentProperty: Boolean = false
    ): String {
        // Age "0" means 新築 when newDivision is "1" and 築1年未満 for any other division.
        if ("0" == yearsOld) {
            return if ("1" == newDivision) "新築" else "築1年未満"
        }
        var result = yearsOld
        // Values that already contain 築 pass through unchanged; "5" becomes "築5年", or "築年数 5年"
        // when the long form is asked for.
        if (result != null && result.length > 0 && !result.contains("築")) {
            result = if (hasUseFormatYearForRecentProperty) {
                "築年数 ${result}年"
            } else {
                "築${result}年"
            }
        }
        return result ?: ""
    }

    /**
     * The label is full-width, and a set remark follows in half-width parentheses, also converted
     * to full-width.
     */
    fun formatBuildingArea(buildingAreaLabel: String?, remark: String?) = StringUtils.let { f ->
        "${f.toFullWidth(valueOrEmpty(buildingAreaLabel))}${if (!isEmpty2(remark)) "(${f.toFullWidth(remark)})" else ""}"
    }

    /**
     * Starts with the road-side count label, then adds one parenthesised group per direction,
     * built from the direction, road type, width and frontage lists matched by index.
     */
    fun formatFacilityDetails(detail: PropertyListing?): String {
        detail ?: return ""
        val sb = StringBuilder()
        PropertyCodes.getRoadSideCounts()[detail.facilityTypeCode]?.apply {
            sb.append(this)
        }
        val descriptions = mutableListOf<String>()
        detail.directions.forEachIndexed { i, c ->
            val roadDescriptions = mutableListOf<String>()
            PropertyCodes.getCompassDirections()[c]?.apply {
                roadDescriptions.add(this)
            }
            PropertyCodes.getRoadTypes()[detail.roadTypeCodes.getOrNull(i)]?.apply {
                roadDescriptions.add(this)
            }
            // A shorter width or frontage list just leaves that part out of the group; a direction
            // with nothing that matches still adds "()".
            detail.roadWidths.getOrNull(i).let {
                if (it != null && !isEmpty2(it)) {
                    roadDescriptions.add("幅員${it}m")
                }
            }
            detail.frontages.getOrNull(i).let {
                if (it != null && !isEmpty2(it)) {
                    roadDescriptions.add("幅面${it}m")
                }
            }
            descriptions.add("(${TextUtils.join(" ", roadDescriptions)})")
        }
        if (descriptions.isNotEmpty()) {
            sb.append(TextUtils.join(" ", descriptions))
        }
        return sb.toString()
    }

    /**
     * The predicate passed to PairList.filter at the end of buildOtherRemarks.
     */
    private val EMPTY_CHECK: (String) -> Boolean = { it.hasText }
    fun formatSpecialInstructions(specialInstructions: List<String>, sTitleArea: String?, prComment: String?): String {
        return formatSpecialInstructionsJoined(specialInstructions, sTitleArea, null, prComment)
    }
    /**
     * The title, when given, always goes on its own first line; a non-empty PR comment takes
     * priority over the feature codes.
     */
    fun formatSpecialInstructionsJoined(
        specialInstructions: List<String>,
        sTitleArea: String?,
        sJoin: String?,
        prComment: String?
    ): String {
        val sb = StringBuilder()
        val sj = sJoin ?: " / "
        sTitleArea?.let {
            sb.append("$sTitleArea\n")
        }
        if (prComment != null && prComment.isNotEmpty()) {
            sb.append(prComment)
        } else {
            val list = mutableListOf<String>()
            specialInstructions.forEach {
                val str = PropertyCodes.getFeatureCodes()[it]
                // Codes missing from the feature map are logged and left out, so the joined text
                // holds only known labels.
                if (str == null) {
                    AnalyticsLogger.logDebug(EstateTextFormatter::class.java.simpleName, "特記事項 で対応表に無いNumがありました。 Num:$it")
                } else {
                    list += str
                }
            }
            sb.append(TextUtils.join(sj, list))
        }
        val str = StringUtils.trimText(sb.toString())
        // "-" is returned only when there is no title and nothing remains after
        // StringUtils.trimText; with a title the trimmed text is returned as is.
        return if (sTitleArea == null && str.isEmpty()) "-" else str
    }

    fun formatUseWaysWithRemark(num: String?, remark: String?): String {
        val labels = mutableListOf<String>()
        num?.let {
            val values = Regex(",").split(it, 0).dropLastWhile { value -> value.isEmpty() }
            if (values.isNotEmpty()) {
                values.forEach { str ->
                    PropertyCodes.getBuildingUsages()[str]?.apply {
                        labels += this
                    }
                }
            }
        }
        val result = if (!isEmpty2(remark)) {
            labels.joinToString("、") + "(" + remark + ")"
        } else {
            labels.joinToString("、")
        }
        return result
    }

    /**
     * The fixed building-condition notice always comes first, with the remark on the next line
     * when it is set.
     */
    fun formatSpecialNote(remark: String?): String {
        val note = NoticeTexts.buildingConditionLand
        return if (!isEmpty2(remark)) "$note\n$remark" else note
    }

    /**
     * Writes the rail segment (summary, imageUrl and 駅) when summary is non-empty. A set category
     * is taken as the walk time; otherwise a set keyword or body adds a bus segment, with the time
     * being the sum of both through StringUtils.toWalkMinutes.
     */
    fun formatTransport(transport: ArticleContent?): String {
        transport ?: return ""
        val sb2 = StringBuilder()
        var time = ""

        transport.let {
            if (it.summary.isNotEmpty()) {
                sb2.append("${it.summary} ${it.imageUrl}駅")
            }

            transport.category.let {
                if (!isEmpty(it)) {
                    time = it
                } else if (!isEmpty(transport.keyword) || !isEmpty(transport.body)) {
                    if (sb2.isNotEmpty()) sb2.append("　")
                    sb2.append("${transport.heading} バス停:${transport.subheading}")
                    time = (StringUtils.toWalkMinutes(transport.keyword) + StringUtils.toWalkMinutes(transport.body)).toString()
                }
                // The 徒歩 part is added only when some time was found, so a listing with neither
                // category nor bus data has no walk time.
                if (time.isNotEmpty()) {
                    sb2.append("　徒歩${time}分")
                }
            }
        }

        return sb2.toString()
    }

    /**
     * Null for an unknown code; a set value follows the label directly with "%".
     */
    fun formatRate(num: String?, value: String?): String? {
        var str = PropertyCodes.getReturnTypes()[num]
        if (str != null && !isEmpty2(value)) {
            str = "$str$value%"
        }
        return str
    }

    fun formatStructureWithRemark(str: String?, remark: String?): String? {
        var result = PropertyCodes.getPresenceFlags()[str]
        if (result != null && !isEmpty2(remark)) {
            result = "$result ($remark)"
        }
        return result
    }

    /**
     * True only when all four fields are exactly "なし".
     */
    fun isNoneCompany(company: ApplicationForm) =
        company.kind == "なし" &&
                company.area == "なし" &&
                company.price == "なし" &&
                company.deposit == "なし"

    /**
     * True when the text contains ※ or the full-width tilde.
     */
    fun containsNoteMark(str: String?): Boolean =
        str != null && (str.contains("※") || str.contains("\uff5e"))

    /**
     * Joins the era text with the build date in parentheses; an unparsable or empty date is
     * dropped, so only the era text remains.
     */
    fun formatYearsOld(detail: PropertyListing?): String {
        detail ?: return ""
        return listOf(
            StringUtils.joinYearAndEra(
                detail.yearsOld, detail.newDivision),
            try {
                val text = DateUtils.formatYearMonth(detail.buildDate)
                if (text.isNotEmpty()) "(${text})" else null
            } catch (e: ParseException) {
                null
            }).filterNotNull().joinToString(" ")
    }

    ///////////////////////////////
    //
    // 他
    //
    ///////////////////////////////
    fun formatLabelWithRemark(label: String?, remark: String?): String {
        // The label is appended as given and a set remark goes after it as " (remark)"; a null
        // label with a remark starts with the space.
        val str = StringBuilder()
        label?.let { str.append(it) }
        if (!isEmpty2(remark)) {
            str.append(" ").append("(").append(remark).append(")")
        }
        return str.toString()
    }

    /**
     * Unlike formatCodeWithPeriod, a period that fails to parse is still shown raw in parentheses,
     * and a set remark goes on a new line; an unknown code gives null.
     */
    fun formatNumPeriodRemark(num: String?, period: String?, remark: String?): String? {
        var str = PropertyCodes.getImplementationStatuses()[num]
        if (str != null) {
            if (!isEmpty2(period)) {
                try {
                    val periodStr = DateUtils.formatYearMonth(period)
                    str = "$str ($periodStr)"
                } catch (e: ParseException) {
                    str = "$str ($period)"
                }
            }
            if (remark != null && !isEmpty2(remark)) {
                str = "$str\n$remark"
            }
        }
        return str
    }

    /**
     * Adds labelled rows in display order, using "" for missing values, and at the end filters
     * them with EMPTY_CHECK, which checks each row's text with hasText.
     */
    fun buildOtherRemarks(vo: WorkDetails?): PairList<String> {

        val remarks = PairList<String>()
        vo ?: return remarks

        remarks.putPair("地役権", joinMainAndSub(
                lookupName(PropertyCodes.getRightTypes(), vo.easementDiv),
                lookupArea(vo.easementArea),
            false) ?: "")
        remarks.putPair("居住用途以外", joinMainAndSub(
            lookupName(PropertyCodes.getTenantTypes(), vo.exceptResidenseDiv),
            lookupArea(vo.exceptResidenseArea),
            false) ?: "")

        run {
            val type1 =
                lookupName(PropertyCodes.getWaterSupplyTypes(), vo.waterWorkDiv)
            val type2 =
                lookupName(PropertyCodes.getSewageTypes(), vo.sewerDiv)
            // The 水道 row joins the upper and lower labels with "、" and is "" when neither code is
            // known.
            remarks.putPair("水道",
                listOfNotNull(
                    type1?.let { "上水道：$it" },
                    type2?.let { "下水道：$it" }
                ).joinToString("、")
            )
        }
        remarks.putPair("ガス・オール電化", lookupName(PropertyCodes.getGasSupplyTypes(), vo.gasAllElectricDiv) ?: "")
        remarks.putPair("主たる設備等の備考", vo.mainFacilityRemark ?: "")
        remarks.putPair("セットバック", joinMainAndSub(
            lookupName(PropertyCodes.getNoticeStatuses(), vo.setbackDiv),
            lookupArea(vo.setbackArea),
            false) ?: "")
        remarks.putPair("国土法", lookupName(PropertyCodes.getApplicationStatuses(), vo.nationalLandLawDiv) ?: "")
        remarks.putPair("建築許可理由", lookupName(PropertyCodes.getDevelopmentNotes(), vo.buildingPermitReasonDiv) ?: "")

        run {
            val building43 = lookupName(PropertyCodes.getBuildingPermitNotes(), vo.buildingStandardLawDiv)
            // Both 43条 rows are added only when the code is known, so a reason is never shown
            // without its status.
            if (building43 != null) {
                remarks.putPair("建築基準法43条", building43)
                remarks.putPair("建築基準法43条 許可理由", vo.buildingStandardLawReason.notBlankOrNull ?: "")
            }
        }
        remarks.putPair("法令上の制限", vo.lawRestrict.notBlankOrNull ?: "")
        remarks.putPair("法令上のその他制限事項", vo.etcLawRestrict.notBlankOrNull ?: "")
        remarks.putPair("建築確認番号", vo.buildingConfNum.notBlankOrNull ?: "")
        remarks.putPair("農地転用許可番号", vo.farmlandPermitNum.notBlankOrNull ?: "")
        remarks.putPair("開発許可番号", vo.developPermitNum.notBlankOrNull ?: "")
        remarks.putPair("備考", StringUtils.trimText(vo.elseBuildingOutline))

        return remarks.filter(EMPTY_CHECK)
    }

    fun formatLeaseTerms(
        period: String?,
        rent: String?,
        rightCost: String?,
        deposit: String?,
        guaranty: String?
    ): String {
        // Each set term gets its Japanese label and goes on its own line, in a fixed order; all
        // unset gives "".
        val results = mutableListOf<String>()
        if (!isEmpty2(period)) {
            results += "期間 $period"
        }
        if (!isEmpty2(rent)) {
            results += "月額賃料 $rent"
        }
        if (!isEmpty2(rightCost)) {
            results += "権利金 $rightCost"
        }
        if (!isEmpty2(deposit)) {
            results += "敷金 $deposit"
        }
        if (!isEmpty2(guaranty)) {
            results += "保証金 $guaranty"
        }
        return TextUtils.join("\n", results)
    }

    /**
     * No empty check is made here: the value is wrapped as given, so null comes out as "(null)".
     */
    fun wrapInParens(remark: String?) = "($remark)"

    /**
     * Null for codes missing from the map, as in the next function too.
     */
    fun getFacingLabel(str: String?) = PropertyCodes.getManagementTypes()[str]
    fun getTrafficLabel(str: String?) = PropertyCodes.getAvailabilityFlags()[str]
}
