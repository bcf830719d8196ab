package jp.co.weltalin.android.realestate.views

import android.text.TextUtils
import android.widget.AbsListView
import app.endpoints.EstateCategory
import jp.co.weltalin.android.realestate.managers.IntentManager
import jp.co.weltalin.android.realestate.managers.entity.ArticleKind
import jp.co.weltalin.android.realestate.managers.entity.Cities
import jp.co.weltalin.android.realestate.managers.entity.CommutingTime
import jp.co.weltalin.android.realestate.managers.entity.OtherCriteria
import jp.co.weltalin.android.realestate.managers.entity.Prefecture
import jp.co.weltalin.android.realestate.managers.entity.SearchKind
import app.estate.ui.PropertyItem
import org.json.JSONObject
import search.SearchCondition
import app.util2.SearchConditionUtil
import util.StringUtils

// Part of the class EstateListFragment: the code that assembles
// the search condition from the state held by the intent manager.
// Used here, declared in other parts:
//   val intentManager: IntentManager?   (declared in TopChildFragment)
//   private fun adjustMaxValue(ma: String): String
class EstateListFragment : TopChildFragment(), AbsListView.OnScrollListener {

	private var animationEnabled = true

	private var conditionJson: JSONObject? = null

	private var cachedItems: List<PropertyItem>? = null

	/**
	 * Builds the condition for a search in a different category from the current one, using the
	 * intent manager's state. New apartment becomes used apartment, used apartment becomes rental,
	 * new house becomes used house, and rental becomes a house or apartment category. Any other
	 * kind gets only the shared fields filled in.
	 */
	private fun buildSearchCondition(): SearchCondition {

		val sc = SearchCondition()

		// 物件種別
		val searchKind = SearchKind()
		searchKind.code = intentManager?.searchKind?.code
		sc.searchKind = searchKind

		// 都道府県
		sc.prefecture = Prefecture(intentManager?.prefecture!!)
		// The !! calls here throw if the manager, cities or lineStations are null. The lists are
		// copied, so later changes in the manager do not reach sc.
		sc.isSaleOnly = intentManager!!.isSearchActive
		sc.cities = ArrayList<Cities>(intentManager!!.cities!!)
		sc.lineStations = ArrayList(intentManager!!.lineStations!!)

		// 通勤時間
		sc.commutingTime = CommutingTime(intentManager?.commutingTime!!)

		// キーワード
		sc.memo = intentManager?.keyword ?: ""

		// Each branch recodes rl and selectedCodes into the target category's codes. Codes missing
		// from a when are dropped without notice.
		if (EstateCategory.NEW_APARTMENT.type == intentManager!!.articleKind?.code) {
			// 新築マンション -> 中古マンション
			val articleKind = ArticleKind()
			articleKind.code = EstateCategory.USED_APARTMENT.type
			articleKind.name = EstateCategory.USED_APARTMENT.textLabel
			sc.articleKind = articleKind

			val otherCriteria = OtherCriteria()
			otherCriteria.pFrom = intentManager!!.otherCriteria?.pFrom
			otherCriteria.pTo = intentManager!!.otherCriteria?.pTo
			otherCriteria.maFrom = intentManager!!.otherCriteria?.maFrom
			otherCriteria.maTo = intentManager!!.otherCriteria?.maTo

			// One source code can become two target codes. For example, "3" adds "4" and "5".
			val rl = ArrayList<String>()
			for (code in intentManager!!.otherCriteria?.rl!!) {
				when (code) {
					"1" -> rl.add("1")
					"2" -> {
						rl.add("2")
						rl.add("3")
					}
					"3" -> {
						rl.add("4")
						rl.add("5")
					}
					"4" -> {
						rl.add("6")
						rl.add("7")
					}
					"5" -> {
						rl.add("8")
						rl.add("9")
					}
				}
			}
			otherCriteria.rl = rl
			otherCriteria.minStTime = intentManager!!.otherCriteria?.minStTime
			otherCriteria.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			sc.otherCriteria = otherCriteria

			val conditionStrings = ArrayList<String>()
			for (code in intentManager!!.selectedCodes!!) {
				when (code) {
					"14001" -> conditionStrings.add("A0202")
					"03002" -> conditionStrings.add("A0204")
					"03003" -> conditionStrings.add("A0205")
					"14006" -> conditionStrings.add("B0301")
					"14009" -> conditionStrings.add("B0302")
					"11005" -> conditionStrings.add("A0402")
					"12004" -> conditionStrings.add("B0601")
					"12003" -> conditionStrings.add("B0602")
					"13009" -> conditionStrings.add("B0102")
					"14030" -> conditionStrings.add("B0801")
					"11004" -> conditionStrings.add("A0501")
					"14037" -> conditionStrings.add("A0502")
					"14041" -> conditionStrings.add("A0401")
				}
			}
			sc.conditionStrings = conditionStrings
		} else if (EstateCategory.USED_APARTMENT.type == intentManager!!.articleKind?.code) {
			val articleKind = ArticleKind()
			articleKind.code = EstateCategory.RENTAL.type
			articleKind.name = EstateCategory.RENTAL.textLabel
			sc.articleKind = articleKind

			val otherCriteria = OtherCriteria()
			// This throws if maFrom or maTo is null. Unlike the other branches, the values pass
			// through adjustMaxValue.
			otherCriteria.maFrom = adjustMaxValue(intentManager!!.otherCriteria?.maFrom!!)
			otherCriteria.maTo = adjustMaxValue(intentManager!!.otherCriteria?.maTo!!)

			// Nine source codes map onto fourteen target codes. Codes "3", "5" and "7" map to a
			// single code each.
			val rl = ArrayList<String>()
			for (code in intentManager!!.otherCriteria?.rl!!) {
				when (code) {
					"1" -> rl.add("1")
					"2" -> {
						rl.add("2")
						rl.add("3")
					}
					"3" -> rl.add("4")
					"4" -> {
						rl.add("5")
						rl.add("6")
					}
					"5" -> rl.add("7")
					"6" -> {
						rl.add("8")
						rl.add("9")
					}
					"7" -> rl.add("10")
					"8" -> {
						rl.add("11")
						rl.add("12")
					}
					"9" -> {
						rl.add("13")
						rl.add("14")
					}
				}
			}
			otherCriteria.rl = rl
			otherCriteria.minStTime = intentManager!!.otherCriteria?.minStTime
			otherCriteria.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			sc.otherCriteria = otherCriteria

			val conditionStrings = ArrayList<String>()
			for (code in intentManager!!.selectedCodes!!) {
				when (code) {
					"A0401" -> conditionStrings.add("db")
					"A0403" -> conditionStrings.add("bc")
					"A0404" -> conditionStrings.add("ts")
					"A0408" -> conditionStrings.add("al")
					"B0101" -> conditionStrings.add("rm")
					"B0102" -> conditionStrings.add("nt")
					"B0103" -> conditionStrings.add("sf")
					"B0106" -> conditionStrings.add("tf")
					"B0301" -> conditionStrings.add("fh")
					"B0311" -> conditionStrings.add("mp")
					"B0701" -> conditionStrings.add("rb")
					"B0702" -> conditionStrings.add("tg")
					"B0801" -> conditionStrings.add("wc")
					"C0102" -> conditionStrings.add("it")
					"D0109" -> conditionStrings.add("cr")
					"A0501" -> conditionStrings.add("pe")
					"A0502" -> conditionStrings.add("mn")
				}
			}
			sc.conditionStrings = conditionStrings
		} else if (EstateCategory.RENTAL.type == intentManager!!.articleKind?.code) {
			val articleKind = ArticleKind()

			val otherCriteria = intentManager?.otherCriteria
			val Kind = otherCriteria?.kind ?: ArrayList<String>()
			// A house category is used only when kind is non-empty and has neither "1" nor "3". If
			// kind then also lacks "2", sc.articleKind stays unset.
			if (!Kind.contains("1") && !Kind.contains("3") && !Kind.isEmpty()) {
				if (Kind.contains("2") && otherCriteria?.age == "1") {
					// 新築戸建て
					articleKind.code = EstateCategory.NEW_HOUSE.type
					articleKind.name = EstateCategory.NEW_HOUSE.textLabel
					sc.articleKind = articleKind
				} else if (Kind.contains("2")) {
					articleKind.code = EstateCategory.USED_HOUSE.type
					articleKind.name = EstateCategory.USED_HOUSE.textLabel
					sc.articleKind = articleKind
				}
			} else {
				articleKind.code = EstateCategory.USED_APARTMENT.type
				articleKind.name = EstateCategory.USED_APARTMENT.textLabel
				sc.articleKind = articleKind
			}

			val otherCriteria2 = OtherCriteria()

			// 単位と価格レンジのリスト
			val unitParRoom = 240 // 賃料(下限)に掛ける係数
			val rentListFrom = ArrayList<Int?>()
			val rentListTo = ArrayList<Int?>()

			// 価格
			val equal = { category: String ->
				val searchItems = SearchConditionUtil.getSearchItemsWithDefault(category)
				for (searchItem in searchItems) {
					if (StringUtils.matches(searchItem.key, "価格")) {
						for (conditionGroup in searchItem.value) {
							if (StringUtils.matches(conditionGroup.name, "3")) {
								// Only digit-only values other than "0" are parsed. Children 0 and
								// 1 supply the lower and upper price lists.
								conditionGroup.children[0].items.filter { TextUtils.isDigitsOnly(it.value) }.filter { it.value != "0" }.mapTo(rentListFrom) { it.value?.let { value -> Integer.parseInt(value) } }
								conditionGroup.children[1].items.filter { TextUtils.isDigitsOnly(it.value) }.filter { it.value != "0" }.mapTo(rentListTo) { it.value?.let { value -> Integer.parseInt(value) } }
								break
							}
						}
					}
				}
			}
			// This repeats the test at 185, so house targets take maFrom/maTo as baFrom/baTo.
			if (!Kind.contains("1") && !Kind.contains("3") && !Kind.isEmpty()) {
				otherCriteria2.baFrom = intentManager!!.otherCriteria?.maFrom
				otherCriteria2.baTo = intentManager!!.otherCriteria?.maTo
			} else {
				otherCriteria2.maFrom = intentManager!!.otherCriteria?.maFrom
				otherCriteria2.maTo = intentManager!!.otherCriteria?.maTo
			}

			// A set is used because several source codes collapse to one. For example, "2" and "3"
			// both give "2", added once in first-seen order.
			val rl = LinkedHashSet<String>()
			intentManager!!.otherCriteria?.rl?.forEach { rlLarge->
				when (rlLarge) {
					"1" -> rl.add("1")
					"2" -> rl.add("2")
					"3" -> rl.add("2")
					"4" -> rl.add("3")
					"5" -> rl.add("4")
					"6" -> rl.add("4")
					"7" -> rl.add("5")
					"8" -> rl.add("6")
					"9" -> rl.add("6")
					"10" -> rl.add("7")
					"11" -> rl.add("8")
					"12" -> rl.add("8")
					"13" -> rl.add("9")
					"14" -> rl.add("9")
				}
			}

			// 築年数
			otherCriteria2.age = intentManager!!.otherCriteria?.age
			// A minStTime of "1" is sent as "3". Every other value, including null, passes through
			// unchanged.
			otherCriteria2.minStTime = if (intentManager!!.otherCriteria?.minStTime == "1") "3" else intentManager!!.otherCriteria?.minStTime
			otherCriteria2.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			otherCriteria2.rentFlg = "0"

			val conditions = ArrayList<String>()
			// This is added before the selectedCodes mappings, so it comes first in the list.
			var moreEquipments = intentManager!!.otherCriteria?.query?.contains("リノベーション") ?: false
			if(moreEquipments) {
				conditions.add("B0202") // リノベーション
			}
			intentManager!!.selectedCodes?.forEach { code ->
				when (code) {
					"ck" -> conditions.add("B0602")
					"bc" -> conditions.add("A0403")
					"ts" -> conditions.add("A0404")
					"al" -> conditions.add("A0408")
					"wc" -> conditions.add("B0801")
					"rb" -> conditions.add("B0701")
					"pe" -> conditions.add("A0501")
					"ev" -> conditions.add("A0405")
					"rm" -> conditions.add("B0108")
					"it" -> conditions.add("C0102")
					"mp" -> conditions.add("B0311")
					"fh" -> conditions.add("B0301")
					"bf" -> conditions.add("B0403")
					"nt" -> conditions.add("B0109")
					"sf" -> conditions.add("B0103")
					"tf" -> conditions.add("B0106")
					"bd" -> conditions.add("B0901")
					"cr" -> conditions.add("D0109")
					"db" -> conditions.add("A0401")
				}
			}

			// "ma" is mapped only when the target is an apartment, which is the same test as 185
			// negated.
			if (Kind.contains("1") || Kind.contains("3") || Kind.isEmpty()) {
				if (intentManager!!.selectedCodes?.contains("ma")==true) {
					conditions.add("B0105")
				}
			}

			// 価格の選択肢を読む物件種別
			val priceCategory = if (!Kind.contains("1") && !Kind.contains("3") && !Kind.isEmpty()) {
				if (Kind.contains("2") && intentManager?.otherCriteria?.age == "1") {
					EstateCategory.NEW_HOUSE.type
				} else if (Kind.contains("2")) EstateCategory.USED_HOUSE.type
				else EstateCategory.USED_APARTMENT.type
			} else {
				EstateCategory.USED_APARTMENT.type
			}
			// This must run before the rent conversion below, because it is the only code that
			// fills rentListFrom and rentListTo.
			equal(priceCategory)

			// 賃料から価格の下限・上限を求める
			if (intentManager?.otherCriteria?.rentFrom?.isNotEmpty() == true) {
				// Example: rentFrom "10" gives 10 * 240 = 2400. The last listed lower price at or
				// below 2400 is then taken.
				val listRentFrom = intentManager?.otherCriteria?.rentFrom?.let { Integer.parseInt(it) * unitParRoom } ?: 0
				val priceFrom = rentListFrom.findLast { it != null && listRentFrom >= it }.toString()
				otherCriteria2.pFrom = if (!StringUtils.isValid(priceFrom)) "" else priceFrom
			}
			if (intentManager?.otherCriteria?.rentTo?.isNotEmpty() == true) {
				// The upper bound uses 480 instead of 240. Example: rentTo "10" gives 4800, and
				// the first listed upper price at or above 4800 is taken.
				val listRentTo = intentManager?.otherCriteria?.rentTo?.let { Integer.parseInt(it) * 480 } ?: 0
				val priceTo = rentListTo.find { it != null && listRentTo <= it }.toString()
				otherCriteria2.pTo = if (StringUtils.isValid(priceTo)) priceTo else ""
			}

			// This copies the set in insertion order.
			otherCriteria2.rl = ArrayList(rl)
			sc.otherCriteria = otherCriteria2
			sc.conditionStrings = conditions
		} else if (EstateCategory.NEW_HOUSE.type == intentManager!!.articleKind?.code) {
			// 新築戸建て -> 中古戸建て
			val articleKind = ArticleKind()

			articleKind.code = EstateCategory.USED_HOUSE.type
			articleKind.name = EstateCategory.USED_HOUSE.textLabel
			sc.articleKind = articleKind

			val otherCriteria = OtherCriteria()
			otherCriteria.pFrom = intentManager!!.otherCriteria?.pFrom
			otherCriteria.pTo = intentManager!!.otherCriteria?.pTo
			otherCriteria.baFrom = intentManager!!.otherCriteria?.baFrom
			otherCriteria.baTo = intentManager!!.otherCriteria?.baTo
			otherCriteria.laFrom = intentManager!!.otherCriteria?.laFrom
			otherCriteria.laTo = intentManager!!.otherCriteria?.laTo
			otherCriteria.rl = ArrayList(intentManager!!.otherCriteria?.rl!!)
			otherCriteria.minStTime = intentManager!!.otherCriteria?.minStTime
			otherCriteria.isMinAllFlg = intentManager!!.otherCriteria?.isMinAllFlg!!
			sc.otherCriteria = otherCriteria

			val conditionStrings = ArrayList<String>()
			for (code in intentManager!!.selectedCodes!!) {
				// A0207 and D0111 are dropped. Every other code is kept unchanged and in order.
				if (StringUtils.matches(code, "A0207") || StringUtils.matches(code, "D0111")) continue
				conditionStrings.add(code)
			}
			sc.conditionStrings = conditionStrings
		}
		return sc
	}
}
