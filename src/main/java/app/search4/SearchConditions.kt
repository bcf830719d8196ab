package app.search4

import org.json.JSONArray
import org.json.JSONObject

object SearchConditions {

    /**
     * The detailed-condition choices of each kind, in the shape SearchConditionUtil reads:
     * {"articlekind":[{title, items:[{type, inputs:[{name, default, items:[{label, code}]}]}]}]}.
     * Each input name is a CriteriaField; money is in yen, areas in m², times in minutes, ages in years.
     */
    object Search {
        private fun choices(vararg pairs: Pair<String, String>) =
            JSONArray(pairs.map { JSONObject().put("label", it.first).put("code", it.second) })

        private fun input(name: String, default: String, items: JSONArray) =
            JSONObject().put("name", name).put("default", default).put("items", items)

        private fun kind(title: String, vararg inputs: JSONObject) = JSONObject().put("title", title)
            .put("items", JSONArray().put(JSONObject().put("type", title).put("inputs", JSONArray(inputs.toList()))))

        private fun money(vararg yen: Int) = yen.map { "${it / 10000}万円" to it.toString() }.toTypedArray()

        private fun range(title: String, from: String, to: String, values: Array<Pair<String, String>>) = kind(
            title,
            input(from, "下限なし", choices("下限なし" to "0", *values)),
            input(to, "上限なし", choices("上限なし" to "0", *values)),
        )

        private val layouts = kind("間取り", input("RL", "", choices(
            "ワンルーム" to "1R", "1K" to "1K", "1DK" to "1DK", "1LDK" to "1LDK", "2K" to "2K", "2DK" to "2DK",
            "2LDK" to "2LDK", "3K" to "3K", "3DK" to "3DK", "3LDK" to "3LDK", "4LDK" to "4LDK")))

        private val walk = kind("駅徒歩", input("MINSTTIME", "指定なし", choices(
            "指定なし" to "99", "1分以内" to "1", "3分以内" to "3", "5分以内" to "5", "7分以内" to "7",
            "10分以内" to "10", "15分以内" to "15", "20分以内" to "20")))

        private val age = kind("築年数", input("AGE", "指定なし", choices(
            "指定なし" to "99", "新築" to "0", "3年以内" to "3", "5年以内" to "5", "10年以内" to "10",
            "15年以内" to "15", "20年以内" to "20", "30年以内" to "30")))

        private val area = range("面積", "MAFROM", "MATO", arrayOf(
            "20㎡" to "20", "30㎡" to "30", "40㎡" to "40", "50㎡" to "50", "60㎡" to "60", "70㎡" to "70",
            "80㎡" to "80", "100㎡" to "100"))

        private val landArea = range("土地面積", "LAFROM", "LATO", arrayOf(
            "50㎡" to "50", "100㎡" to "100", "150㎡" to "150", "200㎡" to "200", "300㎡" to "300"))

        private val price = range("価格", "PFROM", "PTO", money(
            10000000, 20000000, 30000000, 40000000, 50000000, 60000000, 80000000, 100000000))

        private fun features(vararg pairs: Pair<String, String>) =
            kind("こだわり条件", input("CONDITION", "", choices(*pairs)))

        private fun articleKinds(vararg kinds: JSONObject) =
            JSONObject().put("articlekind", JSONArray(kinds.toList())).toString()

        fun rentalItems(): String = articleKinds(
            range("賃料", "RENTFROM", "RENTTO", money(30000, 50000, 70000, 100000, 150000, 200000, 300000)),
            layouts, area, walk, age,
            features("バス・トイレ別" to "bt", "2階以上" to "2f", "エアコン付" to "ac", "オートロック" to "al", "ペット相談" to "pt"),
        )

        fun usedApartmentItems(): String = articleKinds(price, layouts, area, walk, age,
            features("南向き" to "sd", "ペット可" to "pt", "リフォーム済" to "rf"))

        fun usedHouseItems(): String = articleKinds(price, layouts, area, landArea, walk, age,
            features("南向き" to "sd", "駐車場あり" to "pk", "リフォーム済" to "rf"))

        fun newApartmentItems(): String = articleKinds(price, layouts, area, walk,
            features("南向き" to "sd", "ペット可" to "pt"))

        /** The map search shows the same choices as the list. */
        fun newHouseItems(isMapSearch: Boolean): String = articleKinds(price, layouts, area, landArea, walk,
            features("南向き" to "sd", "駐車場あり" to "pk"))

        fun landItems(): String = articleKinds(price, landArea, walk, features("建築条件なし" to "nc"))
    }
}
