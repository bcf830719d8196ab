/*
 * Lists the estate types with code, label and a full-favorites message, and looks them up by code
 * without trimming, unlike EstateCategory.
 */
package app.endpoints

import app.search4.AppConfig

enum class EstateType (val code: String, val label: String, val message: String) {
    /**
     * Each message embeds AppConfig.getListPageSize() once, when the enum is first initialized, so
     * a later change to that size is not reflected.
     */
    NEW_APARTMENT("1", "新築マンション", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください"),
    NEW_HOUSE("2", "新築一戸建て", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください"),
    LAND_SELL("3", "売主条件付き土地", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください"),
    USED_APARTMENT("4", "中古マンション", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください"),
    USED_HOUSE("5", "中古一戸建て", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください"),
    LAND("6", "仲介土地", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください"),
    RENTAL("7", "賃貸", "最大登録件数(${AppConfig.getListPageSize()}件)を超えました\nお気に入りを削除してから登録しなおしてください");

    /**
     * Resolved through ApiType.fromCode on every read; apiType is the same value.
     */
    val searchKind: ApiType
        get() = ApiType.fromCode(code)
    val apiType: ApiType
        get() = searchKind

    companion object{
        /**
         * Exact match on the untrimmed code, so " 1" returns null.
         */
        fun findByCode(type: String?): EstateType? {
            return if(type == null || type.isBlank()) null else
                values().find { it.code == type }
        }

        fun fromCode(type: String?): EstateType? = findByCode(type)
        fun fromValue(type: String?): EstateType? = findByCode(type)
        fun fromKind(type: String?): EstateType? = findByCode(type)

        fun getSearchKind(type: String?): EstateType? = findByCode(type)

        /**
         * Space-joined codes used as kindName in EstateCategory: "3 6" here and "2 3 6" below.
         */
        val landSellAndLandLabel: String
            get() = LAND_SELL.code + " " + LAND.code

        val newHouseLandSellLandLabel: String
            get() = NEW_HOUSE.code + " " + LAND_SELL.code + " " + LAND.code
    }

}
