package app.search4

import app.search2.AgeOptions
import app.search2.ConditionLabels
import app.search2.MinStayOptions
import app.search2.PriceOptions
import app.search2.RentLimit
import app.search2.SearchKey
import org.json.JSONArray
import org.json.JSONObject

object SearchConditions {

    /**
     * The contract-campaign values of the app settings (appVer), as VersionApiService stores them:
     * the contract campaign's banner, detail text and link, banner colour and icon (regionCode ..
     * textH), the new-apartment banner and icon with their labels (textI .. textN), the search-style
     * banners (textK, textF, textO, textQ) and the not-contract icon. "" when the server sends none.
     */
    var regionCode: String = ""
    var prefectureCode: String = ""
    var textD: String = ""
    var textE: String = ""
    var textL: String = ""
    var stationCode: String = ""
    var textH: String = ""
    var textI: String = ""
    var textJ: String = ""
    var textM: String = ""
    var textN: String = ""
    var textK: String = ""
    var textF: String = ""
    var textO: String = ""
    var textQ: String = ""
    var notContractIcon: String = ""
    var notContractIconLabel: String = ""

    /** The new-apartment contract icon values NewManPresentIcon starts from (banner textI, icon textM / label textN). */
    fun defaultContractIconUrl() = textM
    fun defaultContractIconLabel() = textN
    fun defaultNoContractIconUrl() = notContractIcon
    fun defaultNoContractIconLabel() = notContractIconLabel
    fun defaultContractBannerUrl() = textI

    /**
     * The detailed-condition choices of each kind, in the shape SearchConditionUtil reads:
     * {"articlekind":[{title, items:[{type, inputs:[{name, default, items:[{label, code}]}]}]}]}.
     * Each input name is a CriteriaField; the choices are the project's option tables (rent and
     * price in yen, ConditionLabels' layout and feature codes).
     */
    object Search {
        private val labels = ConditionLabels.build()

        private fun choices(pairs: Map<String, String>) =
            JSONArray(pairs.map { JSONObject().put("label", it.value).put("code", it.key) })

        private fun input(name: String, default: String, items: JSONArray) =
            JSONObject().put("name", name).put("default", default).put("items", items)

        private fun kind(title: String, vararg inputs: JSONObject) = JSONObject().put("title", title)
            .put("items", JSONArray().put(JSONObject().put("type", title).put("inputs", JSONArray(inputs.toList()))))

        private fun range(title: String, from: String, to: String, lower: Map<String, String>, upper: Map<String, String>) =
            kind(title, input(from, "下限無し", choices(lower)), input(to, "上限無し", choices(upper)))

        private fun area(title: String, from: String, to: String, vararg m2: Int) = range(title, from, to,
            mapOf("0" to "下限無し") + m2.associate { "$it" to "$it㎡" }, m2.associate { "$it" to "$it㎡" } + mapOf("0" to "上限無し"))

        /**
         * Layouts are codes of the kind's own ConditionLabels table, as each API reads them: rentals rl_dtl
         * (1 ワンルーム ... 14 5K以上), new flats rl (1 ワンルーム ... 5 4K/4DK/4LDK以上), the other kinds the
         * rl_dtl_distribute bands (1 ワンルーム ... 9 4LDK以上), which they send as rl_dtl.
         */
        private fun layouts(table: SearchKey) =
            kind("間取り", input("RL", "", choices(labels.getValue(table.value).filterKeys { it != "0" && " " !in it })))

        private val walk = kind("駅徒歩", input("MINSTTIME", "指定なし", choices(MinStayOptions.labels(true))))

        private val age = kind("築年数", input("AGE", "指定なし", choices(AgeOptions.labels())))

        private val price = range("価格", "PFROM", "PTO", PriceOptions.lowerLabels(false), PriceOptions.upperLabels(false))

        private val rent = range("賃料", "RENTFROM", "RENTTO", RentLimit.lowerLabels(false), RentLimit.upperLabels(false))

        /** Features are po codes with their ConditionLabels text. */
        private fun features(vararg codes: SearchKey) = kind("こだわり条件",
            input("CONDITION", "", choices(codes.associate { it.value to labels.getValue(SearchKey.po.value).getValue(it.value) })))

        private fun articleKinds(vararg kinds: JSONObject) =
            JSONObject().put("articlekind", JSONArray(kinds.toList())).toString()

        fun rentalItems(): String = articleKinds(rent, layouts(SearchKey.rl_dtl), area("面積", "MAFROM", "MATO", 20, 30, 40, 50, 60, 80, 100),
            walk, age, features(SearchKey.bt, SearchKey.sf, SearchKey.ac, SearchKey.al, SearchKey.pe, SearchKey.fr))

        fun usedApartmentItems(): String = articleKinds(price, layouts(SearchKey.rl_dtl_distribute), area("面積", "MAFROM", "MATO", 40, 50, 60, 70, 80, 100),
            walk, age, features(SearchKey.nt, SearchKey.rm, SearchKey.pe))

        fun usedHouseItems(): String = articleKinds(price, layouts(SearchKey.rl_dtl_distribute), area("土地面積", "LAFROM", "LATO", 50, 100, 150, 200, 300),
            walk, age, features(SearchKey.nt, SearchKey.cr))

        fun newApartmentItems(): String = articleKinds(price, layouts(SearchKey.rl), area("面積", "MAFROM", "MATO", 40, 50, 60, 70, 80, 100),
            walk, features(SearchKey.nt, SearchKey.pe))

        /** The map search shows the same choices as the list. */
        fun newHouseItems(isMapSearch: Boolean): String = articleKinds(price, layouts(SearchKey.rl_dtl_distribute),
            area("土地面積", "LAFROM", "LATO", 50, 100, 150, 200, 300), walk, features(SearchKey.nt, SearchKey.cr))

        fun landItems(): String = articleKinds(price, area("土地面積", "LAFROM", "LATO", 50, 100, 150, 200, 300), walk)
    }
}
