package app.endpoints

/**
 * The group of services an ApiUrls entry belongs to.
 */
enum class SettingReader {
    NEW_API, BUY_API, RENT_API, MY_API, LIP_API, YOLP_API, TRANSIT_API, MASTER_API, APPVER_INFO_API,
    CATALOG_COMMON_API, CATALOG_BUY_API, CATALOG_RENT_API,
    INQUIRY_NEW_WEB, INQUIRY_BUY_WEB, INQUIRY_RENT_WEB, INQUIRY_COMMON_WEB,
    MAP_STYLE
}
