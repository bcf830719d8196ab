/*
 * Describes estate categories, each with a type code, one or more space-separated kind words, a
 * color, labels, icons and count/view flags. Two lookups coexist: findByType matches the
 * category's own type code, while findByKindWord matches one word of kindName, which holds
 * EstateType codes. The two can disagree, so a caller must pick the right family of aliases; for
 * example type "6" is NEW_HOUSE_WITH_SPECIAL_LAND, but kind word "6" resolves to LAND.
 */
package app.endpoints

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import jp.co.weltalin.android.realestate.R

enum class EstateCategory (
    val type: String, // Category code
    val kindName: String,
    @ColorRes val bgColor: Int,
    val textLabel: String,
    val smallLabel: String,
    @DrawableRes val iconId: Int,
    @DrawableRes val ownerModeIconId: Int, // Bookmark icon
    val isCountEnabled: Boolean, // Enable Count or not
    val isViewEnabled: Boolean // Enable view or not
) {
    NEW_APARTMENT("1", EstateType.NEW_APARTMENT.code, R.color.EstateKind1_BGColor, "新築マンション", "新マ", R.drawable.icon_top_newapart, R.drawable.icon_bookmark_check_newapart, true, true),
    NEW_HOUSE("2", EstateType.NEW_HOUSE.code, R.color.EstateKind2_BGColor, "新築一戸建て", "新戸", R.drawable.icon_top_newhouse, R.drawable.icon_bookmark_check_newhouse, true, true),
    /**
     * LAND answers to both the seller-conditioned and brokered land codes, so its kindName is "3
     * 6".
     */
    LAND("3", EstateType.landSellAndLandLabel, R.color.EstateKind6_BGColor, "土地", "土地", R.drawable.icon_top_land, R.drawable.icon_bookmark_check_land, true, true),

    USED_APARTMENT("4", EstateType.USED_APARTMENT.code, R.color.EstateKind4_BGColor, "中古マンション", "中マ", R.drawable.icon_top_usedapart, R.drawable.icon_bookmark_check_usedapart, true, true),
    USED_HOUSE("5", EstateType.USED_HOUSE.code, R.color.EstateKind5_BGColor, "中古一戸建て", "中戸", R.drawable.icon_top_usedhouse, R.drawable.icon_bookmark_check_usedhouse, true, true),
    /**
     * Shares color, labels and icons with NEW_HOUSE; its kindName "2 3 6" overlaps NEW_HOUSE and
     * LAND, which is why findByKindWord skips it.
     */
    NEW_HOUSE_WITH_SPECIAL_LAND("6", EstateType.newHouseLandSellLandLabel, R.color.EstateKind2_BGColor, "新築一戸建て", "新戸", R.drawable.icon_top_newhouse, R.drawable.icon_bookmark_check_newhouse, true, true),
    RENTAL("7", EstateType.RENTAL.code, R.color.EstateKind7_BGColor, "賃貸", "賃貸", R.drawable.icon_top_rent, R.drawable.icon_bookmark_check_rent, true, true),

    /**
     * These three entries reuse their own type as kindName and are the only ones with counting
     * disabled.
     */
    REQUEST_HOUSE("100", "100", R.color.EstateKind3_BGColor, "注文住宅", "注文", R.drawable.icon_search_white_top, R.drawable.icon_search_white_top, false, true),
    SELL("101", "101", R.color.EstateKind11_BGColor, "売却査定", "無料で査定が可能", R.drawable.icon_top_sell, R.drawable.icon_top_sell, false, true),
    KNOWLEDGE_CHIEBUKURO("102", "102", R.color.EstateKind12_BGColor, "住まいの先生", "専門家が質問に回答", R.drawable.icon_top_knowledge, R.drawable.icon_top_knowledge, false, true);

    /**
     * Plain aliases for the constructor values; typeCodes returns the same list as kindWords.
     */
    val code: String get() = type
    val courseCode: String get() = type
    val displayName: String get() = textLabel
    val label: String get() = textLabel
    val kindWord: String get() = kindName
    val colorId: Int get() = bgColor
    val typeCodes: List<String> get() = kindWords

    /**
     * Splits kindName on single spaces and drops trailing empty pieces only; "3 6" gives ["3",
     * "6"], "2 " gives ["2"], and an empty kindName gives an empty list.
     */
    val kindWords: List<String>
        get() {
            val words = Regex(" ").split(kindName, 0)
            return if (words.isNotEmpty()) {
                for (i in words.indices.reversed()) {
                    if (words[i].isNotEmpty()) {
                        return words.take(i + 1)
                    }
                }
                emptyList<String>()
            } else {
                emptyList<String>()
            }
        }

    companion object {
        /**
         * Trims the input, skips NEW_HOUSE_WITH_SPECIAL_LAND and REQUEST_HOUSE, and returns the
         * first other entry in declaration order whose kind words contain it: "2" gives NEW_HOUSE,
         * "6" gives LAND, and "100" gives null.
         */
        fun findByKindWord(estateKind: String?): EstateCategory? {
            return if (estateKind == null || estateKind.isBlank()) {
                null
            } else {
                val kindWord = estateKind.trim()
                EstateCategory.values()
                    .asSequence()
                    .filter { it != NEW_HOUSE_WITH_SPECIAL_LAND && it != REQUEST_HOUSE }
                    .firstOrNull { it.kindWords.contains(kindWord) }
            }
        }

        /**
         * Matches the trimmed input against type exactly; null or blank gives null, and every
         * entry, including the non-countable ones, can be found.
         */
        fun findByType(estateType: String?): EstateCategory? {
            return if (estateType == null || estateType.isBlank()) {
                null
            } else {
                val type = estateType.trim()
                values().find { it.type == type }
            }
        }

        /** By the category's own code. */
        fun fromCode(type: String?): EstateCategory? = findByType(type)
        fun fromType(type: String?): EstateCategory? = findByType(type)
        fun fromKey(type: String?): EstateCategory? = findByType(type)
        fun getKind(type: String?): EstateCategory? = findByType(type)

        /** By an EstateType code (the code an article kind carries). */
        fun fromKind(kind: String?): EstateCategory? = findByKindWord(kind)
        fun fromTypeCode(kind: String?): EstateCategory? = findByKindWord(kind)
        fun fromKindName(kind: String?): EstateCategory? = findByKindWord(kind)

        /**
         * True only when the kind word resolves to RENTAL, that is "7".
         */
        fun isRentCode(kind: String?): Boolean = findByKindWord(kind) == RENTAL

        /** Only new apartments and new houses carry a new-building flag. */
        fun hasNewFlag(kind: String?): Boolean = findByKindWord(kind).let { it == NEW_APARTMENT || it == NEW_HOUSE }

        /**
         * Trims spaces and control characters, then accepts only types 2 to 6; new apartments,
         * rentals and the 100-series codes return false.
         */
        fun isPlainEstateKind(articleKind: String?): Boolean{
            if (articleKind == null) return false
            return when(articleKind.trim { it <= ' ' }){
                USED_APARTMENT.type,
                NEW_HOUSE.type,
                USED_HOUSE.type,
                LAND.type,
                NEW_HOUSE_WITH_SPECIAL_LAND.type-> true
                else-> false
            }
        }
    }
}
