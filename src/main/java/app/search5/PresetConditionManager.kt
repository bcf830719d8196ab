/*
 * Builds a suggested search condition from the user's saved search history. It counts how often
 * each area, station, layout, price, walking time, age, keyword and preference code appears,
 * weighting each entry by how often it was searched recently. getUtilizationCondition checks its
 * inputs and calls buildPresetCondition, which reads the history stores and a mapping file, feeds
 * each parsed entry into recordConditionCounts, derives a threshold and hands it to
 * createConditionFromCounts to keep only the frequent values. The tallies and a code-to-name table
 * live in two instance fields that these steps share. Companion functions turn a SearchCondition
 * into display labels and, for rentals, split the preference codes of a built Condition into cc
 * and non-cc lists.
 */
package app.search5

import android.content.Context
import app.endpoints.ApiType
import app.endpoints.EstateCategory
import app.endpoints.EstateType
import app.endpoints.SearchKindType
import app.extensions.decrementCount
import app.extensions.ResourceUtils
import app.extensions.hasNonNullValue
import app.extensions.incrementCount
import app.extensions.withDefaultContext
import app.listing2.SearchCondition
import app.search.SearchConditionValueObject
import app.search4.AppConfig
import app.search4.ConditionCodes
import app.search4.Symbol
import app.util2.ApiParamBuilder
import app.util2.CipherHelper
import app.util2.CityCodeConverter
import app.util2.ConditionTextBuilder
import app.util2.DateUtils
import app.util2.FileUtils
import app.util2.JsonConverter
import app.util2.ConditionJsonParser
import app.util2.SearchConditionUtil
import app.util2.SearchViewHelper
import app.util2.StringUtils
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.Line
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import jp.co.weltalin.android.realestate.managers.entity.Station
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PresetConditionManager {

    /**
     * Per-value tallies, each keyed by a code or text value and holding its weighted count.
     * priceFrom and priceTo each mix rent and sale price bounds, and stations is keyed by
     * "lineCode_stationCode" with "-1" in place of a missing part.
     */
    private data class UtilizationCounter(
        val searchKind: MutableMap<String, Int> = HashMap(),
        val stations: MutableMap<String, Int> = HashMap(),
        val cities: MutableMap<String, Int> = HashMap(),
        val conditions: MutableMap<String, Int> = HashMap(),
        val layouts: MutableMap<String, Int> = HashMap(),
        val prefectures: MutableMap<String, Int> = HashMap(),
        val priceFrom: MutableMap<String, Int> = HashMap(),
        val priceTo: MutableMap<String, Int> = HashMap(),
        val walking: MutableMap<String, Int> = HashMap(),
        val ages: MutableMap<String, Int> = HashMap(),
        val keywords: MutableMap<String, Int> = HashMap(),
        val query: MutableMap<String, Int> = HashMap()
    )

    /**
     * Holds the display name last seen for each city, station and line code, so
     * createConditionFromCounts can label and rebuild entries whose codes pass the threshold;
     * codes with no stored name are dropped there.
     */
    private data class UtilizationMaster(
        val stationName: MutableMap<String, String> = HashMap(),
        val lineName: MutableMap<String, String> = HashMap(),
        val cityName: MutableMap<String, String> = HashMap()
    )

    /**
     * Result of a build: message is the joined label text, searchCondition holds the ordered API
     * conditions (arrays as JSON text), urlParam holds the space-joined URL parameters, and
     * condition is the rebuilt SearchCondition.
     */
    data class Condition(
        val estateKind: EstateType,
        val message: String,
        val searchCondition: Map<String, String>,
        val urlParam: Map<String, String>,
        val condition: SearchCondition?
    )

    /**
     * Neither this nor nameLookup is ever cleared, so repeated calls on the same instance keep
     * adding to the earlier tallies.
     */
    private val counters = UtilizationCounter()
    private val nameLookup = UtilizationMaster()

    /**
     * Adds one parsed history condition to the tallies with weight count. Cities, stations and
     * price bounds are counted only when the entry's prefecture matches the target; walking time,
     * age, keywords, queries and preference codes are counted for any prefecture. The entry's
     * prefecture tally is raised first and lowered again at the end if the entry carries fewer
     * than three points of other criteria.
     */
    private fun recordConditionCounts(
        searchCondition: SearchCondition,
        estateKind: EstateType,
        prefecture: Prefecture,
        count: Int
    ) {
        /**
         * A weight of zero means no recent search was found for this entry (see the multipliers in
         * buildPresetCondition), so it contributes nothing.
         */
        if (count <= 0) {
            return
        }
        /**
         * Entries whose article kind is unknown or differs from the requested kind are skipped.
         */
        val categoryTarget = EstateType.fromCode(searchCondition.articleKind.code) ?: return
        if (categoryTarget != estateKind) {
            return
        }
        if (searchCondition.saleOnly) {
            return
        }

        var searchKindType = SearchKindType.fromCode(searchCondition.searchKind.code)

        /**
         * Map and cross-map searches are left out entirely. Commute searches and unknown kinds are
         * folded into area search below, so every counted entry lands on a search kind that
         * createConditionFromCounts can reuse.
         */
        val n = when (searchKindType) {
            SearchKindType.SEARCH_MAP -> 1
            SearchKindType.CROSS_MAP -> 2
            SearchKindType.SEARCH_COMMUTE -> 3
            else -> -1
        }

        if (n == 1 || n == 2) {
            return
        }

        if (n == 3) {
            searchKindType = SearchKindType.SEARCH_AREA
        }

        if (searchKindType == null) {
            searchKindType = SearchKindType.SEARCH_AREA
        }
        counters.searchKind.incrementCount(searchKindType.code, count)

        /**
         * The prefecture tally is raised for every entry that has a prefecture code, matching or
         * not; the comparison result only decides whether cities, stations and prices are counted.
         */
        val isTargetPrefecture = searchCondition.prefecture.code?.let {
            counters.prefectures.incrementCount(it, count)
            it == prefecture.code
        } ?: false

        if (isTargetPrefecture) {
            // City codes are normalised before counting. A missing code or name becomes an empty
            // string, and the name stored last for a code wins.
            searchCondition.cities?.let { CityCodeConverter.instance.normalizeCities(it) }?.forEach { city ->
                val code = city.code ?: ""
                val name = city.name ?: ""

                counters.cities.incrementCount(code, count)
                nameLookup.cityName[code] = name
            }
            // A blank or missing line or station code becomes "-1", so a line chosen without a
            // station is keyed like "L_-1" and is later treated as a whole-line condition.
            searchCondition.stations?.forEach { stationEntry ->
                val lineCd = stationEntry.line?.code?.takeIf { it.isNotBlank() } ?: "-1"
                val stationCode = stationEntry.station?.code?.takeIf { it.isNotBlank() } ?: "-1"
                val key = "${lineCd}_$stationCode"
                counters.stations.incrementCount(key, count)
                stationEntry.station?.name?.let {
                    nameLookup.stationName[stationCode] = it
                }
                stationEntry.line?.name?.let {
                    nameLookup.lineName[lineCd] = it
                }
            }
        }

        /**
         * otherCriteriaCount scores how specific the entry is: one point per layout, price bound,
         * walking time and age, and three per query and per preference code. For example, two
         * layouts plus a rent upper bound give 3 and keep the prefecture tally, while one layout
         * alone gives 1 and removes it.
         */
        var otherCriteriaCount = searchCondition.otherCriteria.rl?.let { rlValues ->
            val cleanedRl = rlValues.map { it.trim() }.filter { it.isNotBlank() }
            cleanedRl.forEach { key ->
                counters.layouts.incrementCount(key, count)
            }
            cleanedRl.size
        } ?: 0

        /**
         * "0" means no bound, and bounds count only when the prefecture matched. Rent and sale
         * lower bounds share counters.priceFrom, and the upper bounds share counters.priceTo.
         */
        var rentFrom = searchCondition.otherCriteria.rentFrom?.takeIf { it.isNotBlank() } ?: "0"
        if (isTargetPrefecture && rentFrom != "0") {
            counters.priceFrom.incrementCount(rentFrom, count)
            otherCriteriaCount++
        }
        var priceFrom = searchCondition.otherCriteria.pFrom?.takeIf { it.isNotBlank() } ?: "0"
        if (isTargetPrefecture && priceFrom != "0") {
            counters.priceFrom.incrementCount(priceFrom, count)
            otherCriteriaCount++
        }
        var rentTo = searchCondition.otherCriteria.rentTo?.takeIf { it.isNotBlank() } ?: "0"
        if (isTargetPrefecture && rentTo != "0") {
            counters.priceTo.incrementCount(rentTo, count)
            otherCriteriaCount++
        }
        var priceTo = searchCondition.otherCriteria.pTo?.takeIf { it.isNotBlank() } ?: "0"
        if (isTargetPrefecture && priceTo != "0") {
            counters.priceTo.incrementCount(priceTo, count)
            otherCriteriaCount++
        }
        /**
         * "99" is treated as no walking-time limit; age below uses the same default.
         */
        var walking = searchCondition.otherCriteria.minStTime?.takeIf { it.isNotBlank() } ?: "99"
        if (walking != "99") {
            counters.walking.incrementCount(walking, count)
            otherCriteriaCount++
        }
        var age = searchCondition.otherCriteria.age?.takeIf { it.isNotBlank() } ?: "99"
        if (age != "99") {
            counters.ages.incrementCount(age, count)
            otherCriteriaCount++
        }
        /**
         * Memo keywords are split on the Japanese comma if one is present, otherwise on half-width
         * spaces, otherwise kept whole. Pieces that trim to empty are still counted, but
         * createConditionFromCounts discards blank keyword keys. Keywords add no points to
         * otherCriteriaCount.
         */
        var memo = searchCondition.memo
        if (memo.isNotBlank()) {
            if (memo.indexOf(Symbol.JP_COMMA.value)!=-1) {
                memo.split(Symbol.JP_COMMA.value).forEach { mm ->
                    val key = mm.trim()
                    counters.keywords.incrementCount(key, count)
                }
            } else if (memo.indexOf(Symbol.HALF_WIDTH_SPACE.value)!=-1) {
                memo.split(Symbol.HALF_WIDTH_SPACE.value).forEach { mm ->
                    val key = mm.trim()
                    counters.keywords.incrementCount(key, count)
                }
            } else {
                memo?.let {
                    counters.keywords.incrementCount(it.trim(), count)
                }
            }
        }
        searchCondition.otherCriteria.query?.let { queryValues ->
            queryValues.map { it.trim() }.filter { it.isNotBlank() }.forEach { query ->
                counters.query.incrementCount(query, count)
                otherCriteriaCount += 3
            }
        }
        /**
         * cc codes are appended to the parsed object's conditionStrings so they are tallied along
         * with the preference codes; if conditionStrings is null they are not counted.
         */
        searchCondition.otherCriteria.cc?.forEach {
            searchCondition.conditionStrings?.add(it)
        }
        searchCondition.conditionStrings?.map { it.trim() }?.filter { it.isNotBlank() }?.forEach { po ->
            counters.conditions.incrementCount(po, count)
            otherCriteriaCount += 3
        }

        /**
         * With fewer than three points, the increment made earlier is reversed by the same weight,
         * so vague entries do not raise the prefecture total that sets the threshold.
         */
        if (otherCriteriaCount < 3) {
            searchCondition.prefecture.code?.let {
                counters.prefectures.decrementCount(it, count)
            }
        }
    }

    /**
     * Reads the new-style search history, the legacy saved conditions and the status table,
     * weights each entry by its recent search count, and tallies them. New-style entries are
     * weighted double. A legacy entry whose hash already appeared among the new-style keys is
     * skipped. The threshold is then derived from the target prefecture's tally.
     */
    private fun buildPresetCondition(
        context: Context,
        estateKind: EstateType,
        prefecture: Prefecture
    ): Condition? {
        val databaseManager = ResourceUtils.getDatabaseManager(context)
        val searchConditionHistory: List<SearchConditionValueObject>? = databaseManager?.searchHistoryStore?.getAll()

        val legacyConditionHistory = databaseManager?.searchConditionStore?.all
        val conditionStatusTable = databaseManager?.favoriteStore?.getAll()
        val loadedConditions = mutableListOf<String>()
        val duplicateMappings = readPresetMappings(context)
        searchConditionHistory?.forEach { historyEntry ->
            val jsonObject = JSONObject(historyEntry.conditionJson ?: "{}").also {
                // saveName is removed before hashing so that the same conditions saved under
                // different names hash alike.
                if (it.hasNonNullValue("saveName")) {
                    it.remove("saveName")
                }
            }
            val extractionKey = CipherHelper.hashSha256(jsonObject.toString()) ?: ""
            // The hash may be redirected through the mapping file: the first mapping with a
            // non-blank value for this hash replaces it, otherwise the hash itself is the key.
            val mappedData = duplicateMappings.firstNotNullOfOrNull { it[extractionKey].takeIf { m -> !m.isNullOrBlank() } }
            val finalKey = mappedData ?: extractionKey
            // Only a matching status row created within the last 30 days supplies a weight;
            // without one the multiplier is 0 and the entry is ignored. For example, a searchCount
            // of 4 gives weight 8 here but 4 for a legacy entry.
            val statusData = conditionStatusTable?.firstOrNull { it.conditionCompareItem == finalKey && isWithin30Days(it.createDate, DateUtils.now().time.toString()) }
            val multiplier = (statusData?.searchCount ?: 0) * 2
            val parsedCondition = ConditionJsonParser.parseConditionsJson(historyEntry.conditionJson ?: "{}")
            recordConditionCounts(parsedCondition, estateKind, prefecture, multiplier)
            loadedConditions.add(finalKey)
        }
        // Legacy JSON is hashed as stored, without removing saveName, and is compared against the
        // final keys collected above.
        legacyConditionHistory?.forEach { legacyCondition ->
            val saveKey = CipherHelper.hashSha256(legacyCondition.conditionJson ?: "{}") ?: ""
            if (saveKey in loadedConditions) {
                return@forEach
            }

            val statusData = conditionStatusTable?.firstOrNull { it.conditionCompareItem == saveKey && isWithin30Days(it.createDate, DateUtils.now().time.toString()) }
            val multiplier = statusData?.searchCount ?: 0
            val parsedCondition = ConditionJsonParser.parseConditionsJson(legacyCondition.conditionJson ?: "{}")
            recordConditionCounts(parsedCondition, estateKind, prefecture, multiplier)
        }

        // Example: a prefecture tally of 10 gives a threshold of 6, a tally of 4 gives 2 (2.4
        // floored), and any tally below 3 uses 3.
        val conditionCount = counters.prefectures[prefecture.code] ?: 0
        val minimumCount = if (conditionCount >= 3) (conditionCount * 0.6).toInt() else 3
        return createConditionFromCounts(estateKind, prefecture, minimumCount)
    }

    /**
     * Both values are epoch-millisecond strings. They are truncated to seconds and the difference
     * is compared against 2,592,000 seconds (30 days); a null on either side gives false.
     */
    private fun isWithin30Days(past: String?, present: String?): Boolean {
        return when {
            past == null -> false
            present == null -> false
            else -> {
                val pastTime = past.toLong() / 1000
                val presentTime = present.toLong() / 1000
                presentTime - pastTime <= 30 * 24 * 60 * 60
            }
        }
    }

    /**
     * Turns each raw value into a display label through ConditionTextBuilder, keeping the input
     * order.
     */
    private fun mapFilterLabels(
        key: String,
        values: List<String>,
        conditionKind: EstateType
    ): List<String> {
        return values.map { value ->
            ConditionTextBuilder.buildLabel(key, value, conditionKind)
        }
    }

    /**
     * Assembles the preset from the tallies, keeping values whose count reaches minimumCount. It
     * sets the most frequent search kind and the target prefecture, then adds cities, stations or
     * lines, layouts, price bounds, walking time, age, keywords, queries and preference codes,
     * collecting display labels in that order. It returns null unless a layout, walking time, age,
     * keyword, query or preference code was added; area, station and price alone do not qualify.
     */
    private fun createConditionFromCounts(
        estateKind: EstateType,
        prefecture: Prefecture,
        minimumCount: Int
    ): Condition? {
        val labels = mutableListOf<String>()
        val conditions = mutableMapOf<String, String>()
        val searchCondition = SearchCondition()
        val articleKind = ArticleKind().also { it.code = estateKind.code
            it.name = estateKind.name }
        searchCondition.articleKind = articleKind

        // Uses the most frequent search kind; with no tallies, or an unknown code, area search is
        // used. Ties go to whichever entry the HashMap yields first.
        val searchKind = counters.searchKind.maxByOrNull { it.value }
            ?.let { SearchKindType.fromCode(it.key) }
            ?: SearchKindType.SEARCH_AREA
        val kind = SearchKind().also { it.code = searchKind.code }
        searchCondition.searchKind = kind
        val pref = Prefecture().also {
            it.code = prefecture.code
            it.name = prefecture.name }
        searchCondition.prefecture = pref
        conditions["pf"] = prefecture.code ?: "13"

        val cities = mutableListOf<String?>()
        val citiesString = mutableListOf<Cities>()
        // Only cities with a stored name are kept, and the loop stops once the kept list grows
        // past AppConfig.minSearchChars.
        for (entry in counters.cities.filter { it.value >= minimumCount }) {
            nameLookup.cityName[entry.key]?.let { cityName ->
                val city = Cities()
                city.code = entry.key
                city.name = cityName
                citiesString.add(city)
                cities.add(entry.key)
                labels.add(cityName)
            }
            if (cities.size > AppConfig.minSearchChars) {
                break
            }
        }
        if (cities.isNotEmpty()) {
            searchCondition.cities = citiesString
            conditions["geo"] = cities.joinToString(Symbol.HALF_WIDTH_SPACE.value)
        }

        val nearestStationCodes = mutableListOf<String?>()
        val railLineCodes = mutableListOf<String?>()
        val railRoutes = mutableListOf<LineStations>()
        for (counterEntry in counters.stations.filter { it.value >= minimumCount }) {
            // Keys that do not split into at least two parts are skipped, as are lines with no
            // stored name.
            val (lineCode, stationCode) = counterEntry.key.split("_")
                .takeIf { list -> list.size >= 2 }
                ?.let { list -> list.first() to list[1] }
                ?: continue

            val lineName = nameLookup.lineName[lineCode] ?: continue
            var stationName = ""
            // A real station code becomes a station condition if its name is known, while a "-1"
            // station means the whole line was chosen. A station code with no stored name still
            // adds a route entry, but no code or label.
            if (stationCode != "-1") {
                nameLookup.stationName[stationCode]?.let { name ->
                    nearestStationCodes.add(stationCode)
                    labels.add(name)
                    stationName = name
                }
            } else {
                railLineCodes.add(lineCode)
                labels.add(lineName)
            }
            val lineStations = LineStations().apply {
                line = Line().also { l ->
                    l.code = lineCode
                    l.name = lineName
                }
                station = Station().also { s ->
                    s.code = stationCode.takeIf { it != "-1" } ?: ""
                    s.name = stationName
                }
            }
            railRoutes.add(lineStations)
            // Stops once the station codes exceed AppConfig.batchSize or the line codes exceed
            // AppConfig.maxImages.
            if (nearestStationCodes.size > AppConfig.batchSize || railLineCodes.size > AppConfig.maxImages) {
                break
            }
        }
        searchCondition.stations = railRoutes

        // Station and line codes are joined with spaces. New-apartment searches use "lnc" and omit
        // "trans_or"; other kinds use "ln" and set "trans_or" to "1".
        if (nearestStationCodes.isNotEmpty()) {
            conditions["st"] = nearestStationCodes.joinToString(Symbol.HALF_WIDTH_SPACE.value)
            if (estateKind != EstateType.NEW_APARTMENT) {
                conditions["trans_or"] = "1"
            }
        }

        if (railLineCodes.isNotEmpty()) {
            when (estateKind) {
                EstateType.NEW_APARTMENT -> {
                    conditions["lnc"] = railLineCodes.joinToString(Symbol.HALF_WIDTH_SPACE.value)
                }
                else -> {
                    conditions["ln"] = railLineCodes.joinToString(Symbol.HALF_WIDTH_SPACE.value)
                    conditions["trans_or"] = "1"
                }
            }
        }

        val conditionsWithOrder = mutableMapOf<String, String>()
        val rl = counters.layouts.filter { it.value >= minimumCount }
        var otherCriteriaAdded = false
        if (rl.isNotEmpty()) {
            // Layout keys are sorted. The API key and the URL field name differ only for the used
            // API: the ordered map gets "rl_dtl_distribute" while the URL map gets "rl_dtl". An
            // api type outside the three listed cases is stored under an empty key.
            val rlOazaList = rl.keys.sorted()
            EstateType.values()
                .find { it == estateKind }?.let { kind ->
                    val fieldName: String
                    val apiName: String
                    when (kind.apiType) {
                        ApiType.RENTAL_API -> {
                            apiName = "rl_dtl"
                            fieldName = apiName
                        }

                        ApiType.USED_API -> {
                            apiName = "rl_dtl_distribute"
                            fieldName = "rl_dtl"
                        }

                        ApiType.NEW_API -> {
                            apiName = "rl"
                            fieldName = apiName
                        }

                        else -> {
                            apiName = ""
                            fieldName = ""
                        }
                    }
                    conditionsWithOrder[apiName] = JsonConverter.toJsonArray(rlOazaList)
                    conditions[fieldName] = rlOazaList.joinToString(Symbol.HALF_WIDTH_SPACE.value)
                    labels.addAll(mapFilterLabels(apiName, rlOazaList, kind))
                    searchCondition.otherCriteria.rl = rlOazaList.toMutableList()
                    otherCriteriaAdded = true
                }
        }

        // maxRent holds the most frequent lower bound and minRent the most frequent upper bound,
        // both taken before the threshold is applied.
        var maxRent = counters.priceFrom.maxByOrNull { it.value }
        var minRent = counters.priceTo.maxByOrNull { it.value }
        // A lower bound above the upper bound drops both price conditions
        if (maxRent != null && minRent != null && (maxRent.key.toIntOrNull() ?: 0) > (minRent.key.toIntOrNull() ?: 0)) {
            minRent = null
            maxRent = null
        }
        // Each bound is kept only if its tally reaches minimumCount. It is written into the rent
        // fields for rentals and into the price fields for the used and new APIs.
        val priceFroms = maxRent?.takeIf { it.value >= minimumCount }?.let {
            val fieldName = when (estateKind.apiType) {
                ApiType.RENTAL_API -> {
                    searchCondition.otherCriteria.rentFrom = it.key
                    "rent_from"
                }
                ApiType.USED_API, ApiType.NEW_API -> {
                    searchCondition.otherCriteria.pFrom = it.key
                    "p_from"
                }
                else -> ""
            }
            conditionsWithOrder[fieldName] = it.key
            conditions[fieldName] = it.key
            ConditionTextBuilder.buildLabel(fieldName, it.key, estateKind)
        } ?: ""

        val priceTos = minRent?.takeIf { it.value >= minimumCount }?.let {
            val fieldName = when (estateKind.apiType) {
                ApiType.RENTAL_API -> {
                    searchCondition.otherCriteria.rentTo = it.key
                    "rent_to"
                }
                ApiType.USED_API, ApiType.NEW_API -> {
                    searchCondition.otherCriteria.pTo = it.key
                    "p_to"
                }
                else -> ""
            }
            conditionsWithOrder[fieldName] = it.key
            conditions[fieldName] = it.key
            ConditionTextBuilder.buildLabel(fieldName, it.key, estateKind)
        } ?: ""

        // With both bounds present, the labels are merged into a range: a lower label such as
        // "5万円以上" loses "円以上" and gains "〜", and an upper label such as "10万円以下" loses "以下",
        // giving "5万〜10万円". Price never sets otherCriteriaAdded.
        if (priceFroms.isNotBlank() && priceTos.isNotBlank()) {
            labels.add(
                priceFroms.replace("円以上", "\u301c") + priceTos.replace("以下", "")
            )
        } else {
            val aggregatedPrice = "" + priceFroms + priceTos
            if (aggregatedPrice.isNotBlank()) {
                labels.add(aggregatedPrice)
            }
        }

        // Walking time and age take the most frequent value without checking minimumCount, so a
        // single tallied value is enough.
        counters.walking.maxByOrNull { it.value }?.let {
            conditionsWithOrder["min_st"] = it.key
            conditions["min_st"] = it.key
            labels.add(ConditionTextBuilder.buildLabel("min_st", it.key, estateKind))
            searchCondition.otherCriteria.minStTime = it.key
            otherCriteriaAdded = true
        }

        counters.ages.maxByOrNull { it.value }?.let {
            conditionsWithOrder["age"] = it.key
            conditions["age"] = it.key
            labels.add(ConditionTextBuilder.buildLabel("age", it.key, estateKind))
            searchCondition.otherCriteria.age = it.key
            otherCriteriaAdded = true
        }

        val keywords = mutableListOf<String>()
        // Blank keys left over from memo splitting are excluded here.
        val minimumKeywordCount = counters.keywords
            .filter { it.key.isNotBlank() && it.value >= minimumCount }
        if (minimumKeywordCount.isNotEmpty()) {
            val keywordList = minimumKeywordCount.keys.sorted()
            conditionsWithOrder["keywords"] = JsonConverter.toJsonArray(keywordList)
            keywords.addAll(keywordList)
            labels.addAll(keywordList)
            searchCondition.memo = minimumKeywordCount.keys.sorted().joinToString(Symbol.JP_COMMA.value)
            otherCriteriaAdded = true
        }

        val queries = counters.query.filter { it.value >= minimumCount }
        if (queries.isNotEmpty()) {
            val queryList = queries.keys.sorted()
            conditionsWithOrder["query"] = JsonConverter.toJsonArray(queryList)
            keywords.addAll(queryList)
            labels.addAll(queryList)
            searchCondition.otherCriteria.query = queryList.toMutableList()
            otherCriteriaAdded = true
        }

        // Memo keywords and queries are joined into one URL parameter: "p" for new apartments and
        // "query" for all other kinds.
        if (keywords.isNotEmpty()) {
            when (estateKind) {
                EstateType.NEW_APARTMENT -> {
                    conditions["p"] = keywords.joinToString(Symbol.HALF_WIDTH_SPACE.value)
                }
                else -> {
                    conditions["query"] = keywords.joinToString(Symbol.HALF_WIDTH_SPACE.value)
                }
            }
        }

        val conditionFiltered = counters.conditions
            .filter { it.value >= minimumCount }
        if (conditionFiltered.isNotEmpty()) {
            // Unlike layouts and keywords, preference codes are not sorted, so their order follows
            // the HashMap.
            val conditionList = conditionFiltered.keys.toList()
            conditionsWithOrder["po"] = JsonConverter.toJsonArray(conditionList)
            conditions["po"] = conditionList.joinToString(Symbol.HALF_WIDTH_SPACE.value)
            labels.addAll(mapFilterLabels("po", conditionList, estateKind))
            otherCriteriaAdded = true
        }

        // Each listed kind adds a fixed result count of 24 and its own "data" value before
        // ApiParamBuilder completes the URL params; kinds not listed keep COMMON_API and have no
        // data value.
        return if (otherCriteriaAdded) {
            var apiType = ApiType.COMMON_API
            when (estateKind) {
                EstateType.NEW_APARTMENT -> {
                    apiType = ApiType.NEW_API
                    conditions["n"] = 24.toString()
                    conditions["data"] = "dtl"
                }
                EstateType.NEW_HOUSE,EstateType.LAND,EstateType.LAND_SELL, EstateType.USED_APARTMENT, EstateType.USED_HOUSE -> {
                    apiType = ApiType.USED_API
                    conditions["results"] = 24.toString()
                    conditions["data"] = "group"
                }
                EstateType.RENTAL -> {
                    apiType = ApiType.RENTAL_API
                    conditions["results"] = 24.toString()
                    conditions["data"] = "smr"
                }
                else -> {}
            }
            ApiParamBuilder.putApiUrlParams(IntentManager.getInstance(),conditions, apiType, conditions["data"]?:"")
            // The rebuilt condition's conditionStrings is replaced by a single JSON object holding
            // the ordered conditions.
            searchCondition.conditionStrings = ArrayList(listOf(JsonConverter.toJsonObject(conditionsWithOrder)))

            when(estateKind) {
                EstateType.LAND,EstateType.NEW_HOUSE -> {
                    searchCondition.otherCriteria.rentFlg = ""
                }
                else ->{}
            }
            // Blank labels are dropped, and only the last 30 are kept, joined with the Japanese
            // comma.
            val message = labels
                .filter { it.isNotBlank() }
                .takeLast(30)
                .joinToString(Symbol.JP_COMMA.value)
            Condition(estateKind, message, conditionsWithOrder, conditions, searchCondition)
        } else {
            null
        }
    }

    /**
     * Reads a comma-separated file of alternating key and value entries into one-entry maps, in
     * file order. A missing file, or fewer than two entries, yields an empty list, and an odd
     * trailing entry is dropped. Example: "a,b,c" yields a single map a→b.
     */
    private fun readPresetMappings(context: Context): List<HashMap<String,String>> {
        val content = FileUtils.readFileText(context, "4b51295d445379def6ec654d3b0dd4a0fe3edd1dfe50a3a91666816dda7556e1.txt") ?:
        return emptyList()

        val duplicateMapping = content.split(Symbol.COMMA.value)
        return if (duplicateMapping.size <=1) {
            emptyList()
        } else {
            val list = mutableListOf<HashMap<String,String>>()
            duplicateMapping.chunked(2).forEach {
                if (it.size == 2) {
                    list.add(
                        hashMapOf(it.first() to it.last())
                    )
                }
            }

            list.toList()
        }
    }

    companion object {

        /**
         * Builds the display labels of a saved search condition. The prefecture name and station
         * list are read before normalizeCondition runs, and unique city and rail line names are
         * collected as keywords. The search kind decides which of prefecture, keywords, station
         * text and memo appear, and in what order; cross-buy notes, per-key condition labels and
         * preference labels follow.
         */
        fun conditionLabels(context: Context, searchConditionsValueObject: SearchCondition): List<String> {
            val result = mutableListOf<String>()
            val keywords = mutableListOf<String>()
            val city = searchConditionsValueObject.prefecture.name
            val station = searchConditionsValueObject.stations
            CityCodeConverter.instance.normalizeCondition(searchConditionsValueObject)
            searchConditionsValueObject.cities?.forEach { it.name?.takeIf { city -> city.isNotEmpty() && !keywords.contains(city) }?.let(keywords::add) }
            searchConditionsValueObject.railLines?.forEach { it.name.takeIf { name -> name.isNotEmpty() && !keywords.contains(name) }?.let(keywords::add) }
            val memo = SearchViewHelper.formatMemo(searchConditionsValueObject.memo, Symbol.JP_COMMA.value)

            when (searchConditionsValueObject.searchKind.code) {
                SearchKindType.SEARCH_AREA.code -> {
                    if (!city.isNullOrEmpty()) {
                        result.add(city)
                    }
                    result.addAll(keywords)
                    result.add(StringUtils.buildStationText(station))
                    if (memo.isNotEmpty()) result.add(memo)
                }

                SearchKindType.SEARCH_STATION.code -> {
                    if (!city.isNullOrEmpty()) {
                        result.add(city)
                    }
                    result.add(StringUtils.buildStationText(station))
                    result.addAll(keywords)
                    if (memo.isNotEmpty()) result.add(memo)
                }

                SearchKindType.SEARCH_KEYWORD.code -> {
                    if (!city.isNullOrEmpty()) result.add(city)
                    if (memo.isNotEmpty()) result.add(memo)
                    result.add(StringUtils.buildStationText(station))
                    result.addAll(keywords)
                }

                SearchKindType.SEARCH_COMMUTE.code -> {
                    val stName = searchConditionsValueObject.commutingTime.stName
                    if (!stName.isNullOrEmpty()) result.add(stName + "駅")
                    val cmtName = searchConditionsValueObject.commutingTime.cmtName
                    if (!cmtName.isNullOrEmpty()) result.add(cmtName)
                }

                SearchKindType.SEARCH_STATION_MAP.code -> {
                    // For station-map searches, the prefecture is shown only when no station is
                    // set.
                    if (!city.isNullOrEmpty() && station.isNullOrEmpty()) {
                        result.add(city)
                    }
                    result.add(StringUtils.buildStationText(station))
                    if (memo.isNotEmpty()) result.add(memo)
                }

                SearchKindType.SEARCH_MAP.code -> {
                    if (searchConditionsValueObject.conditionNote.isNotEmpty()) {
                        result.add(searchConditionsValueObject.conditionNote)
                    }
                    if (memo.isNotEmpty()) result.add(memo)
                }

                SearchKindType.SEARCH_DETAIL_CONDITION.code -> {
                    if (!city.isNullOrEmpty()) {
                        result.add(city)
                    }
                    result.addAll(keywords)
                    if (memo.isNotEmpty()) result.add(memo)
                    result.add(StringUtils.buildStationText(station))
                }

                SearchKindType.CROSS_MAP.code -> {
                    if (searchConditionsValueObject.conditionNote.isNotBlank()) {
                        result.add(searchConditionsValueObject.conditionNote)
                    }
                }
            }

            // A cross-buy search adds a note naming the other house category it includes.
            if (searchConditionsValueObject.otherCriteria.isCrossBuySearch) {
                when (searchConditionsValueObject.articleKind.code) {
                    EstateCategory.NEW_HOUSE.code -> {
                        result.add("中古一戸建てを含む")
                    }

                    EstateCategory.USED_HOUSE.code -> {
                        result.add("新築一戸建てを含む")
                    }
                }
            }

            val queries = ArrayList<Pair<String,String>>()
            val articleKindCode = searchConditionsValueObject.articleKind.code
            if (articleKindCode != null) {
                // The condition keys depend on the article kind, the other criteria and newOnly.
                // Keys whose label list is empty are skipped, and each remaining list is joined
                // with the Japanese comma.
                val conditionKeys = ApiParamBuilder.getConditionKeys(
                    articleKindCode,
                    searchConditionsValueObject.otherCriteria,
                    searchConditionsValueObject.newOnly
                )
                SearchConditionUtil.buildConditionLabels(
                    context,
                    searchConditionsValueObject,
                    conditionKeys
                )
                    .filter { it.value.isNotEmpty() }
                    .forEach {
                        queries.add(
                            Pair(
                                it.key, it.value.joinToString(
                                    Symbol.JP_COMMA.value)
                            )
                        )
                    }
            }

            val preferences = ConditionJsonParser.formatConditionLabels(
                searchConditionsValueObject.conditionStrings ?: ArrayList(),
                context
            )
            if (preferences.isNotEmpty()) {
                queries.add(Pair("こだわり", preferences.joinToString(Symbol.JP_COMMA.value)))
            }

            // Price, layout and preference values are shown alone, walking time is prefixed with
            // its key, and any other key is shown as the key followed by its value.
            queries.takeIf { it.isNotEmpty() }?.forEach { (key, value) ->
                when (key) {
                    "価格", "間取り", "こだわり" -> {
                        result.add(value)
                    }
                    "駅徒歩" -> {
                        result.add("駅徒歩" + value)
                    }
                    else -> {
                        result.add(key + value)
                    }
                }
            }
            // 駅の指定の無い条件は駅の欄を出さない (buildStationText が "" を返す)
            result.remove("")
            return result
        }

        /**
         * Reads the "po" JSON array from the built condition's ordered map and returns its
         * non-empty codes. An unknown estate kind gives an empty list, and if the array cannot be
         * parsed, the codes gathered before the failure are returned.
         */
        fun getConditionCodes(
            condition: Condition,
            estateKind: String?
        ): List<String> {
            val estate = EstateType.fromCode(estateKind) ?: return emptyList()
            val poList = mutableListOf<String>()

            val rentalApiTypes = ConditionCodes.getCcCodes()

            condition.searchCondition.entries
                .find { it.key == "po" }?.let {
                    try {
                        val poJson = JSONArray(it.value)
                        (0 until poJson.length()).forEach { i ->
                            val poKey = poJson.getString(i)
                            if (poKey.isNotEmpty()) {
                                // For rentals, codes in the cc list are left out here;
                                // getCcCodes returns exactly those.
                                if (estate.code == EstateCategory.RENTAL.code) {
                                    if (!rentalApiTypes.contains(poKey)) {
                                        poList.add(poKey)
                                    }
                                } else {
                                    poList.add(poKey)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        return poList.toList()
                    }
                }

            return poList.toList()
        }

        /**
         * Counterpart of getConditionCodes: for rentals only, it returns the "po" codes that
         * appear in the cc list, so the two results split the array between them. Non-rental or
         * unknown kinds give an empty list, and a parse failure returns what was gathered so far.
         */
        fun getCcCodes(
            condition: Condition,
            estateKind: String?
        ): List<String> {
            val estate = EstateType.fromCode(estateKind) ?: return emptyList()
            if (estate.code != EstateCategory.RENTAL.code) {
                return emptyList()
            }

            val ccList = mutableListOf<String>()

            val rentalApiTypes = ConditionCodes.getCcCodes()
            condition.searchCondition.entries.find { it.key == "po" }?.let {
                    try {
                        val poJson = JSONArray(it.value)
                        (0 until poJson.length()).forEach { i ->
                            poJson.optString(i).let { cc ->
                                if (cc.isNotEmpty() && rentalApiTypes.contains(cc)) {
                                    ccList.add(cc)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        return ccList.toList()
                    }
                }

            return ccList.toList()
        }
    }

    /**
     * Entry point: runs the build inside withDefaultContext and returns null when the context is
     * missing or estateKind is not a known code. A missing prefecture is replaced by an empty
     * Prefecture.
     */
    suspend fun getUtilizationCondition(
        context: Context?,
        estateKind: String,
        prefecture: Prefecture?
    ): Condition? {
        return withDefaultContext {
            val estateType = EstateType.fromCode(estateKind)
            if (context != null && estateType != null) {
                buildPresetCondition(
                    context, estateType, prefecture ?: Prefecture()
                )
            } else {
                null
            }
        }
    }
}
