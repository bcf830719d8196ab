/*
 * Builds the fixed preset "theme" searches offered for each property category. Each private
 * factory creates a new SearchCondition, sets one or a few criteria (a station walking time, a
 * price ceiling, a building age, a layout list, a free-text keyword, a memo or a single condition
 * code) and wraps it with a display label, a drawable and the EstateCategory it belongs to. Six
 * public functions, one per category, each call six matching factories and return them in a fixed
 * order. No state is shared, because every call builds new objects.
 */
package app.overlay

import app.endpoints.EstateCategory
import app.listing2.SearchCondition
import app.listing2.ThemeValueObject
import jp.co.weltalin.android.realestate.R

/**
 * 物件種別ごとのテーマ検索条件
 */
object ThemeConditions {
    /**
     * Walking-time theme for new apartments. It is the only theme with a five-minute limit, since
     * the others use "10", and like every new-apartment theme it leaves rentFlg unset.
     */
    private fun themeStation5MinNewApartment(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.minStTime = "5"
        return ThemeValueObject(searchCondition, "駅から\n徒歩5分以内", R.drawable.image_theme_condition_5_new_mansion, EstateCategory.NEW_APARTMENT)
    }

    private fun themeGuaranteeFreeRental(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // The keyword goes in only if query already holds a list on a new SearchCondition, because
        // the safe call skips the add when query is null.
        searchCondition.otherCriteria.query?.add("保証人不要")
        return ThemeValueObject(searchCondition, "保証人不要", R.drawable.image_theme_condition_5_rent, EstateCategory.RENTAL)
    }

    private fun themeUsedHouse10Years(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // age caps the building age as a string of years. themeUsedApartment5Years uses the same
        // field with "5", and themeRentNewBuilding uses "1".
        searchCondition.otherCriteria.age = "10"
        // Every land, new-house, used-house and used-apartment theme here sets rentFlg to "99",
        // and no rental or new-apartment theme does, so a new theme should follow the split for
        // its category.
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "築年数10年以内", R.drawable.image_theme_condition_5_used_house, EstateCategory.USED_HOUSE)
    }

    private fun themeUsedApartment5Years(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.age = "5"
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "築年数5年以内", R.drawable.image_theme_condition_5_used_mansion, EstateCategory.USED_APARTMENT)
    }

    private fun themeLand15Million(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // pTo is a ceiling in whole yen. 15,000,000 yen is 1,500 × 10,000, which is the 1,500万円
        // shown in the label.
        searchCondition.otherCriteria.pTo = "15000000"
        // Every theme that sets pTo also sets isPUndFlg to false, while the other land themes set
        // it to true.
        searchCondition.otherCriteria.isPUndFlg = false
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "1,500万円以内", R.drawable.image_theme_condition_6_land, EstateCategory.LAND)
    }

    private fun themeNewHouseWideRoad(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // The list is created first so the add below has a target and this theme's code is its
        // only entry.
        searchCondition.conditionStrings = ArrayList()
        // The code is passed through unchanged. It differs from "D0107" in themeLandLowRise only
        // by its prefix, so the two are easy to swap by mistake.
        searchCondition.conditionStrings?.add("B0107")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "前道6メートル\n以上", R.drawable.image_theme_condition_6_new_house, EstateCategory.NEW_HOUSE)
    }

    private fun themeNewApartmentForSale(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // New-apartment condition codes are five digits ("41010", "11004", "41017"), unlike the
        // letter-prefixed codes the land, house and used-apartment themes use.
        searchCondition.conditionStrings?.add("41010")
        return ThemeValueObject(searchCondition, "これから\n販売される物件", R.drawable.image_theme_condition_6_new_mansion, EstateCategory.NEW_APARTMENT)
    }

    private fun themeRent24hGarbage(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // This is the only theme that puts its criterion in memo rather than in conditionStrings
        // or the query keywords.
        searchCondition.memo = "24時間ゴミ出し"
        return ThemeValueObject(searchCondition, "24時間\nゴミ出し可能", R.drawable.image_theme_condition_6_rent, EstateCategory.RENTAL)
    }

    private fun themeUsedHouseWalkInCloset(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The label embeds "\n", as several labels here do, so the text breaks at that point when
        // shown.
        searchCondition.conditionStrings?.add("B0801")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "ウォークイン\nクローゼットあり", R.drawable.image_theme_condition_6_used_house, EstateCategory.USED_HOUSE)
    }

    private fun themeUsedApartmentParking(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The code sits alone in a fresh list, alongside the rentFlg shared by used-apartment
        // themes.
        searchCondition.conditionStrings?.add("D0109")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "駐車場に\n空きがある", R.drawable.image_theme_condition_6_used_mansion, EstateCategory.USED_APARTMENT)
    }

    private fun themeLandStation10Min(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // The land walking-time theme pairs the 10-minute limit with isPUndFlg true. The new-house
        // and used-property walking-time themes set no isPUndFlg.
        searchCondition.otherCriteria.minStTime = "10"
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = true
        return ThemeValueObject(searchCondition, "駅まで\n徒歩10分以内", R.drawable.image_theme_condition_1_land, EstateCategory.LAND)
    }

    private fun themeNewHouseStation10Min(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.minStTime = "10"
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "駅まで\n徒歩10分以内", R.drawable.image_theme_condition_1_new_house, EstateCategory.NEW_HOUSE)
    }

    private fun themeNewApartment3LDK(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // rl holds layout values as strings. "4", "5" here and "1", "2", "3" in
        // themeNewApartmentDinks do not overlap, so these two themes split that range between
        // them.
        searchCondition.otherCriteria.rl = arrayListOf("4", "5")
        return ThemeValueObject(searchCondition, "3LDK以上", R.drawable.image_theme_condition_1_new_mansion, EstateCategory.NEW_APARTMENT)
    }

    private fun themeRentPetsAllowed(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The rental pet theme uses the code "pe", while the new-apartment and used-apartment pet
        // themes use "11004" and "A0501". Equal labels do not mean equal codes across categories.
        searchCondition.conditionStrings?.add("pe")
        return ThemeValueObject(searchCondition, "ペット可・相談可", R.drawable.image_theme_condition_1_rent, EstateCategory.RENTAL)
    }

    private fun themeUsedHouse2500(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // 25,000,000 yen is 2,500 × 10,000, the 2,500万円 in the label. themeNewHouse2500 and
        // themeUsedApartment2500 set the same three values.
        searchCondition.otherCriteria.pTo = "25000000"
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = false
        return ThemeValueObject(searchCondition, "2,500万円以内", R.drawable.image_theme_condition_1_used_house, EstateCategory.USED_HOUSE)
    }

    private fun themeUsedApartmentReno(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The same code, "D0112", and the same label appear in themeUsedHouseReform. Only the
        // category and drawable differ.
        searchCondition.conditionStrings?.add("D0112")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "リノベーション・\nリフォーム物件", R.drawable.image_theme_condition_1_used_mansion, EstateCategory.USED_APARTMENT)
    }

    private fun themeLandFreeDesign(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = true
        // This theme alone sets isGroupWithCond to false. Apart from the flags shared with other
        // land themes, it carries no criterion.
        searchCondition.otherCriteria.isGroupWithCond = false
        return ThemeValueObject(searchCondition, "自由設計可能", R.drawable.image_theme_condition_2_land, EstateCategory.LAND)
    }

    private fun themeNewHouse2500(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.pTo = "25000000"
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = false
        return ThemeValueObject(searchCondition, "2,500万円以内", R.drawable.image_theme_condition_2_new_house, EstateCategory.NEW_HOUSE)
    }

    private fun themeNewApartmentPetBreeding(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        searchCondition.conditionStrings?.add("11004")
        return ThemeValueObject(searchCondition, "ペット飼育可能", R.drawable.image_theme_condition_2_new_mansion, EstateCategory.NEW_APARTMENT)
    }

    private fun themeRentResidence(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // The rental keyword themes (this one, themeGuaranteeFreeRental and themeRentDesigner) add
        // plain text to query rather than a coded entry in conditionStrings.
        searchCondition.otherCriteria.query?.add("リノベーション")
        return ThemeValueObject(searchCondition, "リノベーション物件", R.drawable.image_theme_condition_2_rent, EstateCategory.RENTAL)
    }

    private fun themeUsedHouseStation10Min(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // The settings are identical to themeUsedApartmentStation10Min and
        // themeNewHouseStation10Min. Only the category and drawable separate them.
        searchCondition.otherCriteria.minStTime = "10"
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "駅まで\n徒歩10分以内", R.drawable.image_theme_condition_2_used_house, EstateCategory.USED_HOUSE)
    }

    private fun themeUsedApartmentStation10Min(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.minStTime = "10"
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "駅まで\n徒歩10分以内", R.drawable.image_theme_condition_2_used_mansion, EstateCategory.USED_APARTMENT)
    }

    private fun themeLandLowRise(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The code differs from "B0107" in themeNewHouseWideRoad only by its first letter.
        searchCondition.conditionStrings?.add("D0107")
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = true
        return ThemeValueObject(searchCondition, "第一種低層住居\n専用地域", R.drawable.image_theme_condition_3_land, EstateCategory.LAND)
    }

    private fun themeNewHouseEarthquake(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The code sits alone in a fresh list, with the rentFlg every new-house theme sets.
        searchCondition.conditionStrings?.add("D0108")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "地震に強い", R.drawable.image_theme_condition_3_new_house, EstateCategory.NEW_HOUSE)
    }

    private fun themeNewApartmentDinks(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // These three layout values are the complement of the "4", "5" used by
        // themeNewApartment3LDK.
        searchCondition.otherCriteria.rl = arrayListOf("1", "2", "3")
        return ThemeValueObject(searchCondition, "シングル、\nDINKS向け", R.drawable.image_theme_condition_3_new_mansion, EstateCategory.NEW_APARTMENT)
    }

    private fun themeRentDesigner(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.query?.add("デザイナーズ")
        return ThemeValueObject(searchCondition, "デザイナーズ\nマンション", R.drawable.image_theme_condition_3_rent, EstateCategory.RENTAL)
    }

    private fun themeUsedHouseReform(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        searchCondition.conditionStrings?.add("D0112")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "リノベーション・\nリフォーム物件", R.drawable.image_theme_condition_3_used_house, EstateCategory.USED_HOUSE)
    }

    private fun themeUsedApartmentPet(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        searchCondition.conditionStrings?.add("A0501")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "ペット飼育可能", R.drawable.image_theme_condition_3_used_mansion, EstateCategory.USED_APARTMENT)
    }

    private fun themeLandSize36(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // laFrom is a lower bound. Read as square metres, 120 / 3.306 ≈ 36.3 tsubo, which matches
        // the label's 約36坪.
        searchCondition.otherCriteria.laFrom = "120"
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = true
        return ThemeValueObject(searchCondition, "約36坪以上", R.drawable.image_theme_condition_4_land, EstateCategory.LAND)
    }

    private fun themeNewHouseParking2(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // themeUsedHouseParking2 uses the same code "B0305", but its label differs slightly
        // (2台以上ある).
        searchCondition.conditionStrings?.add("B0305")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "駐車場が\n2台以上", R.drawable.image_theme_condition_4_new_house, EstateCategory.NEW_HOUSE)
    }

    private fun themeNewApartmentChildcare(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        searchCondition.conditionStrings?.add("41017")
        return ThemeValueObject(searchCondition, "子育てに\nやさしい環境", R.drawable.image_theme_condition_4_new_mansion, EstateCategory.NEW_APARTMENT)
    }

    private fun themeRentNewBuilding(): ThemeValueObject {
        val searchCondition = SearchCondition()
        // "1" is the smallest age limit in this object. It backs the new or nearly-new rental
        // label.
        searchCondition.otherCriteria.age = "1"
        return ThemeValueObject(searchCondition, "新築・築浅", R.drawable.image_theme_condition_4_rent, EstateCategory.RENTAL)
    }

    private fun themeUsedHouseParking2(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        searchCondition.conditionStrings?.add("B0305")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "駐車場が\n2台以上ある", R.drawable.image_theme_condition_4_used_house, EstateCategory.USED_HOUSE)
    }

    private fun themeUsedApartment2500(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.otherCriteria.pTo = "25000000"
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = false
        return ThemeValueObject(searchCondition, "2,500万円以内", R.drawable.image_theme_condition_4_used_mansion, EstateCategory.USED_APARTMENT)
    }

    private fun themeLandFlat(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        // The land theme adds the code and also sets both rentFlg and isPUndFlg true, like the
        // other land themes without a price cap.
        searchCondition.conditionStrings?.add("B0110")
        searchCondition.otherCriteria.rentFlg = "99"
        searchCondition.otherCriteria.isPUndFlg = true
        return ThemeValueObject(searchCondition, "平坦地", R.drawable.image_theme_condition_5_land, EstateCategory.LAND)
    }

    private fun themeNewHouseFacing(): ThemeValueObject {
        val searchCondition = SearchCondition()
        searchCondition.conditionStrings = ArrayList()
        searchCondition.conditionStrings?.add("B0602")
        searchCondition.otherCriteria.rentFlg = "99"
        return ThemeValueObject(searchCondition, "対面キッチン", R.drawable.image_theme_condition_5_new_house, EstateCategory.NEW_HOUSE)
    }

    /**
     * 土地おすすめ内容.
     */
    fun landConditions(): List<ThemeValueObject> {
        // Returns the six land themes in this fixed order. Each call runs the factories again, so
        // a caller can change a returned SearchCondition without affecting later calls.
        return listOf(
                themeLandStation10Min(),
                themeLandFreeDesign(),
                themeLandLowRise(),
                themeLandSize36(),
                themeLandFlat(),
                themeLand15Million()
        )
    }

    /**
     * 新築戸建おすすめ内容.
     */
    fun newHouseConditions(): List<ThemeValueObject> {
        // Returns the six new-house themes. Each sets rentFlg "99", and none sets isPUndFlg except
        // the price-capped one.
        return listOf(
                themeNewHouseStation10Min(),
                themeNewHouse2500(),
                themeNewHouseEarthquake(),
                themeNewHouseParking2(),
                themeNewHouseFacing(),
                themeNewHouseWideRoad()
        )
    }

    /**
     * 新築マンションおすすめ内容.
     */
    fun newApartmentConditions(): List<ThemeValueObject> {
        // Returns the six new-apartment themes. None sets rentFlg, and two of them split the rl
        // layout range between them.
        return listOf(
                themeNewApartment3LDK(),
                themeNewApartmentPetBreeding(),
                themeNewApartmentDinks(),
                themeNewApartmentChildcare(),
                themeStation5MinNewApartment(),
                themeNewApartmentForSale()
        )
    }

    /**
     * 賃貸おすすめ内容.
     */
    fun rentConditions(): List<ThemeValueObject> {
        // Returns the six rental themes. They use keywords, a memo, an age and a single code, and
        // none sets rentFlg.
        return listOf(
                themeRentPetsAllowed(),
                themeRentResidence(),
                themeRentDesigner(),
                themeRentNewBuilding(),
                themeGuaranteeFreeRental(),
                themeRent24hGarbage()
        )
    }

    /**
     * 中古戸建おすすめ内容.
     */
    fun usedHouseConditions(): List<ThemeValueObject> {
        // Returns the six used-house themes. Each builds a new SearchCondition on this call and is
        // tagged EstateCategory.USED_HOUSE.
        return listOf(
                themeUsedHouse2500(),
                themeUsedHouseStation10Min(),
                themeUsedHouseReform(),
                themeUsedHouseParking2(),
                themeUsedHouse10Years(),
                themeUsedHouseWalkInCloset()
        )
    }

    /**
     * 中古マンションおすすめ内容.
     */
    fun usedApartmentConditions(): List<ThemeValueObject> {
        // Returns the six used-apartment themes in display-independent factory order. The order of
        // this list is the order callers receive.
        return listOf(
                themeUsedApartmentReno(),
                themeUsedApartmentStation10Min(),
                themeUsedApartmentPet(),
                themeUsedApartment2500(),
                themeUsedApartment5Years(),
                themeUsedApartmentParking()
        )
    }
}
