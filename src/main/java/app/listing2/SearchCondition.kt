/*
 * Holds the criteria of one property search as mutable fields. Equality and hash code both come
 * from the JSON text that ConditionJsonParser builds, so instances with the same serialized
 * content compare equal. The properties saleOnly, isNewOnly, pageInfo, lineStations and conditions
 * keep no state of their own; they read or write other members.
 */
package app.listing2

import app.search4.PropertyCodes
import app.util2.ConditionJsonParser
import com.mapbox.geojson.Point
import java.util.Date
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.LineStations
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind

class SearchCondition{

    var conditionNote: String = ""
    var stationName: String? = null
    var sortKey: String? = null
    var zoneName: String? = null
    var freeWalkTime: String? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var articleKind: ArticleKind = ArticleKind()
    var searchKind: SearchKind = SearchKind()
    var prefecture: Prefecture = Prefecture()
    var isImageOnly: Boolean = false
    var cities: List<Cities> = ArrayList()
    var railLines: List<OazaValueObject> = ArrayList()
    var stations: List<LineStations> = ArrayList()
    var commutingTime: CommutingTime = CommutingTime()
    var conditionStrings: MutableList<String> = ArrayList()
    var sortOrder: String? = null
    var location: Point? = null
    /** Set for a map search: location and radius then hold its centre and zoom. */
    var newOnly: Boolean = false
    var featureList: ArrayList<String> = ArrayList()
    var otherCriteria: OtherCriteria = OtherCriteria()
    var extraParams: Map<String, String> = HashMap()

    var radius: Double? = null

    var keyword: String = ""
    /** The id the condition/alert API gave this condition. */
    var cityName: String? = null
    var memo: String = ""
    var isSaleOnly: Boolean = false

    @get:JvmName("isNewOnlyAlias")
    val isNewOnly: Boolean get() = newOnly
    /**
     * The explicit JVM names are needed because isSaleOnly already compiles to a setter named
     * setSaleOnly, and this property's setter would otherwise clash with it. Reads and writes go
     * straight to isSaleOnly.
     */
    @get:JvmName("getSaleOnlyAlias") @set:JvmName("setSaleOnlyAlias")
    var saleOnly: Boolean
        get() = isSaleOnly
        set(value) { isSaleOnly = value }
    var sessionHistory: SessionHistory? = null
    val pageInfo: SessionHistory? get() = sessionHistory
    val conditions: List<ApplicableCondition> get() = getApplicableConditions()
    /**
     * Reads and writes the stations field itself, so both names refer to the same list reference.
     */
    var lineStations: List<LineStations>
        get() = stations
        set(value) { stations = value }

    /**
     * Builds a new list on each call, with one ApplicableCondition per featureList entry in order.
     * For example, ["a", "b"] gives two conditions, each created with true as the second argument.
     */
    fun getApplicableConditions(): List<ApplicableCondition> {
        return toConditions(featureList)
    }

    /**
     * Both sides are serialized with the same builder. If either serialization fails, the result
     * is false, even for the same instance.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SearchCondition) {
            return false
        }
        val json1: String? = toJsonString(this)
        json1 ?: return false
        val json2: String? = toJsonString(other)
        json2 ?: return false
        return json1 == json2
    }

    /**
     * Hashes the same JSON text that equals compares, so equal conditions get equal hashes. A
     * failed serialization gives 0.
     */
    override fun hashCode(): Int {
        return toJsonString(this)?.hashCode() ?: 0
    }

    companion object {

        /** The label resource of each known condition code, in the order the codes are given. */
        fun parseConditionStrings(codes: List<String>): Map<String, Int> {
            val labels = PropertyCodes.getAllConditionLabels()
            val result = LinkedHashMap<String, Int>()
            // Codes with no label are skipped, and a repeated code keeps its first position. For
            // example, codes ["b", "x", "a"] with no label for "x" give {b, a}, in that order.
            for (code in codes) labels[code]?.let { result[code] = it }
            return result
        }

        /** The condition as the JSON text it is saved as, or null when it cannot be written. */
        private fun toJsonString(condition: SearchCondition): String? = try {
            ConditionJsonParser.buildSearchConditionJson(condition, false).toString()
        } catch (e: Exception) {
            null
        }

        private const val maxResults = 30

        fun getMaxResults(): Int {
            return maxResults
        }

        fun toConditions(conditions: List<String>): List<ApplicableCondition> {
            val list = ArrayList<ApplicableCondition>(conditions.size)
            for (key in conditions) {
                list.add(ApplicableCondition(key, true))
            }
            return list
        }
    }
}
