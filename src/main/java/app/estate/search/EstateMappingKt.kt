/*
 * Turns raw search JSON into a counted page of display items, and turns a saved search into a
 * detailed condition. toPageItems reads the total first, then picks one of three parsers by API
 * kind. Each parsed entry goes through a converter object and then through the new-arrival flag
 * with the given date. buildDetail parses the stored condition JSON, then overwrites five of its
 * fields from the saved record.
 */
package app.estate.search

import app.alert.json.MansionParser
import app.alert.json.PropertyJsonParser
import app.alert.json.RentalParser
import app.alert.json.TransitJsonParser
import app.endpoints.ApiType
import app.estate.ui.PropertyItem
import app.helpers.NewArrivalHelper
import app.search.SearchCondition
import app.util2.ConditionJsonParser
import app.util2.DateUtils
import app.util2.EstateMapper
import org.json.JSONObject
import java.util.Date

/**
 * Parses an API response into a page of property items, applying the new-arrival flag against [date].
 */
internal fun toPageItems(
    apiKind: ApiType?,
    json: JSONObject?,
    date: Date? = null
): PageItems<PropertyItem>? {
    // A missing body or kind gives null rather than an empty page, so callers must tell no
    // response apart from zero hits.
    if (json == null) return null
    val kind = apiKind ?: return null
    // The total is read before the kind is checked, so an unsupported kind still parses it and
    // then returns null.
    val total: Int = TransitJsonParser.parseTotalResults(json, kind)
    return when (kind) {
        ApiType.RENTAL_API -> {
            val parser = RentalParser
            val list = parser.parseSummaries(json).asSequence()
                .map(RentalItemExtractor)
                .map { NewArrivalHelper.applyNewArrivalFlag(it, date) }
                .toList()
            PageItems(total, list)
        }
        ApiType.USED_API -> {
            val list = PropertyJsonParser.parseProperties(json).asSequence()
                .map(UsedItemConverter)
                .map { NewArrivalHelper.applyNewArrivalFlag(it, date) }
                .toList()
            PageItems(total, list)
        }
        ApiType.NEW_API -> {
            // New listings take two steps: EstateMapper converts the MansionParser output and
            // appends it into temp, then each appended item is mapped to a display item.
            val temp = ArrayList<app.listing2.SearchResultItem>()
            val mansions = MansionParser.parseMansions(json)
            EstateMapper.appendConverted(mansions, temp)
            val list = temp.asSequence()
                .map(NewItemConverter)
                .map { NewArrivalHelper.applyNewArrivalFlag(it, date) }
                .toList()
            PageItems(total, list)
        }
        else -> null
    }
}

/**
 * Copies saved fields onto the parsed condition as written: stationName becomes endDate, lineName
 * startDate, saveName keyword, areaCode cityName, sortKey sortKey.
 */
internal fun buildDetail(condition: SearchCondition): app.listing2.SearchCondition {
    // A null stored JSON falls back to an empty object, so JSONObject never receives a null
    // string.
    val json = condition.conditionJson ?: "{}"
    val parser = ConditionJsonParser
    val detail = parser.parseConditionsObject(JSONObject(json))
    detail.apply {
        this.endDate = DateUtils.parseTimestamp(condition.stationName)
        this.startDate = DateUtils.parseTimestamp(condition.lineName)
        // A null saveName becomes an empty keyword, never null.
        this.keyword = condition.saveName ?: ""
        this.cityName = condition.areaCode
        this.sortKey = condition.sortKey
    }
    return detail
}
