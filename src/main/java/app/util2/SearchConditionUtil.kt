/*
 * Turns search conditions into request parameters, validity checks, summary text and stored alert
 * settings. Sort parameters come from per-kind resource string arrays chosen by EstateType; for
 * rentals one array entry is split at "&group.sort=" into "sort" and "group.sort". Condition
 * labels are built by reading OtherCriteria accessors through reflection, looking up StringIds
 * fields by name and pairing From/To range bounds into one label. The per-kind search-item tree is
 * parsed from JSON into ConditionGroup, SectionState and ListingValue objects, which
 * isSearchConditionValid and getSearchItemsByKey then read. Alert settings are one code string
 * kept in value1 of the "MyAlertSetting" entry of cityStore.
 */
package app.util2

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import app.endpoints.CriteriaField
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import app.estate.ui.ConditionGroup
import app.estate.ui.ListingValue
import app.estate.ui.SectionState
import app.listing2.SearchCondition
import app.listing2.labelsByApplicability
import app.resource.StringIds
import app.search.AppConditionEntry
import app.search4.AppConfig
import app.search4.PropertyCodes
import app.search4.SearchConditions
import app.search4.Symbol
import jp.co.weltalin.android.realestate.R
import jp.co.weltalin.android.realestate.TopActivity
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state of its own; its only fields are the two read-only key tables that
 * buildConditionLabels uses.
 */
object SearchConditionUtil {

    /**
     * Writes "sort", and for rentals also "group.sort", into param. A null context still sets
     * "sort" to an empty string, so that key is present on every path. applySortParam runs first
     * and sets "sort"; applyRentalGroupSort may then add "group.sort" taken from the same array
     * entry and index.
     */
    fun putSortParam(context: Context?, param: MutableMap<String, String>, articleKindCode: ArticleKind?, searchKindData: SearchKind?, selectedIndex: Int) {
        if (context == null) {
            param["sort"] = ""
            return
        }
        val resources = context.resources
        val strArticleKindCode = articleKindCode?.code
        var strSearchKindCode = searchKindData?.code
        val sortParamArray = getSortParamTexts(resources, strArticleKindCode)
        applySortParam(param, sortParamArray, strArticleKindCode, strSearchKindCode, selectedIndex)
        applyRentalGroupSort(param, sortParamArray, strArticleKindCode, selectedIndex)
    }

    /**
     * Stores code as value1 of the "MyAlertSetting" entry; with a null intentManager nothing is
     * saved, and a null realEstateManager or cityStore makes both the lookup and the insert do
     * nothing.
     */
    fun saveMyAlertSetting(code: String, intentManager: IntentManager?) {
        if (intentManager == null){
            return
        }
        // An existing entry is reused, so it keeps its key and createDate. Only a new entry is
        // stamped with the current time.
        var cppAppCondition = intentManager.realEstateManager?.cityStore?.getByKey("MyAlertSetting")
        if (cppAppCondition == null){
            cppAppCondition = AppConditionEntry().apply {
                this.key = "MyAlertSetting"
                this.createDate = DateUtils.currentTimeMillisString()
            }
        }
        cppAppCondition.value1 = code
        // insert receives the reused entry as well as a newly created one.
        intentManager.realEstateManager?.cityStore?.insert(cppAppCondition)
    }

    /**
     * Packs two flags into one code: isMy alone gives "32", isAlert alone "2", both "34" and
     * neither "0". isAlertNotified treats "34" and "2" as isAlert set, and isAlertEmailEnabled
     * treats "34" and "32" as isMy set, so these codes must stay in step with those two checks.
     */
    fun saveAlertSetting(isMy: Boolean, isAlert: Boolean, intentManager: IntentManager?) {
        val strNewNum: String = when {
            isMy && isAlert -> "34"
            isMy && !isAlert -> "32"
            !isMy && isAlert -> "2"
            else -> "0"
        }
        saveMyAlertSetting(strNewNum, intentManager)
    }

    /**
     * Copies tmpMyConditionArea entries into mapParams without overwriting keys that are already
     * there. "grade" is never copied. "trans_or" with value "0" removes any existing "trans_or"
     * rather than adding one, and other "trans_or" values are ignored.
     */
    fun mergeOtherCriteria(otherCriteria: OtherCriteria?, mapParams: MutableMap<String, String>) {
        if (otherCriteria == null) {
            return
        }
        otherCriteria.tmpMyConditionArea?.forEach { (k, v) ->
            when (k) {
                "trans_or" -> if (v == "0") mapParams.remove("trans_or")
                "grade" -> {}
                "lc" ->  {
                    // "lc" is added only when none of "ln", "st" and "lnc" is present and "pf" is
                    // absent or empty; for example, {"pf": ""} accepts an "lc", while {"st": "x"}
                    // drops it.
                    if (!mapParams.containsKey("ln") &&
                        !mapParams.containsKey("st") &&
                        !mapParams.containsKey("lnc") &&
                        (!mapParams.containsKey("pf") || (mapParams.containsKey("pf") && mapParams["pf"].isNullOrEmpty()))) {
                        mapParams[k] = v
                    }
                }
                else -> {
                    if (!mapParams.containsKey(k)){
                        mapParams[k] = v
                    }
                }
            }
        }
    }

    /**
     * Returns false as soon as a rule fails. The checks run in three stages: the extra area
     * parameters, then the prefecture and search-kind rules, then the condition strings against
     * the kind's CONDITION items. The method also writes to intentManager on the way: a non-empty
     * "p" becomes its keyword, and "trans_or"="0" and "oaza" are removed from its
     * tmpMyConditionArea. These writes happen before later checks, which may still return false.
     */
    fun isSearchConditionValid(searchConditionsValueObject: SearchCondition, intentManager: IntentManager?) : Boolean {
        var hasAreaWithoutCity = false
        var hasCity = false
        // An entry with a line but an empty or missing station code sets hasAreaWithoutCity;
        // otherwise any non-null station code, even an empty one, sets hasCity. return@forEach
        // only moves on to the next entry.
        searchConditionsValueObject.stations?.forEach { lineStation ->
            val line = lineStation.line
            val station = lineStation.station
            if (line != null && station?.code?.isNotEmpty() != true){
                hasAreaWithoutCity = true
                return@forEach
            }
            if (station?.code != null){
                hasCity = true
            }
        }
        // The loop runs over this copy, so removals from intentManager's tmpMyConditionArea inside
        // the loop never change what is being iterated.
        val mapExtendParam = hashMapOf<String, String>()
        searchConditionsValueObject.otherCriteria.tmpMyConditionArea?.forEach { (k,v) ->
            mapExtendParam[k] = v
        }
        // Every key must be one of the handled ones, or "group" or "sort"; any other key is logged
        // and fails the check. "trans_or"="0" fails only when the stations mix line-only entries
        // with entries that have a station code.
        mapExtendParam.forEach { (k, v) ->
            when (k) {
                "trans_or" -> {
                    if (v == "0") {
                        if (hasAreaWithoutCity && hasCity){
                            return false
                        }
                        intentManager?.otherCriteria?.tmpMyConditionArea?.remove("trans_or")
                    }
                }
                "grade" -> {}
                "p" -> {
                    if (v.isNotEmpty()) {
                        intentManager?.keyword = v
                    } else {
                        AnalyticsLogger.traceMethodMessage("", " safe以外のアイテムが含まれている1 key：$k value：$v")
                        return false
                    }
                }
                "lc" -> {
                    // An "lc" value is accepted only together with a non-empty prefecture code.
                    if (searchConditionsValueObject.prefecture.code?.isNotEmpty() != true){
                        return false
                    }
                }
                "ag_flg" -> {
                    // Both "ag_flg" and "gr_flg" accept only the value "1"; anything else is
                    // logged and fails.
                    if (v != "1"){
                        AnalyticsLogger.traceMethodMessage("", " safe以外のアイテムが含まれている1 key：$k value：$v")
                        return false
                    }
                }
                "gr_flg" -> {
                    if (v != "1"){
                        AnalyticsLogger.traceMethodMessage("", " safe以外のアイテムが含まれている1 key：$k value：$v")
                        return false
                    }
                }
                "oaza" -> {
                    intentManager?.otherCriteria?.tmpMyConditionArea?.remove("oaza")
                }
                else -> {
                    if (k != "group" && k != "sort") {
                        AnalyticsLogger.traceMethodMessage("", " safe以外のアイテムが含まれている1 key：$k value：$v")
                        return false
                    }
                }
            }
        }
        // Applies only without a prefecture code and outside commute search. A keyword search then
        // fails. With no stations, hasCity is still false from the loop above, so this branch also
        // returns false.
        if (searchConditionsValueObject.prefecture.code?.isNotEmpty() != true
            && searchConditionsValueObject.searchKind.code != SearchKindType.SEARCH_COMMUTE.code){
            if (searchConditionsValueObject.searchKind.code == SearchKindType.SEARCH_KEYWORD.code){
                return false
            }
            if (searchConditionsValueObject.stations == null || searchConditionsValueObject.stations?.size == 0){
                if (EstateCategory.RENTAL.type != searchConditionsValueObject.articleKind.code || !hasCity){
                    return false
                }
            }
        }
        // Collects the value of every item in sections whose detailInfo name is CONDITION, with a
        // null value added as an empty string. The break leaves only the loop over one section's
        // items, so a non-CONDITION section adds nothing and the next section is still checked.
        val conditionStrings = mutableListOf<String>()
        getSearchItemsForKind(searchConditionsValueObject.articleKind.code).forEach {
            it.value.forEach { item ->
                item.children.forEach { section ->
                    for (listingValue in section.items) {
                        if (section.detailInfo?.name == "CONDITION") {
                            conditionStrings.add(listingValue.value ?: "")
                        } else {
                            break
                        }
                    }
                }
            }
        }
        // Only strings that labelsByApplicability(conditions, true) also contains are checked. If
        // any of them is missing from the kind's CONDITION values, the condition is invalid. A
        // null conditionStrings, or one with no such strings, passes.
        searchConditionsValueObject.conditionStrings?.let {
            val demoCon = it.filter { labelsByApplicability(searchConditionsValueObject.conditions, true).contains(it)}
            if (demoCon.isNotEmpty() && !conditionStrings.containsAll(demoCon)){
                return false
            }
        }
        return true
    }

    /**
     * Rewrites a commuting-time range in place to a range the estate type offers. For
     * NEW_APARTMENT, 30–60 and each of 0–60 through 0–90 become 0–50 named "50分以内". For any other
     * type, including a null type, a 0–N range becomes the ten-minute band ending at N, and 30–60
     * and 60–90 become 30–40 and 60–70. A range that matches none of these is left as it is, name
     * included.
     */
    fun normalizeCommutingTime(commutingTime: CommutingTime?, type: EstateType?) {
        if (commutingTime == null){
            return
        }
        // The values are changed in locals, and all three are written back at the end, so an
        // unmatched range is written back unchanged.
        var cmtFrom= commutingTime.cmtFrom
        var cmtTo = commutingTime.cmtTo
        var cmtName = commutingTime.cmtName

        if (type == EstateType.NEW_APARTMENT){
            if (StringUtils.isSameValue("30", cmtFrom) && StringUtils.isSameValue("60",cmtTo)) {
                cmtFrom = "0"
                cmtTo = "50"
                cmtName = "50分以内"
            } else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("60", cmtTo)) {
                cmtName = "50分以内"
                cmtTo = "50"
                cmtFrom = "0"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("70",cmtTo)) {
                cmtName = "50分以内"
                cmtTo = "50"
                cmtFrom = "0"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("80",cmtTo)) {
                cmtName = "50分以内"
                cmtTo = "50"
                cmtFrom = "0"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("90",cmtTo)) {
                cmtName = "50分以内"
                cmtTo = "50"
                cmtFrom = "0"
            }
        }else{
            // Example: cmtFrom "0" and cmtTo "20" become "10" and "20" with the name "10～20分".
            if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("20",cmtTo)) {
                cmtFrom = "10"
                cmtName = "10～20分"
                cmtTo = "20"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("30",cmtTo)) {
                cmtFrom = "20"
                cmtName = "20～30分"
                cmtTo = "30"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("40",cmtTo)) {
                cmtFrom = "30"
                cmtName = "30～40分"
                cmtTo = "40"
            }else if (StringUtils.isSameValue("30", cmtFrom) && StringUtils.isSameValue("60",cmtTo)) {
                cmtFrom = "30"
                cmtName = "30～40分"
                cmtTo = "40"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("50",cmtTo)) {
                cmtFrom = "40"
                cmtName = "40～50分"
                cmtTo = "50"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("60",cmtTo)) {
                cmtFrom = "50"
                cmtName = "50～60分"
                cmtTo = "60"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("70",cmtTo)) {
                cmtFrom = "60"
                cmtName = "60～70分"
                cmtTo = "70"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("80",cmtTo)) {
                cmtFrom = "70"
                cmtName = "70～80分"
                cmtTo = "80"
            }else if (StringUtils.isSameValue("0", cmtFrom) && StringUtils.isSameValue("90",cmtTo)) {
                cmtFrom = "80"
                cmtName = "80～90分"
                cmtTo = "90"
            }else if (StringUtils.isSameValue("60", cmtFrom) && StringUtils.isSameValue("90",cmtTo)) {
                cmtFrom = "60"
                cmtName = "60～70分"
                cmtTo = "70"
            }
        }
        commutingTime.cmtFrom = cmtFrom
        commutingTime.cmtTo = cmtTo
        commutingTime.cmtName = cmtName
    }

    /**
     * True for "34" and "2", the two codes saveAlertSetting writes when isAlert is set; with
     * nothing stored, the default "32" gives false.
     */
    fun isAlertNotified(intentManager: IntentManager?) : Boolean {
        val myAlert = getMyAlertCode(intentManager)
        return ("34" == myAlert || "2" == myAlert)
    }

    /**
     * Returns the stored code, or "32" when the manager, store or entry is missing or its value1
     * is null.
     */
    fun getMyAlertCode(intentManager: IntentManager?) : String {
        val myAlertSetting = intentManager?.realEstateManager?.cityStore?.getByKey("MyAlertSetting")
        return myAlertSetting?.value1 ?: "32"
    }

    /**
     * True for "34" and "32", the codes written when isMy is set; this includes the default "32",
     * so it is also true when nothing has been stored.
     */
    fun isAlertEmailEnabled(intentManager: IntentManager?) : Boolean {
        val myAlert = SearchConditionUtil.getMyAlertCode(intentManager)
        return ("34" == myAlert || "32" == myAlert)
    }


    /**
     * Flattens every ListingValue under the group list stored at key, which is a kind "title" from
     * the JSON. An unknown kind or key gives an empty list. The kind's JSON is parsed again on
     * each call.
     */
    fun getSearchItemsByKey(articleKindCode: String?, key: String): MutableList<ListingValue> {
        val items = mutableListOf<ListingValue>()
        val groups = getSearchItemsForKind(articleKindCode)[key] ?: return items
        groups.forEach { group -> group.children.forEach { items.addAll(it.items) } }
        return items
    }

    /**
     * Maps an input "name" from the search-item JSON to its CriteriaField. Any other string, or
     * null, gives null, which leaves that section's detailInfo null.
     */
    fun toConditionKey(keyString: String?): CriteriaField? {
        return when (keyString) {
            "LAFROM" -> CriteriaField.LAFROM
            "MAFROM" -> CriteriaField.MAFROM
            "RENTTO" -> CriteriaField.RENTTO
            "RLUNDFLG" -> CriteriaField.RLUNDFLG
            "NOKMFLG" -> CriteriaField.NOKMFLG
            "NOSDFLG" -> CriteriaField.NOSDFLG
            "STRUCTURE" -> CriteriaField.STRUCTURE
            "MINALLFLG" -> CriteriaField.MINALLFLG
            "MINSTTIME" -> CriteriaField.MINSTTIME
            "GROUPWITHCOND" -> CriteriaField.GROUPWITHCOND
            "RL" -> CriteriaField.RL
            "AGE" -> CriteriaField.AGE
            "MIP" -> CriteriaField.MIP
            "PTO" -> CriteriaField.PTO
            "BATO" -> CriteriaField.BATO
            "KIND" -> CriteriaField.KIND
            "LATO" -> CriteriaField.LATO
            "MATO" -> CriteriaField.MATO
            "MCFLG" -> CriteriaField.MCFLG
            "PFROM" -> CriteriaField.PFROM
            "QUERY" -> CriteriaField.QUERY
            "NEWMAN_CAMPAIGN" -> CriteriaField.NEWMAN_CAMPAIGN
            "RENTFROM" -> CriteriaField.RENTFROM
            "SRF10FLG" -> CriteriaField.SRF10FLG
            "PUNDFLG" -> CriteriaField.PUNDFLG
            "CAMPAIGN" -> CriteriaField.CAMPAIGN
            "INFOOPEN" -> CriteriaField.INFOOPEN
            "RENTFLG" -> CriteriaField.RENTFLG
            "CONDITION" -> CriteriaField.CONDITION
            "BAFROM" -> CriteriaField.BAFROM
            else -> {
                null
            }
        }
    }

    /**
     * Builds one line of text made of the place, then "の", then the other conditions, shortened by
     * StringUtils.truncate to maxLength. A new-only condition returns early with a map-search
     * label built from conditionNote. The place uses stations first, then cities, then lines, then
     * the commute station with its time, then the prefecture. When the chosen list has two or more
     * entries, only the first is shown, followed by "、その他". A null context returns null.
     */
    fun buildConditionSummary(valueObject: SearchCondition, maxLength: Int, context: Context?) : String? {
        if (context == null){
            return null
        }
        if (valueObject.isNewOnly) {
            return StringUtils.truncate("地図検索：${valueObject.conditionNote}", maxLength)
        }
        val staions = ArrayList<CharSequence>()
        val lines = ArrayList<CharSequence>()
        // Each entry counts once: as a station when it has a non-empty station name, otherwise as
        // a line when it has a non-empty line name.
        valueObject.stations?.forEach {
            val station = it.station?.name
            val line = it.line?.name
            if (station!=null&&station.isNotEmpty()){
                staions.add(station)
            }else if (line!=null&&line.isNotEmpty()){
                lines.add(line)
            }
        }
        val cities = ArrayList<String>()
        // When there is exactly one city and railLines is not empty, that city gets its rail line
        // names in brackets, for example "A(L1,L2)". Otherwise, empty city names and repeated city
        // names are skipped.
        valueObject.cities?.forEach {
            val strCity = it.name
            if (valueObject.cities?.size == 1 && !valueObject.railLines.isNullOrEmpty()) {
                val strLines = ArrayList<String?>()
                valueObject.railLines?.forEach {
                    strLines.add(it.name)
                }
                cities.add(strCity + "(${ TextUtils.join(",", strLines)})")
            } else if (!strCity.isNullOrEmpty() && !cities.contains(strCity)){
                cities.add(strCity)
            }
        }
        val strBuilderPlace = StringBuilder()
        if (staions.isNotEmpty()){
            strBuilderPlace.append(staions[0])
            if (staions.size >= 2){
                strBuilderPlace.append("、その他")
            }
        }else if (cities.isNotEmpty()){
            strBuilderPlace.append(cities[0])
            if (cities.size >= 2){
                strBuilderPlace.append("、その他")
            }
        }else if (lines.isNotEmpty()){
            strBuilderPlace.append(lines[0])
            if (lines.size >= 2){
                strBuilderPlace.append("、その他")
            }
        }else{
            // The commute text needs both stName and cmtName; a station name without a time falls
            // back to the prefecture name, the same as when there is no station.
            if (valueObject.commutingTime.stName?.isNotEmpty() == true) {
                if (valueObject.commutingTime.cmtName?.isNotEmpty() == true) {
                    strBuilderPlace.append("通勤駅：" + valueObject.commutingTime.stName + "｜" + valueObject.commutingTime.cmtName)
                } else {
                    if (valueObject.prefecture.name?.isNotEmpty() == true) {
                        strBuilderPlace.append(valueObject.prefecture.name)
                    }
                }
            } else {
                if (valueObject.prefecture.name?.isNotEmpty() == true) {
                    strBuilderPlace.append(valueObject.prefecture.name)
                }
            }
        }
        val otherSearchList = arrayListOf<String>()
        // The memo's half-width spaces become Symbol.JP_COMMA separators, and blank parts are
        // dropped; a blank memo adds no keyword part.
        val strKey = if (valueObject.otherCriteria.isKeywordBuildingName) "キーワード(物件名)" else "キーワード"
        val strMemo = splitAndJoinKeyword(valueObject.memo, Symbol.JP_COMMA.value)
        if (!strMemo.isBlank()){
            otherSearchList.add("$strKey:$strMemo")
        }
        val strBuilder1 = StringBuilder()
        // Labels taken from OtherCriteria come first, with each label's values joined by "、". When
        // isFid is set, the "成約プレゼント対象物件" label is removed before joining.
        valueObject.articleKind.code?.let{
            val conditionKeys = ApiParamBuilder.getConditionKeys(it, valueObject.otherCriteria)
            val keyConditions = buildConditionLabels(context, valueObject, StringUtils.distinctValues(conditionKeys))
            val conditionList = arrayListOf<String>()
            if (valueObject.otherCriteria.isFid) {
                keyConditions.remove("成約プレゼント対象物件")
            }
            keyConditions.entries.forEach{
                conditionList.add(TextUtils.join("、", it.value))
            }
            strBuilder1.append(TextUtils.join ("、", conditionList))
        }
        // Condition strings are formatted by ConditionJsonParser and appended after the criteria
        // labels, with "、" between the two parts only when both exist.
        valueObject.conditionStrings?.takeIf { it.isNotEmpty() }?.let{
            var conditions = ConditionJsonParser.formatConditionLabels(it, context)
            if (strBuilder1.isNotEmpty()){
                strBuilder1.append("、")
            }
            strBuilder1.append(TextUtils.join("、", conditions))
        }
        if (strBuilder1.isNotEmpty()){
            otherSearchList.add(strBuilder1.toString())
        }
        // "の" links the place to the other conditions only when both are non-empty; with no place,
        // the text starts directly with the conditions.
        var strSearchPlace = strBuilderPlace.toString()
        if (otherSearchList.isNotEmpty()){
            var strOf : String? = null
            if (strSearchPlace.isNotEmpty()){
                strOf = "の"
            }
            strSearchPlace = strSearchPlace + (strOf ?: "") + TextUtils.join ("、", otherSearchList)
        }
        return StringUtils.truncate(strSearchPlace, maxLength)
    }

    /**
     * Returns, as a string, the index of the first sort-map entry whose text contains the kind's
     * marker: "新着" for RENTAL, "更新" for NEW_APARTMENT, and "掲載開始日" or "新" for all others. When no
     * entry matches, or the array is null, the fixed fallback "9", "8" or "1" is used. A null
     * context gives an empty string.
     */
    fun getDefaultSortIndex(context: Context?, estateKind: EstateType) : String {
        if (context == null){
            return ""
        }
        var defaultIndex = ""
        val sortMapArray = getSortMapArray(context, estateKind.code)
        if (estateKind == EstateType.RENTAL) {
            sortMapArray?.find { it.toString().contains("新着") }?.let {
                defaultIndex = sortMapArray.indexOf(it).toString()
            } ?:let{ defaultIndex = "9" }
        } else if (estateKind == EstateType.NEW_APARTMENT) {
            sortMapArray?.find { it.toString().contains("更新") }?.let {
                defaultIndex = sortMapArray.indexOf(it).toString()
            } ?:let{ defaultIndex = "8" }
        } else {
            sortMapArray?.find {  it.toString().contains("掲載開始日") || it.toString().contains("新") }?.let {
                defaultIndex = sortMapArray.indexOf(it).toString()
            }  ?:let{ defaultIndex = "1" }
        }
        return defaultIndex
    }
    /**
     * Links each range bound to its other bound in both directions, so buildConditionLabels can
     * join a From value and a To value into one label.
     */
    private val OPPOSITE_KEYS = mapOf(
            "rentFrom" to "rentTo",
            "rentTo" to "rentFrom",
            "pFrom" to "pTo",
            "pTo" to "pFrom",
            "maTo" to "maFrom",
            "maFrom" to "maTo",
            "baTo" to "baFrom",
            "baFrom" to "baTo",
            "laTo" to "laFrom",
            "laFrom" to "laTo"
    )
    /**
     * Sets the order in which buildConditionLabels emits labels. Keys that are collected but not
     * listed here are emitted afterwards, in hashSortMap order.
     */
    private val SORTABLE_KEYS = listOf(
            "rentFrom",
            "rentTo",
            "mcFlg",
            "noSdFlg",
            "noKmFlg",
            "pFrom",
            "pTo",
            "pUndFlg",
            "groupWithCond",
            "infoOpen",
            "mip",
            "kind",
            "group",
            "maFrom",
            "maTo",
            "baFrom",
            "baTo",
            "laFrom",
            "laTo",
            "rl",
            "rlUndFlg",
            "age",
            "min",
            "minStTime",
            "minAllFlg",
            "srf10Flg",
            "fid"

    )

    /**
     * Formats a count of 万 as text, since the caller divides by 10000; iDecimal holds the fraction
     * digits. Examples: "12345" with "" gives "1億2345万円"; "10000" with "" gives "1億円"; "10000"
     * with "5" gives "1億5000円"; "350" with "5" gives "350.5万円". A non-empty iDecimal that toInt1
     * cannot parse makes !! throw.
     */
    private fun formatPriceText(iPrice: String, iDecimal: String): String {
        val price: String
        if (iPrice.length > 4) {
            val strChoo = iPrice.substring(0, iPrice.length - 4)
            val strMan = iPrice.substring(iPrice.length - 4, iPrice.length)
            price = if (strMan == "0000") {
                if (iDecimal.isNotEmpty()) {
                    strChoo + "億" + (StringUtils.toInt1(iDecimal)!! *1000) + "円"
                } else {
                    strChoo + "億円"
                }
            } else {
                strChoo + "億" + strMan + (if(iDecimal.isNotEmpty()) "." + iDecimal else iDecimal) + "万円"
            }
        } else {
            price = iPrice + (if(StringUtils.lengthOf(iDecimal)> 0) "." + iDecimal else iDecimal) + "万円"
        }
        return price
    }

    /**
     * Builds a map from label to value text for the OtherCriteria properties named in keysList.
     * First, reflection collects each true boolean, non-empty string or non-empty list of strings.
     * Next, each value becomes display text, through StringIds fields or price and area
     * formatting. Last, SORTABLE_KEYS order pairs range bounds, and the remaining keys follow.
     * Each label is the StringIds field "other_criteria_<key>" with "From" and "To" removed, so
     * rentFrom and rentTo share one label. A null context returns an empty map.
     */
    fun buildConditionLabels(context: Context?, value: SearchCondition, keysList: List<String>): MutableMap<String, MutableList<String>> {
        val result = mutableMapOf<String, MutableList<String>>()
        if (context == null){
            return result
        }
        var hashSortMap = mutableMapOf<String, MutableList<String>>()
        val other = value.otherCriteria
        val articleKind = value.articleKind.code
        // Collect the values of the criteria's is*/get* accessors, keyed by property name
        for (method in other::class.java.methods) {
            val arrayList = arrayListOf<String>()
            val methodName = method.name
            if (methodName.startsWith("is") || methodName.startsWith("get")) {
                // An accessor that throws one of the listed reflection exceptions is logged and
                // skipped; any other exception is rethrown.
                val result = try {
                    method.invoke(other)
                } catch (error: Exception) {
                    when (error) {
                        is IllegalAccessException, is IllegalArgumentException, is InvocationTargetException -> AnalyticsLogger.traceMethodMessage("", "errrrrrrrrrrrrrrrrrrrrrrrrrrrrr${error.message}")
                        else -> throw error
                    }
                    continue
                }
                // strKey stays empty for false booleans, empty strings, empty lists and any other
                // return type, so those accessors add nothing.
                var strKey = ""
                when {
                    methodName.startsWith("is") -> {
                        if ((result as? Boolean) == true) {
                            strKey =
                                    Regex("is").replaceFirst(method.name, "")
                            arrayList.add("true")
                        }
                    }
                    method.name.startsWith("get") -> {
                        if (result is String) {
                            if (result.isNotEmpty()) {
                                strKey =
                                        Regex("get").replaceFirst(method.name, "")
                                arrayList.add(result)
                            }
                        } else {
                            if ((result is List<*>) && result.isNotEmpty()) {
                                strKey =
                                        Regex("get").replaceFirst(method.name, "")
                                for (obj in result) {
                                    if (obj is String) {
                                        arrayList.add(obj)
                                    }
                                }
                            }
                        }
                    }
                }
                if (strKey.isNotEmpty()) {
                    // This turns an accessor name into a property name. For example, getRentFrom
                    // becomes "RentFrom" and then "rentFrom", and isMcFlg becomes "mcFlg". Only
                    // names whose API form (mcFlg as mc_flg) is listed in keysList go further.
                    strKey = strKey.substring(0, 1).lowercase(Locale.ROOT) + strKey.substring(1)
                    if (keysList.contains(strKey.replace(Regex("[A-Z]")) { "_" + it.value.lowercase(Locale.ROOT) })) {
                        val keysectionTextList = ArrayList<String>()
                        // The query value is shown as entered, with no string lookup.
                        if (strKey == "query") {
                            keysectionTextList.addAll(arrayList)
                        } else {
                            // Builds the StringIds field name. For rl, "_dtl" is added for RENTAL
                            // and "_dtl_buy" for NEW_HOUSE, USED_APARTMENT and USED_HOUSE; other
                            // kinds keep the plain name.
                            var conditionCode = "other_criteria_$strKey"
                            val category = EstateCategory.fromCode(articleKind)
                            if (strKey == "rl" && category == EstateCategory.RENTAL) {
                                conditionCode += "_dtl"
                            } else if (strKey == "rl" && category == EstateCategory.NEW_HOUSE ||
                                    strKey == "rl" && category == EstateCategory.USED_APARTMENT ||
                                    strKey == "rl" && category == EstateCategory.USED_HOUSE) {
                                conditionCode += "_dtl_buy"
                            }
                            val rvalues = ArrayList<String>()
                            // One value may hold several codes separated by spaces; "1 3" gives
                            // "1" and "3", and trailing empty parts are dropped.
                            arrayList.forEach { rvalues.addAll(Regex(" ").split(it, 0).dropLastWhile { part -> part.isEmpty() }) }
                            // Keys in getRangeFilterFlags are shown as formatted numbers instead
                            // of looked-up strings. A true flag means a price divided by 10000; a
                            // false flag means an area with "㎡" added.
                            if (PropertyCodes.getRangeFilterFlags().containsKey(strKey)) {
                                if (PropertyCodes.getRangeFilterFlags()[strKey] == true) {
                                    rvalues.forEach {
                                        // Example: "15000" gives "1.5", split into price "1" and
                                        // decimal "5", which gives "1.5万円"; "30000" divides evenly
                                        // into "3", which gives "3万円". A non-numeric value throws
                                        // NumberFormatException, which is not caught here.
                                        if (it.toInt() % 10000 != 0) {
                                            val result = (it.toDouble() / 10000).toString()
                                            val price = result.substring(0, result.indexOf("."))
                                            val decimal = result.substring(result.indexOf(".") + 1, result.length)
                                            keysectionTextList.add(formatPriceText(price, decimal))
                                        } else {
                                            keysectionTextList.add(formatPriceText((it.toInt() / 10000).toString(), ""))
                                        }
                                    }
                                } else {
                                    rvalues.forEach {
                                        keysectionTextList.add(it + "㎡")
                                    }
                                }
                            } else {
                                // Other keys look up one string per code. For example, age with
                                // code 1 reads other_criteria_age_1, or other_criteria_age_1_buy
                                // for USED_APARTMENT and USED_HOUSE. A missing field is logged,
                                // and that code is left out.
                                rvalues.forEach {
                                    var conditionCode = "${conditionCode}_$it"
                                    if (strKey == "age" && it == "1" &&
                                            (category == EstateCategory.USED_APARTMENT ||
                                                    category == EstateCategory.USED_HOUSE)) {
                                        conditionCode += "_buy"
                                    }
                                    try {
                                        val field = StringIds::class.java.getField(conditionCode)
                                        keysectionTextList.add(context.resources.getString(field.getInt(null)))
                                    } catch (error: Exception) {
                                        when (error) {
                                            is IllegalAccessException, is NoSuchFieldException -> AnalyticsLogger.traceMethodMessage("", "errrrrrrrrrrrrrrrrrrrrrrrrrrrrr${error.message}")
                                            else -> throw error
                                        }
                                    }
                                }
                            }
                        }
                        // Values for a key that is already present are appended rather than
                        // replacing the earlier ones.
                        if (hashSortMap.containsKey(strKey)) {
                            hashSortMap[strKey]?.addAll(keysectionTextList)
                        } else {
                            hashSortMap[strKey] = keysectionTextList
                        }
                    }
                }
            }
        }

        // selectedKeyList records each emitted key, including the other bound of a pair, so
        // neither the sorted pass nor the final pass emits a key twice.
        val selectedKeyList = arrayListOf<String>()
        val strFrom = Regex("From")
        val strTo = Regex("To")
        SORTABLE_KEYS.forEach { key ->
            if (hashSortMap.containsKey(key) && !selectedKeyList.contains(key)) {
                hashSortMap[key]?.let {
                    if (selectedKeyList.contains(key)) {
                        return@forEach
                    }
                    var valueCString: String
                    val oppositeKey = OPPOSITE_KEYS[key]
                    // A range key whose other bound also has values becomes "from～to", or a single
                    // value when the two first values are equal; for example, rentFrom "5万円" and
                    // rentTo "8万円" give "5万円～8万円". A key without its other bound gets "以上" when it
                    // is a From key and "以下" otherwise. Only the first value of each bound is
                    // used.
                    if (oppositeKey != null) {
                        val oppositeArray = hashSortMap[oppositeKey]
                        if (oppositeArray != null) {
                            selectedKeyList.add(key)
                            selectedKeyList.add(oppositeKey)
                            valueCString = it[0]
                            val oppositeString = oppositeArray[0]
                            if (valueCString != oppositeString) {
                                valueCString += "～${oppositeString}"
                            }
                        } else {
                            selectedKeyList.add(key)
                            val excessString = if (key.contains("From")) "以上" else "以下"
                            valueCString = it[0] + excessString
                        }
                    } else {
                        selectedKeyList.add(key)
                        valueCString = TextUtils.join("、", it)
                    }
                    try {
                        // Example: "other_criteria_rentFrom" loses "From" and becomes the field
                        // other_criteria_rent. A missing field is logged, and that key produces no
                        // label.
                        val field = StringIds::class.java.getField(strTo.replace(strFrom.replace("other_criteria_$key", ""), ""))
                        val label = context.resources.getString(field.getInt(null))
                        if (!result.containsKey(label)) {
                            result[label] = arrayListOf()
                        }
                        result[label]?.add(valueCString)
                    } catch (error: Exception) {
                        when (error) {
                            is NoSuchFieldException, is IllegalAccessException -> AnalyticsLogger.traceMethodMessage("", "errrrrrrrrrrrrrrrrrrrrrrrrrrrrr${error.message}")
                            else -> throw error
                        }
                    }
                }
            }
        }
        // Keys that the sorted pass did not emit are emitted here, with all their values joined by
        // "、", in hashSortMap's insertion order.
        hashSortMap.forEach {
            if (!selectedKeyList.contains(it.key)) {
                val condition = TextUtils.join("、", it.value)
                try {
                    val field = StringIds::class.java.getField(strTo.replace(strFrom.replace("other_criteria_${it.key}", ""), ""))
                    val label = context.resources.getString(field.getInt(null))
                    if (!result.containsKey(label)) {
                        result[label] = arrayListOf()
                    }
                    result[label]?.add(condition)
                } catch (error: Exception) {
                    when (error) {
                        is NoSuchFieldException, is IllegalAccessException -> AnalyticsLogger.traceMethodMessage("", "errrrrrrrrrrrrrrrrrrrrrrrrrrrrr${error.message}")
                        else -> throw error
                    }
                }
            }
        }
        return result
    }
    /**
     * Picks the display text array for the kind. LAND and LAND_SELL share one array, and a kind
     * not listed gives null.
     */
    fun getSortDisplayArray(resources: Resources, articleKindCode: String) : Array<CharSequence>? {
        return when(EstateType.fromCode(articleKindCode)) {
            EstateType.NEW_APARTMENT -> { resources.getTextArray(R.array.newApartmentSortDisplayMapArray) }
            EstateType.USED_APARTMENT -> { resources.getTextArray(R.array.usedApartmentSortDisplayMapArray) }
            EstateType.NEW_HOUSE -> { resources.getTextArray(R.array.newHouseSortDisplayMapArray) }
            EstateType.USED_HOUSE -> { resources.getTextArray(R.array.usedHouseSortDisplayMapArray) }
            EstateType.LAND, EstateType.LAND_SELL -> { resources.getTextArray(R.array.landSortDisplayMapArray) }
            EstateType.RENTAL -> { resources.getTextArray(R.array.rentalSortDisplayMapArray) }
            else -> null
        }
    }
    /**
     * Same choice of kind as getSortDisplayArray, but for the sort map arrays that
     * getDefaultSortIndex searches.
     */
    fun getSortMapArray(context: Context, articleKindCode: String) : Array<CharSequence>? {
        return when(EstateType.fromCode(articleKindCode)) {
            EstateType.NEW_APARTMENT -> { context.resources.getTextArray(R.array.newApartmentSortMapArray) }
            EstateType.USED_APARTMENT -> { context.resources.getTextArray(R.array.usedApartmentSortMapArray) }
            EstateType.NEW_HOUSE -> { context.resources.getTextArray(R.array.newHouseSortMapArray) }
            EstateType.USED_HOUSE -> { context.resources.getTextArray(R.array.usedHouseSortMapArray) }
            EstateType.LAND, EstateType.LAND_SELL -> { context.resources.getTextArray(R.array.landSortMapArray) }
            EstateType.RENTAL -> { context.resources.getTextArray(R.array.rentalSortMapArray) }
            else -> { null }
        }
    }
    /**
     * Same choice of kind, but returns the sort parameter arrays.
     */
    fun getSortParamArray(context: Context, articleKindCode: String) : Array<CharSequence>? {
        return when(EstateType.fromCode(articleKindCode)) {
            EstateType.NEW_APARTMENT -> { context.resources.getTextArray(R.array.newApartmentSortParamArray) }
            EstateType.USED_APARTMENT -> { context.resources.getTextArray(R.array.usedApartmentSortParamArray) }
            EstateType.NEW_HOUSE -> { context.resources.getTextArray(R.array.newHouseSortParamArray) }
            EstateType.USED_HOUSE -> { context.resources.getTextArray(R.array.usedHouseSortParamArray) }
            EstateType.LAND, EstateType.LAND_SELL -> { context.resources.getTextArray(R.array.landSortParamArray) }
            EstateType.RENTAL -> { context.resources.getTextArray(R.array.rentalSortParamArray) }
            else -> { null }
        }
    }
    /**
     * Returns the same arrays as getSortParamArray, but takes Resources and a nullable code;
     * putSortParam uses this one.
     */
    fun getSortParamTexts(resources: Resources, articleKindCode: String?) : Array<CharSequence>? {
        return when(EstateType.fromCode(articleKindCode)) {
            EstateType.NEW_APARTMENT -> { resources.getTextArray(R.array.newApartmentSortParamArray) }
            EstateType.USED_APARTMENT -> { resources.getTextArray(R.array.usedApartmentSortParamArray) }
            EstateType.NEW_HOUSE -> { resources.getTextArray(R.array.newHouseSortParamArray) }
            EstateType.USED_HOUSE -> { resources.getTextArray(R.array.usedHouseSortParamArray) }
            EstateType.LAND, EstateType.LAND_SELL -> { resources.getTextArray(R.array.landSortParamArray) }
            EstateType.RENTAL -> { resources.getTextArray(R.array.rentalSortParamArray) }
            else -> { null }
        }
    }
    /**
     * For RENTAL only, takes the text after "&group.sort=" in the selected entry and stores it as
     * "group.sort"; for example, "a&group.sort=b" gives "b". An entry without that marker or with
     * nothing after it, an index past the end, or a null or empty array leaves param unchanged.
     */
    private fun applyRentalGroupSort(param: MutableMap<String, String>, sortParamArray: Array<CharSequence>?, articleKindCode: String?, selectedIndex: Int) {
        val isRental = EstateType.RENTAL.code == articleKindCode
        if (isRental) {
            if (!sortParamArray.isNullOrEmpty()) {
                if (sortParamArray.size > selectedIndex) {
                    var strSort = sortParamArray[selectedIndex].toString()
                    val arrayString = Regex("&group.sort=").split(strSort, 0).dropLastWhile { it.isEmpty() }
                    if (arrayString.size >= 2) {
                        strSort = arrayString[1]
                    } else {
                        return
                    }
                    param["group.sort"] = strSort
                }
            }
        }
    }
    /**
     * Stores the selected entry as "sort", or an empty string when the array is null, empty or too
     * short for selectedIndex. In a commute search at index 0, the entry gets the prefix "cmt "
     * for NEW_APARTMENT or "-rating " for other kinds. For RENTAL, only the text before
     * "&group.sort=" is kept; for example, "a&group.sort=b" gives "a", and a prefix added earlier
     * stays.
     */
    private fun applySortParam(param: MutableMap<String, String>, sortParamArray: Array<CharSequence>?, articleKindCode: String?, searchKindCode: String?, selectedIndex: Int) {
        val estateType = EstateType.fromCode(articleKindCode)
        if (sortParamArray.isNullOrEmpty() || sortParamArray.size < selectedIndex + 1) {
            param["sort"] = ""
        } else {
            var strSort = sortParamArray.getOrNull(selectedIndex).toString()
            val isAre = SearchKindType.SEARCH_COMMUTE.code == searchKindCode && selectedIndex == 0
            if (isAre) {
                strSort = if (estateType == EstateType.NEW_APARTMENT) "cmt $strSort" else "-rating $strSort"
            }
            val isRental = EstateType.RENTAL.code == articleKindCode
            if (isRental) {
                val arrayString = Regex("&group.sort=").split(strSort, 0).dropLastWhile { it.isEmpty() }
                if (arrayString.isNotEmpty()) {
                    strSort = arrayString[0]
                }
            }
            param["sort"] = strSort
        }
    }

    /**
     * Shows a dialog and returns true only when more cities are chosen than AppConfig.pageCount.
     * msgType 0, 1 or 2 picks the message; any other value shows the dialog without a message. The
     * dialog is registered with topActivity's loginSessionManager when both are present. A null
     * context or null cities returns false without a dialog.
     */
    fun showCityLimitAlert(topActivity: TopActivity?, context: Context?, cities: List<Cities>?, msgType: Int): Boolean {
        if (context == null || cities == null) {
            return false
        }
        val citiesSize = cities.size
        if (citiesSize <= AppConfig.pageCount) {
            return false
        }
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        when (msgType) {
            0 -> builder.setMessage("選択できる市区町村は最大${AppConfig.pageCount}件です\n現在の選択数：${cities.size}" + "件")
            1 -> builder.setMessage("条件を保存できる市区町村選択数の最大は${AppConfig.pageCount}件です\n現在の選択数：${cities.size}件\n条件を変更して、再度操作してください")
            2 -> builder.setMessage("選択可能な市区町村は最大${AppConfig.pageCount}件までです。")
        }
        // The close button adds no action of its own; the button itself closes the dialog.
        builder.setPositiveButton("閉じる") { _, _ ->
        }
        val dialog = builder.show()
        topActivity?.loginSessionManager?.register(dialog)
        return true
    }

    /**
     * True only with a manager whose criteria are unchanged, whose city count is at most
     * AppConfig.pageCount and area count at most AppConfig.retryDelay, and whose otherCriteria is
     * not marked cross-buy or building-name keyword. A null cities list or areaList counts as
     * zero, and a null otherCriteria passes those last two checks.
     */
    fun canSearchWithConditions(intentManager: IntentManager?) : Boolean {
        return (intentManager != null
                && !intentManager.isCriteriaChanged
                && (intentManager.cities?.size ?: 0) <= AppConfig.pageCount
                && (intentManager.areaList?.size ?: 0) <= AppConfig.retryDelay
                && intentManager.otherCriteria?.isCrossBuySearch != true
                && intentManager.otherCriteria?.isKeywordBuildingName != true)
    }

    /**
     * A building-name keyword always blocks saving. With isMy, each of these returns false: an
     * alert with no cityName label, the label "-1", new-only, too many cities or rail lines, and
     * cross-buy. Without isMy, a non-empty label decides on its own and is true unless it is "-1";
     * otherwise new-only, the limits and cross-buy are checked. Null lists count as zero.
     */
    fun isConditionSavable(isMy: Boolean, isAlert: Boolean, condition: SearchCondition) : Boolean {
        if (condition.otherCriteria.isKeywordBuildingName){
            return false
        }else {
            val label = condition.cityName
            val keywordBuildingName1 = condition.cities
            val size1 = keywordBuildingName1?.size ?: 0
            val keywordBuildingName2 = condition.railLines
            val size2 = keywordBuildingName2?.size ?: 0
            val hasLabel = (label?.isNotEmpty() == true)
            if (isMy) {
                if (isAlert && !hasLabel){
                    return false
                } else if (label == "-1"){
                    return false
                } else if (condition.isNewOnly) {
                    return false
                } else if (size1 > AppConfig.pageCount || size2 > AppConfig.retryDelay){
                    return false
                } else if (condition.otherCriteria.isCrossBuySearch){
                    return false
                }
            } else {
                if (hasLabel) {
                    return label != "-1"
                } else if (condition.isNewOnly) {
                    return false
                } else if (size1 > AppConfig.pageCount || size2 > AppConfig.retryDelay){
                    return false
                } else if (condition.otherCriteria.isCrossBuySearch){
                    return false
                }
            }
            return true
        }
    }

    /**
     * True only when the city count exceeds AppConfig.pageCount and the rail line count also
     * exceeds AppConfig.retryDelay; null lists count as zero.
     */
    fun isOverCityAndAreaLimit(condition: SearchCondition) : Boolean {
        val cityCount = condition.cities?.size ?: 0
        val areaCount = condition.railLines?.size ?: 0
        return cityCount > AppConfig.pageCount && areaCount > AppConfig.retryDelay
    }

    /**
     * isCriteriaChanged is passed as the map-search flag, which only newHouseItems reads.
     */
    fun getSearchItemsForIntent(mIntent: IntentManager?): MutableMap<String, MutableList<ConditionGroup>> {
        val articleKindCode = mIntent?.articleKind?.code
        val isMapKeyword = mIntent?.isCriteriaChanged ?: false
        return getSearchItemsForKind(articleKindCode, isMapKeyword)
    }

    /**
     * Selects the kind's JSON from SearchConditions.Search and parses it. An unknown or null code
     * maps to an empty string, which parses to an empty map.
     */
    fun getSearchItemsForKind(articleKindCode: String?, isMapSearch: Boolean = false): MutableMap<String, MutableList<ConditionGroup>> {
        val code = when (articleKindCode) {
            EstateCategory.NEW_APARTMENT.type -> { SearchConditions.Search.newApartmentItems() }
            EstateCategory.NEW_HOUSE.type -> { SearchConditions.Search.newHouseItems(isMapSearch) }
            EstateCategory.LAND.type -> { SearchConditions.Search.landItems() }
            EstateCategory.USED_APARTMENT.type -> { SearchConditions.Search.usedApartmentItems() }
            EstateCategory.USED_HOUSE.type -> { SearchConditions.Search.usedHouseItems() }
            EstateCategory.RENTAL.type -> { SearchConditions.Search.rentalItems() }
            else -> { "" }
        }
        return parseSearchItemsJson(code)
    }

    /**
     * Parses {"articlekind":[{title, items:[{type, inputs:[{name, default, items:[{label,
     * code}]}]}]}]} into a map from title to ConditionGroup list. Each group gets the kind's title
     * as subtitle and its type as name. Each input becomes a SectionState with detailInfo from
     * toConditionKey(name) and the input's default as label. Each item becomes an unchecked
     * ListingValue. Every field is read with a get* call, so a missing field throws JSONException.
     */
    private fun parseSearchItemsJson(strJson: String): MutableMap<String, MutableList<ConditionGroup>>{
        val result = mutableMapOf<String, MutableList<ConditionGroup>>()
        if (strJson.isEmpty()){
            return result
        }
        try {
            val articleKinds = JSONObject(strJson).getJSONArray("articlekind")
            for (i in 0 until articleKinds.length()) {
                val data = articleKinds.getJSONObject(i)
                val groups = data.getJSONArray("items")
                val mapKind = mutableListOf<ConditionGroup>()
                val kind = data.getString("title")
                for (j in 0 until groups.length()) {
                    val group = groups.getJSONObject(j)
                    val inputs = group.getJSONArray("inputs")
                    val cGroup = ConditionGroup().apply {
                        this.subtitle = data.getString("title")
                        this.name = group.getString("type")
                    }
                    val nestedGroup = mutableListOf<SectionState>()
                    for (k in 0 until inputs.length()) {
                        val input = inputs.getJSONObject(k)
                        val items = input.getJSONArray("items")
                        val nestedInput = SectionState().apply {
                            this.detailInfo = toConditionKey(input.getString("name"))
                        }
                        val nestedItems = mutableListOf<ListingValue>()
                        for (l in 0 until items.length()) {
                            val item = items.getJSONObject(l)
                            val listingItem = ListingValue().apply {
                                this.label = item.getString("label")
                                this.code = item.getString("code")
                                this.isChecked = false
                            }
                            nestedItems.add(listingItem)
                        }
                        nestedInput.items = nestedItems
                        val label = input.getString("default")
                        nestedInput.label = label
                        nestedGroup.add(nestedInput)
                    }
                    cGroup.children = nestedGroup
                    mapKind.add(cGroup)
                }
                // A kind is stored only after all its groups parse, so a JSONException inside one
                // kind drops that whole kind while earlier kinds remain. A repeated title replaces
                // the earlier entry.
                result[kind] = mapKind
            }
        } catch (error: JSONException) {
            // Malformed JSON keeps the entries parsed so far
        }
        return result
    }

    /**
     * Splits the keyword on half-width spaces, drops blank parts, and joins the rest with
     * separator, or with a half-width space when separator is null. Example: "a  b " with "、"
     * gives "a、b". A null keyword gives an empty string, a blank keyword is returned as it is, and
     * a keyword without a half-width space is returned unchanged.
     */
    fun splitAndJoinKeyword(keyword: String?, separator: String?): String {
        if (keyword == null || keyword.isBlank()) {
            return keyword ?: ""
        }

        val halfWidthSpace = Symbol.HALF_WIDTH_SPACE
        if (keyword.indexOf(halfWidthSpace.value) != -1) {
            val values: List<String> = keyword.split(Symbol.HALF_WIDTH_SPACE.value).mapNotNull {
                if (it.isBlank()) {
                    null
                } else {
                    it
                }
            }

            val newSeparator = separator ?: Symbol.HALF_WIDTH_SPACE.value
            return values.joinToString(newSeparator)
        }
        return keyword
    }

    enum class StorageKind {
        CLOUD,
        FILE,
        BLOCK
    }
}
