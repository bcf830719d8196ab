package app.listing2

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

    var locationNote: String? = null
    var cityName: String? = null
    var sortKey: String? = null
    var zoneName: String? = null
    var freeWalkTime: String? = null
    var startDate: Date? = null
    var endDate: Date? = null
    var areaObjType: ArticleKind = ArticleKind()
    var areaObjType2: SearchKind = SearchKind()
    var areaObjType3: Prefecture = Prefecture()
    var removeTimeValue: Boolean = false
    var oazaObjList: List<Cities>? = null
    var bigAreaCityList: List<OazaList>? = null
    var zoneObjList: List<LineStations>? = null
    var isShowEasyAccessDetail: CommutingTime = CommutingTime()
    var outsideAreaObjList: MutableList<String> = ArrayList()
    var sortType: String? = null
    var locationInfo: Point? = null
    var equals: Boolean = false
    var areaListArray: ArrayList<String>? = null
    var addParams: OtherCriteria = OtherCriteria()
    var mExtraParams: Map<String, String> = HashMap()

    var radius: Double? = null

    var keywordSearchFlg: String = ""
    var allSearchValueStr: String = ""
    var isChecked: Boolean = false
    var searchOption: SearchOption? = null

    fun getApplicableConditions(): List<ApplicableCondition> {
        // A null areaListArray is treated as empty, giving an empty list rather than null.
        return toConditions(areaListArray ?: emptyList())
    }

    /**
     * Equality compares the JSON text of both objects, so two conditions are equal only when every
     * serialized field matches. If either side fails to serialize (null), the result is false,
     * even for the same instance.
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

    companion object {

        private const val maxResults = 30

        fun getMaxResults(): Int {
            return maxResults
        }

        /**
         * Each key becomes one condition marked true, in input order, and duplicates are kept. For
         * example, ["a","b"] gives two conditions.
         */
        fun toConditions(conditions: List<String>): List<ApplicableCondition> {
            val list = ArrayList<ApplicableCondition>(conditions.size)
            for (key in conditions) {
                list.add(ApplicableCondition(key, true))
            }
            return list
        }
    }
}
