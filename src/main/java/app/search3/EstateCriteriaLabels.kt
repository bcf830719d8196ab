/*
 * Builds search hints from one listing and a category: loadRecommendations asks the matching API
 * service for similar listings, and buildCriteriaLabels writes a one-line summary of the criteria
 * for that category. The request method picks a service and search type from the category and
 * sends results or errors to the optional listener, tagged with the listing's estateId. The label
 * method gathers labels per category, adds the other-criteria names for every category and joins
 * all with " / ". Both methods read only constructor fields, so they may be called in any order
 * and more than once.
 */
package app.search3

import android.content.Context
import android.text.TextUtils
import app.api.BuyListApiService
import app.api.RentPropsApiService
import app.endpoints.ListingCategory
import app.estate.ui.PropertyItem
import app.listing.EstateMatchListener
import app.listing.ResultCallback3
import app.listing2.OrderDraft
import app.listing2.PropertyListing
import app.listing2.SearchResultItem
import app.realestate.core.CrashReporter
import app.resource.StringIds
import app.search4.PropertyCodes
import app.util2.DateUtils
import app.util2.EstateTextFormatter
import app.util2.ConditionJsonParser
import app.util2.StringUtils
import java.text.ParseException
import jp.co.weltalin.android.realestate.managers.OkHttpCommonManager
import kotlin.math.roundToInt
import org.json.JSONObject

class EstateCriteriaLabels(
    private val context: Context,
    private val listener: EstateMatchListener?,
    private val estateDetailValueObject: PropertyListing,
    private val characteristicKind: ListingCategory?
) {

    /**
     * The price must parse as an Int, since toInt throws otherwise. A lower bound (isFrom) drops
     * 10000000 and is empty when the price is 10000000 or less; an upper bound adds 10000000. For
     * example "25000000" gives "15000000" as a lower bound and "35000000" as an upper bound, and
     * "8000000" gives "" as a lower bound.
     */
    private fun formatPrice(price: String, isFrom: Boolean): String {
        return if (isFrom && price.toInt() <= 10000000) {
            ""
        } else if (isFrom) {
            (price.toInt() - 10000000).toString()
        } else {
            (price.toInt() + 10000000).toString()
        }
    }

    // Puts a p_from / p_to range around the given price into the map.
    private fun putPriceRange(map: HashMap<String, String>, price: String) {
        // An empty or non-digit price leaves the map unchanged, so both bounds read later come out
        // empty.
        if (!TextUtils.isEmpty(price) && TextUtils.isDigitsOnly(price)) {
            val intValue = price.toInt()
            // There are three bands: below 10000000 only an upper bound of 10000000, above
            // 100000000 only a lower bound of 100000000, and otherwise a window of 5000000 each
            // side. For example 30000000 gives 25000000 to 35000000, and exactly 10000000 gives
            // 5000000 to 15000000.
            if (intValue < 10000000) {
                map["p_to"] = "10000000"
            } else if (100000000 < intValue) {
                map["p_from"] = "100000000"
            } else {
                map["p_from"] = (intValue - 5000000).toString()
                map["p_to"] = (intValue + 5000000).toString()
            }
        }
    }

    /**
     * Each call builds a new service and starts a new request. Replies come back through the
     * callback, and with a null listener they are dropped.
     */
    fun loadRecommendations() {
        when (characteristicKind) {
            ListingCategory.USED -> {
                // The four buy branches differ only in FindType. Results pass to the listener as a
                // mutable copy, and a null result stays null.
                BuyListApiService(context, object : ResultCallback3<List<SearchResultItem>> {
                    override fun onSuccess(results: List<SearchResultItem>?, count: Int?, originalJson: JSONObject?) {
                        listener?.onEstatesLoaded(results?.toMutableList(), estateDetailValueObject.estateId)
                    }

                    override fun onError(result: OkHttpCommonManager.Result?) {
                        listener?.onError(result)
                    }
                }).requestDetailSearch(BuyListApiService.FindType.CHARACTERISTIC, estateDetailValueObject)
            }
            ListingCategory.DETAILS_BUYBUY -> {
                BuyListApiService(context, object : ResultCallback3<List<SearchResultItem>> {
                    override fun onSuccess(results: List<SearchResultItem>?, count: Int?, originalJson: JSONObject?) {
                        listener?.onEstatesLoaded(results?.toMutableList(), estateDetailValueObject.estateId)
                    }

                    override fun onError(result: OkHttpCommonManager.Result?) {
                        listener?.onError(result)
                    }
                }).requestDetailSearch(BuyListApiService.FindType.DETAILS_RECOMMEND, estateDetailValueObject)
            }
            ListingCategory.DETAILS_BUYBUY_HISTORY -> {
                BuyListApiService(context, object : ResultCallback3<List<SearchResultItem>> {
                    override fun onSuccess(results: List<SearchResultItem>?, count: Int?, originalJson: JSONObject?) {
                        listener?.onEstatesLoaded(results?.toMutableList(), estateDetailValueObject.estateId)
                    }

                    override fun onError(result: OkHttpCommonManager.Result?) {
                        listener?.onError(result)
                    }
                }).requestDetailSearch(BuyListApiService.FindType.HISTORY_RECOMMEND, estateDetailValueObject)
            }
            ListingCategory.USED_APART_NAYOSE -> {
                BuyListApiService(context, object : ResultCallback3<List<SearchResultItem>> {
                    override fun onSuccess(results: List<SearchResultItem>?, count: Int?, originalJson: JSONObject?) {
                        listener?.onEstatesLoaded(results?.toMutableList(), estateDetailValueObject.estateId)
                    }

                    override fun onError(result: OkHttpCommonManager.Result?) {
                        listener?.onError(result)
                    }
                }).requestDetailSearch(BuyListApiService.FindType.STRUCTURE_RECOMMEND, estateDetailValueObject)
            }
            ListingCategory.RENTAL, ListingCategory.RENTAL_STRUCTURE -> {
                // Rental replies come back as OrderDraft and are built into PropertyItem before
                // they reach the listener.
                RentPropsApiService(context, object : ResultCallback3<List<OrderDraft>> {
                    override fun onSuccess(results: List<OrderDraft>?, count: Int?, originalJson: JSONObject?) {
                        // With no listener it returns early and skips the conversion.
                        listener ?: return
                        val resultList = ArrayList<PropertyItem>()
                        // A null or empty reply still reaches the listener, as an empty list,
                        // while the buy branches pass null through.
                        if (results != null && results.isNotEmpty()) {
                            for (item in results) {
                                resultList.add(item.build())
                            }
                        }
                        listener.onPropertyItems(resultList, estateDetailValueObject.estateId)
                    }

                    override fun onError(result: OkHttpCommonManager.Result?) {
                        listener?.onError(result)
                    }
                }).execute(
                    findType = if (characteristicKind == ListingCategory.RENTAL) RentPropsApiService.SearchType.CHARACTERISTIC else RentPropsApiService.SearchType.CHARACTERISTIC_STRUCTURE,
                    listing = estateDetailValueObject
                )
            }
            else -> {}
        }
    }

    /**
     * Labels are added in a fixed order per category, and the other-criteria labels always come
     * last.
     */
    fun buildCriteriaLabels(): String {
        val labels = ArrayList<String>()
        var otherCriteria = ""
        if (characteristicKind == ListingCategory.RENTAL) {
            labels.add("この物件から半径2km以内")
            val strings = StringUtils
            if (strings.hasText(estateDetailValueObject.rent) && strings.isNumeric(estateDetailValueObject.rent)) {
                // Adds 10000 and then rounds to the nearest 10000. For example 73000 becomes
                // 83000, then 8.3, then 8, giving 80000, and 75000 becomes 8.5, which rounds to 9,
                // giving 90000.
                val roundedRent = ((strings.toIntOrDefault(estateDetailValueObject.rent) + 10000).toDouble() / 10000.0).roundToInt() * 10000
                labels.add("家賃" + EstateTextFormatter.formatAmount(roundedRent.toString()) + "以内")
            }
            // The age comes from a numeric buildingAge first, then from the years since builtDate,
            // and otherwise is "99". A date that fails to parse also becomes "99".
            val ageYears = if (strings.hasText(estateDetailValueObject.buildingAge) && strings.isNumeric(estateDetailValueObject.buildingAge)) estateDetailValueObject.buildingAge
            else if (strings.hasText(estateDetailValueObject.builtDate)) try {
                DateUtils.elapsedYears(estateDetailValueObject.builtDate)
            } catch (e: ParseException) {
                "99"
            } else "99"
            val normalizedAge = strings.normalize(ageYears)
            // "99" stands for an unknown age here and adds no age label.
            if (strings.hasText(normalizedAge) && normalizedAge != "99" && strings.isNumeric(normalizedAge)) {
                labels.add("築${normalizedAge}年以内")
            }
            if (strings.hasText(estateDetailValueObject.kindCode)) {
                val kindCode = estateDetailValueObject.kindCode
                // The string resource is found by name through reflection. A kindCode with no
                // matching field is logged and adds no label.
                try {
                    labels.add(context.resources.getString(StringIds::class.java.getField("other_criteria_kind_$kindCode").getInt(null)))
                } catch (e: NoSuchFieldException) {
                    CrashReporter.recordMessage("${e.javaClass.simpleName} R.string.class.getField:other_criteria_kind_$kindCode")
                }
            }
            if (!ConditionJsonParser.isNullOrEmptyList(estateDetailValueObject.conditions)) {
                val conditionLabels = ArrayList<String>()
                // Codes are checked in this fixed order, and the loop stops once five labels are
                // gathered, so any later matching codes are left out.
                val codes = listOf("pe", "ws", "fl", "wm", "bt", "hb", "sf")
                for (item in codes) {
                    if (!estateDetailValueObject.conditions.contains(item)) continue
                    // Unlike the kind lookup above, this reflection call catches nothing.
                    conditionLabels.add(context.resources.getString(StringIds::class.java.getField("condition_$item").getInt(null)))
                    if (conditionLabels.size >= 5) {
                        break
                    }
                }
                if (!ConditionJsonParser.isNullOrEmptyList(conditionLabels)) {
                    labels.addAll(conditionLabels)
                }
            }
        } else if (characteristicKind == ListingCategory.DETAILS_BUYBUY) {
            val strings = StringUtils
            if (strings.hasText(estateDetailValueObject.address)) {
                labels.add(estateDetailValueObject.address)
            }
            val hashMap = HashMap<String, String>()
            putPriceRange(hashMap, estateDetailValueObject.price)
            // A missing bound is formatted from "".
            var fromLabel = EstateTextFormatter.formatAmount(hashMap["p_from"] ?: "")
            var toLabel = EstateTextFormatter.formatAmount(hashMap["p_to"] ?: "")
            // Equal bounds give one plain label. Otherwise each bound that is present gets its own
            // suffix, "以上" for the lower and "以下" for the upper.
            if (strings.hasText(fromLabel) && strings.hasText(toLabel) && strings.isSameValue(fromLabel, toLabel)) {
                labels.add(fromLabel!!)
            } else {
                if (strings.hasText(fromLabel)) {
                    labels.add("${fromLabel!!}以上")
                }
                if (strings.hasText(toLabel)) {
                    labels.add("${toLabel!!}以下")
                }
            }
        } else {
            val strings = StringUtils
            if (strings.hasText(estateDetailValueObject.address)) {
                labels.add(estateDetailValueObject.address)
            }
            if (strings.hasText(estateDetailValueObject.stationName)) {
                labels.add("${estateDetailValueObject.stationName}駅")
            }
            // A price that is empty or equals "0" gives no lower bound. A price of 10000000 or
            // less makes formatPrice return "", which is then formatted.
            var fromPrice = if (strings.hasText(estateDetailValueObject.price) && !strings.isSameValue(estateDetailValueObject.price, "0")) {
                formatPrice(estateDetailValueObject.price, true).let { EstateTextFormatter.formatAmount(it) }
            } else null
            // The upper bound is maxPrice plus 10000000. For example 40000000 gives 50000000.
            val toPrice = if (strings.hasText(estateDetailValueObject.maxPrice) && !strings.isSameValue(estateDetailValueObject.maxPrice, "0")) {
                formatPrice(estateDetailValueObject.maxPrice, false).let { EstateTextFormatter.formatAmount(it) }
            } else null

            // This is the same rule as the DETAILS_BUYBUY branch: matching bounds collapse into
            // one label.
            if (strings.hasText(fromPrice) && strings.hasText(toPrice) && strings.isSameValue(fromPrice, toPrice)) {
                labels.add(fromPrice!!)
            } else {
                if (strings.hasText(fromPrice)) {
                    labels.add("${fromPrice!!}以上")
                }
                if (strings.hasText(toPrice)) {
                    labels.add("${toPrice!!}以下")
                }
            }
        }

        // This step runs for every category. Its names are joined with commas into one label, not
        // split into separate labels.
        if (StringUtils.hasText(estateDetailValueObject.otherCriteriaCodes)) {
            val codes = estateDetailValueObject.otherCriteriaCodes
            // Split on commas and drop trailing empty entries
            val elements = Regex(",").split(codes, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (code in elements) {
                var fieldName = "other_criteria_rl_$code"
                if (characteristicKind == ListingCategory.RENTAL) {
                    // For rentals the code first goes through the room-count map. A code missing
                    // from that map makes the name end in "null".
                    fieldName = "other_criteria_rl_rental_${PropertyCodes.getRoomCountCategories()[code]}"
                }
                try {
                    val field = StringIds::class.java.getField(fieldName)
                    // A comma is written only between names, never before the first one.
                    if (StringUtils.lengthOf(otherCriteria) > 0) {
                        otherCriteria += ","
                    }
                    otherCriteria += context.resources?.getString(field.getInt(null))
                } catch (e: NoSuchFieldException) {
                    CrashReporter.recordMessage("${e.javaClass.simpleName} R.string.class.getField:$fieldName")
                } catch (e: IllegalAccessException) {
                    CrashReporter.recordMessage("${e.javaClass.simpleName} field.getInt:$fieldName")
                }
            }
            // The joined label is added only if at least one name was found.
            if (otherCriteria.isNotEmpty()) {
                labels.add(otherCriteria)
            }
        }
        // An empty label list gives an empty string.
        return TextUtils.join(" / ", labels)
    }
}
